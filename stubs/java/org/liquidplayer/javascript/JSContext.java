// Stand-in for JSContext of LiquidCore, which is not served. It hands the work on to Rhino: one
// scope for the life of the context, globals set with property, scripts run in interpreted mode.
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSContext
{
    private final Scriptable scope;

    public JSContext()
    {
        Context cx = enter();
        try
        {
            scope = cx.initStandardObjects();
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * A Java String becomes a JS string and null becomes JS null.
     */
    public void property(String name, Object value)
    {
        enter();
        try
        {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Returns the completion value of the script.
     */
    public JSValue evaluateScript(String script)
    {
        Context cx = enter();
        try
        {
            return new JSValue(this, cx.evaluateString(scope, script, "script", 1, null));
        }
        finally
        {
            Context.exit();
        }
    }

    Scriptable getScope()
    {
        return scope;
    }

    static Context enter()
    {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }
}

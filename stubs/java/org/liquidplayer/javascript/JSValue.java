// Stand-in for JSValue of LiquidCore, which is not served. It holds a value that Rhino gave back.
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;

public class JSValue
{
    private final JSContext context;
    private final Object value;

    JSValue(JSContext context, Object value)
    {
        this.context = context;
        this.value = value;
    }

    /**
     * The value as JSON text, as JSON.stringify gives it.
     */
    public String toJSON()
    {
        Context cx = JSContext.enter();
        try
        {
            return Context.toString(NativeJSON.stringify(cx, context.getScope(), value, null, null));
        }
        finally
        {
            Context.exit();
        }
    }
}

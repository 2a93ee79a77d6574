/*
 * Wraps one JavaScript context that prices a bundle. Callers build the input_params JSON through
 * the setters; compile() then adds usage from ServiceSettings, hands the inputs and the add-on and
 * package settings to the context, runs the pricing script, and keeps the returned cost and
 * suggested bundle. All state is static and shared through getInstance(). initializeParams must
 * run before setCategory, addService or removeService, because those read keys it creates. Errors
 * are printed and swallowed, leaving earlier values in place.
 */
package Models;

import com.lanrelin.econet_yomix.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSValue;

public class JSCompiler
{

    private static double price;
    private static JSContext context;
    private static JSONObject input_params;
    private static JSONObject suggestedBundle;
    private static JSCompiler instance;

    /**
     * Creates the instance, the context, a zero price and empty JSON objects together on the first
     * call, so later calls reuse the same context and accumulated parameters.
     */
    public static JSCompiler getInstance()
    {
        if(instance == null)
        {
            instance = new JSCompiler();
            context  = new JSContext();
            price    = 0.0;
            input_params = new JSONObject();
            suggestedBundle = new JSONObject();
        }

        return instance;
    }

    /**
     * Resets every input key to an empty value, clearing chosen categories and services, and
     * discards the previous suggested bundle; price is left unchanged.
     */
    public void initializeParams(String msisdn)
    {
        try
        {
            input_params.put("subscriber_msisdn",msisdn);
            input_params.put("subscriber_type","");
            input_params.put("subscriber_balance","");
            input_params.put("subscription_package","");
            input_params.put("subscription_categories", new JSONObject());
            input_params.put("subscription_services", new JSONArray());
            suggestedBundle = new JSONObject();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setBalance(String balance)
    {
        try
        {
            input_params.put("subscriber_balance",balance);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setPackage(String subscription_package)
    {
        try
        {
            input_params.put("subscription_package",subscription_package);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setSubscriberType(String type)
    {
        try
        {
            input_params.put("subscriber_type",type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds or overwrites one category value inside subscription_categories. Before
     * initializeParams that key is missing, so getJSONObject throws and the value is dropped after
     * the stack trace is printed.
     */
    public void setCategory(String categoryName,int value)
    {
        try {
            JSONObject object = input_params.getJSONObject("subscription_categories");
            object.put(categoryName,value);
            input_params.put("subscription_categories",object);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void compile()
    {

        try
        {
           // Gift mode supplies the gifted subscriber's usage instead of the subscriber's own.
           if(MainActivity.isGift){
               input_params.put("subscriber_usage",ServiceSettings.getInstance().getGiftedsubscriberUsage());
           }else{
               input_params.put("subscriber_usage",ServiceSettings.getInstance().getSubscriberUsage());
           }


            // input_params is handed over as a JSON string, so the script receives text rather
            // than an object.
            context.property("input_params",input_params.toString());
            context.property("add_on_services_settings",ServiceSettings.getInstance().getAddOnServiceSettings());
            context.property("package_settings",ServiceSettings.getInstance().getPackageSettingsString());

            String script = ServiceSettings.getInstance().getPricingScript();
            // The script's result must convert to JSON holding a numeric discount_bundle_cost and
            // an object suggested_bundle. Price is stored first, so if suggested_bundle is missing
            // the price updates while the old bundle remains.
            JSValue value = context.evaluateScript(script);
            JSONObject object = new JSONObject(value.toJSON());
            price = object.getDouble("discount_bundle_cost");
            suggestedBundle = object.getJSONObject("suggested_bundle");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public double getPrice()
    {
        return price;
    }

    public JSONObject getSuggestedBundle()
    {
        return suggestedBundle;
    }

    public void addService(String service)
    {
        try
        {
            JSONArray array = input_params.getJSONArray("subscription_services");
            for(int i=0; i<array.length(); i++)
            {
                // Compares with equals, so a service string that is already present is not added
                // twice.
                if(array.get(i).equals(service))
                {
                    // Exists, do not add again
                    return;
                }
            }
            array.put(service);
            input_params.put("subscription_services",array);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Rebuilds the array without any entry equal to service, so every duplicate is removed and an
     * absent service leaves the list unchanged.
     */
    public void removeService(String service)
    {
        try
        {
            JSONArray array = input_params.getJSONArray("subscription_services");
            JSONArray retArray = new JSONArray();

            for(int i=0; i<array.length(); i++)
            {
                if(!array.get(i).equals(service))
                {
                    retArray.put(array.get(i));
                }
            }

            input_params.put("subscription_services",retArray);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void removeAllServices()
    {
        try
        {
            input_params.put("subscription_services",new JSONArray());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Overrides the shared price until the next successful compile().
     */
    public void setPrice(double newPrice)
    {
        JSCompiler.price = newPrice;
    }
}

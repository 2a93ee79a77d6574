/*
 * Decides which screen the app opens on at launch. For a user who is already set up, it also
 * rebuilds the session before showing the main screen. On creation it starts a background token
 * refresh and requests the operator service settings. When that request succeeds, it fixes the UI
 * language, reads the onboarding flags from the "uplan_variables" preferences, and routes to
 * landing, registration, verification or login. A logged-in user instead goes through seven
 * requests in strict order, each started from the previous one's callback: login, service info,
 * service settings, suggested plans, pricing script, subscription info and user update. These
 * callbacks share one preferences editor and the errorOccured flag; a flagged failure ends on the
 * login screen, except a version mismatch, which shows a store dialog.
 */
package com.lanrelin.econet_yomix.Activities;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.JSCompiler;
import Models.LanguageObject;
import Models.SendHTTP;
import Models.ServiceSettings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All launch logic lives in onCreate and the callbacks nested inside it. Every branch that starts
 * another activity also calls finish(), so back navigation from the next screen does not return
 * here.
 */
public class router extends AppCompatActivity {

    /**
     * Name of a separate preferences file that holds the chosen language code and its server-side
     * language id, kept apart from "uplan_variables".
     */
    private static final String LOCALE_PREF_KEY = "localePref";
    /**
     * Key for the language code. An empty value means no language has been chosen yet, which
     * triggers detection from the device locale.
     */
    private static final String LOCALE_KEY = "localekey";
    /**
     * These codes are used to match the device language and also to build the Locale applied to
     * resources. Each one pairs with a language name looked up in the service settings list.
     */
    private static final String ENGLISH_LOCALE = "en";
    private static final String NDEBELE_LOCALE = "nd";
    private static final String SHONA_LOCALE = "sn";
    private static final String FRENCH_LOCALE = "fr";

    /**
     * This activity is kept in a field so the anonymous callbacks and dialog listeners can use it
     * as a Context and start activities from it.
     */
    private Activity activity;
    /**
     * Failure flag shared by the whole request chain. Each callback checks it before issuing the
     * next request, and the code only ever sets it to true. Once any step fails, every later step
     * in this activity instance is skipped.
     */
    private boolean errorOccured = false;

    /**
     * Runs the launch flow. Everything after the first request happens in that request's
     * completion callback and the callbacks nested inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /** Hide the app title and action bar and view in fullscreen mode **/
        super.onCreate(savedInstanceState);
        // Both window calls come before setContentView, because Android requires FEATURE_NO_TITLE
        // to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        setContentView(R.layout.activity_router);
        activity = this;


        // "uplan_variables" holds the four onboarding flags, the stored msisdn and password, and
        // the session values written after login. Both sp and editor are final so the nested
        // callbacks can capture them.
        final SharedPreferences sp = this.getSharedPreferences("uplan_variables",MODE_PRIVATE);
        // One editor serves every callback. Each commit writes synchronously, so the later
        // sp.getString("user_token", "") calls in the chain read the token that the login step
        // stored.
        final SharedPreferences.Editor editor = sp.edit();

        // Refreshes the token service's token on a separate thread, concurrently with the settings
        // request below. Nothing here joins this thread before the login step reads
        // getUserToken().
        Thread thread = new Thread(){
            public void run() {
                // Background priority keeps the refresh from competing with the UI thread while
                // the first screen is shown.
                Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND);
                ServiceSettings.getInstance().getTokenService().onTokenRefresh();
            }
        };
        thread.start();

        // First request: operator service settings with no user context. Its error_code picks the
        // branch. "-100" and "-200" show a toast and finish, "0" continues, and any other code
        // leaves this screen showing with nothing further started.
        new SendHTTP("http://203.0.113.10:8080/ApliUPlan/OperatorSettings/GetServiceSettings?source=mobileapp",API_FUNCTION.GET_SERVICE_SETTINGS,this,new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String respnse) {
                try{
                    // If the body is not JSON or has no error_code, the exception reaches the
                    // catch at the end of this callback. That catch shows the server error toast
                    // but does not finish.
                    JSONObject jsonObject = new JSONObject(respnse);
                    if(jsonObject.getString("error_code").equals("-100"))
                    {
                        Toast.makeText(router.this,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else if(jsonObject.getString("error_code").equals("-200"))
                    {
                        Toast.makeText(router.this,activity.getString(R.string.connection_error),Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else if(jsonObject.getString("error_code").equals("0"))
                    {
                        // The defaults decide a fresh install's route. isFirstAccess defaults to
                        // true, so with nothing stored the user goes to the landing screen; the
                        // other three flags default to false. The stored key "isVerified" is read
                        // into otpConfirmed.
                        boolean isFirstAccess = sp.getBoolean("isFirstAccess",true);
                        boolean isRegistered = sp.getBoolean("isRegistered",false);
                        boolean isLoggedIn = sp.getBoolean("isLoggedIn",false);
                        boolean otpConfirmed = sp.getBoolean("isVerified",false);
                        // msisdn and password default to empty strings and go into the login URL
                        // as they are. msisdn is final because the later callbacks build their
                        // URLs from it.
                        final String msisdn = sp.getString("msisdn","");
                        String password = sp.getString("password","");

                        // The language id stays -1 and is stored as -1 when no entry in the
                        // service settings language list has the matching name.
                        int languageId = -1;
                        SharedPreferences preferences = getSharedPreferences(LOCALE_PREF_KEY,MODE_PRIVATE);
                        SharedPreferences.Editor tmpEditor = preferences.edit();
                        String codeValue = preferences.getString(LOCALE_KEY,"");

                        // Detection runs only while no code is stored. After it stores the code
                        // and id, later launches skip this block and reuse them, even if the
                        // device locale has changed.
                        if(codeValue.equals(""))
                        {
                            // The device language is tested with contains, in the order French,
                            // Ndebele, Shona, with English as the fallback. For example, "sn"
                            // fails the "fr" and "nd" tests, matches "sn", and the id of the entry
                            // named "Shona" is kept. "en" or "de" match none of the three and fall
                            // to English.
                            String langValue = Locale.getDefault().getLanguage();
                            if(langValue.contains(FRENCH_LOCALE))
                            {
                                codeValue = FRENCH_LOCALE;
                                // The names compared here must equal the entries' names exactly,
                                // including the lower-case "francais". The list is read from the
                                // ServiceSettings singleton, and the first match ends the loop.
                                for (LanguageObject langObject:ServiceSettings.getInstance().getListOfLanguages())
                                {
                                    if(langObject.getLanguageName().equals("francais"))
                                    {
                                        languageId = langObject.getLanguageID();
                                        break;
                                    }
                                }
                            }
                            else if(langValue.contains(NDEBELE_LOCALE))
                            {
                                codeValue = NDEBELE_LOCALE;
                                for (LanguageObject langObject:ServiceSettings.getInstance().getListOfLanguages())
                                {
                                    if(langObject.getLanguageName().equals("Ndebele"))
                                    {
                                        languageId = langObject.getLanguageID();
                                        break;
                                    }
                                }
                            }
                            else if(langValue.contains(SHONA_LOCALE))
                            {
                                codeValue = SHONA_LOCALE;
                                for (LanguageObject langObject:ServiceSettings.getInstance().getListOfLanguages())
                                {
                                    if(langObject.getLanguageName().equals("Shona"))
                                    {
                                        languageId = langObject.getLanguageID();
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                codeValue = ENGLISH_LOCALE;
                                // tmpBool records whether an "English" entry was found. Either way
                                // the code stays "en", and the id stays -1 when no such entry
                                // exists.
                                boolean tmpBool =false;
                                for (LanguageObject langObject:ServiceSettings.getInstance().getListOfLanguages())
                                {
                                    if(langObject.getLanguageName().equals("English"))
                                    {
                                        tmpBool = true;
                                        languageId = langObject.getLanguageID();
                                        break;
                                    }
                                }

                                if(!tmpBool){
                                    codeValue = ENGLISH_LOCALE;
                                }
                            }

                            // commit writes synchronously, so on a first launch the language_id
                            // read back while building the login URL already sees this value.
                            tmpEditor.putString(LOCALE_KEY,codeValue);
                            tmpEditor.putInt("language_id",languageId);
                            tmpEditor.commit();
                        }

                        // The chosen code becomes both the JVM default locale and this context's
                        // resource locale. As a result, getString calls made later in this
                        // activity, such as the toast messages, resolve in that language.
                        Locale locale = new Locale(codeValue);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());

                        // The checks run in this order: first access goes to landing, then
                        // registration, OTP verification and login must each be done. Only a user
                        // with isFirstAccess false and the other three flags true reaches the
                        // request chain.
                        if(!isFirstAccess)
                        {
                            if(!isRegistered)
                            {
                                Intent intent = new Intent(activity,registration.class);
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                if(!otpConfirmed)
                                {
                                    Intent intent = new Intent(activity,verification.class);
                                    startActivity(intent);
                                    finish();
                                }
                                else
                                {
                                    if(!isLoggedIn)
                                    {
                                        Intent intent = new Intent(activity,login.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    else
                                    {
                                        // JSCompiler is initialised with the msisdn before any
                                        // session request is sent.
                                        JSCompiler.getInstance().initializeParams(msisdn);
                                        // The login URL carries the msisdn, the stored password,
                                        // the stored language id and the URL-encoded device token,
                                        // plus a fixed version_code of 12. URLEncoder.encode
                                        // declares UnsupportedEncodingException, which is one
                                        // reason this sits inside the outer try.
                                        String loginURL = "http://203.0.113.10:8080/ApliUPlan/Users/Login?source=mobileapp&user_msisdn="
                                                + msisdn + "&password=" + password + "&user_language="
                                                + preferences.getInt("language_id",-1) + "&device_id="
                                                + URLEncoder.encode(ServiceSettings.getInstance().getTokenService().getUserToken(),"UTF-8")
                                                + "&version_code=12";
                                        // Login starts the chain. On error_code "0" the session
                                        // values are committed before any later URL is built from
                                        // them.
                                        new SendHTTP(loginURL,API_FUNCTION.LOGIN,activity,new OnTaskCompleted() {
                                            @Override
                                            public void onTaskCompleted(String response) {
                                                try
                                                {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    if(jsonObject.getString("error_code").equals("0"))
                                                    {
                                                        // The token is stored already URL-encoded. Every
                                                        // later URL therefore appends
                                                        // sp.getString("user_token", "") directly, without
                                                        // encoding it again.
                                                        editor.putString("user_token",URLEncoder.encode(jsonObject.getString("user_token"),"UTF-8"));
                                                        // The notification flags and user_id are read as
                                                        // ints. A missing key throws, and the catch below
                                                        // only prints the error, leaving this screen up with
                                                        // no navigation.
                                                        editor.putInt("sms_notification",jsonObject.getInt("sms_notification_flag"));
                                                        editor.putInt("push_notification",jsonObject.getInt("push_notification_flag"));
                                                        editor.putInt("user_id",jsonObject.getInt("user_id"));
                                                        editor.commit();
                                                    }
                                                    else if(jsonObject.getString("error_code").equals("-12")){
                                                        // "-12", "-13" and "-32" each get their own message.
                                                        // Any other non-zero code sets the flag without a
                                                        // message, and all of these cases lead to the login
                                                        // screen in the else branch below.
                                                        Toast.makeText(activity,getString(R.string.Login_invalid_credentials),Toast.LENGTH_LONG).show();
                                                        errorOccured = true;
                                                    }
                                                    else if (jsonObject.getString("error_code").equals("-13")){
                                                        Toast.makeText(activity,getString(R.string.user_disabled),Toast.LENGTH_LONG).show();
                                                        errorOccured = true;
                                                    }
                                                    else if (jsonObject.getString("error_code").equals("-32")){
                                                        Toast.makeText(activity,getString(R.string.user_not_eligible),Toast.LENGTH_LONG).show();
                                                        errorOccured = true;
                                                    }
                                                    else
                                                    {
                                                        errorOccured = true;
                                                    }

                                                    if(!errorOccured)
                                                    {
                                                        // The service info request authenticates with the
                                                        // stored token and msisdn and reports
                                                        // android_version as the fixed value 12.
                                                        String getServiceInfoURL = "http://203.0.113.10:8080/ApliUPlan/GetServiceInfo?source=mobileapp&user_token="
                                                                + sp.getString("user_token","") + "&msisdn=" + msisdn
                                                                + "&android_version=12";

                                                        new SendHTTP(getServiceInfoURL,API_FUNCTION.GET_SERVICE_INFO,activity,new OnTaskCompleted() {
                                                            @Override
                                                            public void onTaskCompleted(String response) {
                                                                try{
                                                                    JSONObject jsonObject = new JSONObject(response);
                                                                    // Non-zero results split two ways. "-49" shows the
                                                                    // version-mismatch dialog. Any other code shows a
                                                                    // toast and opens login immediately; because the
                                                                    // flag is then set, the check further down starts
                                                                    // nothing more.
                                                                    if(!jsonObject.getString("error_code").equals("0")){
                                                                        if(jsonObject.getString("error_code").equals("-49")){
                                                                            errorOccured = true;
                                                                            // The dialog can be closed neither by back nor by an
                                                                            // outside touch. Its single button is the only way
                                                                            // out: it opens this package's store listing and
                                                                            // finishes the activity.
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                                            builder.setTitle(activity.getResources().getString(R.string.alert));
                                                                            builder.setMessage(activity.getResources().getString(R.string.app_version_mismatch));
                                                                            builder.setPositiveButton(activity.getResources().getString(R.string.settings_ok), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    String packageName = getPackageName();
                                                                                    Intent viewIntent =
                                                                                            new Intent(Intent.ACTION_VIEW,
                                                                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                                                                    startActivity(viewIntent);
                                                                                    finish();
                                                                                }
                                                                            });

                                                                            AlertDialog dlg = builder.create();
                                                                            dlg.setCancelable(false);
                                                                            dlg.setCanceledOnTouchOutside(false);
                                                                            dlg.show();
                                                                        }
                                                                        else
                                                                        {
                                                                            Toast.makeText(activity,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                                            errorOccured = true;
                                                                            Intent intent = new Intent(activity,login.class);
                                                                            startActivity(intent);
                                                                            finish();
                                                                        }
                                                                    }

                                                                    // When either error branch above set the flag, the
                                                                    // chain stops here with no further redirect. Each of
                                                                    // those branches has already navigated or shown the
                                                                    // dialog.
                                                                    if(!errorOccured)
                                                                    {
                                                                        // Second service settings request, this time sent
                                                                        // with the user token and msisdn. Only error_code
                                                                        // "0" lets the chain continue.
                                                                        String getServiceSettingsURL = "http://203.0.113.10:8080/ApliUPlan/OperatorSettings/GetServiceSettings?source=mobileapp&user_token="
                                                                                + sp.getString("user_token","") + "&msisdn=" + msisdn;

                                                                        new SendHTTP(getServiceSettingsURL,API_FUNCTION.GET_SERVICE_SETTINGS,activity,new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String response) {
                                                                                try{
                                                                                    JSONObject jsonObject = new JSONObject(response);
                                                                                    if(!jsonObject.getString("error_code").equals("0")){
                                                                                        // A non-zero code sets the flag, so the check below
                                                                                        // sends the user to login instead of requesting
                                                                                        // plans.
                                                                                        Toast.makeText(activity,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                                                        errorOccured = true;
                                                                                    }

                                                                                    if(!errorOccured)
                                                                                    {
                                                                                        // The suggested plans request uses only the user
                                                                                        // token.
                                                                                        String getSuggestedPlansURL = "http://203.0.113.10:8080/ApliUPlan/GetSuggestedPlans?source=mobileapp&user_token="
                                                                                                + sp.getString("user_token","");

                                                                                        new SendHTTP(getSuggestedPlansURL,API_FUNCTION.GET_SUGGESTED_PLANS,activity,new OnTaskCompleted() {
                                                                                            @Override
                                                                                            public void onTaskCompleted(String response) {
                                                                                                String getPricingScriptURL;
                                                                                                try{
                                                                                                    JSONObject jsonObject = new JSONObject(response);
                                                                                                    // A non-zero code shows the server error toast and
                                                                                                    // routes to login through the else branch below.
                                                                                                    if(!jsonObject.getString("error_code").equals("0")){
                                                                                                        Toast.makeText(activity,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                                                                        errorOccured = true;
                                                                                                    }

                                                                                                    if(!errorOccured)
                                                                                                    {
                                                                                                        // Requests the operator business rules script. Its
                                                                                                        // callback does not parse the response and proceeds
                                                                                                        // on the shared flag alone, which is always false
                                                                                                        // when this request is sent.
                                                                                                        getPricingScriptURL = "http://203.0.113.10:8080/ApliUPlan/OperatorSettings/GetOperatorBusinessRulesScript?source=mobileapp&user_token="
                                                                                                                + sp.getString("user_token","");

                                                                                                        new SendHTTP(getPricingScriptURL,API_FUNCTION.GET_PRICING_SCRIPT,activity,new OnTaskCompleted() {
                                                                                                            @Override
                                                                                                            public void onTaskCompleted(String response) {
                                                                                                                String getSubscriptionInfoURL;
                                                                                                                if(!errorOccured)
                                                                                                                {
                                                                                                                    // The subscription info request uses the token and
                                                                                                                    // the msisdn.
                                                                                                                    getSubscriptionInfoURL = "http://203.0.113.10:8080/ApliUPlan/Subscriptions/GetSubscriptionInfo?source=mobileapp&user_token="
                                                                                                                            + sp.getString("user_token","") + "&msisdn=" + msisdn;

                                                                                                                    new SendHTTP(getSubscriptionInfoURL,API_FUNCTION.GET_SUBSCRIPTION_INFO,activity,new OnTaskCompleted() {
                                                                                                                        @Override
                                                                                                                        public void onTaskCompleted(String response) {
                                                                                                                            String setUserInfoURL = "";
                                                                                                                            try{
                                                                                                                                JSONObject jsonObject = new JSONObject(response);
                                                                                                                                // Both "0" and "-28" are normal outcomes: "0"
                                                                                                                                // records an active subscription, and "-28" records
                                                                                                                                // none and clears the cached subscription info in
                                                                                                                                // ServiceSettings. Any other code, or a parse error
                                                                                                                                // caught below, sets the flag.
                                                                                                                                if(jsonObject.getString("error_code").equals("0"))
                                                                                                                                {
                                                                                                                                    editor.putBoolean("hasSubscription",true);
                                                                                                                                    editor.commit();
                                                                                                                                }
                                                                                                                                else if(jsonObject.getString("error_code").equals("-28"))
                                                                                                                                {
                                                                                                                                    editor.putBoolean("hasSubscription",false);
                                                                                                                                    ServiceSettings.getInstance().getSubscriptionInfo().clear();
                                                                                                                                    editor.commit();
                                                                                                                                }
                                                                                                                                else
                                                                                                                                {
                                                                                                                                    errorOccured = true;
                                                                                                                                }

                                                                                                                            }
                                                                                                                            catch (Exception ex)
                                                                                                                            {
                                                                                                                                ex.printStackTrace();
                                                                                                                                errorOccured = true;
                                                                                                                            }

                                                                                                                            // Only a known subscription state moves on to the
                                                                                                                            // user update. Otherwise the else branch below sends
                                                                                                                            // the user to login.
                                                                                                                            if(!errorOccured)
                                                                                                                            {
                                                                                                                                try
                                                                                                                                {
                                                                                                                                    // UpdateUser marks the user as logged in on an
                                                                                                                                    // android device and registers the encoded device
                                                                                                                                    // token. It uses the stored user_id, which defaults
                                                                                                                                    // to 0 if none was saved.
                                                                                                                                    setUserInfoURL = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token="
                                                                                                                                            + sp.getString("user_token","")
                                                                                                                                            + "&user_id=" + sp.getInt("user_id",0)
                                                                                                                                            + "&logged_in=1&device_type=android&device_id="
                                                                                                                                            + URLEncoder.encode(ServiceSettings.getInstance().getTokenService().getUserToken(),"UTF-8");

                                                                                                                                    new SendHTTP(setUserInfoURL,API_FUNCTION.SET_USER_INFO,activity,new OnTaskCompleted() {
                                                                                                                                        @Override
                                                                                                                                        public void onTaskCompleted(String response) {
                                                                                                                                            try{
                                                                                                                                                JSONObject jsonObject = new JSONObject(response);
                                                                                                                                                // This last response is checked only for error_code
                                                                                                                                                // "0". A non-zero code or an exception sets the flag
                                                                                                                                                // and routes to login.
                                                                                                                                                if(!jsonObject.getString("error_code").equals("0")){
                                                                                                                                                    Toast.makeText(activity,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                                                                                                                    errorOccured = true;
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                            catch (Exception ex)
                                                                                                                                            {
                                                                                                                                                ex.printStackTrace();
                                                                                                                                                errorOccured = true;
                                                                                                                                            }

                                                                                                                                            if(!errorOccured)
                                                                                                                                            {
                                                                                                                                                // The notification_id from the intent that launched
                                                                                                                                                // this activity is passed on to MainActivity. It
                                                                                                                                                // defaults to 0 when the extras exist but lack the
                                                                                                                                                // key, and is not added when there are no extras.
                                                                                                                                                Intent currentIntent = activity.getIntent();

                                                                                                                                                // MainActivity is reached only when all seven
                                                                                                                                                // requests have succeeded in order.
                                                                                                                                                Intent mainIntent = new Intent(activity,MainActivity.class);
                                                                                                                                                if(currentIntent.getExtras() != null)
                                                                                                                                                {
                                                                                                                                                    mainIntent.putExtra("notification_id",currentIntent.getExtras().getInt("notification_id",0));
                                                                                                                                                }
                                                                                                                                                startActivity(mainIntent);
                                                                                                                                                finish();
                                                                                                                                            }
                                                                                                                                            else
                                                                                                                                            {
                                                                                                                                                // A failure of the final update still sends the user
                                                                                                                                                // to login, even though the earlier steps succeeded.
                                                                                                                                                Intent intent = new Intent(activity,login.class);
                                                                                                                                                startActivity(intent);
                                                                                                                                                finish();
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    },false,false).execute();
                                                                                                                                }
                                                                                                                                catch (Exception ex)
                                                                                                                                {
                                                                                                                                    // An encoding exception while building the update
                                                                                                                                    // URL is only printed, which leaves this screen up
                                                                                                                                    // without navigation.
                                                                                                                                    ex.printStackTrace();
                                                                                                                                }

                                                                                                                            }
                                                                                                                            else
                                                                                                                            {
                                                                                                                                // A subscription code other than "0" or "-28", or an
                                                                                                                                // unreadable response, ends here.
                                                                                                                                Intent intent = new Intent(activity,login.class);
                                                                                                                                startActivity(intent);
                                                                                                                                finish();
                                                                                                                            }

                                                                                                                        }
                                                                                                                    },false,false).execute();
                                                                                                                }
                                                                                                                else
                                                                                                                {
                                                                                                                    // Reached only if the flag is already set when the
                                                                                                                    // pricing script response arrives.
                                                                                                                    Intent intent = new Intent(activity,login.class);
                                                                                                                    startActivity(intent);
                                                                                                                    finish();
                                                                                                                }
                                                                                                            }
                                                                                                        },false,false).execute();
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        // Suggested plans returned a non-zero code, so the
                                                                                                        // user is sent to login.
                                                                                                        Intent intent = new Intent(activity,login.class);
                                                                                                        startActivity(intent);
                                                                                                        finish();
                                                                                                    }


                                                                                                }
                                                                                                catch (Exception ex)
                                                                                                {
                                                                                                    // Exceptions while parsing the suggested plans
                                                                                                    // response are only printed; the screen stays up and
                                                                                                    // nothing else starts.
                                                                                                    ex.printStackTrace();
                                                                                                }
                                                                                            }
                                                                                        },false,false).execute();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // A non-zero code from the second service settings
                                                                                        // request ends the chain here.
                                                                                        Intent intent = new Intent(activity,login.class);
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                    }

                                                                                }
                                                                                catch (Exception ex)
                                                                                {
                                                                                    // A parse error in the service settings response is
                                                                                    // only printed, with no navigation.
                                                                                    ex.printStackTrace();
                                                                                }
                                                                            }
                                                                        },false,false).execute();
                                                                    }
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    // A parse error in the service info response, or a
                                                                    // failure while building the dialog, is only
                                                                    // printed.
                                                                    ex.printStackTrace();
                                                                }
                                                            }
                                                        },false,false).execute();
                                                    }
                                                    else
                                                    {
                                                        // Every login error code reaches this branch after
                                                        // its message, so the user can sign in again.
                                                        Intent intent = new Intent(activity,login.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                                catch (Exception ex)
                                                {
                                                    // An exception from the login response, such as a
                                                    // missing field or an encoding failure, is only
                                                    // printed here and is not passed to the outer catch.
                                                    ex.printStackTrace();
                                                }
                                            }
                                        },true,false).execute();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // isFirstAccess is true here, which includes the default for a fresh
                            // install. This activity never clears that flag itself.
                            Intent intent = new Intent(activity,landing.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                }
                catch (Exception ex)
                {
                    // This catch covers JSON errors in the first response and encoding errors
                    // while building the login URL. It shows a toast but neither finishes nor
                    // navigates.
                    Toast.makeText(activity,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                }
            }
        },true,true).execute();

    }
}

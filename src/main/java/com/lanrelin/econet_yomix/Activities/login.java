/*
 * Shows the login screen: it picks and applies the display language, offers a registration help
 * dialog, and sends the entered number and password to the login service. On create it refreshes
 * the device token on a background thread. It then builds the language spinner from the
 * ServiceSettings language list and applies the saved locale, or one derived from the device.
 * Choosing another language stores it and recreates the activity, so onCreate runs again with the
 * new locale. A successful login saves the session values to shared preferences, opens router and
 * closes this screen.
 */
package com.lanrelin.econet_yomix.Activities;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.LanguageObject;
import Models.SendHTTP;
import Models.ServiceSettings;
import Models.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class login extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners and the HTTP callback can use it as their
     * Context.
     */
    private Activity AC;

    private ImageView headerImage, footerImage;

    private Button forgetPassword, register, login;
    private TextInputLayout msisdnLayout, PasswordLayout;
    private TextView textLogin, registerText, visitText, webText, dialNumber, orText, dialtext;
    private EditText input_number, input_password;

    private Spinner languageSpinner;
    /**
     * Read once per onCreate from the locale preferences and never changed by the spinner
     * listener; the recreate call after a language change supplies the new value on the next
     * onCreate.
     */
    private String localeString;

    /**
     * Name of the preferences file holding the chosen locale code (under LOCALE_KEY) and the
     * matching numeric "language_id".
     */
    private final static String LOCALE_PREF_KEY = "localePref";
    private final static String LOCALE_KEY = "localekey";

    /**
     * Two-letter codes that are matched against the device language, stored in preferences and
     * passed to new Locale().
     */
    private final static String ENGLISH_LOCALE = "en";
    private final static String SHONA_LOCALE = "sn";
    private final static String NDEBELE_LOCALE = "nd";
    private final static String FRENCH_LOCALE = "fr";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        AC = this;

        // Editor for the session preferences, written only in the login success callback; it is
        // final so the inner callback can capture it.
        final SharedPreferences.Editor editor = getSharedPreferences("uplan_variables", MODE_PRIVATE).edit();
        final SharedPreferences sp_Locale = getSharedPreferences(LOCALE_PREF_KEY, MODE_PRIVATE);
        final SharedPreferences.Editor editor_Locale = sp_Locale.edit();

        new Thread() {
            public void run() {
                // Lowers this thread's priority so the token refresh does not compete with
                // building the UI.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Refresh the device token in the background
                ServiceSettings.getInstance().getTokenService().onTokenRefresh();

            }
        }.start();

        // Names are added in the same order as the service list, so a spinner position equals the
        // index returned by languages.indexOf(name).
        final List<String> languages = new ArrayList<String>();

        for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
            languages.add(lo.getLanguageName());
        }

        input_number = (EditText) findViewById(R.id.login_input_number);
        input_password = (EditText) findViewById(R.id.login_input_password);

        register = (Button) findViewById(R.id.login_registser_btn);
        login = (Button) findViewById(R.id.login_login_btn);

        textLogin = (TextView) findViewById(R.id.login_title);

        forgetPassword = (Button) findViewById(R.id.login_forget_password_btn);

        headerImage = (ImageView) findViewById(R.id.login_header_image);
        footerImage = (ImageView) findViewById(R.id.login_footer_image);

        msisdnLayout = (TextInputLayout) findViewById(R.id.login_input_number_layout);
        PasswordLayout = (TextInputLayout) findViewById(R.id.login_input_password_layout);

        // Anton is used for the buttons and the title; NunitoSans regular and bold are used for
        // the inputs and the registration dialog.
        Typeface typeface = Typeface.createFromAsset(AC.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface NuniRegularFont = Typeface.createFromAsset(AC.getAssets(), "fonts/NunitoSans-Regular.ttf");
        Typeface NuniBoldFont = Typeface.createFromAsset(AC.getAssets(), "fonts/NunitoSans-Bold.ttf");


        input_number.setTypeface(NuniRegularFont);
        input_password.setTypeface(NuniRegularFont);
        msisdnLayout.setTypeface(NuniRegularFont);
        PasswordLayout.setTypeface(NuniRegularFont);

        register.setTypeface(typeface);
        login.setTypeface(typeface);
        textLogin.setTypeface(typeface);

        forgetPassword.setTypeface(typeface);


        // Each click inflates a new registration dialog and looks up its views again, so the
        // dialog fields always point at the newest dialog.
        register.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v) {



            View mView = getLayoutInflater().inflate(R.layout.alert_register_dailog, null);

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(AC);
            mBuilder.setView(mView);

            registerText = (TextView) mView.findViewById(R.id.login_register_txt);
            dialNumber = (TextView) mView.findViewById(R.id.login_register_dial_number);

            visitText  = (TextView) mView.findViewById(R.id.login_register_visit_text);
            webText  = (TextView) mView.findViewById(R.id.login_register_web);

            orText = (TextView) mView.findViewById(R.id.login_register_or_text);
            dialtext = (TextView) mView.findViewById(R.id.login_register_dial_text);


            registerText.setTypeface(NuniRegularFont);
            visitText.setTypeface(NuniRegularFont);

            dialNumber.setTypeface(NuniBoldFont);
            webText.setTypeface(NuniBoldFont);

            orText.setTypeface(NuniRegularFont);
            dialtext.setTypeface(NuniRegularFont);


            // Html.fromHtml renders the u tags as underline and the nbsp entities as spacing, so
            // the number and the web address look like links.
            dialNumber.setText(Html.fromHtml( " &nbsp; <u>" +getString(R.string.Login_dail)+"</u> &nbsp;"));
            webText.setText(Html.fromHtml( " &nbsp;<u>" +getString(R.string.Login_web)+ "</u>"));


            // The dialog is created before the click listeners are set so that each listener can
            // dismiss it before it starts another activity.
            final AlertDialog dialog = mBuilder.create();

            webText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The web string resource serves both as the shown text and as the URI opened
                    // with ACTION_VIEW.
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Login_web)));
                    startActivity(browse);
                }
            });


            dialNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    //get dialer and input number (str)
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A tel: URI with ACTION_VIEW opens the dialer prefilled with the number;
                        // if no app can handle it, the empty catch means the tap just closes the
                        // dialog.
                        intent.setData(Uri.parse("tel:" + getString(R.string.Login_dail)));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            });


            dialog.show();

        } });



        languageSpinner = (Spinner)findViewById(R.id.login_language_spinner);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AC, android.R.layout.simple_list_item_1, languages);

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(arrayAdapter);

        // An empty string means no locale has been saved yet, so the device language is used to
        // choose one and store it.
        localeString = sp_Locale.getString(LOCALE_KEY,"");

        if (localeString.equals("")){

            // Stays -1 if no language in the service list has the matching name, and -1 is then
            // what gets stored as "language_id".
            int languageID = -1;

            String language = Locale.getDefault().getLanguage();

            // The checks use contains and run in order French, Ndebele, Shona, so a device
            // language of "fr" gives localeString "fr", selects "francais" and looks up that
            // entry's ID.
            if (language.contains(FRENCH_LOCALE)) {
                localeString = FRENCH_LOCALE;
                languageSpinner.setSelection(languages.indexOf("francais"));

                for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {

                    if(lo.getLanguageName().equals("francais")){
                        languageID = lo.getLanguageID();
                        break;
                    }
                }

            } else if (language.contains(NDEBELE_LOCALE)) {
                localeString = NDEBELE_LOCALE;
                languageSpinner.setSelection(languages.indexOf("Ndebele"));

                for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                    if(lo.getLanguageName().equals("Ndebele")){
                        languageID = lo.getLanguageID();
                        break;
                    }
                }

            } else if (language.contains(SHONA_LOCALE)) {
                localeString = SHONA_LOCALE;
                languageSpinner.setSelection(languages.indexOf("Shona"));

                for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                    if(lo.getLanguageName().equals("Shona")){
                        languageID = lo.getLanguageID();
                        break;
                    }
                }

            } else {
                localeString = ENGLISH_LOCALE;
                languageSpinner.setSelection(languages.indexOf("English"));

                for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                    if(lo.getLanguageName().equals("English")){
                        languageID = lo.getLanguageID();
                        break;
                    }
                }

            }

            // Save in shared pref
            editor_Locale.putString(LOCALE_KEY, localeString);
            editor_Locale.putInt("language_id", languageID);
            // commit writes synchronously, so the values are in place before the login button can
            // read "language_id".
            editor_Locale.commit();

        } else if (localeString.equals(FRENCH_LOCALE)){
            languageSpinner.setSelection(languages.indexOf("francais"));
        } else if (localeString.equals(NDEBELE_LOCALE)){
            languageSpinner.setSelection(languages.indexOf("Ndebele"));
        } else if (localeString.equals(SHONA_LOCALE)){
            languageSpinner.setSelection(languages.indexOf("Shona"));
        } else {
            languageSpinner.setSelection(languages.indexOf("English"));
        }

        // Applies the chosen locale to the base context resources so that later getString calls
        // return text in that language.
        Locale locale = new Locale(localeString);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());



        // The spinner reports its initial selection when it is laid out; the checks against
        // localeString make that report do nothing, so the activity does not recreate itself in a
        // loop.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // The reported view can be null, so the text color is only set when a view is
                // present.
                if(v != null) {
                    ((TextView) v).setTextColor(AC.getResources().getColor(R.color.colorPrimary));
                }

                // A branch runs only when the picked position belongs to a language different from
                // the current one; position is never -1, so a language absent from the list never
                // matches.
                if(!localeString.equals(FRENCH_LOCALE) && position == languages.indexOf("francais")){

                    editor_Locale.putString(LOCALE_KEY, FRENCH_LOCALE);

                    for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                        if(lo.getLanguageName().equals("francais")){
                            // The ID comes from the first list entry whose name matches; if none
                            // matches, the previously stored "language_id" is kept.
                            editor_Locale.putInt("language_id", lo.getLanguageID());
                            break;
                        }
                    }
                    editor_Locale.commit();
                    Locale locale = new Locale(FRENCH_LOCALE);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    AC.getBaseContext().getResources().updateConfiguration(config, AC.getBaseContext().getResources().getDisplayMetrics());
                    // Recreating the activity runs onCreate again, which reads the newly committed
                    // LOCALE_KEY and rebuilds the screen in that language.
                    AC.recreate();



                }else if (!localeString.equals(NDEBELE_LOCALE) && position == languages.indexOf("Ndebele")){

                    editor_Locale.putString(LOCALE_KEY, NDEBELE_LOCALE);

                    for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                        if(lo.getLanguageName().equals("Ndebele")){
                            editor_Locale.putInt("language_id", lo.getLanguageID());
                            break;
                        }
                    }
                    editor_Locale.commit();
                    Locale locale = new Locale(NDEBELE_LOCALE);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    AC.getBaseContext().getResources().updateConfiguration(config, AC.getBaseContext().getResources().getDisplayMetrics());
                    AC.recreate();


                }else if (!localeString.equals(SHONA_LOCALE) && position == languages.indexOf("Shona")){

                    editor_Locale.putString(LOCALE_KEY, SHONA_LOCALE);

                    for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                        if(lo.getLanguageName().equals("Shona")){
                            editor_Locale.putInt("language_id", lo.getLanguageID());
                            break;
                        }
                    }
                    editor_Locale.commit();
                    Locale locale = new Locale(SHONA_LOCALE);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    AC.getBaseContext().getResources().updateConfiguration(config, AC.getBaseContext().getResources().getDisplayMetrics());
                    AC.recreate();


                }else if (!localeString.equals(ENGLISH_LOCALE) && position == languages.indexOf("English")){

                    editor_Locale.putString(LOCALE_KEY, ENGLISH_LOCALE);

                    for(LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages()) {
                        if(lo.getLanguageName().equals("English")){
                            editor_Locale.putInt("language_id", lo.getLanguageID());
                            break;
                        }
                    }
                    editor_Locale.commit();
                    Locale locale = new Locale(ENGLISH_LOCALE);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    AC.getBaseContext().getResources().updateConfiguration(config, AC.getBaseContext().getResources().getDisplayMetrics());
                    AC.recreate();
                }

            }
            public void onNothingSelected(AdapterView<?> parent){}

        });


        login.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v) {

            // The number is checked first; when it is empty the password is not checked, so the
            // user sees one toast at a time.
            if(isvalid(input_number)){
                if(isvalid(input_password)) {
                    //Login
                    final String msisdn = Settings.formatMsisdn(input_number.getText().toString());
                    final String pass = input_password.getText().toString();
                    String formated_url;

                    try {

                        // Each placeholder in the template is replaced with String.replace, giving
                        // a GET URL that carries the number, password, language ID and device
                        // token.
                        String fUrl = "{NMC_API_ADAPTER}Users/Login?source=mobileapp&user_msisdn={2}&password={3}&user_language={4}&device_id={5}&version_code=12";

                        formated_url = fUrl.replace("{NMC_API_ADAPTER}", "http://203.0.113.10:8080/UPlan/");

                        formated_url = formated_url.replace("{2}", msisdn);
                        formated_url = formated_url.replace("{3}", URLEncoder.encode(pass, "UTF-8"));
                        // Falls back to -1 when no "language_id" has been stored.
                        formated_url = formated_url.replace("{4}", String.valueOf(sp_Locale.getInt("language_id", -1)));
                        formated_url = formated_url.replace("{5}", URLEncoder.encode(ServiceSettings.getInstance().getTokenService().getUserToken(), "UTF-8"));

                        // Log user in
                        SendHTTP login = new SendHTTP(formated_url, API_FUNCTION.LOGIN, AC, new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(String message) {
                                try {
                                    JSONObject obj = new JSONObject(message);

                                    // An error_code of "0" means success; the other codes each
                                    // choose a localized toast, and any code not listed gets the
                                    // generic server error.
                                    if (obj.getString("error_code").equals("0")) {
                                        //get User Token
                                        String user_token = URLEncoder.encode(obj.getString("user_token"), "UTF-8");

                                        // These flags, the token, the user ID and both
                                        // notification flags are committed together before the
                                        // next screen starts.
                                        editor.putBoolean("isLoggedIn", true);
                                        editor.putBoolean("isVerified", true);
                                        editor.putBoolean("isRegistered", true);
                                        editor.putString("user_token", user_token);
                                        editor.putString("user_id", obj.getString("user_id"));
                                        editor.putString("msisdn", msisdn);
                                        editor.putString("password", URLEncoder.encode(pass, "UTF-8"));
                                        editor.putInt("sms_notification", obj.getInt("sms_notification_flag"));
                                        editor.putInt("push_notification", obj.getInt("push_notification_flag"));
                                        editor.commit();

                                        Intent mainMenue = new Intent(AC, router.class);
                                        startActivity(mainMenue);
                                        // finish removes the login screen, so pressing back from
                                        // router does not return to it.
                                        finish();

                                    } else if (obj.getString("error_code").equals("-12")) {
                                        Toast.makeText(AC, getString(R.string.Login_invalid_credentials), Toast.LENGTH_LONG).show();
                                    } else if (obj.getString("error_code").equals("-13")) {
                                        Toast.makeText(AC, AC.getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                    } else if (obj.getString("error_code").equals("-32")) {
                                        Toast.makeText(AC, AC.getResources().getString(R.string.user_not_eligible), Toast.LENGTH_LONG).show();
                                    } else if (obj.getString("error_code").equals("-47")) {
                                        Toast.makeText(AC, AC.getResources().getString(R.string.login_failure), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(AC, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }

                                } catch (Exception e) {
                                    Toast.makeText(AC, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                }


                            }
                        }, true, true);
                        login.execute();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } });

    }

    /**
     * Dispatches on the view ID and only rejects an empty string, so input made only of spaces
     * passes; on failure it shows a toast and moves focus to the empty field.
     */
    private boolean isvalid(View v) {
        switch (v.getId()) {
            case R.id.login_input_number: {
                if(input_number.getText().toString().equals("")) {
                    Toast.makeText(AC, getString(R.string.registration_no_number_error), Toast.LENGTH_LONG).show();
                    input_number.requestFocus();
                    return false;
                } else {
                    return true;
                }
            }
            case R.id.login_input_password: {
                if(input_password.getText().toString().equals("")) {
                    Toast.makeText(AC, getString(R.string.change_password_no_password), Toast.LENGTH_LONG).show();
                    input_password.requestFocus();
                    return false;
                } else {
                    return true;
                }
            }
            // Any other view is reported as invalid.
            default: return false;
        }
    }
}

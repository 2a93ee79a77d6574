/*
 * Builds a registration screen only after a service-settings request to the server returns error
 * code "0"; until then no views are bound and no buttons have listeners. The success callback
 * sizes the header and footer images from the screen height, applies two asset fonts, fills a
 * language spinner from the ServiceSettings language list and applies a locale taken from the
 * saved choice or the phone's default. Picking a different language saves its code and language id
 * to the "localePref" preferences and recreates the activity, which repeats the whole request. The
 * register button checks the three fields, asks for confirmation and sends the URL-encoded number
 * and password to the server; on success it saves account flags and credentials in
 * "uplan_variables" and opens the verification screen. The sign-in button saves flags marking the
 * user registered and verified and opens the login screen.
 */
package com.lanrelin.econet_yomix.Activities;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.LanguageObject;
import Models.SendHTTP;
import Models.ServiceSettings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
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

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every view field below stays null until the settings reply succeeds, because all findViewById
 * calls happen inside that callback.
 */
public class registration extends AppCompatActivity {

    /**
     * Name of the preferences file that holds the chosen locale code under LOCALE_KEY and the
     * matching server language id under "language_id".
     */
    private static final String LOCALE_PREF_KEY = "localePref";
    private static final String LOCALE_KEY = "localekey";
    /**
     * These codes are stored in preferences, passed to new Locale(...) and matched against the
     * phone's language with contains().
     */
    private static final String FRENCH_LOCALE = "fr";
    private static final String ENGLISH_LOCALE = "en";
    private static final String SHONA_LOCALE = "sn";
    private static final String NDEBELE_LOCALE = "nd";

    private Spinner languageSpinner;
    /**
     * Display names in the same order as the spinner adapter, so languages.indexOf(name) gives the
     * spinner position for that language.
     */
    private List<String> languages;
    /**
     * Code applied to this instance; the spinner listener compares against it so that reselecting
     * the current language does nothing.
     */
    private String localeString;

    private Button register, sign_in;
    private TextView textRegister;
    private ImageView headerImage, footerImage;

    private EditText msisdn, password1, password2;
    private TextInputLayout msisdnLayout, PasswordLayout, confirmPasswordLayout;

    /**
     * Reference to this activity for the anonymous listeners, where "this" would mean the listener
     * object.
     */
    private Activity AC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android refuses window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registration);

        AC = this;
        // Declared final so the click handlers and the registration callback can write the account
        // flags later.
        final SharedPreferences.Editor editor = getSharedPreferences("uplan_variables", MODE_PRIVATE).edit();
        final SharedPreferences sp = getSharedPreferences(LOCALE_PREF_KEY, MODE_PRIVATE);
        final SharedPreferences.Editor editorLocale = sp.edit();

        // The whole screen setup runs in this callback, so a slow or failed reply leaves the user
        // with inert buttons and no spinner entries.
        new SendHTTP("http://203.0.113.10:8080/ApliUPlan/OperatorSettings/GetServiceSettings?source=mobileapp", API_FUNCTION.GET_SERVICE_SETTINGS, AC, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String output) {
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    // Any code other than "0" stops setup here; a reply with no error_code key
                    // throws JSONException and reaches the outer catch, which shows the same
                    // server_error toast.
                    if (!jsonObject.getString("error_code").equals("0")) {
                        Toast.makeText(AC, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    } else {

                        // Filled from the singleton in its own order; the lookups below depend on
                        // the exact names "francais", "Ndebele", "Shona" and "English", and a name
                        // absent from this list gives index -1.
                        languages = new ArrayList<String>();

                        for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                            languages.add(languageObject.getLanguageName());
                        }

                        register = (Button) findViewById(R.id.registration2_register_button);
                        sign_in = (Button) findViewById(R.id.register2_already_registered);

                        msisdn = (EditText) findViewById(R.id.register2_input_number_text);
                        password1 = (EditText) findViewById(R.id.register2_input_pass_text);
                        password2 = (EditText) findViewById(R.id.register2_input_confirm_pass_text);

                        textRegister = (TextView) findViewById(R.id.text_register2);
                        headerImage = (ImageView) findViewById(R.id.register_header_image);
                        footerImage = (ImageView) findViewById(R.id.register_footer_image);

                        msisdnLayout = (TextInputLayout) findViewById(R.id.register2_input_number_layout);
                        PasswordLayout = (TextInputLayout) findViewById(R.id.register2_input_pass_layout);
                        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.register2_input_confirm_pass_layout);

                        DisplayMetrics displayMetrics = AC.getResources().getDisplayMetrics();
                        // Screen height in dp, for example heightPixels 1920 at density 3.0 gives
                        // 640.0.
                        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
                        // Header gets 25 percent of that figure: 640.0 × 25 = 16000, cast to int
                        // before the integer division, so 16000 / 100 = 160; a fractional height
                        // such as 641.5 gives 16037 / 100 = 160, truncated.
                        headerImage.getLayoutParams().height = ((int) (dpHeight * 25)) / 100;
                        // The changed height only takes effect after a new layout pass, which
                        // requestLayout schedules.
                        headerImage.requestLayout();
                        // Footer uses 30 percent the same way, so 640.0 dp gives 19200 / 100 =
                        // 192.
                        footerImage.getLayoutParams().height = ((int) (dpHeight * 30)) / 100;
                        footerImage.requestLayout();

                        // createFromAsset throws if the font file is missing, which would send
                        // control to the outer catch and leave the screen half set up.
                        Typeface titleface = Typeface.createFromAsset(AC.getAssets(), "fonts/Anton-Regular.ttf");
                        Typeface miscface = Typeface.createFromAsset(AC.getAssets(), "fonts/NunitoSans-Regular.ttf");

                        textRegister.setTypeface(titleface);
                        register.setTypeface(titleface);
                        sign_in.setTypeface(titleface);

                        msisdn.setTypeface(miscface);
                        password1.setTypeface(miscface);
                        password2.setTypeface(miscface);
                        msisdnLayout.setTypeface(miscface);
                        PasswordLayout.setTypeface(miscface);
                        confirmPasswordLayout.setTypeface(miscface);

                        //find language spinner
                        languageSpinner = (Spinner) findViewById(R.id.register_language_spinner);

                        // The adapter reads the languages list, so spinner position n shows
                        // languages.get(n).
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AC, android.R.layout.simple_list_item_1, languages);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        languageSpinner.setAdapter(adapter);

                        // An empty default means no code has been saved yet, which is the
                        // first-run case handled next.
                        localeString = sp.getString(LOCALE_KEY, "");

                        if (localeString.equals("")) {
                            //set default language based on phone
                            String phoneLang = Locale.getDefault().getLanguage();
                            // Stays -1 and is saved as -1 if the matching name is not found in the
                            // settings list.
                            int languageID = -1;
                            if (phoneLang.contains(FRENCH_LOCALE)) {
                                localeString = FRENCH_LOCALE;
                                languageSpinner.setSelection(languages.indexOf("francais"));

                                for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                    if (languageObject.getLanguageName().equals("francais")) {
                                        languageID =  languageObject.getLanguageID();
                                        break;
                                    }
                                }
                            } else if (phoneLang.contains(NDEBELE_LOCALE)) {
                                localeString = NDEBELE_LOCALE;
                                languageSpinner.setSelection(languages.indexOf("Ndebele"));

                                for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                    if (languageObject.getLanguageName().equals("Ndebele")) {
                                        languageID =  languageObject.getLanguageID();
                                        break;
                                    }
                                }
                            } else if (phoneLang.contains(SHONA_LOCALE)) {
                                localeString = SHONA_LOCALE;
                                languageSpinner.setSelection(languages.indexOf("Shona"));

                                for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                    if (languageObject.getLanguageName().equals("Shona")) {
                                        languageID =  languageObject.getLanguageID();
                                        break;
                                    }
                                }
                            } else {
                                localeString = ENGLISH_LOCALE;
                                languageSpinner.setSelection(languages.indexOf("English"));

                                for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                    if (languageObject.getLanguageName().equals("English")) {
                                        languageID =  languageObject.getLanguageID();
                                        break;
                                    }
                                }
                            }

                            // Saving the code here means later launches take the stored-code
                            // branches below and skip phone detection.
                            editorLocale.putString(LOCALE_KEY, localeString);
                            editorLocale.putInt("language_id", languageID);
                            // commit writes synchronously, so the values are on disk before any
                            // recreate triggered by the spinner.
                            editorLocale.commit();
                        } else if (localeString.equals(FRENCH_LOCALE)) {
                            languageSpinner.setSelection(languages.indexOf("francais"));
                        } else if (localeString.equals(NDEBELE_LOCALE)) {
                            languageSpinner.setSelection(languages.indexOf("Ndebele"));
                        } else if (localeString.equals(SHONA_LOCALE)) {
                            languageSpinner.setSelection(languages.indexOf("Shona"));
                        } else {
                            languageSpinner.setSelection(languages.indexOf("English"));
                        }

                        // force the language
                        Locale locale = new Locale(localeString);
                        // Changes the process default locale as well as this activity's resources.
                        Locale.setDefault(locale);

                        Configuration config = new Configuration();
                        config.locale = locale;
                        // Updates the base context's resources, so strings fetched after this,
                        // such as toast and dialog texts, use the chosen locale; views inflated at
                        // setContentView keep the text they were created with.
                        getBaseContext().getResources().updateConfiguration(config,
                                getBaseContext().getResources().getDisplayMetrics());

                        // The spinner reports its current selection once after layout even though
                        // setSelection ran before the listener was set, so every branch below
                        // requires that the picked language differ from localeString; otherwise
                        // the first callback would recreate the activity repeatedly.
                        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                                ((TextView) parent.getChildAt(0)).setTextColor(AC.getResources().getColor(R.color.colorPrimary));

                                // Example: localeString "en" and the user picks the "francais"
                                // row, so this branch runs; with localeString "fr" and the French
                                // row selected, no branch matches and nothing happens.
                                if (!localeString.equals(FRENCH_LOCALE) && position == languages.indexOf("francais")) {
                                    //set to french!
                                    editorLocale.putString(LOCALE_KEY, FRENCH_LOCALE);

                                    // language_id is only overwritten when the name is found;
                                    // otherwise the previously saved id remains beside the new
                                    // code.
                                    for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                        if (languageObject.getLanguageName().equals("francais")) {
                                            editorLocale.putInt("language_id", languageObject.getLanguageID());
                                            break;
                                        }
                                    }

                                    // Committed before recreate so the new instance reads the
                                    // French code at the stored-locale lookup.
                                    editorLocale.commit();

                                    Locale locale = new Locale(FRENCH_LOCALE);
                                    Locale.setDefault(locale);

                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    AC.getBaseContext().getResources().updateConfiguration(config,
                                            AC.getBaseContext().getResources().getDisplayMetrics());

                                    // recreate reruns onCreate, which sends the settings request
                                    // again and rebuilds the screen in the new locale.
                                    AC.recreate();
                                } else if (!localeString.equals(NDEBELE_LOCALE) && position == languages.indexOf("Ndebele")) {
                                    //set to ndebele!
                                    editorLocale.putString(LOCALE_KEY, NDEBELE_LOCALE);

                                    for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                        if (languageObject.getLanguageName().equals("Ndebele")) {
                                            editorLocale.putInt("language_id", languageObject.getLanguageID());
                                            break;
                                        }
                                    }

                                    editorLocale.commit();

                                    Locale locale = new Locale(NDEBELE_LOCALE);
                                    Locale.setDefault(locale);

                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    AC.getBaseContext().getResources().updateConfiguration(config,
                                            AC.getBaseContext().getResources().getDisplayMetrics());

                                    // Same save, apply and recreate sequence as the French branch,
                                    // for Ndebele.
                                    AC.recreate();
                                } else if (!localeString.equals(SHONA_LOCALE) && position == languages.indexOf("Shona")) {
                                    //set to shona!
                                    editorLocale.putString(LOCALE_KEY, SHONA_LOCALE);

                                    for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                        if (languageObject.getLanguageName().equals("Shona")) {
                                            editorLocale.putInt("language_id", languageObject.getLanguageID());
                                            break;
                                        }
                                    }

                                    editorLocale.commit();

                                    Locale locale = new Locale(SHONA_LOCALE);
                                    Locale.setDefault(locale);

                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    AC.getBaseContext().getResources().updateConfiguration(config,
                                            AC.getBaseContext().getResources().getDisplayMetrics());

                                    // Same sequence for Shona.
                                    AC.recreate();
                                } else if (!localeString.equals(ENGLISH_LOCALE) && position == languages.indexOf("English")) {
                                    //set to english!
                                    editorLocale.putString(LOCALE_KEY, ENGLISH_LOCALE);

                                    for (LanguageObject languageObject : ServiceSettings.getInstance().getListOfLanguages()) {
                                        if (languageObject.getLanguageName().equals("English")) {
                                            editorLocale.putInt("language_id", languageObject.getLanguageID());
                                            break;
                                        }
                                    }

                                    editorLocale.commit();

                                    Locale locale = new Locale(ENGLISH_LOCALE);
                                    Locale.setDefault(locale);

                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    AC.getBaseContext().getResources().updateConfiguration(config,
                                            AC.getBaseContext().getResources().getDisplayMetrics());

                                    AC.recreate();
                                }
                            }

                            // Required by the listener interface; an empty selection leaves the
                            // locale unchanged.
                            public void onNothingSelected(AdapterView<?> parent) {
                                // Do nothing...
                            }
                        });

                        //already registered
                        sign_in.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //set isRegistered and isVerified to true, isLoggedIn to false
                                editor.putBoolean("isRegistered", true);
                                // Marking the account verified lets this path skip the
                                // verification screen and go straight to login.
                                editor.putBoolean("isVerified", true);
                                editor.putBoolean("isLoggedIn", false);
                                editor.commit();

                                //go to sign in screen
                                Intent nextActivity = new Intent(AC, login.class);
                                startActivity(nextActivity);
                                // finish removes the registration screen, so Back from login does
                                // not return here.
                                finish();
                            }
                        });

                        // register the user on the server
                        register.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // validate the inputs, then ask for confirmation
                                if (isvalid(msisdn) && isvalid(password1) && isvalid(password2) && isValidPasswords()) {
                                    try {
                                        // Encoded once here so the values can be put straight into
                                        // the query string; URLEncoder turns "+263 77" into
                                        // "%2B263+77" and "a&b" into "a%26b".
                                        final String input_msisdn = URLEncoder.encode(msisdn.getText().toString(), "UTF-8");
                                        final String input_password1 = URLEncoder.encode(password1.getText().toString(), "UTF-8");

                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(registration.this);
                                        builder2.setTitle(getString(R.string.confirmation));
                                        // The number is decoded back for display, replacing the
                                        // "@msisdn" placeholder in the confirmation text.
                                        builder2.setMessage(getString(R.string.registration_register_confirmation).replace("@msisdn", URLDecoder.decode(input_msisdn, "UTF-8")));
                                        builder2.setPositiveButton(getString(R.string.settings_yes),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Built only when the user confirms; tapping No
                                                        // sends nothing.
                                                        String u = "http://203.0.113.10:8080/ApliUPlan/Users/RegisterUser?source=mobileapp&user_msisdn=" + input_msisdn + "&password=" + input_password1;
                                                        new SendHTTP(u, API_FUNCTION.REGISTER, AC, new OnTaskCompleted() {
                                                            @Override
                                                            public void onTaskCompleted(String output) {
                                                                try {
                                                                    JSONObject jsonObject = new JSONObject(output);
                                                                    // Only "0" counts as success; each other code is
                                                                    // compared as a string in turn below.
                                                                    if (jsonObject.getString("error_code").equals("0")) {
                                                                        //set isRegistered to true
                                                                        editor.putBoolean("isRegistered", true);
                                                                        // isVerified false sends the user through
                                                                        // verification next, unlike the sign-in path.
                                                                        editor.putBoolean("isVerified", false);
                                                                        editor.putBoolean("isLoggedIn", false);
                                                                        // Number and password are saved in their URL-encoded
                                                                        // form, exactly as sent to the server.
                                                                        editor.putString("msisdn", input_msisdn);
                                                                        editor.putString("password", input_password1);
                                                                        editor.commit();

                                                                        //go to verification screen
                                                                        Intent nextActivity = new Intent(AC, verification.class);
                                                                        startActivity(nextActivity);
                                                                        // finish drops this screen from the back stack once
                                                                        // registration succeeds.
                                                                        finish();

                                                                    } else if (jsonObject.getString("error_code").equals("-18")) {
                                                                        //if already registered
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(registration.this);
                                                                        builder.setTitle(getString(R.string.registration_alert));
                                                                        // Same decode step as the confirmation dialog, so
                                                                        // the number appears as the user typed it.
                                                                        builder.setMessage(getString(R.string.registration_number_already_exists).replace("@msisdn", URLDecoder.decode(input_msisdn, "UTF-8")));
                                                                        builder.setPositiveButton(getString(R.string.settings_change_password),
                                                                                new DialogInterface.OnClickListener() {
                                                                                    // Both buttons of this dialog only close it; the
                                                                                    // user stays on the registration screen.
                                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                                    }
                                                                                });

                                                                        builder.setNegativeButton(getString(R.string.verification_cancel),
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                                        // User cancelled the dialog
                                                                                    }
                                                                                });

                                                                        AlertDialog alertDialog = builder.create();
                                                                        alertDialog.show();

                                                                    } else if (jsonObject.getString("error_code").equals("-10")) {
                                                                        //validation error
                                                                        Toast.makeText(AC, getString(R.string.validation_error), Toast.LENGTH_LONG).show();
                                                                    } else if (jsonObject.getString("error_code").equals("-13")) {
                                                                        //disabled
                                                                        Toast.makeText(AC, AC.getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                                                    } else if (jsonObject.getString("error_code").equals("-32")) {
                                                                        //not eligible
                                                                        Toast.makeText(AC, AC.getResources().getString(R.string.user_not_eligible), Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        // Any error code not handled above ends up here.
                                                                        Toast.makeText(AC, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                                                    }
                                                                } catch (Exception e) {
                                                                    // Reached when the reply is not valid JSON or lacks
                                                                    // error_code.
                                                                    Toast.makeText(AC, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }, true, true).execute();
                                                    }
                                                });

                                        builder2.setNegativeButton(getString(R.string.settings_no),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // User cancelled the dialog
                                                    }
                                                });

                                        // The confirmation dialog is only shown; registration
                                        // continues from its Yes handler.
                                        AlertDialog alertDialog2 = builder2.create();
                                        alertDialog2.show();
                                    } catch (Exception e) {
                                        // Catches an encoding failure from URLEncoder or
                                        // URLDecoder while building the dialog.
                                        Toast.makeText(AC, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {

                    // Any failure during setup, including JSON parsing and font loading, ends here
                    // with whatever parts of the screen had already been configured.
                    Toast.makeText(AC, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }
        }, true, true).execute();
    }

    /**
     * Checks one field chosen by its view id and returns true only for a non-empty value; a single
     * space passes, and any view id not listed falls through to return false with no toast.
     */
    private boolean isvalid(View view) {
        switch (view.getId()) {
            case R.id.register2_input_number_text:
                // On failure the toast is shown and focus moves to the empty field so the user can
                // type straight away.
                if (msisdn.getText().toString().equals("")) {
                    Toast.makeText(AC, getString(R.string.registration_no_number_error), Toast.LENGTH_LONG).show();
                    msisdn.requestFocus();
                    return false;
                } else {
                    return true;
                }
            case R.id.register2_input_pass_text:
                if (password1.getText().toString().equals("")) {
                    Toast.makeText(AC, getString(R.string.change_password_no_password), Toast.LENGTH_LONG).show();
                    password1.requestFocus();
                    return false;
                } else {
                    return true;
                }
            case R.id.register2_input_confirm_pass_text:
                if (password2.getText().toString().equals("")) {
                    Toast.makeText(AC, getString(R.string.change_password_no_password), Toast.LENGTH_LONG).show();
                    password2.requestFocus();
                    return false;
                } else {
                    return true;
                }
        }
        // Reached only for a view whose id matches none of the three cases.
        return false;
    }

    /**
     * Requires both password fields to hold exactly the same text, case-sensitive; on a mismatch
     * focus goes to the first password field, not the confirmation field.
     */
    private boolean isValidPasswords() {
        if (!password1.getText().toString().equals(password2.getText().toString())) {
            Toast.makeText(AC, getString(R.string.change_password_wrong_new_password), Toast.LENGTH_LONG).show();
            password1.requestFocus();
            return false;
        } else {
            return true;
        }
    }
}

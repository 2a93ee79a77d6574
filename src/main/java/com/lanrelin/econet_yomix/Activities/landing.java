/*
 * Entry screen that picks the interface language and leads to login. onCreate fills a spinner with
 * language names from ServiceSettings, then resolves a locale code: the one saved under
 * "localePref" if present, or else one derived from the device language. It selects the matching
 * spinner row, looks up that language's ID, saves both code and ID, and applies the locale to the
 * base context's resources. Choosing a different language saves the new code and ID, applies it
 * and recreates the activity so onCreate runs again with the saved choice. The login button writes
 * account flags to "uplan_variables" and opens login.
 */
package com.lanrelin.econet_yomix.Activities;

import Models.LanguageObject;
import Models.ServiceSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class landing extends AppCompatActivity {

    private ImageView headerImage;
    private ImageView footerImage;
    private Spinner languageSpinner;
    private Button loginBtn;
    /**
     * Display names in ServiceSettings order. Spinner positions equal indexes in this list, which
     * every setSelection and position check relies on through indexOf with literal names.
     */
    private List<String> languages;
    /**
     * Name of the preferences file holding the locale code and the language_id.
     */
    private static final String LOCALE_PREF_KEY = "localePref";
    private static final String LOCALE_KEY = "localekey";
    private static final String ENGLISH_LOCALE = "en";
    private static final String NDEBELE_LOCALE = "nd";
    private static final String SHONA_LOCALE = "sn";
    private static final String FRENCH_LOCALE = "fr";
    /**
     * Code resolved in onCreate. The spinner listener compares against it so that picking the
     * language already in use does nothing.
     */
    private String localeString;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_landing);

        activity = this;

        SharedPreferences sharedPreferences = getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        // Declared final because the login listener captures it; editorLocale is final for the
        // spinner listener.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        SharedPreferences sharedPreferencesLocale = getSharedPreferences(LOCALE_PREF_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editorLocale = sharedPreferencesLocale.edit();

        headerImage = (ImageView) findViewById(R.id.landing_header_image);
        footerImage = (ImageView) findViewById(R.id.landing_footer_image);
        loginBtn = (Button) findViewById(R.id.landing_login_btn);

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        loginBtn.setTypeface(typeface);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the user as registered and verified, but logged out and past first access,
                // before moving on. commit saves synchronously, so login reads these values after
                // finish.
                editor.putBoolean("isRegistered", true);
                editor.putBoolean("isVerified", true);
                editor.putBoolean("isLoggedIn", false);
                editor.putBoolean("isFirstAccess", false);
                editor.commit();

                Intent intent = new Intent(activity, login.class);
                startActivity(intent);
                finish();
            }
        });

        languageSpinner = (Spinner) findViewById(R.id.landing_language_spinner);
        languages = new ArrayList<>();

        for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
        {
            languages.add(language.getLanguageName());
        }

        // Rows use the platform's simple_list_item_1 layout, and the open dropdown uses
        // simple_spinner_dropdown_item.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,  languages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(spinnerArrayAdapter);

        // An empty default means no language has been saved yet.
        localeString =  sharedPreferencesLocale.getString(LOCALE_KEY, "");
        // Stays -1 if the chosen name is missing from the ServiceSettings list, and -1 is then
        // what gets saved as language_id.
        int localeID = -1;

        if(localeString.equals(""))
        {
            // No saved choice yet: derive it from the device locale
            String curLocale = Locale.getDefault().getLanguage();

            // The checks run in the order French, Ndebele, Shona against the device locale's
            // language code, so the first match wins. Anything else falls back to English.
            if(curLocale.contains(FRENCH_LOCALE))
            {
                localeString = FRENCH_LOCALE;
                // The row is found by the literal name "francais", so it must match the name in
                // ServiceSettings exactly. The same applies to "Ndebele", "Shona" and "English".
                languageSpinner.setSelection(languages.indexOf("francais"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("francais"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            else if(curLocale.contains(NDEBELE_LOCALE))
            {
                localeString = NDEBELE_LOCALE;
                languageSpinner.setSelection(languages.indexOf("Ndebele"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("Ndebele"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            else if(curLocale.contains(SHONA_LOCALE))
            {
                localeString = SHONA_LOCALE;
                languageSpinner.setSelection(languages.indexOf("Shona"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("Shona"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            else
            {
                // Any other device language ends here. For example, "de" contains none of "fr",
                // "nd" or "sn", so it gets "en" and the English row.
                localeString = ENGLISH_LOCALE;
                languageSpinner.setSelection(languages.indexOf("English"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("English"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }

            // Saving the derived code means the next launch takes the saved-choice branch and
            // stops following the device locale.
            editorLocale.putString(LOCALE_KEY, localeString);
            editorLocale.putInt("language_id", localeID);
            editorLocale.commit();
        }
        else
        {
            // A saved code is matched exactly with equals. An unrecognised saved code selects the
            // English row but keeps localeString, so that code is still the one applied below and
            // saved back.
            if(localeString.equals(FRENCH_LOCALE))
            {
                languageSpinner.setSelection(languages.indexOf("francais"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("francais"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            else if(localeString.equals(NDEBELE_LOCALE))
            {
                languageSpinner.setSelection(languages.indexOf("Ndebele"));
                languageSpinner.setSelection(languages.indexOf("Ndebele"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("Ndebele"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            else if(localeString.equals(SHONA_LOCALE))
            {
                languageSpinner.setSelection(languages.indexOf("Shona"));
                languageSpinner.setSelection(languages.indexOf("Shona"));

                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("Shona"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            else
            {
                languageSpinner.setSelection(languages.indexOf("English"));
                for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                {
                    if(language.getLanguageName().equals("English"))
                    {
                        localeID = language.getLanguageID();
                        break;
                    }
                }
            }
            // Rewrites the same code and refreshes language_id from the current ServiceSettings
            // list, so the stored ID follows whatever ID that name has now.
            editorLocale.putString(LOCALE_KEY, localeString);
            editorLocale.putInt("language_id", localeID);
            editorLocale.commit();
        }

        // Sets the resolved code as the JVM default and as the locale of this context's resources.
        // Views inflated by setContentView earlier keep their text, which is why a language change
        // in the listener recreates the activity.
        Locale local_locale = new Locale(localeString);
        Locale.setDefault(local_locale);
        Configuration config = new Configuration();
        config.locale = local_locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Each branch needs both a current code different from that language's code and the
        // position of that language's row. This also covers the callback for the row set in
        // onCreate: it does nothing when that row matches localeString, and recreate only runs on
        // a real change.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {

                // The row view can be null, so the colour is only applied when it exists.
                if (view != null) {
                    ((TextView) view).setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                }


                // Example: localeString is "en" and the user picks the francais row. "fr" and
                // French's ID are saved, the locale is applied, and recreate runs onCreate again,
                // which now reads "fr" from preferences and takes the saved-choice branch.
                if (!localeString.equals("fr") && (position == languages.indexOf("francais")))
                {
                    editorLocale.putString(LOCALE_KEY, "fr");

                    for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                    {
                        if(language.getLanguageName().equals("francais"))
                        {
                            // If no entry is named "francais", no language_id is written and the
                            // previous value stays.
                            editorLocale.putInt("language_id", language.getLanguageID());
                            break;
                        }
                    }

                    // Committed synchronously before recreate so that the new onCreate reads the
                    // updated code.
                    editorLocale.commit();

                    Locale locale_french = new Locale("fr");
                    Locale.setDefault(locale_french);
                    Configuration config = new Configuration();
                    config.locale = locale_french;
                    activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

                    // Rebuilds the activity so its layout is inflated again under the new
                    // resources. The same steps follow for Ndebele, Shona and English.
                    activity.recreate();

                }
                else if (!localeString.equals("nd") && (position == languages.indexOf("Ndebele")))
                {

                    // Code "nd" is saved with Ndebele's ID, the same way as the French branch.
                    editorLocale.putString(LOCALE_KEY, "nd");

                    for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                    {
                        if(language.getLanguageName().equals("Ndebele"))
                        {
                            editorLocale.putInt("language_id", language.getLanguageID());
                            break;
                        }
                    }

                    editorLocale.commit();

                    Locale locale_ndebele = new Locale("nd");
                    Locale.setDefault(locale_ndebele);
                    Configuration config = new Configuration();
                    config.locale = locale_ndebele;
                    activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

                    // Without this recreate, the visible views would keep their text in the
                    // previous language.
                    activity.recreate();
                }
                else if (!localeString.equals("sn") && (position == languages.indexOf("Shona")))
                {

                    // Code "sn" is saved with Shona's ID, which is looked up by the literal name
                    // "Shona".
                    editorLocale.putString(LOCALE_KEY, "sn");

                    for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                    {
                        if(language.getLanguageName().equals("Shona"))
                        {
                            editorLocale.putInt("language_id", language.getLanguageID());
                            break;
                        }
                    }

                    editorLocale.commit();

                    Locale locale_shona = new Locale("sn");
                    Locale.setDefault(locale_shona);
                    Configuration config = new Configuration();
                    config.locale = locale_shona;
                    activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

                    activity.recreate();
                }
                else if (!localeString.equals("en") && (position == languages.indexOf("English")))
                {

                    // English branch, reached for example when switching back from "sn" to the
                    // English row.
                    editorLocale.putString(LOCALE_KEY, "en");

                    for (LanguageObject language : ServiceSettings.getInstance().getListOfLanguages())
                    {
                        if(language.getLanguageName().equals("English"))
                        {
                            editorLocale.putInt("language_id", language.getLanguageID());
                            break;
                        }
                    }

                    editorLocale.commit();

                    Locale locale_english = new Locale("en");
                    Locale.setDefault(locale_english);
                    Configuration config = new Configuration();
                    config.locale = locale_english;
                    activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

                    // After recreate, onCreate finds "en" saved and selects the English row. Its
                    // callback then matches localeString and does nothing.
                    activity.recreate();
                }
            }

            // With nothing selected, the current language and saved preferences stay unchanged.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
}

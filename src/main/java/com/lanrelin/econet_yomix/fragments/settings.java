/*
 * Builds the settings screen shown in the main activity's fragment container and restyles the
 * activity's shared header, navigation icons and tab bar for it. Two preference files hold the
 * state: "uplan_variables" supplies the user token, user id and notification flags, and
 * "localePref" holds the chosen locale code. A language pick or a switch toggle sends an
 * UpdateUser request through SendHTTP. The new value is saved only when the JSON reply has
 * error_code "0". A language change then restarts through the router activity, while a
 * notification change detaches and reattaches this fragment so onCreateView runs again and rereads
 * the stored flags.
 */
package com.lanrelin.econet_yomix.fragments;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.LanguageObject;
import Models.SendHTTP;
import Models.ServiceSettings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Settings fragment. All wiring happens in onCreateView, and the anonymous listeners it creates
 * capture the preferences, editors and flags read there.
 */
public class settings extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the argument bundle in onCreate; they stay null when the fragment was built
     * without arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Root of the inflated fragment_settings layout, returned from onCreateView.
     */
    private View view;
    private TextView languageText,planConfigText,changePasswordText,smsText,pushText;
    private Switch smsSwitch,pushSwitch;
    private RelativeLayout languageLayout,plansConfigLayout,changePasswordLayout,smsLayout,pushLayout;
    /**
     * These three layouts belong to the hosting activity, not to this fragment's layout; they are
     * recolored so the account tab looks selected.
     */
    private LinearLayout currentBalanceLayout,uplanLayout,accountLayout;
    /**
     * Language display names in the same order as ServiceSettings' language list, so a spinner
     * position is also an index into this list and into that list.
     */
    private List<String> languages;
    /**
     * Name of the preference file that stores the locale code under LOCALE_KEY.
     */
    private static final String LOCALE_PREF_KEY = "localePref";
    private static final String LOCALE_KEY = "localekey";
    /**
     * Locale codes stored under LOCALE_KEY and passed to Locale; the spinner setup maps each code
     * to a display name in the languages list.
     */
    private static final String ENGLISH_LOCALE = "en";
    private static final String SHONA_LOCALE = "sn";
    private static final String NDEBELE_LOCALE = "nd";
    private static final String FRENCH_LOCALE = "fr";
    /**
     * Header views owned by the activity: the gift icon is hidden and the logo is shown in place
     * of the recipient text.
     */
    private ImageView addGiftImage,headerLogo;
    private TextView Totext,msisdnText;
    private FragmentTransaction fragmentTransaction;


    public settings() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment settings.
     */
    public static settings newInstance(String param1, String param2) {
        settings fragment = new settings();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments must be attached before the fragment is added, so the bundle is kept when the
        // framework recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was created with the plain constructor instead
        // of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Lookups on view search only this fragment's layout, so these ids must exist in
        // fragment_settings.
        languageText = (TextView) view.findViewById(R.id.settings_language_text);
        planConfigText = (TextView) view.findViewById(R.id.settings_plans_config_text);
        changePasswordText = (TextView) view.findViewById(R.id.settings_change_password_text);
        smsText = (TextView) view.findViewById(R.id.settings_sms_text);
        pushText = (TextView) view.findViewById(R.id.settings_push_text);
        smsSwitch = (Switch) view.findViewById(R.id.settings_sms_switch);
        pushSwitch = (Switch) view.findViewById(R.id.settings_push_switch);
        languageLayout = (RelativeLayout) view.findViewById(R.id.settings_language_layout);
        plansConfigLayout = (RelativeLayout) view.findViewById(R.id.settings_plans_config_layout);
        changePasswordLayout = (RelativeLayout) view.findViewById(R.id.settings_change_password_layout);
        smsLayout = (RelativeLayout) view.findViewById(R.id.settings_sms_layout);
        pushLayout = (RelativeLayout) view.findViewById(R.id.settings_push_layout);
        // Lookups through getActivity() depend on the hosting activity's layout; if an id is
        // missing the result is null and the setBackgroundColor or setVisibility calls below
        // throw.
        currentBalanceLayout = (LinearLayout) getActivity().findViewById(R.id.current_balance_layout);
        uplanLayout = (LinearLayout) getActivity().findViewById(R.id.u_plan_layout);
        accountLayout = (LinearLayout) getActivity().findViewById(R.id.account_layout);
        Spinner languageSpinner = (Spinner) view.findViewById(R.id.settings_language_spinner);
        // The gift icon is hidden while settings is on screen.
        addGiftImage = (ImageView) getActivity().findViewById(R.id.gift_logo);
        addGiftImage.setVisibility(View.INVISIBLE);

        // Resets the listed navigation items to these icons; items with any other id keep whatever
        // icon they already have.
        NavigationView navView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        for (int ind = 0; ind < navView.getMenu().size(); ind++) {
            MenuItem item = navView.getMenu().getItem(ind);
            if (item.getItemId() == R.id.nav_plan_history)
                item.setIcon(R.drawable.plan_history);
            else if (item.getItemId() == R.id.nav_gifts)
                item.setIcon(R.drawable.gifts);
            else if (item.getItemId() == R.id.nav_plan_simulator)
                item.setIcon(R.drawable.plan_simulator);
            else if (item.getItemId() == R.id.nav_contact_us)
                item.setIcon(R.drawable.contact_us);
            else if (item.getItemId() == R.id.nav_help)
                item.setIcon(R.drawable.help);
            else if (item.getItemId() == R.id.nav_logout)
                item.setIcon(R.drawable.logout);
        }

        // Rebuilt on each onCreateView from the language list held by ServiceSettings, so the
        // spinner follows whatever languages that list currently contains.
        languages = new ArrayList<>();

        for (LanguageObject lo : ServiceSettings.getInstance().getListOfLanguages())
            languages.add(lo.getLanguageName());

        // Items are shown with the simple list row layout, and the open dropdown uses the spinner
        // dropdown row.
        ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, languages);
        languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languagesAdapter);

        // Container whose id is the replace target when navigating to plan configuration or
        // password change.
        final FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(R.id.main_activity_fragments_container);

        // The font is loaded from assets each time the view is created and applied to both the
        // header texts and this screen's row labels.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");
        Totext = (TextView) getActivity().findViewById(R.id.header_to);
        msisdnText = (TextView) getActivity().findViewById(R.id.header_msisdn);
        headerLogo = (ImageView) getActivity().findViewById(R.id.header_logo);
        Totext.setTypeface(tf);
        msisdnText.setTypeface(tf);
        // The header shows the logo rather than the recipient line on this screen.
        Totext.setVisibility(View.INVISIBLE);
        msisdnText.setVisibility(View.INVISIBLE);
        headerLogo.setVisibility(View.VISIBLE);

        languageText.setTypeface(tf);
        planConfigText.setTypeface(tf);
        changePasswordText.setTypeface(tf);
        smsText.setTypeface(tf);
        pushText.setTypeface(tf);

        // The balance and plan tabs get the dark color and the account tab gets the primary color,
        // marking the account area as active.
        currentBalanceLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        uplanLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        accountLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));

        // One editor is shared by the final_step cleanup, the receiver reset and the notification
        // success callbacks.
        final SharedPreferences uplanPrefs = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = uplanPrefs.edit();

        // A stored final_step is sent once and then cleared. The clear is committed right after
        // sendFinalStep is called, whatever that call later returns, so a failed send is not
        // retried on the next visit.
        if (!uplanPrefs.getString("final_step", "").equals("")) {
            ServiceSettings.getInstance().sendFinalStep(getActivity(), uplanPrefs.getString("msisdn", ""), uplanPrefs.getString("final_step", ""), uplanPrefs.getString("user_token", ""));
            editor.putString("final_step", "");
            editor.commit();
        }

        // Clears any gift recipient and the static gift flag so later screens do not treat the
        // next purchase as a gift.
        editor.putString("receiver", "");
        editor.commit();
        MainActivity.isGift = false;

        // Flags are read once per view creation, with 1 meaning on and any other value meaning
        // off. The listeners below capture these values, so after a change the detach/attach
        // refresh is what makes them current again.
        final int smsFlag = uplanPrefs.getInt("sms_notification", 0);
        final int pushFlag = uplanPrefs.getInt("push_notification", 0);

        // localeString is the locale code saved by an earlier language change, or "" if none was
        // ever saved.
        final SharedPreferences localePreferences = getActivity().getSharedPreferences(
                LOCALE_PREF_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editorLocale = localePreferences.edit();
        // It is captured by the spinner listener and compared against each pick, so it reflects
        // the locale at the time this view was built.
        final String localeString = localePreferences.getString(LOCALE_KEY, "");

        // Preselects the stored language by display name, for example "sn" selects the position of
        // "Shona". Any code other than fr, nd or sn, including "", selects "English".
        if (localeString.equals(FRENCH_LOCALE))
            languageSpinner.setSelection(languages.indexOf("francais"));
        else if (localeString.equals(NDEBELE_LOCALE))
            languageSpinner.setSelection(languages.indexOf("Ndebele"));
        else if (localeString.equals(SHONA_LOCALE))
            languageSpinner.setSelection(languages.indexOf("Shona"));
        else
            languageSpinner.setSelection(languages.indexOf("English"));

        // Each branch needs the picked position to match a language name and that language's code
        // to differ from the stored one, so re-picking the language already in effect sends no
        // request.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (!localeString.equals(FRENCH_LOCALE) && pos == languages.indexOf("francais")) {
                    // Stays -1 if no language object carries this name, and -1 is then sent as
                    // user_language.
                    int languageId = -1;

                    for (LanguageObject langObj : ServiceSettings.getInstance().getListOfLanguages()) {
                        if (langObj.getLanguageName().equals("francais")) {
                            languageId = langObj.getLanguageID();
                            // The id is only staged in the locale editor; it reaches storage when
                            // the success path commits that editor.
                            editorLocale.putInt("language_id", languageId);
                            break;
                        }
                    }

                    // UpdateUser request carrying the stored token, the stored user id (0 if
                    // absent) and the chosen language id.
                    String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&user_language=" + languageId;

                    // The result string is handed to onTaskCompleted once the request finishes;
                    // the meaning of the two boolean arguments lies inside SendHTTP.
                    new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // Only error_code "0" switches the language. Any other code shows
                                // the generic error toast, and malformed JSON or a missing
                                // error_code is caught and only printed.
                                if (json.getString("error_code").equals("0")) {

                                    // Committing here also writes the language_id staged above, so
                                    // both values are stored together only after the server
                                    // accepts the change.
                                    editorLocale.putString(LOCALE_KEY, FRENCH_LOCALE);
                                    editorLocale.commit();
                                    // Sets both the JVM default locale and the base context's
                                    // resource configuration, so resources loaded afterwards use
                                    // the new language.
                                    Locale locale = new Locale(FRENCH_LOCALE);
                                    Locale.setDefault(locale);
                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    getActivity().getBaseContext().getResources().updateConfiguration(
                                            config,
                                            getActivity().getBaseContext().getResources().getDisplayMetrics()
                                    );

                                    // Starts the router activity and finishes this one, so the
                                    // screens are rebuilt with the new locale and Back cannot
                                    // return to the old-language screen.
                                    Intent i = new Intent(getActivity(), router.class);
                                    startActivity(i);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true, true).execute();

                } else if (!localeString.equals(NDEBELE_LOCALE) && pos == languages.indexOf("Ndebele")) {
                    // Same flow as the French branch, with the name "Ndebele" and the code nd.
                    int languageId = -1;

                    for (LanguageObject langObj : ServiceSettings.getInstance().getListOfLanguages()) {
                        if (langObj.getLanguageName().equals("Ndebele")) {
                            languageId = langObj.getLanguageID();
                            editorLocale.putInt("language_id", languageId);
                            break;
                        }
                    }

                    // Same UpdateUser request; only the language id differs.
                    String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&user_language=" + languageId;

                    new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // On success the nd code is stored and applied before restarting
                                // through the router; otherwise the generic error toast appears.
                                if (json.getString("error_code").equals("0")) {

                                    editorLocale.putString(LOCALE_KEY, NDEBELE_LOCALE);
                                    editorLocale.commit();
                                    Locale locale = new Locale(NDEBELE_LOCALE);
                                    Locale.setDefault(locale);
                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    getActivity().getBaseContext().getResources().updateConfiguration(
                                            config,
                                            getActivity().getBaseContext().getResources().getDisplayMetrics()
                                    );
                                    Intent i = new Intent(getActivity(), router.class);
                                    startActivity(i);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true, true).execute();

                } else if (!localeString.equals(SHONA_LOCALE) && pos == languages.indexOf("Shona")) {

                    // Same flow as the French branch, with the name "Shona" and the code sn.
                    int languageId = -1;

                    for (LanguageObject langObj : ServiceSettings.getInstance().getListOfLanguages()) {
                        if (langObj.getLanguageName().equals("Shona")) {
                            languageId = langObj.getLanguageID();
                            editorLocale.putInt("language_id", languageId);
                            break;
                        }
                    }

                    // Same UpdateUser request, carrying the Shona language id.
                    String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&user_language=" + languageId;

                    new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // On success the sn code is stored and applied before restarting;
                                // otherwise the generic error toast appears.
                                if (json.getString("error_code").equals("0")) {

                                    editorLocale.putString(LOCALE_KEY, SHONA_LOCALE);
                                    editorLocale.commit();
                                    Locale locale = new Locale(SHONA_LOCALE);
                                    Locale.setDefault(locale);
                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    getActivity().getBaseContext().getResources().updateConfiguration(
                                            config,
                                            getActivity().getBaseContext().getResources().getDisplayMetrics()
                                    );
                                    Intent i = new Intent(getActivity(), router.class);
                                    startActivity(i);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true, true).execute();

                } else if (!localeString.equals(ENGLISH_LOCALE) && pos == languages.indexOf("English")) {

                    // Same flow, with the name "English" and the code en; reached when the stored
                    // code is anything other than en, including "".
                    int languageId = -1;

                    for (LanguageObject langObj : ServiceSettings.getInstance().getListOfLanguages()) {
                        if (langObj.getLanguageName().equals("English")) {
                            languageId = langObj.getLanguageID();
                            editorLocale.putInt("language_id", languageId);
                            break;
                        }
                    }

                    // Same UpdateUser request, carrying the English language id.
                    String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&user_language=" + languageId;

                    new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // On success the en code is stored and applied before restarting;
                                // otherwise the generic error toast appears.
                                if (json.getString("error_code").equals("0")) {

                                    editorLocale.putString(LOCALE_KEY, ENGLISH_LOCALE);
                                    editorLocale.commit();
                                    Locale locale = new Locale(ENGLISH_LOCALE);
                                    Locale.setDefault(locale);
                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    getActivity().getBaseContext().getResources().updateConfiguration(
                                            config,
                                            getActivity().getBaseContext().getResources().getDisplayMetrics()
                                    );
                                    Intent i = new Intent(getActivity(), router.class);
                                    startActivity(i);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true, true).execute();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The plan configuration row appears only when subscription info exists and has at least
        // one entry.
        if (ServiceSettings.getInstance().getSubscriptionInfo() == null || ServiceSettings.getInstance().getSubscriptionInfo().size() <= 0)
            plansConfigLayout.setVisibility(View.GONE);
        else
            plansConfigLayout.setVisibility(View.VISIBLE);

        // Reference to this fragment for the inner classes, which use it to detach and reattach
        // the fragment and so rerun onCreateView.
        final Fragment f = this;

        // Push switch listener. The dialog it opens depends on pushFlag as read at view creation,
        // not on the new checked value b, so a stored 1 always asks to deactivate and anything
        // else asks to activate.
        CompoundButton.OnCheckedChangeListener o1 = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (pushFlag == 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                    dialog.setMessage(getActivity().getResources().getString(R.string.settings_push_deactivation_confirmation));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Asks the server to turn push notifications off for this user.
                            String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&push_notification_flag=0";

                            new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(String result) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // On "0" the flag is stored as 0 and the fragment is
                                        // refreshed, so the switch and the captured pushFlag pick
                                        // up the new value.
                                        if (json.getString("error_code").equals("0")) {
                                            editor.putInt("push_notification", 0);
                                            editor.commit();
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_push_deactivate_success), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        } else if (json.getString("error_code").equals("-13")) {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                            // This local editor shadows the shared one but edits
                                            // the same preference file.
                                            SharedPreferences.Editor editor = uplanPrefs.edit();
                                            editor.putBoolean("isLoggedIn", false);
                                            editor.commit();
                                            Intent intent = new Intent(getActivity(), login.class);
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        } else {
                                            // Any other code shows the generic error and
                                            // refreshes, which puts the switch back to the
                                            // unchanged stored flag.
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        }
                                    } catch (Exception e) {
                                        // A parse failure is only printed; the switch stays in its
                                        // toggled position until the next refresh.
                                        e.printStackTrace();
                                    }
                                }
                            }, true, true).execute();
                        }
                    });
                    // On No the listener is removed before the switch is set back to on, so
                    // setChecked does not reopen this dialog; the refresh then rebuilds the view
                    // from the stored flag.
                    dialog.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pushSwitch.setOnCheckedChangeListener(null);
                            pushSwitch.setChecked(true);
                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                        }
                    });
                    // Shows the deactivation dialog; the request is sent only from the Yes button.
                    dialog.create().show();
                } else {
                    // Activation path, taken when the stored push flag is not 1.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                    dialog.setMessage(getActivity().getResources().getString(R.string.settings_push_activation_confirmation));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Asks the server to turn push notifications on for this user.
                            String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&push_notification_flag=1";

                            new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(String result) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // On "0" the flag is stored as 1 and the fragment is
                                        // refreshed to match it.
                                        if (json.getString("error_code").equals("0")) {
                                            editor.putInt("push_notification", 1);
                                            editor.commit();
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_push_activate_success), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        } else if (json.getString("error_code").equals("-13")) {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                            SharedPreferences.Editor editor = uplanPrefs.edit();
                                            editor.putBoolean("isLoggedIn", false);
                                            editor.commit();
                                            Intent intent = new Intent(getActivity(), login.class);
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        } else {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, true, true).execute();
                        }
                    });
                    // On No the switch is set back to off with its listener removed, then the
                    // fragment is refreshed.
                    dialog.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pushSwitch.setOnCheckedChangeListener(null);
                            pushSwitch.setChecked(false);
                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                        }
                    });
                    dialog.create().show();
                }
            }
        };

        // SMS switch listener, built like the push listener but driven by smsFlag and sending
        // sms_notification_flag.
        CompoundButton.OnCheckedChangeListener o = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (smsFlag == 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                    dialog.setMessage(getActivity().getResources().getString(R.string.settings_sms_deactivation_confirmation));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Asks the server to turn SMS notifications off.
                            String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&sms_notification_flag=0";

                            new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(String result) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // On "0" sms_notification is stored as 0 and the fragment
                                        // is refreshed.
                                        if (json.getString("error_code").equals("0")) {
                                            editor.putInt("sms_notification", 0);
                                            editor.commit();
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_sms_deactivate_success), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        } else if (json.getString("error_code").equals("-13")) {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                            SharedPreferences.Editor editor = uplanPrefs.edit();
                                            editor.putBoolean("isLoggedIn", false);
                                            editor.commit();
                                            Intent intent = new Intent(getActivity(), login.class);
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        } else {
                                            // Other codes show the generic error and refresh,
                                            // which restores the stored SMS flag on the switch.
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, true, true).execute();
                        }
                    });
                    // On No the switch is set back to on with its listener removed, so no second
                    // dialog opens.
                    dialog.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            smsSwitch.setOnCheckedChangeListener(null);
                            smsSwitch.setChecked(true);
                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                        }
                    });
                    dialog.create().show();
                } else {
                    // Activation path, taken when the stored SMS flag is not 1.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                    dialog.setMessage(getActivity().getResources().getString(R.string.settings_sms_activation_confirmation));
                    dialog.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Asks the server to turn SMS notifications on.
                            String url = "http://203.0.113.10:8080/ApliUPlan/Users/UpdateUser?source=mobileapp&user_token=" + uplanPrefs.getString("user_token", "") + "&user_id=" + uplanPrefs.getInt("user_id", 0) + "&sms_notification_flag=1";

                            new SendHTTP(url, API_FUNCTION.SET_USER_INFO, getActivity(), new OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(String result) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // On "0" sms_notification is stored as 1 and the fragment
                                        // is refreshed.
                                        if (json.getString("error_code").equals("0")) {
                                            editor.putInt("sms_notification", 1);
                                            editor.commit();
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_sms_activate_success), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        } else if (json.getString("error_code").equals("-13")) {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                            SharedPreferences.Editor editor = uplanPrefs.edit();
                                            editor.putBoolean("isLoggedIn", false);
                                            editor.commit();
                                            Intent intent = new Intent(getActivity(), login.class);
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        } else {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_subscription_error), Toast.LENGTH_LONG).show();
                                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, true, true).execute();
                        }
                    });
                    // On No the switch is set back to off with its listener removed, then the
                    // fragment is refreshed.
                    dialog.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            smsSwitch.setOnCheckedChangeListener(null);
                            smsSwitch.setChecked(false);
                            getFragmentManager().beginTransaction().detach(f).attach(f).commit();
                        }
                    });
                    dialog.create().show();
                }
            }
        };

        // Switch states are set from the stored flags before the listeners are attached at the
        // end, so these programmatic changes do not open confirmation dialogs.
        if (smsFlag == 1) {
            smsSwitch.setOnCheckedChangeListener(null);
            smsSwitch.setChecked(true);
        } else {
            smsSwitch.setOnCheckedChangeListener(null);
            smsSwitch.setChecked(false);
        }

        // Push switch state comes from pushFlag, with 1 meaning checked.
        if (pushFlag == 1) {
            smsSwitch.setOnCheckedChangeListener(null);
            pushSwitch.setChecked(true);
        } else {
            smsSwitch.setOnCheckedChangeListener(null);
            pushSwitch.setChecked(false);
        }

        // Opens plan configuration in the shared container. addToBackStack lets Back return to
        // this settings screen.
        plansConfigLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bundle_configuration mFrag = new bundle_configuration();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(frameLayout.getId(), mFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Opens the password change screen the same way, also added to the back stack.
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                change_password mFrag = new change_password();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(frameLayout.getId(), mFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Attached only after the initial setChecked calls, so from here on only user toggles
        // trigger the dialogs.
        smsSwitch.setOnCheckedChangeListener(o);

        pushSwitch.setOnCheckedChangeListener(o1);

        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The caller receives the same root view stored in the view field.
        return view;
    }
}

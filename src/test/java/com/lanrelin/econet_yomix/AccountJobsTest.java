/*
 * Each test drives the account screens through AppHost, which launches activities, types into and
 * clicks views by id and settles pending work. The outcome is then checked against three things:
 * the OperatorServer's call log, accounts and SMS log; the SharedPreferences that the app and the
 * tests share; and the latest toast or dialog. A test first writes the saved launch state with
 * saved(), then launches, because routing reads that state at launch. Server accounts are JSON
 * objects that a test can also edit before it acts, for example to change a password.
 */
package com.lanrelin.econet_yomix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanrelin.econet_yomix.Activities.landing;
import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.registration;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.Activities.verification;
import com.lanrelin.econet_yomix.fragments.dashboard;
import com.lanrelin.econet_yomix.fragments.u_plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import Models.ServiceSettings;
import operator.OperatorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and route, language, register, verify, log in, log in again on launch, device token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit builds a new instance for every test method, so each test starts with a new AppHost.
     */
    private final AppHost host;
    /**
     * Obtained statically, so requests from the app and the assertions in the tests refer to the
     * same server.
     */
    private final OperatorServer server = AppHost.server();

    public AccountJobsTest() throws Exception {
        host = new AppHost();
    }

    /**
     * These are the same preference files the app opens, since both go through the Robolectric
     * application with the same name and mode.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Saved state of a later launch; logged in as loggedInAs (password pass1234) unless it is null. */
    private static void saved(boolean registered, boolean verified, String loggedInAs) {
        // isFirstAccess false means the app has been opened before. The msisdn is "" when nobody
        // is logged in. The password is always pass1234, so a test that changes the server
        // password makes the automatic login fail. commit makes the values visible before the next
        // launch.
        prefs("uplan_variables").edit().putBoolean("isFirstAccess", false).putBoolean("isRegistered", registered)
                .putBoolean("isVerified", verified).putBoolean("isLoggedIn", loggedInAs != null)
                .putString("msisdn", loggedInAs == null ? "" : loggedInAs).putString("password", "pass1234").commit();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Only the newest toast is read, so each check must follow directly after the action that
     * shows it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Numbers are typed in the local form, for example 0771000003; the assertions expect the app
     * to store and send 263771000003.
     */
    private void logIn(String number, String password) {
        host.type(R.id.login_input_number, number);
        host.type(R.id.login_input_password, password);
        host.click(R.id.login_login_btn);
    }

    private void register(String number, String password, String confirmation) {
        host.type(R.id.register2_input_number_text, number);
        host.type(R.id.register2_input_pass_text, password);
        host.type(R.id.register2_input_confirm_pass_text, confirmation);
        host.click(R.id.registration2_register_button);
    }

    /** Confirms the support dialog on screen with its positive button. */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Registers 263771000002 from router and returns its code from the replacement's SMS log. */
    private String registerNew() {
        // With the state registered false, launch opens registration. The code is taken as the
        // last six characters of the newest SMS, which assumes the message ends with the code.
        saved(false, false, null);
        host.launch();
        register("0771000002", "secret1", "secret1");
        confirm();
        List<String> sms = server.smsLog();
        String last = sms.get(sms.size() - 1);
        return last.substring(last.length() - 6);
    }

    @Test
    public void launchRoutesBySavedState() {
        Locale.setDefault(new Locale("en", "IN"));   // "English (India)": the language code decides, not the name's letters
        // A first launch with empty preferences opens landing and makes one call, for the service
        // settings. It also saves the locale as "en" with language id 1, taken from the default
        // locale.
        assertTrue(host.launch() instanceof landing);
        assertEquals(Arrays.asList("OperatorSettings/GetServiceSettings"), server.calls());
        assertEquals("en", prefs("localePref").getString("localekey", ""));
        assertEquals(1, prefs("localePref").getInt("language_id", 0));
        assertEquals("$", ServiceSettings.getInstance().getSettingValue("CURRENCY"));
        host.click(R.id.landing_login_btn);
        assertTrue(host.current instanceof login);
        // Once the login button has been used, a new launch goes straight to login.
        assertTrue(host.launch() instanceof login);

        saved(false, false, null);
        // Registered false opens registration, registered without verified opens verification, and
        // the "already registered" link leads to login.
        assertTrue(host.launch() instanceof registration);
        host.click(R.id.register2_already_registered);
        assertTrue(host.current instanceof login);
        saved(true, false, null);
        assertTrue(host.launch() instanceof verification);
    }

    /** Picks a language on the screen's spinner, then checks the saved choice and the screen rebuilt in it. */
    private void chooseLanguage(int spinner, String name, String code, int languageId) {
        Activity before = host.current;
        Spinner s = host.view(spinner);
        // Selects every position whose item equals the name, so with duplicates the last one is
        // selected; the selection alone triggers the save and the rebuild.
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(name)) s.setSelection(i);
        }
        host.settle();
        assertEquals(code, prefs("localePref").getString("localekey", ""));
        assertEquals(languageId, prefs("localePref").getInt("language_id", 0));
        // The old activity being destroyed shows that the screen was rebuilt, not just relabelled;
        // the rebuilt spinner and resources must then carry the new language.
        assertTrue(before.isDestroyed());
        assertEquals(name, ((Spinner) host.view(spinner)).getSelectedItem());
        assertEquals(code, host.current.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void languageSpinnersSaveLocaleAndRecreate() {
        saved(false, false, null);   // a later launch with no saved locale: router saves the id of the language named
        Locale.setDefault(new Locale("en", "IN"));
        assertTrue(host.launch() instanceof registration);
        assertEquals(1, prefs("localePref").getInt("language_id", 0));
        // Clearing the state makes the next launch a first access, which opens landing with its
        // own language spinner.
        prefs("uplan_variables").edit().clear().commit();
        host.launch();
        // Each screen is checked with its own spinner, pairing a name with a locale code and an
        // id: Shona sn 4, Ndebele nd 3, English en 1.
        chooseLanguage(R.id.landing_language_spinner, "Shona", "sn", 4);
        saved(true, true, null);
        assertTrue(host.launch() instanceof login);
        chooseLanguage(R.id.login_language_spinner, "Ndebele", "nd", 3);
        saved(false, false, null);
        assertTrue(host.launch() instanceof registration);
        chooseLanguage(R.id.register_language_spinner, "English", "en", 1);
    }

    @Test
    public void register() {
        saved(false, false, null);
        host.launch();
        register("0771000002", "secret1", "secret1");
        // Pressing register only opens a confirmation dialog; RegisterUser is not called until it
        // is confirmed.
        assertFalse(server.calls().contains("Users/RegisterUser"));
        // The @msisdn placeholder is filled with the number as typed, not the international form.
        assertEquals(string(R.string.registration_register_confirmation).replace("@msisdn", "0771000002"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        assertTrue(host.current instanceof verification);
        // The account is stored under 263771000002 although 0771000002 was typed; it starts
        // unverified with the given password, and exactly one SMS is sent.
        assertFalse(server.account("263771000002").get("verified").getAsBoolean());
        assertEquals("secret1", server.account("263771000002").get("password").getAsString());
        assertEquals(1, server.smsLog().size());
        assertTrue(prefs("uplan_variables").getBoolean("isRegistered", false));
    }

    @Test
    public void verify() {
        String code = registerNew();
        // The code read from the SMS log is the one the server accepts, so the account becomes
        // verified and the local flag is saved.
        host.type(R.id.verification_input_code, code);
        host.click(R.id.verification_verify_btn);
        assertTrue(host.current instanceof login);
        assertTrue(server.account("263771000002").get("verified").getAsBoolean());
        assertTrue(prefs("uplan_variables").getBoolean("isVerified", false));
    }

    @Test
    public void logIn() {
        // The password contains & and +, which change the meaning of a query string unless
        // encoded, so a successful login shows it arrived intact.
        server.account("263771000003").addProperty("password", "Rudo&Tafara+1");
        saved(true, true, null);
        host.launch();
        logIn("0771000003", "Rudo&Tafara+1");
        assertTrue(host.current instanceof MainActivity);
        assertTrue(host.fragment() instanceof u_plan);
        SharedPreferences sp = prefs("uplan_variables");
        assertTrue(sp.getBoolean("isLoggedIn", false));
        assertEquals("263771000003", sp.getString("msisdn", ""));
        // The token saved on the device must equal the one the server holds for the account.
        assertEquals(server.account("263771000003").get("user_token").getAsString(), sp.getString("user_token", ""));
        assertEquals(2, server.calls().stream().filter("Users/Login"::equals).count());
        assertTrue(host.launch() instanceof MainActivity);   // router sends the saved password
    }

    @Test
    public void registerDialogLinks() {
        saved(true, true, null);
        host.launch();
        // The register dialog is opened once for each link; host.external then holds the two
        // outgoing intents in click order, dial first and web second.
        host.click(R.id.login_registser_btn);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.login_register_dial_number).performClick();
        host.settle();
        host.click(R.id.login_registser_btn);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.login_register_web).performClick();
        host.settle();
        assertEquals(2, host.external.size());
        assertEquals("tel:" + string(R.string.Login_dail), host.external.get(0).getDataString());
        assertEquals(string(R.string.Login_web), host.external.get(1).getDataString());
    }

    @Test
    public void logInAgainOnLaunch() {
        saved(true, true, "263771000003");
        assertTrue(host.launch() instanceof MainActivity);
        assertTrue(host.fragment() instanceof u_plan);
        // Only the first eight calls are compared, in order: settings, the automatic login with
        // the saved password, then the main screen's loading, ending with UpdateUser.
        assertEquals(Arrays.asList("OperatorSettings/GetServiceSettings", "Users/Login", "GetServiceInfo",
                "OperatorSettings/GetServiceSettings", "GetSuggestedPlans", "OperatorSettings/GetOperatorBusinessRulesScript",
                "Subscriptions/GetSubscriptionInfo", "Users/UpdateUser"), server.calls().subList(0, 8));
        assertEquals(1, server.account("263771000003").get("logged_in").getAsInt());

        // The starting fragment depends on the account, so 263771000001 opens on dashboard where
        // 263771000003 opened on u_plan.
        saved(true, true, "263771000001");
        host.launch();
        assertTrue(host.fragment() instanceof dashboard);
    }

    @Test
    public void deviceTokenGoesWithLoginAndUpdateUser() {
        // onTokenRefresh makes the service take the current instance token, which the test
        // compares with FirebaseInstanceId directly.
        TokenService service = ServiceSettings.getInstance().getTokenService();
        service.onTokenRefresh();
        String token = service.getUserToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        saved(true, true, "263771000003");
        Robolectric.buildActivity(router.class).setup();
        // The main looper is idled for at most ten seconds, until GetServiceInfo appears in the
        // call log, that is, until the login during launch has finished; by then Login has stored
        // the token.
        long end = System.currentTimeMillis() + 10000;
        while (!server.calls().contains("GetServiceInfo") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(token, server.account("263771000003").get("device_id").getAsString());
        // With device_id cleared after Login, the token must be sent again by the later UpdateUser
        // call for the final check to pass.
        server.account("263771000003").addProperty("device_id", "");
        assertTrue(host.settle() instanceof MainActivity);
        assertEquals(token, server.account("263771000003").get("device_id").getAsString());
    }

    @Test
    public void loginRefusals() {
        saved(true, true, null);
        host.launch();
        // Empty number or empty password is refused on the device, and neither makes a Login call.
        // The remaining cases are server refusals, each mapped to its own message: wrong password,
        // disabled account, number not eligible, and any other failure.
        logIn("", "pass1234");
        assertEquals(string(R.string.registration_no_number_error), toast());
        logIn("0771000003", "");
        assertEquals(string(R.string.change_password_no_password), toast());
        assertFalse(server.calls().contains("Users/Login"));
        logIn("0771000003", "wrong");
        assertEquals(string(R.string.Login_invalid_credentials), toast());
        logIn("0771000005", "pass1234");
        assertEquals(string(R.string.user_disabled), toast());
        logIn("0779999999", "pass1234");
        assertEquals(string(R.string.user_not_eligible), toast());
        logIn("0771000004", "pass1234");
        assertEquals(string(R.string.login_failure), toast());
        assertTrue(host.current instanceof login);
        assertFalse(prefs("uplan_variables").getBoolean("isLoggedIn", false));
    }

    @Test
    public void registrationRefusals() {
        saved(false, false, null);
        host.launch();
        // Empty password and empty confirmation share one message. All four local refusals happen
        // before the confirmation dialog, which the instanceof check confirms.
        register("", "secret1", "secret1");
        assertEquals(string(R.string.registration_no_number_error), toast());
        register("0771000002", "", "secret1");
        assertEquals(string(R.string.change_password_no_password), toast());
        register("0771000002", "secret1", "");
        assertEquals(string(R.string.change_password_no_password), toast());
        register("0771000002", "secret1", "secret2");
        assertEquals(string(R.string.change_password_wrong_new_password), toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        // These refusals come from the server after confirmation: a number that already exists is
        // reported in a dialog naming it as typed, and an ineligible number by toast.
        register("0771000001", "secret1", "secret1");
        confirm();
        assertEquals(string(R.string.registration_number_already_exists).replace("@msisdn", "0771000001"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        register("0779999999", "secret1", "secret1");
        confirm();
        assertEquals(string(R.string.user_not_eligible), toast());
        assertTrue(host.current instanceof registration);
        assertFalse(prefs("uplan_variables").getBoolean("isRegistered", false));
    }

    @Test
    public void verificationRefusesEmptyAndWrongCode() {
        String code = registerNew();
        host.click(R.id.verification_verify_btn);
        assertEquals(string(R.string.verification_no_code), toast());
        assertFalse(server.calls().contains("Users/VerifyUser"));
        // Whatever the real code is, the typed code differs from it.
        host.type(R.id.verification_input_code, code.equals("000000") ? "000001" : "000000");
        host.click(R.id.verification_verify_btn);
        // The server's error_description is shown as the toast text.
        assertEquals("wrong verification code", toast());
        assertTrue(host.current instanceof verification);
        assertFalse(server.account("263771000002").get("verified").getAsBoolean());
    }

    @Test
    public void autoLoginFailingGoesToLogin() {
        saved(true, true, "263771000003");
        // The saved password pass1234 no longer matches the server, so the automatic login is
        // refused, login opens with the invalid-credentials toast, and the main screen never
        // starts loading.
        server.account("263771000003").addProperty("password", "changed");
        assertTrue(host.launch() instanceof login);
        assertEquals(string(R.string.Login_invalid_credentials), toast());
        assertFalse(server.calls().contains("GetServiceInfo"));
    }
}

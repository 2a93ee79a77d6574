/*
 * Robolectric tests that drive MainActivity's account screens (plan history, settings with its
 * switches, language, plans configuration and change password, help, contact us and log out)
 * against the local operator server through AppHost. Each test builds a fresh host and logs in
 * through the launcher, then acts with the helpers below: drawer, click and answer each call
 * settle, so every request the action starts has been answered before the next step. Results are
 * checked in three places: the fragment and views on screen, the server's recorded calls and
 * stored account fields, and the app's shared preferences.
 */
package com.lanrelin.econet_yomix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.fragments.bundle_configuration;
import com.lanrelin.econet_yomix.fragments.change_password;
import com.lanrelin.econet_yomix.fragments.contact_us;
import com.lanrelin.econet_yomix.fragments.help;
import com.lanrelin.econet_yomix.fragments.my_gifts;
import com.lanrelin.econet_yomix.fragments.settings;
import com.lanrelin.econet_yomix.fragments.subscription_history;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import Adapters.BundleConfigurationAdapter;
import Adapters.FAQAdapter;
import Adapters.HistoryPlansAdapter;
import operator.OperatorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plan history, settings, change password, help, contact us and log out, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensJobsTest {

    /**
     * Both accounts log in with pass1234. WITH_PLAN has a subscription history and one
     * subscription, and both of its notification flags are 1. NO_PLAN has no history, with sms on
     * and push off.
     */
    private static final String WITH_PLAN = "263771000001", NO_PLAN = "263771000003";

    /**
     * Replaced by every loggedIn call. The server is started once per JVM by AppHost.server and
     * reset to its data file's state each time an AppHost is constructed.
     */
    private AppHost host;
    private OperatorServer server;

    /**
     * The app's own preference file, where these tests read and change the session token, the
     * notification flags and final_step.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("uplan_variables", 0);
    }

    /** A saved login, then the launcher: router logs in again and opens MainActivity. */
    private void loggedIn(String msisdn, int languageId) throws Exception {
        // Constructing the host resets the server and clears the app's singletons, so every test
        // starts as a fresh process would.
        host = new AppHost();
        server = AppHost.server();
        // Written before launch so the app starts in that language; id 1 stores "en" and any other
        // id stores "nd".
        RuntimeEnvironment.getApplication().getSharedPreferences("localePref", 0).edit()
                .putString("localekey", languageId == 1 ? "en" : "nd").putInt("language_id", languageId).commit();
        // The launcher router logs in again with the saved msisdn and password and starts
        // MainActivity; settle follows each started activity, so the assertion below fails if that
        // login did not succeed.
        host.launchLoggedIn(msisdn);
        assertTrue(host.current instanceof MainActivity);
    }

    /** A tap on a drawer entry. */
    private void drawer(int itemId) {
        // Calls the activity's listener directly rather than opening the drawer, then settles so
        // the chosen screen's requests are answered.
        NavigationView nav = host.view(R.id.nav_view);
        ((MainActivity) host.current).onNavigationItemSelected(nav.getMenu().findItem(itemId));
        host.settle();
    }

    /** A tap on a button of the dialog on screen (settings uses the framework's, change password the support one). */
    private void answer(int button) {
        // The button is taken from the latest dialog shown and clicked, cast to whichever
        // AlertDialog class it is; the settle lets any request the click starts finish.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        host.settle();
    }

    /** The text of a view in a list's first row, laid out as on screen. */
    private String firstRow(RecyclerView list, int textId) {
        // A RecyclerView makes no child views until it is measured and laid out; without these two
        // calls getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
    }

    /**
     * Counts the UpdateUser requests the server has recorded, so tests can check that a confirmed
     * change sends exactly one and a refused one sends none.
     */
    private long updates() {
        return server.calls().stream().filter("Users/UpdateUser"::equals).count();
    }

    /**
     * Reads the value the server stored for the account, not the app's local copy.
     */
    private int flag(String msisdn, String name) {
        return server.account(msisdn).get(name).getAsInt();
    }

    @Test
    public void planHistoryListsTheSubscriptionHistory() throws Exception {
        loggedIn(WITH_PLAN, 1);
        drawer(R.id.nav_plan_history);
        assertTrue(host.fragment() instanceof subscription_history);
        assertTrue(server.calls().contains("Subscriptions/GetMySubscriptionHistory"));
        RecyclerView list = host.view(R.id.history_plans_list);
        assertTrue(list.getAdapter() instanceof HistoryPlansAdapter);
        // The list must show one row per entry of the server's history array.
        assertEquals(server.subscriber(WITH_PLAN).getAsJsonArray("history").size(), list.getAdapter().getItemCount());
        assertEquals(View.GONE, host.view(R.id.history_no_history_text).getVisibility());
        assertEquals("Weekly", firstRow(list, R.id.my_plan_name_text));
    }

    @Test
    public void planHistoryWithoutEntriesShowsTheNoHistoryText() throws Exception {
        loggedIn(NO_PLAN, 1);
        drawer(R.id.nav_plan_history);
        assertTrue(host.fragment() instanceof subscription_history);
        assertEquals(View.VISIBLE, host.view(R.id.history_no_history_text).getVisibility());
        assertEquals(View.GONE, host.view(R.id.history_plans_list).getVisibility());
    }

    @Test
    public void planHistoryLeftBeforeItsReplyComes() throws Exception {
        loggedIn(WITH_PLAN, 1);
        String token = prefs().getString("user_token", "");
        // Only the history request is sent with the stale token; the real token is restored right
        // after the tap, so the requests that follow succeed.
        prefs().edit().putString("user_token", "stale").commit();   // logged in elsewhere since: the server refuses the history
        List<Runnable> held = new ArrayList<>();
        // Background tasks are now only collected, not run, and settle no longer counts them as in
        // flight, so it returns while the history reply is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        drawer(R.id.nav_plan_history);
        prefs().edit().putString("user_token", token).commit();
        // before the reply, a gift notification's "view" opens my gifts in the history's place
        LocalBroadcastManager.getInstance(host.current).sendBroadcast(new Intent("pushNotification")
                .putExtra("notification_id", 10).putExtra("message", "gift"));
        host.settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Runs a copy, because a held task that starts another task adds it to held while the loop
        // runs. The test expects that the late, refused reply neither leaves MainActivity nor
        // replaces the gifts screen.
        new ArrayList<>(held).forEach(Runnable::run);
        host.settle();
        assertTrue(host.current instanceof MainActivity);
        assertTrue(host.fragment() instanceof my_gifts);
    }

    @Test
    public void settingsSwitchesAreConfirmedSentAndKeptAcrossLogins() throws Exception {
        loggedIn(NO_PLAN, 1);   // sms on, push off
        host.click(R.id.account_layout);
        assertTrue(host.fragment() instanceof settings);
        // Counted after the settings screen has opened, so only the switch changes below are
        // measured.
        long before = updates();

        ((Switch) host.view(R.id.settings_sms_switch)).setChecked(false);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, flag(NO_PLAN, "sms_notification_flag"));
        assertFalse(((Switch) host.view(R.id.settings_sms_switch)).isChecked());

        ((Switch) host.view(R.id.settings_push_switch)).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, flag(NO_PLAN, "push_notification_flag"));
        assertTrue(((Switch) host.view(R.id.settings_push_switch)).isChecked());
        // Two confirmed changes, two UpdateUser requests.
        assertEquals(before + 2, updates());

        // the next launch logs in again and takes the flags from Login's reply
        prefs().edit().putInt("sms_notification", 1).putInt("push_notification", 0).commit();
        host.launch();
        host.click(R.id.account_layout);
        assertEquals(0, prefs().getInt("sms_notification", -1));
        assertEquals(1, prefs().getInt("push_notification", -1));
        assertFalse(((Switch) host.view(R.id.settings_sms_switch)).isChecked());
        assertTrue(((Switch) host.view(R.id.settings_push_switch)).isChecked());
    }

    @Test
    public void aSwitchAnsweredNoLeavesItsFlag() throws Exception {
        loggedIn(WITH_PLAN, 1);
        host.click(R.id.account_layout);
        long before = updates();
        for (int id : new int[]{R.id.settings_sms_switch, R.id.settings_push_switch}) {
            ((Switch) host.view(id)).setChecked(false);
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(((Switch) host.view(id)).isChecked());
        }
        assertEquals(before, updates());
        assertEquals(1, flag(WITH_PLAN, "sms_notification_flag"));
        assertEquals(1, flag(WITH_PLAN, "push_notification_flag"));
        assertEquals(1, prefs().getInt("sms_notification", -1));
    }

    @Test
    public void settingsLanguageIsSentAndTheAppComesBackInIt() throws Exception {
        loggedIn(WITH_PLAN, 1);
        host.click(R.id.account_layout);
        Spinner spinner = host.view(R.id.settings_language_spinner);
        // The entry is found by its shown label. The selection listener runs only when the looper
        // does, which the settle below provides.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals("Shona")) spinner.setSelection(i);
        host.settle();
        assertEquals(4, flag(WITH_PLAN, "user_language"));
        SharedPreferences locale = RuntimeEnvironment.getApplication().getSharedPreferences("localePref", 0);
        assertEquals("sn", locale.getString("localekey", ""));
        assertEquals(4, locale.getInt("language_id", -1));
        // The language change rebuilds the screen; settle takes the new instance from the
        // controller, so current is the rebuilt MainActivity in the new locale.
        assertTrue(host.current instanceof MainActivity);
        assertEquals("sn", host.current.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void plansConfigurationListsTheSubscriptions() throws Exception {
        loggedIn(WITH_PLAN, 1);
        host.click(R.id.account_layout);
        host.click(R.id.settings_plans_config_layout);
        assertTrue(host.fragment() instanceof bundle_configuration);
        RecyclerView list = host.view(R.id.bundles_list);
        assertTrue(list.getAdapter() instanceof BundleConfigurationAdapter);
        // WITH_PLAN has a single subscription, shown as one row whose package name starts with
        // "Weekly".
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(firstRow(list, R.id.bundle_item_package_name).startsWith("Weekly"));
    }

    /**
     * type only sets the text; the click on the button settles, so the screen reflects any reply.
     */
    private void changePassword(String old, String neu, String confirm) {
        host.type(R.id.change_password_input_old_text, old);
        host.type(R.id.change_password_input_new_text, neu);
        host.type(R.id.change_password_input_confirm_new_text, confirm);
        host.click(R.id.change_password_change_btn);
    }

    private void logIn(String msisdn, String password) {
        host.type(R.id.login_input_number, msisdn);
        host.type(R.id.login_input_password, password);
        host.click(R.id.login_login_btn);
    }

    @Test
    public void changePasswordFromSettingsThenLogInWithTheNewOne() throws Exception {
        loggedIn(WITH_PLAN, 1);
        host.click(R.id.account_layout);
        host.click(R.id.settings_change_password_layout);
        assertTrue(host.fragment() instanceof change_password);
        // The new password contains '&' and '+', so the stored value shows it reached the server
        // exactly as typed. The positive answer confirms the dialog, after which the app shows the
        // login screen.
        changePassword("pass1234", "new&pass+99", "new&pass+99");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.current instanceof login);
        assertEquals("new&pass+99", server.account(WITH_PLAN).get("password").getAsString());

        // The old password is now refused with the invalid-credentials toast, and the app stays on
        // login.
        logIn(WITH_PLAN, "pass1234");
        assertEquals(host.current.getString(R.string.Login_invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof login);
        logIn(WITH_PLAN, "new&pass+99");
        assertTrue(host.current instanceof MainActivity);

        // the old password is sent as typed too
        host.click(R.id.account_layout);
        host.click(R.id.settings_change_password_layout);
        // The server accepts this change only if the old password, with its '&' and '+', arrives
        // unaltered.
        changePassword("new&pass+99", "newpass99", "newpass99");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("newpass99", server.account(WITH_PLAN).get("password").getAsString());
    }

    @Test
    public void changePasswordRefusesEmptyUnequalWrongAndUsedPasswords() throws Exception {
        loggedIn(WITH_PLAN, 1);
        host.click(R.id.account_layout);
        host.click(R.id.settings_change_password_layout);
        // Counted first, because empty and unequal new passwords must be refused on the device
        // without any request.
        int calls = server.calls().size();

        changePassword("pass1234", "", "");
        assertEquals(host.current.getString(R.string.change_password_no_password), ShadowToast.getTextOfLatestToast());
        changePassword("pass1234", "newpass99", "newpass98");
        assertEquals(host.current.getString(R.string.change_password_wrong_new_password), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        // A wrong old password is refused by the server, and the error shows on the old-password
        // field rather than in a toast.
        changePassword("wrong", "newpass99", "newpass99");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.current.getString(R.string.change_password_wrong_old_password),
                ((TextInputLayout) host.view(R.id.change_password_input_old_layout)).getError().toString());

        // A new password equal to the current one is refused with the "password used" toast; the
        // screen stays and the server keeps pass1234.
        changePassword("pass1234", "pass1234", "pass1234");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.current.getString(R.string.change_password_password_used), ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof change_password);
        assertEquals("pass1234", server.account(WITH_PLAN).get("password").getAsString());
    }

    @Test
    public void helpListsTheFaqOfTheSavedLanguage() throws Exception {
        // Language id 3 is saved before launch; the help list must hold the server's two FAQ
        // entries for it.
        loggedIn(WITH_PLAN, 3);
        drawer(R.id.nav_help);
        assertTrue(host.fragment() instanceof help);
        RecyclerView list = host.view(R.id.faq_list);
        assertTrue(list.getAdapter() instanceof FAQAdapter);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1. How do I build my own bundle?", firstRow(list, R.id.faq_question));
        assertTrue(server.calls().contains("Users/GetFAQ"));
    }

    @Test
    public void contactUsLinksSendTheirIntents() throws Exception {
        loggedIn(WITH_PLAN, 1);
        drawer(R.id.nav_contact_us);
        assertTrue(host.fragment() instanceof contact_us);
        String web = ((TextView) host.view(R.id.contact_us_web_text)).getText().toString();
        String email = ((TextView) host.view(R.id.contact_us_email_text)).getText().toString();
        int[] links = {R.id.contact_us_web_layout, R.id.contact_us_email_layout,
                R.id.contact_us_fb_icon, R.id.contact_us_tw_icon, R.id.contact_us_insta_icon};
        // Each link starts an activity in another app. settle keeps these intents in host.external
        // in click order, so indexes 0 to 4 match the links array.
        for (int id : links) host.click(id);
        assertEquals(links.length, host.external.size());
        Intent site = host.external.get(0), mail = host.external.get(1);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://" + web, site.getDataString());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + email, mail.getDataString());
        assertTrue(host.external.get(2).getDataString().contains("facebook.com"));
        assertTrue(host.external.get(3).getDataString().contains("twitter.com"));
        assertTrue(host.external.get(4).getDataString().contains("instagram.com"));
    }

    @Test
    public void logoutSendsTheFinalStepAndOpensLogin() throws Exception {
        loggedIn(WITH_PLAN, 1);
        // A final step saved before logout; logout must send it to the server in its final_steps,
        // clear it locally and set logged_in to 0, with UpdateUser as the last request.
        prefs().edit().putString("final_step", "Summary_page").commit();
        assertEquals(1, flag(WITH_PLAN, "logged_in"));
        drawer(R.id.nav_logout);
        assertTrue(host.current instanceof login);
        assertEquals(0, flag(WITH_PLAN, "logged_in"));
        assertEquals("Summary_page", server.account(WITH_PLAN).getAsJsonArray("final_steps").get(0)
                .getAsJsonObject().get("final_step").getAsString());
        assertEquals("", prefs().getString("final_step", ""));
        List<String> calls = server.calls();
        assertEquals("Users/UpdateUser", calls.get(calls.size() - 1));

        // After logout, a new launch stays on the login screen.
        host.launch();
        assertTrue(host.current instanceof login);

        // the next user, without a subscription, sees no plans configuration row
        logIn(NO_PLAN, "pass1234");
        // NO_PLAN has no subscription, so its settings screen hides the plans configuration row.
        host.click(R.id.account_layout);
        assertEquals(View.GONE, host.view(R.id.settings_plans_config_layout).getVisibility());
    }
}

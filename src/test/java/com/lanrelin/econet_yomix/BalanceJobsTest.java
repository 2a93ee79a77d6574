/*
 * Drives the logged-in app through subscription details, suggested plans and Data boosters,
 * against the local server reached through AppHost.server(). Each test gets a fresh AppHost, logs
 * in, taps through fragments and dialogs with the private helpers, then checks both the screen and
 * the server's JSON state and call log. Booster purchases pay either from the main balance
 * (payment dialog, then a confirmation dialog) or by mobile money (a webview on the gateway URL
 * whose result goes back to the starting activity). Server data is edited in place through sub()
 * before or during a flow to set up low balances, extra subscriptions or a transaction's outcome.
 */
package com.lanrelin.econet_yomix;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanrelin.econet_yomix.Activities.webview;
import com.lanrelin.econet_yomix.fragments.current_balance;
import com.lanrelin.econet_yomix.fragments.dashboard;
import com.lanrelin.econet_yomix.fragments.my_plans;
import com.lanrelin.econet_yomix.fragments.summary_page;
import com.lanrelin.econet_yomix.fragments.u_plan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My subscriptions and balance, suggested plans, and boosters paid
 * from the main balance or by mobile money, against the operator's replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BalanceJobsTest {

    /**
     * WITH_SUB logs in to the dashboard with at least one subscription; NO_SUB logs in to u_plan,
     * the path taken when no subscription is shown.
     */
    private static final String WITH_SUB = "263771000001", NO_SUB = "263771000003";

    /**
     * A new host per test, so activities, dialogs and server state never carry over between tests.
     */
    private AppHost host;

    @Before
    public void newHost() throws Exception {
        host = new AppHost();
    }

    /** A saved login: router logs in again and opens MainActivity. */
    private void logIn(String msisdn) {
        host.launchLoggedIn(msisdn);
    }

    /**
     * Returns the server's own subscriber object, so the tests' addProperty and add calls change
     * what the app receives on its next request.
     */
    private JsonObject sub(String msisdn) {
        return AppHost.server().subscriber(msisdn);
    }

    /** Value of a category of the subscriber's first subscription, on the server. */
    private int value(String category) {
        // Only the first subscription is read; with the extra copy added in
        // subscriptionDetailsAndBoosterFromMainBalance, that first one is still the Weekly
        // subscription.
        for (JsonElement e : sub(WITH_SUB).getAsJsonArray("subscriptions").get(0).getAsJsonObject()
                .getAsJsonArray("subscription_plan"))
            if (e.getAsJsonObject().get("cat_name").getAsString().equals(category))
                return e.getAsJsonObject().get("value").getAsInt();
        // Failing with the category name makes a missing category show which one was asked for.
        throw new AssertionError(category);
    }

    private int count(String call) {
        // Counts exact matches in the server's call log, e.g. 2 for "Users/Login" when the app
        // logs in once at launch and once more after a purchase.
        return Collections.frequency(AppHost.server().calls(), call);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private void tap(View view) {
        // host.settle() runs after the click so that dialogs, fragment changes and server replies
        // caused by it are in place before the next assertion.
        view.performClick();
        host.settle();
    }

    private RecyclerView list(int id) {
        return host.view(id);
    }

    /** Dashboard → the subscription → current_balance. */
    private void openSubscription() {
        assertTrue(host.fragment() instanceof dashboard);
        tap(list(R.id.dashboard_subscriptions_list).getChildAt(0));
        assertTrue(host.fragment() instanceof current_balance);
    }

    /** The Data row's booster button → the booster dialog → its only booster → the payment method dialog. */
    private AlertDialog chooseDataBooster() {
        // The boost button sits inside the first row of the category list, which is the Data row.
        tap(list(R.id.current_balance_category_list).getChildAt(0).findViewById(R.id.subscription_category_boost_button));
        RecyclerView boosters = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.boosters_list);
        assertEquals(1, boosters.getChildCount());
        assertEquals("Data/Weekly", text(boosters.getChildAt(0), R.id.my_plan_name_text));
        assertEquals("$2.0", text(boosters.getChildAt(0), R.id.my_plan_item_price_text));
        // Tapping the booster row replaces the booster dialog with the payment method dialog,
        // which becomes the latest alert dialog returned below.
        tap(boosters.getChildAt(0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** u_plan tab → "my plan" → my_plans. */
    private RecyclerView openMyPlans() {
        tap(host.view(R.id.u_plan_layout));
        assertTrue(host.fragment() instanceof u_plan);
        tap(host.view(R.id.u_plan_my_plan_layout));
        assertTrue(host.fragment() instanceof my_plans);
        return list(R.id.my_plan_plans_list);
    }

    private View row(RecyclerView list, String name) {
        // Only attached children are scanned, so a row must be laid out (scrolled into view)
        // before it can be found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.my_plan_name_text).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private void payWith(int button) {
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(button));
    }

    private void confirm() {
        // Taps "yes" on the confirmation dialog that the main-balance choice opens.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * The mobile-money choice of the payment dialog: the webview opens with the gateway's URL; the
     * gateway acts on the transaction (only a test may mark it paid), then back on the webview, whose
     * result goes to the activity that started it. Returns the transaction id.
     */
    private long payByMobileMoney(Activity caller, AlertDialog paymentDialog, Consumer<JsonObject> gateway) {
        tap(paymentDialog.findViewById(R.id.payment_method_mobile_money_button));
        // Choosing mobile money leaves MainActivity and starts the webview activity, which becomes
        // host.current.
        assertTrue(host.current instanceof webview);
        String url = host.current.getIntent().getStringExtra("url");
        assertTrue(url, url.contains("/MobileMoney/pay?order="));
        // The id starts right after the six characters of "order=", so
        // ".../MobileMoney/pay?order=42" yields 42.
        long id = Long.parseLong(url.substring(url.indexOf("order=") + 6));
        // The gateway callback edits the server's transaction before the webview closes, so the
        // app's check on return sees that status.
        gateway.accept(AppHost.server().transaction(id));
        host.current.onBackPressed();
        // The webview reports RESULT_OK whatever the payment's outcome; the outcome is decided by
        // the app's check after the result arrives.
        assertEquals(Activity.RESULT_OK, shadowOf(host.current).getResultCode());
        // Hands the webview's result to caller, which must be the activity that started it for its
        // result handling to run.
        host.returnTo(caller);
        return id;
    }

    @Test
    public void subscriptionDetailsAndBoosterFromMainBalance() throws Exception {
        JsonArray subscriptions = sub(WITH_SUB).getAsJsonArray("subscriptions");
        // The copy is added to the server's array by reference, so reading daily later reads the
        // server's state for subscription 99.
        JsonObject daily = subscriptions.get(0).getAsJsonObject().deepCopy();   // a newer subscription, with Data too
        daily.addProperty("subscription_id", 99);
        daily.getAsJsonObject("package_info").addProperty("package_name", "Daily");
        subscriptions.add(daily);
        logIn(WITH_SUB);
        // Balance and loan are formatted from the server's subscriber data after login.
        assertEquals("$25.50", text(R.id.dashboard_balance_value_text));
        assertEquals("$20.0", text(R.id.dashboard_loan_value_text));
        assertEquals(2, list(R.id.dashboard_subscriptions_list).getChildCount());
        assertEquals("Weekly", text(list(R.id.dashboard_subscriptions_list).getChildAt(0), R.id.my_subscription_package_text).trim());
        openSubscription();
        assertEquals("Weekly", text(R.id.current_balance_package_name_text));
        assertTrue(text(R.id.current_balance_package_validity_text).startsWith("Valid till\n"));
        assertTrue(text(R.id.current_balance_validity_days_left).endsWith("\ndays left"));
        assertTrue(text(R.id.current_balance_my_services_list).contains("WhatsApp"));
        // The Data row comes first and Voice second in the category list; only Data offers a
        // booster in this data.
        View data = list(R.id.current_balance_category_list).getChildAt(0);
        View voice = list(R.id.current_balance_category_list).getChildAt(1);
        // 850 of 1000 MB used gives 850/1000 = 0.85, shown as "85%".
        assertEquals("850.0/1000 MB", text(data, R.id.subscription_category_usage));
        assertEquals("85%", text(data, R.id.subscription_category_percent));
        assertEquals(View.VISIBLE, data.findViewById(R.id.subscription_category_boost_button).getVisibility());
        assertEquals("10.0/60 Min", text(voice, R.id.subscription_category_usage));
        assertEquals(View.GONE, voice.findViewById(R.id.subscription_category_boost_button).getVisibility());

        chooseDataBooster();
        payWith(R.id.payment_method_main_balance_button);
        assertEquals("Buy a booster of 500 MB for 2.0$?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(host.fragment() instanceof dashboard);
        // One booster request, then a second Users/Login as the app reloads the account before
        // returning to the dashboard.
        assertEquals(1, count("Subscriptions/AddBoosterSubscription"));
        assertEquals(2, count("Users/Login"));
        // A $2.0 booster charged to a $25.50 balance leaves 23.5.
        assertEquals(23.5, sub(WITH_SUB).get("balance").getAsDouble(), 0.001);
        // 1000 MB plus the 500 MB booster gives 1500 on the Weekly subscription, while
        // subscription 99 keeps its 1000.
        assertEquals(1500, value("Data"));                    // the booster of Weekly's row went to Weekly
        assertEquals(1000, daily.getAsJsonArray("subscription_plan").get(0).getAsJsonObject().get("value").getAsInt());
        assertEquals("$23.50", text(R.id.dashboard_balance_value_text));
    }

    @Test
    public void suggestedPlansListedAndOneOpensSummary() throws Exception {
        // With no subscription the app opens on u_plan instead of the dashboard.
        logIn(NO_SUB);
        assertTrue(host.fragment() instanceof u_plan);
        tap(host.view(R.id.u_plan_my_plan_layout));
        assertTrue(host.fragment() instanceof my_plans);
        RecyclerView plans = list(R.id.my_plan_plans_list);
        // The app drops booster plans from the suggestions when the subscriber has no
        // subscription, leaving 2 of the 3 suggested plans.
        assertEquals(2, plans.getAdapter().getItemCount());   // no subscription: the booster plan is left out
        assertEquals(View.VISIBLE, row(plans, "Daily Starter").findViewById(R.id.my_plan_recommended_text).getVisibility());
        assertEquals(View.GONE, row(plans, "Weekly Social").findViewById(R.id.my_plan_recommended_text).getVisibility());
        tap(row(plans, "Daily Starter"));
        assertTrue(host.fragment() instanceof summary_page);
        assertEquals("Daily Starter", text(R.id.summary_page_package_name_text));
        // Opening a suggested plan records one attempt on the server.
        assertEquals(1, count("SubscriptionAttempts/AddMyPlansAttempt"));
    }

    @Test
    public void boosterBoughtFromMyPlans() throws Exception {
        logIn(WITH_SUB);
        RecyclerView plans = openMyPlans();
        // 3 + 3 = 6 rows, the boosters first, so the flagged booster plan is at the end of the
        // list.
        assertEquals(6, plans.getAdapter().getItemCount());   // 3 boosters of the subscription + 3 suggested plans
        // Scrolling to the last position attaches its row, which row() can only find once it is
        // laid out.
        plans.scrollToPosition(5);
        host.settle();
        View booster = row(plans, "Data/Data Booster");   // the suggested plan flagged "booster"
        // A booster row hides the plan details and shows its size in the validity field.
        assertEquals(View.GONE, booster.findViewById(R.id.my_plan_details_layout).getVisibility());
        assertEquals("500 MB", text(booster, R.id.my_plan_validity_text).trim());
        // a booster's holder reused for plans: the validity label back, and a plan's add-ons after a plan without any
        for (Models.Package p : Models.ServiceSettings.getInstance().getListOfSuggestedPlans())
            if (p.getPackageName().equals("Weekly Social")) p.getListOfAddOnService().clear();
        // After Weekly Social's add-ons are cleared, one holder is bound in turn to the booster,
        // Weekly Social and Daily Starter; the checks below show that binding a plan restores the
        // validity label hidden by the booster and shows add-ons again after a plan that had none.
        RecyclerView.ViewHolder holder = host.recycled(R.id.my_plan_plans_list, 0, 4, 3);  // booster, Weekly Social, Daily Starter
        assertEquals("Daily Starter", text(holder.itemView, R.id.my_plan_name_text));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.my_plan_validity_label).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.my_plan_services_label).getVisibility());
        assertEquals(" WhatsApp", text(holder.itemView, R.id.my_plan_services_description));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.my_plan_services_description).getVisibility());
        // Buying the suggested booster from my_plans follows the same payment and confirmation
        // dialogs as current_balance.
        tap(booster);
        payWith(R.id.payment_method_main_balance_button);
        confirm();
        assertEquals("The booster has been added.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof dashboard);
        assertEquals(23.5, sub(WITH_SUB).get("balance").getAsDouble(), 0.001);
        assertEquals(1500, value("Data"));
    }

    @Test
    public void boosterByMobileMoneyFromCurrentBalance() throws Exception {
        // Two mobile-money attempts on the same Data booster: the first left untouched, the second
        // marked paid.
        logIn(WITH_SUB);
        openSubscription();
        Activity main = host.current;
        long id = payByMobileMoney(main, chooseDataBooster(), tx -> { });   // the stand-in never pays
        // The first attempt records one transaction, and the server receives one payment request
        // for it.
        assertEquals(1, count("SubscriptionAttempts/AddMobileMoneyTransaction"));
        assertEquals(1, count("mobile_money_request"));
        assertEquals("BOOSTER", AppHost.server().transaction(id).get("service_type").getAsString());
        // An unpaid transaction is reported as pending and the app stays on current_balance
        // without adding data.
        assertEquals("The transaction is pending.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof current_balance);
        assertEquals(1000, value("Data"));

        payByMobileMoney(main, chooseDataBooster(), tx -> tx.addProperty("status", "success"));
        // Each return from the webview checks its transaction once, so two attempts give 2 checks.
        assertEquals(2, count("SubscriptionAttempts/CheckMobileMoneyTransaction"));
        assertTrue(host.fragment() instanceof dashboard);
        assertEquals(2, count("Users/Login"));
        assertEquals(1500, value("Data"));
        // The booster was paid by mobile money, so the main balance stays at 25.5 while Data
        // reaches 1500.
        assertEquals(25.5, sub(WITH_SUB).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void boosterByMobileMoneyFromMyPlans() throws Exception {
        logIn(WITH_SUB);
        // The subscription's own booster row in my_plans, named after its category and package.
        tap(row(openMyPlans(), "Data/Weekly"));
        // host.current is MainActivity here, since payByMobileMoney reads it before the webview
        // opens.
        payByMobileMoney(host.current, ShadowAlertDialog.getLatestAlertDialog(), tx -> tx.addProperty("status", "success"));
        assertEquals("The booster has been added.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof dashboard);
        assertEquals(1500, value("Data"));
    }

    @Test
    public void myPlansPaymentCheckedWhenRebuiltWhileTheGatewayIsOpen() throws Exception {
        logIn(WITH_SUB);
        tap(row(openMyPlans(), "Data/Weekly"));
        Activity main = host.current;
        payWith(R.id.payment_method_mobile_money_button);
        assertTrue(host.current instanceof webview);
        String url = host.current.getIntent().getStringExtra("url");
        // The transaction is marked paid while the webview is still in front.
        AppHost.server().transaction(Long.parseLong(url.substring(url.indexOf("order=") + 6))).addProperty("status", "success");
        // recreate() replaces MainActivity, so main is no longer the instance that should receive
        // the webview's result.
        main.recreate();   // e.g. the phone turned while the gateway's page is open
        host.settle();
        host.current.onBackPressed();
        // The shadow's ActivityController holds the recreated activity, and the result is
        // delivered to that new instance; the toast and Data 1500 show the payment was still
        // checked.
        host.returnTo(((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).get());
        assertEquals("The booster has been added.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof dashboard);
        assertEquals(1500, value("Data"));
    }

    @Test
    public void boosterRefusedWhenBalanceTooLow() throws Exception {
        // A balance of 1.0 with no loan cannot cover the $2.0 booster.
        sub(WITH_SUB).addProperty("balance", 1.0);
        sub(WITH_SUB).addProperty("loan", "0");
        logIn(WITH_SUB);
        // my_plans checks balance and loan before asking the server
        tap(row(openMyPlans(), "Data/Weekly"));
        payWith(R.id.payment_method_main_balance_button);
        confirm();
        // my_plans refuses on its own, so no booster request reaches the server.
        assertEquals("Payment from the main balance failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("Subscriptions/AddBoosterSubscription"));
        // current_balance leaves it to the server, which refuses: the booster fails with the server error
        tap(host.view(R.id.current_balance_layout));
        openSubscription();
        chooseDataBooster();
        payWith(R.id.payment_method_main_balance_button);
        confirm();
        // current_balance sends the request, and the server's refusal is shown as the generic
        // server error while the app stays put.
        assertEquals(1, count("Subscriptions/AddBoosterSubscription"));
        assertEquals("The server could not be reached. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof current_balance);
        // Neither balance nor Data changed after the refusal.
        assertEquals(1.0, sub(WITH_SUB).get("balance").getAsDouble(), 0.001);
        assertEquals(1000, value("Data"));
    }

    @Test
    public void mobileMoneyExpiredOrUnknownTransaction() throws Exception {
        logIn(WITH_SUB);
        openSubscription();
        Activity main = host.current;
        // left pending beyond the gateway's timeout: failed
        payByMobileMoney(main, chooseDataBooster(), tx -> tx.addProperty("created_ms", 0L));
        assertEquals("The transaction failed.", ShadowToast.getTextOfLatestToast());
        // a transaction the server does not know (its id lost with the process): the server's error shown
        payByMobileMoney(main, chooseDataBooster(), tx -> MainActivity.transactionID = null);
        assertEquals("unknown transaction_id: null", ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof current_balance);
        // Neither attempt added the booster, so Data stays at 1000.
        assertEquals(1000, value("Data"));
    }
}

/*
 * Robolectric UI tests that drive the plan flows screen by screen, then check both the views and
 * the records the server fake keeps. The helpers chain in a fixed order: logIn makes a fresh
 * AppHost and lands on u_plan, toAddOns walks from u_plan through choose_package and
 * choose_category_range, build ticks add-ons and reaches summary_page, and activate or
 * payFromBalance finish the purchase. The only shared state is the host field and
 * AppHost.server(), whose subscriber, account, transaction and calls records each test reads for
 * effects the screens do not show. Several tests also edit those records mid-flow to force a
 * refusal, a loan or a timed-out payment.
 */
package com.lanrelin.econet_yomix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanrelin.econet_yomix.Activities.data_calculator;
import com.lanrelin.econet_yomix.Activities.webview;
import com.lanrelin.econet_yomix.fragments.add_on_services;
import com.lanrelin.econet_yomix.fragments.choose_category_range;
import com.lanrelin.econet_yomix.fragments.choose_package;
import com.lanrelin.econet_yomix.fragments.dashboard;
import com.lanrelin.econet_yomix.fragments.summary_page;
import com.lanrelin.econet_yomix.fragments.u_plan;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Building a plan and buying it, the plan simulator, the data
 * calculator, paying a plan by mobile money, and the rules they rest on, run from router as
 * 263771000003 (no subscription, balance 20.00, loans 5, 10, 20) against the operator's replacement.
 * Rows: packages Daily, Weekly, Monthly; the Data slider is the first category row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PlanJobsTest {

    private static final String MSISDN = "263771000003";
    /**
     * Adapter positions in the choose_package list, passed to pick and build as packageRow.
     */
    private static final int DAILY = 0, WEEKLY = 1, MONTHLY = 2;

    /**
     * Replaced by each test, either through logIn or directly when the server must be edited
     * before launch.
     */
    private AppHost host;

    private void logIn() throws Exception {
        host = new AppHost();
        host.launchLoggedIn(MSISDN);
        assertTrue(host.fragment() instanceof u_plan);
    }

    private View row(int listId, int position) {
        RecyclerView list = host.view(listId);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a
        // position off screen fails here with a NullPointerException rather than a clear
        // assertion.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private int background(int id) {
        // getCreatedFromResId gives the drawable resource the background was inflated from, so
        // tests can compare it with R.drawable ids such as balance_limit_drawable.
        return shadowOf(host.view(id).getBackground()).getCreatedFromResId();
    }

    /** From choose_package: the package's row, then Continue, then the Data slider moved to a step. */
    private void pick(int packageRow, int dataStep) {
        // Guards the precondition that the caller already stands on choose_package; a wrong screen
        // fails here instead of at a missing view.
        assertTrue(host.fragment() instanceof choose_package);
        row(R.id.choose_package_packages_list, packageRow).performClick();
        host.click(R.id.choose_package_continue_button);
        assertTrue(host.fragment() instanceof choose_category_range);
        ((SeekBar) row(R.id.choose_category_range_categories_list, 0).findViewById(R.id.range_category_seekbar)).setProgress(dataStep);
    }

    /** u_plan's build, a package and its Data amount, then the add-on services. */
    private void toAddOns(int packageRow, int dataStep) {
        host.click(R.id.u_plan_build_layout);
        pick(packageRow, dataStep);
        host.click(R.id.choose_category_range_continue_button);
        assertTrue(host.fragment() instanceof add_on_services);
    }

    /** As toAddOns, with the add-ons of these rows, then Continue to the summary. */
    private void build(int packageRow, int dataStep, int... addOnRows) {
        toAddOns(packageRow, dataStep);
        for (int addOn : addOnRows) {
            row(R.id.add_on_service_list, addOn).findViewById(R.id.add_on_service_item_check).performClick();
        }
        host.click(R.id.add_on_service_continue_button);
        assertTrue(host.fragment() instanceof summary_page);
    }

    /** Activate, then the payment dialog's button. */
    private void activate(int paymentButton) {
        host.click(R.id.summary_page_activate_button);
        // The payment chooser is found through ShadowAlertDialog, a framework AlertDialog, while
        // the confirmation that may follow is a support-library dialog and is read through
        // ShadowDialog in payFromBalance.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(paymentButton).performClick();
        host.settle();
    }

    /** Main balance, then the confirmation; returns the confirmation's text. */
    private String payFromBalance() {
        activate(R.id.payment_method_main_balance_button);
        // Cast to the support AlertDialog so getButton and the android.R.id.message view can be
        // used; a different dialog class would throw ClassCastException here.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        // The positive button is clicked after the message is read, because the dialog is
        // dismissed by the click.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return message;
    }

    /** Back from the gateway's page in the webview (its transaction set to status first, unless null) to main. */
    private JsonObject payByMobileMoney(Activity main, String status) {
        assertTrue(host.current instanceof webview);
        // The webview receives the gateway page as the "url" extra; everything after the first '='
        // is the order number, which is also the transaction id in the server fake.
        String url = host.current.getIntent().getStringExtra("url");
        assertTrue(url, url.startsWith("http://203.0.113.10:8080/MobileMoney/pay?order="));
        JsonObject tx = AppHost.server().transaction(Long.parseLong(url.substring(url.indexOf('=') + 1)));
        // The status is written before pressing back, so whatever the app checks on return sees
        // it; with null the transaction keeps the status the server gave it.
        if (status != null) tx.addProperty("status", status);
        host.current.onBackPressed();
        // Back in MainActivity, whose instance the caller saved before leaving for the webview.
        host.returnTo(main);
        return tx;
    }

    private JsonArray subscriptions() {
        // Read from the server fake, not from the dashboard, so tests check what was actually
        // stored.
        return AppHost.server().subscriber(MSISDN).getAsJsonArray("subscriptions");
    }

    private JsonObject category(JsonObject subscription, int index) {
        return subscription.getAsJsonArray("subscription_plan").get(index).getAsJsonObject();
    }

    @Test
    public void buildAPlanAndBuyItFromTheMainBalance() throws Exception {
        logIn();
        build(DAILY, 10, 0, 1);                               // Data 500 MB, WhatsApp, the plan Daily Starter
        assertEquals("Daily", text(R.id.summary_page_package_name_text));
        // $8.9 is 5.9 for 500 MB of Daily Data, as the simulator test shows, plus 0.5 for WhatsApp
        // and 2.5 for the Daily Starter plan.
        assertEquals("$8.9", text(R.id.summary_page_package_price_text));
        // With 1.00 against $8.90 the first payment is refused and the screen stays on
        // summary_page; the balance is put back to 20.00 before the second attempt.
        AppHost.server().subscriber(MSISDN).addProperty("balance", 1.0);     // refused by the operator, then confirmed again
        payFromBalance();
        assertTrue(host.fragment() instanceof summary_page);
        AppHost.server().subscriber(MSISDN).addProperty("balance", 20.0);
        assertTrue(text(R.id.summary_page_categories_description).contains("Data: 500 MB"));
        assertTrue(text(R.id.summary_page_services_description).contains("WhatsApp"));
        assertEquals(View.VISIBLE, host.view(R.id.summary_page_suggested).getVisibility());
        assertTrue(text(R.id.summary_page_suggested_text).contains("50 Data"));
        host.view(R.id.summary_page_suggested_switch).performClick();
        // Taking the suggested 50 MB raises the price by 0.5, from $8.9 to $9.4.
        assertEquals("$9.4", text(R.id.summary_page_package_price_text));

        assertEquals("Subscribe to Daily for $9.4?", payFromBalance());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.summary_page_subscription_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof dashboard);
        assertEquals(2, ((RecyclerView) host.view(R.id.dashboard_subscriptions_list)).getAdapter().getItemCount());
        // 20.00 less 9.40 leaves 10.60, shown with two decimals on the dashboard.
        assertEquals("$10.60", text(R.id.dashboard_balance_value_text));
        JsonObject bought = subscriptions().get(0).getAsJsonObject();
        assertEquals("Daily", bought.getAsJsonObject("package_info").get("package_name").getAsString());
        // Daily Data moves 50 MB a step, so step 10 is 500 MB, and the suggestion adds 50 to give
        // 550.
        assertEquals(550, category(bought, 0).get("value").getAsInt());        // the suggestion's 50 MB taken
        assertEquals("WhatsApp", bought.getAsJsonArray("add_on_services").get(0).getAsJsonObject().get("service_name").getAsString());
        JsonObject plan = subscriptions().get(1).getAsJsonObject();                // the plan ticked, bought on its own
        assertEquals("DAILY_STARTER", plan.get("plan_code").getAsString());
        assertEquals(2.5, plan.get("cost").getAsDouble(), 0.001);
        assertEquals(10.6, AppHost.server().subscriber(MSISDN).get("balance").getAsDouble(), 0.001);
        List<String> calls = AppHost.server().calls();
        assertTrue(calls.indexOf("GetPackagePrice") < calls.indexOf("AddSubscription"));
        assertTrue(calls.indexOf("AddSubscription") < calls.indexOf("SubscriptionAttempts/SelectSuggestion"));
        assertTrue(AppHost.server().account(MSISDN).getAsJsonArray("final_steps").toString().contains("Summary_page"));
    }

    @Test
    public void suggestedPlanRecordsItsAttempt() throws Exception {
        host = new AppHost();
        // Set before launchLoggedIn, which is why this test does not use logIn; with 1.00 against
        // $2.50, the smallest loan of 5 covers the price.
        AppHost.server().subscriber(MSISDN).addProperty("balance", 1.0);     // the plan's $2.50 needs the $5 loan
        host.launchLoggedIn(MSISDN);
        host.click(R.id.u_plan_my_plan_layout);
        row(R.id.my_plan_plans_list, 0).performClick();
        host.settle();
        assertEquals("Daily Starter", text(R.id.summary_page_package_name_text));
        // The attempt is recorded when the suggested plan is opened, before any payment, and the
        // same JsonObject is read again after the purchase to see its status change.
        JsonObject attempt = AppHost.server().account(MSISDN).getAsJsonArray("attempts").get(0).getAsJsonObject();
        assertEquals("DAILY_STARTER", attempt.get("plan_code").getAsString());
        host.click(R.id.summary_page_activate_button);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Subscribe to Daily Starter for $2.5? A loan of $5.0 will be used.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("SUCCESS", attempt.get("status").getAsString());
        assertEquals("DAILY_STARTER", subscriptions().get(0).getAsJsonObject().get("plan_code").getAsString());
        // Only the 5 loan is used, not 10 or 20, because 1.00 plus 5.00 already covers 2.50.
        assertEquals(5.0, AppHost.server().subscriber(MSISDN).get("loan_taken").getAsDouble(), 0.001);
    }

    @Test
    public void priceAnsweredAfterTheAddOnsScreenIsLeft() throws Exception {
        logIn();
        toAddOns(DAILY, 10);
        // Continue is clicked without settling, so the price request is still in flight when the
        // activity is recreated; the test only requires that the app survives and ends back on
        // MainActivity.
        host.view(R.id.add_on_service_continue_button).performClick();      // the screen rebuilt (turned) while the price is asked
        host.current.recreate();
        host.settle();
        assertTrue(host.current instanceof MainActivity);
        host.click(R.id.u_plan_layout);
        toAddOns(DAILY, 10);
        host.view(R.id.add_on_service_continue_button).performClick();      // the app left (home) while the price is asked
        // Saving instance state while the price request is in flight is the second case; the
        // answer must still carry the flow to summary_page.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(host.current, new Bundle());
        host.settle();
        assertTrue(host.fragment() instanceof summary_page);
    }

    @Test
    public void planSimulatorPricesWithoutBuying() throws Exception {
        logIn();
        NavigationView drawer = host.view(R.id.nav_view);
        // The simulator is opened from the drawer menu instead of u_plan, which sets the flag
        // checked by isSimulator.
        drawer.getMenu().performIdentifierAction(R.id.nav_plan_simulator, 0);
        host.settle();
        assertTrue(MainActivity.isSimulator());
        pick(DAILY, 10);
        assertEquals("$5.9", text(R.id.choose_category_range_price_value_text));
        // The Data row's holder is rebound to the Voice row; the chosen 500 MB in
        // getPackageSelected and the price must not be overwritten by that rebinding.
        host.recycled(R.id.choose_category_range_categories_list, 0, 1);     // the Data row's holder reused for Voice
        assertEquals(500, MainActivity.getPackageSelected().getListOfCategories().get(0).getTotalValue());
        assertEquals("$5.9", text(R.id.choose_category_range_price_value_text));
        host.click(R.id.choose_category_range_continue_button);
        host.click(R.id.add_on_service_continue_button);
        assertTrue(host.fragment() instanceof summary_page);
        assertEquals("$5.9", text(R.id.summary_page_package_price_text));
        // In simulator mode the summary hides the activate controls, so nothing can be bought.
        assertEquals(View.GONE, host.view(R.id.summary_page_activate_layout).getVisibility());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("uplan_variables", 0).getString("final_step", ""));
        assertEquals(5.9, AppHost.server().account(MSISDN).getAsJsonObject("quote").get("price").getAsDouble(), 0.001);
        assertFalse(AppHost.server().calls().contains("AddSubscription"));
    }

    @Test
    public void dataCalculatorSetsTheDataAmount() throws Exception {
        logIn();
        host.click(R.id.u_plan_build_layout);
        // Step 0 leaves Data at its lowest setting, so the calculator result alone decides the
        // amount.
        pick(DAILY, 0);
        Activity main = host.current;
        host.click(R.id.choose_category_range_calculator_button);
        assertTrue(host.current instanceof data_calculator);
        assertEquals(3, ((RecyclerView) host.view(R.id.data_calculator_questions_list)).getAdapter().getItemCount());
        assertEquals("90.0 MB", text(R.id.data_calculator_consumption_value_text));  // 1 h x 50 + 10 songs x 4
        ((SeekBar) row(R.id.data_calculator_questions_list, 0).findViewById(R.id.range_category_seekbar)).setProgress(5);
        // Moving the hours question to 5 gives 5 x 50 + 10 x 4 = 290 MB.
        assertEquals("290.0 MB", text(R.id.data_calculator_consumption_value_text));
        // The hours row is scrolled off and back; its holder must show the stored progress 5 and
        // the "(5)" label, and the total must stay 290 MB.
        View hours = host.recycled(R.id.data_calculator_questions_list, 0, 1, 0).itemView;  // scrolled off and back
        assertEquals(5, ((SeekBar) hours.findViewById(R.id.range_category_seekbar)).getProgress());
        assertTrue(((TextView) hours.findViewById(R.id.range_category_name)).getText().toString().endsWith("(5)"));
        assertEquals("290.0 MB", text(R.id.data_calculator_consumption_value_text));
        host.click(R.id.data_calculator_continue_button);
        // Continue finishes the calculator, and returnTo brings the test back to the saved
        // MainActivity.
        assertTrue(host.current.isFinishing());
        host.returnTo(main);
        assertTrue(host.fragment() instanceof choose_category_range);
        TextView data = row(R.id.choose_category_range_categories_list, 0).findViewById(R.id.range_category_value);
        // 290 MB is not on the 50 MB grid of Daily Data, so it is raised to 300 MB, not lowered to
        // 250.
        assertEquals("(300 MB)", data.getText().toString());                  // up to the next 50 MB step
        assertEquals("$3.9", text(R.id.choose_category_range_price_value_text));
        host.click(R.id.choose_category_range_continue_button);
        host.click(R.id.add_on_service_continue_button);
        assertTrue(text(R.id.summary_page_categories_description).contains("Data: 300 MB"));
        // The quoted Data amount on the server matches the rounded 300, not the calculator's 290.
        assertEquals(300, AppHost.server().account(MSISDN).getAsJsonObject("quote")
                .getAsJsonObject("categories").get("Data").getAsInt());
    }

    @Test
    public void payAPlanByMobileMoney() throws Exception {
        logIn();
        Activity main = host.current;
        build(DAILY, 10, 0);
        ((LinearLayout) host.view(R.id.summary_page_steps_layout)).getChildAt(2).performClick();   // to the add-ons and back
        host.settle();
        host.current.getFragmentManager().popBackStackImmediate();
        host.settle();
        activate(R.id.payment_method_mobile_money_button);
        AlertDialog hybrid = ShadowAlertDialog.getLatestAlertDialog();
        // With mobile money the add-on is paid from the balance, so the dialog lists WhatsApp at
        // $0.5 and the 5.9 Data package separately.
        assertTrue(shadowOf(hybrid).getMessage().toString().contains("WhatsApp ($0.5)"));
        assertTrue(shadowOf(hybrid).getMessage().toString().contains("$5.9 by mobile money"));
        hybrid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        JsonObject tx = payByMobileMoney(main, "success");
        // The gateway is charged 5.9, the package without the add-on.
        assertEquals(5.9, tx.get("amount").getAsDouble(), 0.001);
        assertTrue(AppHost.server().calls().contains("SubscriptionAttempts/CheckMobileMoneyTransaction"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.summary_page_subscription_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof dashboard);
        JsonObject bought = subscriptions().get(0).getAsJsonObject();
        assertEquals(500, category(bought, 0).get("value").getAsInt());
        assertEquals("WhatsApp", bought.getAsJsonArray("add_on_services").get(0).getAsJsonObject().get("service_name").getAsString());
        // 20.00 less the 0.50 add-on gives 19.50, the only amount taken from the balance.
        assertEquals(19.5, AppHost.server().subscriber(MSISDN).get("balance").getAsDouble(), 0.001);  // the add-on only
    }

    @Test
    public void priceOfAmountsAndAddOnsFollowsTheOperatorAndTheStepBarMoves() throws Exception {
        logIn();
        host.click(R.id.u_plan_build_layout);
        // Weekly Data moves 100 MB a step, so step 26 is 2600 MB: 20.8 + 2.4 + 1.0 = 24.2, less 10
        // % gives 21.78.
        pick(WEEKLY, 26);                                     // (2600 x 0.008 + 60 x 0.04 + 100 x 0.01) less 10 %
        assertEquals("$21.78", text(R.id.choose_category_range_price_value_text));
        // 21.78 is more than the 20.00 balance, so the balance box is drawn as at its limit, while
        // the loan box keeps the normal drawable because 20 plus the 5 loan reaches 25.
        assertEquals(R.drawable.balance_limit_drawable, background(R.id.choose_category_range_balance_text_layout));
        assertEquals(R.drawable.balance_drawable, background(R.id.choose_category_range_loan_text_layout));
        host.click(R.id.choose_category_range_continue_button);
        row(R.id.add_on_service_list, 1).findViewById(R.id.add_on_service_item_check).performClick();  // Facebook
        // Facebook at 1.00 raises 21.78 to 22.78.
        assertEquals("$22.78", text(R.id.add_on_service_price_value_text));
        host.click(R.id.add_on_service_continue_button);
        assertEquals("$22.78", text(R.id.summary_page_package_price_text));
        assertEquals(22.78, AppHost.server().account(MSISDN).getAsJsonObject("quote").get("price").getAsDouble(), 0.001);

        ((LinearLayout) host.view(R.id.summary_page_steps_layout)).getChildAt(1).performClick();
        host.settle();
        assertTrue(host.fragment() instanceof choose_category_range);
        ((LinearLayout) host.view(R.id.choose_category_range_steps_layout)).getChildAt(2).performClick();
        host.settle();
        assertTrue(host.fragment() instanceof add_on_services);
        assertEquals("$22.78", text(R.id.add_on_service_price_value_text));
        ((LinearLayout) host.view(R.id.add_on_service_steps_layout)).getChildAt(3).performClick();
        host.settle();
        assertTrue(host.fragment() instanceof summary_page);
        assertEquals("$22.78", text(R.id.summary_page_package_price_text));
        ((LinearLayout) host.view(R.id.summary_page_steps_layout)).getChildAt(0).performClick();
        host.settle();
        assertTrue(host.fragment() instanceof choose_package);
    }

    @Test
    public void balanceLoanAndActivePackageRules() throws Exception {
        logIn();
        // Weekly step 32 is 3200 MB: 25.6 + 2.4 + 1.0 = 29.0, less 10 % gives 26.10; 20 plus the 5
        // loan is too little, and 20 plus the 10 loan covers it.
        build(WEEKLY, 32);                                    // $26.10 against $20.00: the $10 loan tier covers it
        assertEquals("Subscribe to Weekly for $26.1? A loan of $10.0 will be used.", payFromBalance());
        assertTrue(host.fragment() instanceof dashboard);
        // 20.00 + 10.00 - 26.10 leaves 3.90.
        assertEquals(3.9, AppHost.server().subscriber(MSISDN).get("balance").getAsDouble(), 0.001);
        assertEquals(10.0, AppHost.server().subscriber(MSISDN).get("loan_taken").getAsDouble(), 0.001);

        host.click(R.id.u_plan_layout);
        host.click(R.id.u_plan_build_layout);
        // 3.90 plus the 20 loan gives 23.90, short of 33.30, so the loan box shows its limit
        // drawable.
        pick(MONTHLY, 10);                                    // $33.30 against $3.90 + $20 loan
        assertEquals(R.drawable.balance_limit_drawable, background(R.id.choose_category_range_loan_text_layout));
        host.click(R.id.choose_category_range_continue_button);
        host.click(R.id.add_on_service_continue_button);
        activate(R.id.payment_method_main_balance_button);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_balance_payment_fail),
                ShadowToast.getTextOfLatestToast());
        // The refused payment makes no AddSubscription call, so the count stays at the one from
        // the Weekly purchase.
        assertEquals(1, AppHost.server().calls().stream().filter("AddSubscription"::equals).count());

        host.click(R.id.u_plan_layout);
        // Buying Weekly again while a Weekly subscription is active is refused with the exists
        // toast; the subscription count and the balance do not change.
        build(WEEKLY, 0);
        payFromBalance();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.summary_page_subscription_exists),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, subscriptions().size());
        assertEquals(3.9, AppHost.server().subscriber(MSISDN).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void pendingTransactionBlocksPricingUntilItFails() throws Exception {
        logIn();
        String pending = RuntimeEnvironment.getApplication().getString(R.string.summary_page_transaction_pending);
        Activity main = host.current;
        build(DAILY, 10);
        activate(R.id.payment_method_mobile_money_button);
        // With null the first transaction stays pending, and the app shows the pending toast and
        // goes back to u_plan.
        JsonObject first = payByMobileMoney(main, null);
        assertEquals("pending", first.get("status").getAsString());
        assertEquals(pending, ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof u_plan);

        ShadowToast.reset();
        toAddOns(DAILY, 10);
        host.click(R.id.add_on_service_continue_button);
        // A new price request is refused while a mobile money transaction is pending, so the
        // screen stays on add_on_services.
        assertEquals(pending, ShadowToast.getTextOfLatestToast());           // GetPackagePrice answered -44
        assertTrue(host.fragment() instanceof add_on_services);

        // Setting created_ms to 0 makes the pending transaction old enough for the gateway's
        // time-out, after which pricing works again.
        first.addProperty("created_ms", 0L);                                 // the gateway's time-out passed
        host.click(R.id.add_on_service_continue_button);
        assertTrue(host.fragment() instanceof summary_page);
        main = host.current;
        activate(R.id.payment_method_mobile_money_button);
        assertTrue(host.current instanceof webview);
        // The second payment gets the next transaction id; it is aged the same way before
        // returning, so the app reports it as failed.
        AppHost.server().transaction(first.get("transaction_id").getAsLong() + 1).addProperty("created_ms", 0L);
        payByMobileMoney(main, null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.summary_page_transaction_failed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, subscriptions().size());
        // Neither payment went through, so there is no subscription and the balance is still
        // 20.00.
        assertEquals(20.0, AppHost.server().subscriber(MSISDN).get("balance").getAsDouble(), 0.001);
    }
}

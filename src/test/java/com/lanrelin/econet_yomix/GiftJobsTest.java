/*
 * Runs gift flows in the logged-in app against the local server: sending from my_gifts or from the
 * summary's gift panel, number checks in the send dialog, accepting and rejecting received gifts,
 * and push messages leading to my_gifts. Gifts from another device are seeded with direct HTTP
 * POSTs to the server (call, token, giftByHttp), and the same calls read back its state. Most
 * tests then log in through AppHost, tap through fragments and dialogs, and check toasts, list
 * rows and server data. host is created lazily by logIn, or first of all by tests that seed gifts
 * before logging in. The Contacts provider answers the contact picker with a single phone number.
 */
package com.lanrelin.econet_yomix;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.lanrelin.econet_yomix.fragments.choose_category_range;
import com.lanrelin.econet_yomix.fragments.choose_package;
import com.lanrelin.econet_yomix.fragments.my_gifts;
import com.lanrelin.econet_yomix.fragments.summary_page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a gift, my gifts (accept, reject) and push notifications, run from
 * MainActivity after logging in, against the operator's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {

    /**
     * SENDER starts with a $25.50 balance and an active Weekly subscription; RECEIVER is a second
     * registered subscriber.
     */
    private static final String SENDER = "263771000001", RECEIVER = "263771000003";

    private AppHost host;

    /** my_gifts' send button, receiver's usage, the plan built in gift mode, SendGiftPlan; pending on both sides. */
    @Test
    public void sendGiftFromMyGifts() throws Exception {
        logIn(SENDER);
        openMyGifts();
        // The receiver typed in local form "0771 000 003" is shown in the header as "
        // 263771000003", so the app turns it into the full number.
        giftDialogContinue(giftDialog(R.id.my_gifts_add_btn), "0771 000 003");
        assertTrue(host.fragment() instanceof choose_package);
        assertEquals(" " + RECEIVER, text(host.current.findViewById(R.id.header_msisdn)));
        // Continuing the dialog fetched the receiver's usage, stored in ServiceSettings, here 2500
        // for Data.
        assertEquals("2500", Models.ServiceSettings.getInstance().getGiftedsubscriberUsage().getString("Data"));
        item(R.id.choose_package_packages_list, 0).performClick();
        host.click(R.id.choose_package_continue_button);
        assertTrue(host.fragment() instanceof choose_category_range);
        host.click(R.id.choose_category_range_continue_button);
        assertTrue(host.fragment() instanceof summary_page);
        assertEquals(host.current.getString(R.string.summary_page_send_gift), text(host.view(R.id.summary_page_activate_button)));
        // Building the gift left a quote on the sender's server account, tagged GIFT and carrying
        // the receiver and the price.
        JsonObject quote = AppHost.server().account(SENDER).getAsJsonObject("quote");
        assertEquals("GIFT", quote.get("service_name").getAsString());
        assertEquals(RECEIVER, quote.get("msisdn").getAsString());
        double cost = MainActivity.getPackageSelected().getPackageCost();
        // The quoted price must match the cost the app will charge.
        assertEquals(quote.get("price").getAsDouble(), cost, 0.001);
        host.click(R.id.summary_page_activate_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_method_main_balance_button).performClick();
        host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertEquals(host.current.getString(R.string.summary_page_gift_success_confirm), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current instanceof MainActivity);
        List<String> calls = AppHost.server().calls();
        assertTrue(calls.contains("Subscriptions/GetSubscriberUsage") && calls.contains("GiftPlans/SendGiftPlan"));
        // The sender pays the package cost from 25.50; the gift shows as Pending on both sides,
        // and only the receiver's row offers accept and reject.
        assertEquals(25.50 - cost, balance(SENDER), 0.001);
        assertEquals(1, openMyGifts().getItemCount());
        assertEquals("Pending", status(0));
        logIn(RECEIVER);
        assertEquals(1, openMyGifts().getItemCount());
        assertEquals("Pending", status(0));
        assertEquals(View.VISIBLE, item(R.id.my_gifts_list, 0).findViewById(R.id.my_gifts_accept_layout).getVisibility());
    }

    /** Gift refusals, in both send-gift dialogs; a subscriber of the base not registered may receive. */
    @Test
    public void giftNumbersRefusedInBothDialogs() throws Exception {
        logIn(SENDER);
        // The same checks run from both dialogs; the second opener appears only once the sender
        // has a sent gift.
        for (int opener : new int[]{R.id.my_gifts_add_btn, R.id.gift_logo}) {
            if (opener == R.id.gift_logo) {   // the icon shows over a list of sent gifts
                // Sends one gift over HTTP and logs in again so the list reloads and shows the
                // gift icon.
                giftByHttp(SENDER, RECEIVER, "Daily");
                logIn(SENDER);
            }
            openMyGifts();
            Dialog dialog = giftDialog(opener);
            // "07710001" is too short to be a number.
            giftDialogContinue(dialog, "07710001");
            assertEquals("Please Enter a Valid number", ShadowToast.getTextOfLatestToast());
            giftDialogContinue(dialog, "not a number");
            assertEquals(host.current.getString(R.string.summary_page_enter_recipient), ShadowToast.getTextOfLatestToast());
            // "+263 771 000 001" is SENDER's own number, which is refused.
            giftDialogContinue(dialog, "+263 771 000 001");
            assertEquals(host.current.getString(R.string.my_gifts_msisdn_error), ShadowToast.getTextOfLatestToast());
            // The size of the call log before the pick shows whether the contact pick sent any
            // request.
            int asked = AppHost.server().calls().size();
            pickContact(dialog.findViewById(R.id.send_gift_dailog_add_contact_image));   // the number fills the field, and no transaction is checked
            // The picked "077-999 9999" is written into the field without its separators.
            assertEquals("0779999999", text(dialog.findViewById(R.id.send_gift_dailog_input_contact)));
            assertEquals(asked, AppHost.server().calls().size());
            giftDialogContinue(dialog, "0779999999");
            assertEquals(host.current.getString(R.string.my_gifts_dialog_contact_error), ShadowToast.getTextOfLatestToast());
            // Continuing with that number first asks the server for the receiver's usage; the
            // refusal comes after that call.
            assertEquals("Subscriptions/GetSubscriberUsage", AppHost.server().calls().get(asked));
            assertFalse(host.fragment() instanceof choose_package);
            // A number of the base that is not registered passes: the dialog closes, gift mode is
            // set and the receiver is saved in preferences.
            giftDialogContinue(dialog, "263771000006");
            assertTrue(host.fragment() instanceof choose_package);
            assertFalse(dialog.isShowing());
            assertTrue(MainActivity.isGift);
            assertEquals("263771000006", prefs().getString("receiver", ""));
        }
    }

    /** SendGiftPlan refused by the server when the balance no longer covers the gift: nothing charged, no gift. */
    @Test
    public void giftRefusedWhenTheBalanceIsTooLow() throws Exception {
        logIn(SENDER);
        openMyGifts();
        giftDialogContinue(giftDialog(R.id.my_gifts_add_btn), RECEIVER);
        item(R.id.choose_package_packages_list, 0).performClick();
        host.click(R.id.choose_package_continue_button);
        host.click(R.id.choose_category_range_continue_button);
        // The balance is lowered on the server only after the summary is built, so the refusal
        // comes from SendGiftPlan.
        AppHost.server().subscriber(SENDER).addProperty("balance", 0.5);
        host.click(R.id.summary_page_activate_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_method_main_balance_button).performClick();
        host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertEquals(host.current.getString(R.string.summary_page_gift_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof summary_page);
        // Nothing was charged and the sender has no sent gift.
        assertEquals(0.5, balance(SENDER), 0.001);
        assertEquals(0, gifts(SENDER).getAsJsonArray("sent_gifts").size());
    }

    /** A gift from the summary's gift panel: a contact picked fills the number (and nothing else); a refusal is shown. */
    @Test
    public void giftPanelContactPickAndRefusal() throws Exception {
        logIn(SENDER);
        // Builds a plan through u_plan's build path instead of my_gifts, then opens the summary's
        // gift panel.
        host.click(R.id.u_plan_layout);
        host.click(R.id.u_plan_build_layout);
        item(R.id.choose_package_packages_list, 0).performClick();
        host.click(R.id.choose_package_continue_button);
        host.click(R.id.choose_category_range_continue_button);
        host.click(R.id.add_on_service_continue_button);
        assertTrue(host.fragment() instanceof summary_page);
        host.click(R.id.summary_page_gift_button);
        int asked = AppHost.server().calls().size();
        pickContact(host.view(R.id.summary_page_add_contact_button));
        assertEquals("0779999999", text(host.view(R.id.summary_page_gift_contact_msisdn)));
        // The pick fills only the number field and sends no request.
        assertEquals(asked, AppHost.server().calls().size());
        assertTrue(host.fragment() instanceof summary_page);
        host.click(R.id.summary_page_send_gift_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Sending to the picked number is refused and the app stays on the summary.
        assertEquals(host.current.getString(R.string.summary_page_gift_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof summary_page);
    }

    /** The contacts app's stand-in: each phone row asked for holds one number (not a subscriber of the operator). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order, and always returns one row holding a
         * formatted number in the Phone.NUMBER column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"077-999 9999"});
            return c;
        }
        /**
         * The remaining operations do nothing; the picker flow only queries.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The receiver's gifts listed; one accepted (a subscription of its own), one rejected; both sides see it. */
    @Test
    public void myGiftsAcceptAndReject() throws Exception {
        // The host is created before the gifts are sent over HTTP, as logIn would otherwise do it
        // only later.
        host = new AppHost();
        giftByHttp(SENDER, RECEIVER, "Daily");
        giftByHttp(SENDER, RECEIVER, "Daily");
        logIn(RECEIVER);
        assertEquals(2, openMyGifts().getItemCount());
        View first = item(R.id.my_gifts_list, 0);
        assertEquals("Pending", status(0));
        assertEquals("Received from " + SENDER, text(first.findViewById(R.id.my_gift_msisdn_text)));
        // Accepting gives the receiver a Daily subscription of its own and sets hasSubscription in
        // preferences.
        confirm(first.findViewById(R.id.my_gifts_accept_button));
        assertTrue(host.current instanceof MainActivity);
        assertTrue(AppHost.server().calls().contains("GiftPlans/AcceptGiftPlan"));
        assertEquals("Daily", AppHost.server().subscriber(RECEIVER).getAsJsonArray("subscriptions").get(0)
                .getAsJsonObject().getAsJsonObject("package_info").get("package_name").getAsString());
        assertTrue(prefs().getBoolean("hasSubscription", false));

        openMyGifts();
        // Rejecting the second gift goes through SetGiftPlan.
        confirm(item(R.id.my_gifts_list, 1).findViewById(R.id.my_gifts_reject_button));
        assertTrue(AppHost.server().calls().contains("GiftPlans/SetGiftPlan"));
        openMyGifts();
        assertEquals("Accepted", status(0));
        assertEquals("Rejected", status(1));
        assertEquals(View.GONE, item(R.id.my_gifts_list, 1).findViewById(R.id.my_gifts_accept_layout).getVisibility());

        // A third gift of Daily with the WhatsApp add-on, sent as another client; error_code 0
        // means accepted.
        assertEquals(0, call("GiftPlans/SendGiftPlan?source=mobileapp&user_token=" + token(SENDER) + "&from_msisdn=" + SENDER
                + "&to_msisdn=" + RECEIVER + "&package_name=Daily&package_cost=2.0&package_categories=Data&package_values=100"
                + "&add_on_services=WhatsApp&auto_renew=0").get("error_code").getAsInt());   // a third gift, with WhatsApp
        logIn(SENDER);
        openMyGifts();
        // The sender sees the same statuses as the receiver, in the same order.
        assertEquals("Accepted", status(0));
        assertEquals("Rejected", status(1));
        // The holder of position 0 (no add-ons) is bound again to position 2, checking that the
        // services label and description come back for the WhatsApp gift.
        RecyclerView.ViewHolder holder = host.recycled(R.id.my_gifts_list, 0, 2);   // the first row's holder reused for the third gift
        assertEquals(" WhatsApp", text(holder.itemView.findViewById(R.id.my_gifts_services_description)));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.my_gifts_services_description).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.my_gift_services_label).getVisibility());
    }

    /** AcceptGiftPlan -5: the receiver already has that package active; the gift stays pending. */
    @Test
    public void acceptRefusedWhenThePackageIsActive() throws Exception {
        host = new AppHost();
        // RECEIVER gifts Weekly to SENDER, who already has an active Weekly subscription.
        giftByHttp(RECEIVER, SENDER, "Weekly");
        logIn(SENDER);
        openMyGifts();
        confirm(item(R.id.my_gifts_list, 0).findViewById(R.id.my_gifts_accept_button));
        // The refusal leaves the app on my_gifts, adds no subscription and keeps the gift pending
        // on the server.
        assertEquals(host.current.getString(R.string.my_gifts_subscription_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(host.fragment() instanceof my_gifts);
        assertEquals(1, AppHost.server().subscriber(SENDER).getAsJsonArray("subscriptions").size());
        assertEquals("pending", gifts(SENDER).getAsJsonArray("received_gifts").get(0).getAsJsonObject().get("status").getAsString());
    }

    /** A push message gives a notification and the badge; its dialog's "view" opens my_gifts for 8 (sent) and 10 (received), one without an id has "ok". */
    @Test
    public void pushNotificationOpensMyGifts() throws Exception {
        // Id 0 sends no notification_id, 8 stands for a sent gift and 10 for a received one, as
        // the opened lists show.
        MyFirebaseMessagingService service = sentAndReceivedGift();
        for (int id : new int[]{0, 8, 10}) {
            assertEquals("message " + id, push(service, id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Each push raises the badge to 1; settling brings it back to 0 once the message
            // dialog is shown.
            assertEquals(1, MainActivity.badgeCount);
            host.settle();
            assertEquals(0, MainActivity.badgeCount);
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("message " + id, text(dialog.findViewById(android.R.id.message)));
            assertEquals(id == 0 ? "ok" : "view", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            // Only "view" opens my_gifts; "ok" leaves the current fragment.
            assertEquals(id != 0, host.fragment() instanceof my_gifts);
            if (id != 0) {
                assertTrue(firstGiftMsisdn().startsWith(id == 10 ? "Received from" : "Sent to"));
                // Leaving my_gifts before the next push makes the next "view" open it again.
                host.current.findViewById(R.id.u_plan_layout).performClick();
                host.settle();
            }
        }
    }

    /** The notification of a received gift (10), tapped after an earlier push, opens the app through router on the received gifts. */
    @Test
    public void tappedNotificationOpensReceivedGifts() throws Exception {
        MyFirebaseMessagingService service = sentAndReceivedGift();
        // An earlier push with id 5 comes first, so the received-gift notification is not the only
        // one shown.
        push(service, 5);
        Notification shown = push(service, 10);
        host.settle();
        // Starting the notification's saved intent goes through router and must land on
        // MainActivity showing received gifts.
        host.start(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(host.current instanceof MainActivity);
        assertTrue(host.fragment() instanceof my_gifts);
        assertTrue(firstGiftMsisdn().startsWith("Received from"));
    }

    // ---------------------------------------------------------------- helpers

    /** The sender with a gift sent and one received, logged in; the push service created. */
    private MyFirebaseMessagingService sentAndReceivedGift() throws Exception {
        // Seeds one gift each way over HTTP before logging in, so the sender has both a sent and a
        // received gift.
        host = new AppHost();
        giftByHttp(SENDER, RECEIVER, "Daily");
        giftByHttp(RECEIVER, SENDER, "Daily");
        logIn(SENDER);
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** The push stand-in: delivers a message with notification_id id (none for 0); returns the system notification shown. */
    private Notification push(MyFirebaseMessagingService service, int id) {
        Map<String, String> data = new HashMap<>();
        data.put("body", "message " + id);
        // Id 0 leaves the key out entirely, so the message carries no notification_id.
        if (id != 0) data.put("notification_id", String.valueOf(id));
        service.onMessageReceived(new RemoteMessage(data, "message " + id));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification the manager reports.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private String firstGiftMsisdn() {
        return text(item(R.id.my_gifts_list, 0).findViewById(R.id.my_gift_msisdn_text));
    }

    /** Logs in as msisdn (pass1234) from the saved state, and opens MainActivity through router. */
    private void logIn(String msisdn) throws Exception {
        // Creates the host on first use; later calls reuse it and log in as another subscriber.
        if (host == null) host = new AppHost();
        host.launchLoggedIn(msisdn);
        assertTrue(host.current instanceof MainActivity);
    }

    private static android.content.SharedPreferences prefs() {
        // The app's preference file, opened in mode 0 (private).
        return RuntimeEnvironment.getApplication().getSharedPreferences("uplan_variables", 0);
    }

    /** Opens the drawer's gifts entry and returns the list's adapter. */
    private RecyclerView.Adapter<?> openMyGifts() {
        ((NavigationView) host.view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gifts, 0);
        // Selecting the drawer's menu item directly opens my_gifts without opening the drawer; the
        // returned adapter gives the gift count.
        host.settle();
        assertTrue(host.fragment() instanceof my_gifts);
        return ((RecyclerView) host.view(R.id.my_gifts_list)).getAdapter();
    }

    /** Taps my_gifts' add button (or the gift icon over its sent list) and returns the send-gift dialog it opens. */
    private Dialog giftDialog(int opener) {
        // The opener must be visible, so a hidden button cannot be tapped unnoticed.
        assertEquals(View.VISIBLE, host.view(opener).getVisibility());
        host.click(opener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a contact icon and answers the contacts app's picker with its one row (see Contacts). */
    private void pickContact(View icon) {
        // Registers Contacts under the contacts authority, so the app's query of the returned data
        // uri reaches it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        icon.performClick();
        // Answers the activity the icon started for a result with RESULT_OK and a contacts data
        // uri.
        shadowOf(host.current).receiveResult(shadowOf(host.current).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        host.settle();
    }

    /** Types number in the send-gift dialog and taps continue. */
    private void giftDialogContinue(Dialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.send_gift_dailog_input_contact)).setText(number);
        // The dialog stays open on refusals, so one dialog serves several numbers in a row.
        dialog.findViewById(R.id.send_gift_dailog_continue_button).performClick();
        host.settle();
    }

    /** Taps button, then yes in the confirmation dialog it opens. */
    private void confirm(View button) {
        button.performClick();
        host.settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gift confirmations are support-library dialogs, hence the cast instead of
        // ShadowAlertDialog.
        host.settle();
    }

    private View item(int listId, int position) {
        RecyclerView list = host.view(listId);
        // Measuring and laying out at 1080x4000 makes the list bind holders; without it the lookup
        // below finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The status shown on the gift at position in my_gifts' list, "" when hidden. */
    private String status(int position) {
        View status = item(R.id.my_gifts_list, position).findViewById(R.id.my_gifts_status_text);
        // A hidden status gives "", so a missing status never matches "Pending".
        return status.getVisibility() == View.VISIBLE ? text(status) : "";
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static double balance(String msisdn) {
        return AppHost.server().subscriber(msisdn).get("balance").getAsDouble();
    }

    /** A call to the replacement as another client would make it (setup and checks only). */
    private static JsonObject call(String tail) throws Exception {
        // A POST with all parameters in the query string to the server's local port under
        // /ApliUPlan/; the JSON body is read as UTF-8 and parsed as an object.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.server().port() + "/ApliUPlan/" + tail).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String token(String msisdn) throws Exception {
        // Each call logs msisdn in again with password pass1234 and returns the new user_token.
        return call("Users/Login?source=mobileapp&user_msisdn=" + msisdn + "&password=pass1234").get("user_token").getAsString();
    }

    /** Sends a gift of package (Data 100, cost 2.00) as another device of from would. */
    private static void giftByHttp(String from, String to, String pkg) throws Exception {
        // Logs from in, then sends the gift with no add-ons and no auto-renew.
        JsonObject r = call("GiftPlans/SendGiftPlan?source=mobileapp&user_token=" + token(from) + "&from_msisdn=" + from
                + "&to_msisdn=" + to + "&package_name=" + pkg + "&package_cost=2.0&package_categories=Data&package_values=100"
                + "&add_on_services=&auto_renew=0");
        // error_code 0 marks an accepted request; anything else fails the test at setup.
        assertEquals(0, r.get("error_code").getAsInt());
    }

    /** msisdn's gifts as the replacement keeps them (logs msisdn in again: call it last). */
    private static JsonObject gifts(String msisdn) throws Exception {
        // The reply holds sent_gifts and received_gifts, each gift with its status.
        return call("GiftPlans/GetMyGiftPlans?source=mobileapp&msisdn=" + msisdn + "&user_token=" + token(msisdn));
    }
}

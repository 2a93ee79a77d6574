/*
 * Hosts the app's main screen: one frame container whose fragment is swapped by a navigation
 * drawer, three bottom tabs (balance, plan, account) and a gift button in the header. onCreate
 * reads the "uplan_variables" preferences and the launch intent to pick the first fragment:
 * my_gifts for notification ids 8, 9 or 10, otherwise dashboard or u_plan depending on
 * "hasSubscription". The gift flow runs in order: the dialog opens, the contact picker returns
 * through onActivityResult (request 300) into the dialog's field, the server usage check succeeds,
 * and choose_package is pushed with isGift set. Public static fields and accessors share state
 * such as isSimulator, isGift, packageSelected, transactionID and badgeCount with other screens.
 * Between onStart and onStop a local "pushNotification" receiver shows alert dialogs, and request
 * code 400 triggers a mobile-money transaction status check that uses transactionID.
 */
package com.lanrelin.econet_yomix;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.SendHTTP;
import Models.ServiceSettings;
import Models.Settings;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.fragments.choose_package;
import com.lanrelin.econet_yomix.fragments.contact_us;
import com.lanrelin.econet_yomix.fragments.dashboard;
import com.lanrelin.econet_yomix.fragments.help;
import com.lanrelin.econet_yomix.fragments.my_gifts;
import com.lanrelin.econet_yomix.fragments.settings;
import com.lanrelin.econet_yomix.fragments.subscription_history;
import com.lanrelin.econet_yomix.fragments.u_plan;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the drawer's item listener in onCreate, so drawer clicks arrive at
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this in onCreate and used as the Context inside the anonymous listeners and HTTP
     * callbacks, where a bare "this" would mean the listener object.
     */
    private Activity activity;
    /**
     * Public and static, and never assigned in this class; onActivityResult appends it to the
     * status check query, where Java string concatenation turns a null value into the text "null".
     */
    public static Long transactionID;

    /**
     * True only after the plan simulator drawer item is chosen. It is reset to false by each of
     * the three bottom tabs and by the gifts and plan history items, and it is exposed through
     * isSimulator() and setIsSimulator().
     */
    private static boolean isSimulator;

    /**
     * Static holder reached only through getPackageSelected and setPackageSelected, so every
     * instance and caller sees the same package.
     */
    private static Models.Package packageSelected;

    /**
     * Reset to false on each onCreate and set true only after the gifted number passes the server
     * usage check, just before choose_package is shown.
     */
    public static boolean isGift;

    public static boolean demoSelected;

    public static boolean servicesReached;

    public static int serviceIndexReached;

    public static boolean categoriesReached;

    public static boolean summaryPageReached;

    private ImageView currentBalanceImage;
    private ImageView uplanImage;
    private ImageView accountImage;

    private TextView currentBalanceText;
    private TextView uplanText;
    private TextView accountText;

    /**
     * Bottom tab containers: each click clears the back stack and shows its fragment, and their
     * background colours are repainted by the simulator item and by notification dialogs.
     */
    private LinearLayout currentBalanceLayout;
    private LinearLayout uplanLayout;
    private LinearLayout accountLayout;

    /**
     * Opens the send-gift dialog; all drawer items except gifts hide it.
     */
    private ImageView addGiftImage;

    /**
     * Its id is the target of every fragment replace in this class.
     */
    private FrameLayout fragmentsContainer;

    /**
     * Header views: drawer items other than gifts hide Totext and msisdnText and show headerLogo
     * instead.
     */
    private TextView Totext;
    private TextView msisdnText;
    private ImageView headerLogo;

    /**
     * Shows the stored "msisdn" in the drawer header, or an empty text when none is saved.
     */
    private TextView msisdnNavText;

    /**
     * Reused for every fragment switch; each switch overwrites it with a fresh beginTransaction()
     * before committing, because a committed transaction cannot be committed again.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Reset to 0 together with ShortcutBadger.removeCount, both in onCreate and on every received
     * broadcast.
     */
    public static int badgeCount;

    /**
     * Reassigned each time the gift dialog opens; onActivityResult for request 300 writes the
     * picked number into whichever dialog opened last.
     */
    private EditText contactMsisdn;

    /**
     * Kept as a field so the tab listeners and the drawer handler can walk its menu items to
     * uncheck them or swap their icons.
     */
    private NavigationView navigationView;

    private android.app.AlertDialog dialog1;

    /**
     * Builds the whole screen: window and toolbar setup, drawer styling, view lookups, badge
     * reset, first fragment choice, and click listeners for the three tabs and the gift button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's hamburger icon to the drawer; syncState makes the icon match whether
        // the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Loaded once here and reused for the menu item titles, tab labels and header texts; the
        // gift dialog loads its own copies.
        Typeface customTypeface =
                Typeface.createFromAsset(getAssets(),
                        "fonts/Anton-Regular.ttf");

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Maps unchecked items to white and checked items to colorPrimary; a ColorStateList uses
        // the first state set that matches, so each item gets exactly one of the two colours.
        int[][] state = new int[][] {
                new int[] {-android.R.attr.state_checked},
                new int[] { android.R.attr.state_checked}
        };
        int[] color = new int[] { Color.WHITE, getResources().getColor(R.color.colorPrimary) };
        ColorStateList csl = new ColorStateList(state, color);
        navigationView.setItemTextColor(csl);
        // Null tint keeps each drawable's own colours, which matters because selection is shown by
        // swapping in the *_selected icon.
        navigationView.setItemIconTintList(null);
        // Starts with every item unchecked and gives each title the custom font through
        // applyFontToMenuItem.
        for(int i = 0; i < navigationView.getMenu().size(); i++){
            MenuItem mi = navigationView.getMenu().getItem(i);

            mi.setChecked(false);

            //for applying the custom font to each menu item
            applyFontToMenuItem(mi, customTypeface);
        }

        // Assigned before any listener is attached, so every callback below can use activity.
        activity = this;
        isGift = false;

        // The same preferences file is read and written everywhere in this class; missing keys
        // fall back to false and "".
        SharedPreferences sp = activity.getSharedPreferences("uplan_variables", MODE_PRIVATE);
        boolean hasSubscription = sp.getBoolean("hasSubscription", false);

        String msisdn = sp.getString("msisdn", "");

        currentBalanceImage = (ImageView) findViewById(R.id.current_balance_image);
        uplanImage = (ImageView) findViewById(R.id.u_plan_image);
        accountImage = (ImageView) findViewById(R.id.account_image);

        currentBalanceText = (TextView) findViewById(R.id.current_balance_text);
        uplanText = (TextView) findViewById(R.id.u_plan_text);
        accountText = (TextView) findViewById(R.id.account_text);

        currentBalanceText.setTypeface(customTypeface);
        uplanText.setTypeface(customTypeface);
        accountText.setTypeface(customTypeface);

        currentBalanceLayout = (LinearLayout) findViewById(R.id.current_balance_layout);
        uplanLayout = (LinearLayout) findViewById(R.id.u_plan_layout);
        accountLayout = (LinearLayout) findViewById(R.id.account_layout);

        addGiftImage = (ImageView) findViewById(R.id.gift_logo);

        Totext = (TextView) findViewById(R.id.header_to);
        msisdnText = (TextView) findViewById(R.id.header_msisdn);
        headerLogo = (ImageView) findViewById(R.id.header_logo);

        // The drawer's first header view holds the number label.
        View header = navigationView.getHeaderView(0);

        msisdnNavText = (TextView) header.findViewById(R.id.main_msisdn_txt);
        msisdnNavText.setTypeface(customTypeface);
        msisdnNavText.setText(msisdn);

        Totext.setTypeface(customTypeface);
        msisdnText.setTypeface(customTypeface);

        fragmentsContainer = (FrameLayout) findViewById(R.id.main_activity_fragments_container);

        // Opening the screen clears the launcher icon badge and the counter that tracks it.
        ShortcutBadger.removeCount(this);

        badgeCount = 0;

        Intent intent = activity.getIntent();

        // First fragment choice, for example: launched with notification_id 10 gives my_gifts on
        // the "received" tab; 8 or 9 gives my_gifts on its default tab; any other id, including
        // the default 0 when the extra is missing, falls back to the same rule as no extras at all
        // (u_plan without a subscription, dashboard with one). None of these go on the back stack,
        // so back leaves the activity.
        if (intent.getExtras() != null) {
            int notificationID = intent.getExtras().getInt("notification_id", 0);
            if (notificationID == 10 || notificationID == 8 || notificationID == 9) {
                my_gifts gifts = new my_gifts();
                if (notificationID == 10) {
                    gifts.setOpenTab("received");
                }
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), gifts);
                fragmentTransaction.commit();
            } else {
                if (!hasSubscription) {
                    u_plan uplan = new u_plan();
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(), uplan);
                    fragmentTransaction.commit();
                }else{
                    dashboard dashboardFragment = new dashboard();
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(), dashboardFragment);
                    fragmentTransaction.commit();
                }
            }
        }else{
            if (!hasSubscription) {
                u_plan uplan = new u_plan();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), uplan);
                fragmentTransaction.commit();
            }else{
                dashboard dashboardFragment = new dashboard();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), dashboardFragment);
                fragmentTransaction.commit();
            }
        }

        // Balance tab: clears isSimulator, unchecks every drawer item, empties the back stack and
        // shows dashboard without adding it to the back stack.
        currentBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isSimulator = false;

                for (int i = 0; i < navigationView.getMenu().size(); i++) {
                    navigationView.getMenu().getItem(i).setChecked(false);
                }

                // popBackStack(null, POP_BACK_STACK_INCLUSIVE) asks to remove every back stack
                // entry, so back cannot return to screens such as choose_package that were pushed
                // with addToBackStack; the two other tabs repeat this step.
                for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                    getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                dashboard dashboardFragment = new dashboard();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), dashboardFragment);
                fragmentTransaction.commit();
            }
        });

        // Plan tab: same reset steps as the balance tab, then shows u_plan.
        uplanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isSimulator = false;

                for (int i = 0; i < navigationView.getMenu().size(); i++) {
                    navigationView.getMenu().getItem(i).setChecked(false);
                }

                for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                    getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                u_plan uplan = new u_plan();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), uplan);
                fragmentTransaction.commit();
            }
        });

        // Account tab: same reset steps, then shows the settings fragment.
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isSimulator = false;

                for (int i = 0; i < navigationView.getMenu().size(); i++) {
                    navigationView.getMenu().getItem(i).setChecked(false);
                }

                for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                    getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                settings settingsFragment = new settings();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), settingsFragment);
                fragmentTransaction.commit();
            }
        });

        // Builds the send-gift dialog anew on every click, so its views and listeners are fresh
        // each time and contactMsisdn is repointed at the new input.
        addGiftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Anton for the title and buttons, NunitoSans for the number input and its
                // floating label.
                final Typeface customTypeface =
                        Typeface.createFromAsset(activity.getAssets(),
                                "fonts/Anton-Regular.ttf");

                final Typeface customTypeface1 =
                        Typeface.createFromAsset(activity.getAssets(),
                                "fonts/NunitoSans-Regular.ttf");

                final SharedPreferences sp = activity.getSharedPreferences("uplan_variables", MODE_PRIVATE);
                final SharedPreferences.Editor editor = sp.edit();

                LayoutInflater factory = activity.getLayoutInflater();

                // Inflated with a null root because the AlertDialog supplies the parent when
                // setView attaches it.
                final View alertDialogView = factory.inflate(R.layout.alert_send_gift_dailog, null);

                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity);

                dialog.setView(alertDialogView);

                // Created before the listeners are set so the continue and cancel closures can
                // dismiss this exact dialog.
                final android.app.AlertDialog dialogOriginal = dialog.create();

                TextView title = (TextView) alertDialogView.findViewById(R.id.send_gift_dailog_title);
                Button cancelBtn = (Button) alertDialogView.findViewById(R.id.send_gift_dailog_cancel_button);
                Button continueBtn = (Button) alertDialogView.findViewById(R.id.send_gift_dailog_continue_button);
                ImageView addContact = (ImageView) alertDialogView.findViewById(R.id.send_gift_dailog_add_contact_image);
                TextInputLayout contactMsisdnInputLayout = (TextInputLayout) alertDialogView.findViewById(R.id.send_gift_dailog_input_contact_layout);
                contactMsisdn = (EditText) alertDialogView.findViewById(R.id.send_gift_dailog_input_contact);

                title.setTypeface(customTypeface);
                cancelBtn.setTypeface(customTypeface);
                continueBtn.setTypeface(customTypeface);
                contactMsisdnInputLayout.setTypeface(customTypeface1);
                contactMsisdn.setTypeface(customTypeface1);

                addContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picks a phone number row instead of a whole contact, so the returned uri
                        // can be queried for Phone.NUMBER; request code 300 routes the result to
                        // the contact branch of onActivityResult.
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                        pickContactIntent.setType("vnd.android.cursor.dir/phone_v2");
                        startActivityForResult(pickContactIntent, 300);
                    }
                });

                continueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in order, for example: "77123456" (8 characters) gives the
                        // "Please Enter a Valid number" toast; 9 or more characters go through
                        // formatMsisdn; an empty result asks for a recipient; a result equal to
                        // the user's own stored "msisdn" gives the my_gifts_msisdn_error toast;
                        // only a different number reaches the server.
                        final String contactGiftedMSISDN = contactMsisdn.getText().toString();

                        if (contactGiftedMSISDN.length() >= 9) {
                            final String msisdnToSend = Settings.formatMsisdn(contactGiftedMSISDN);

                            String currentMSISDN = sp.getString("msisdn", "");

                            if (!msisdnToSend.equals("")) {
                                if (!msisdnToSend.equals(currentMSISDN)) {
                                    // Queries the gifted number's usage with the current user's
                                    // token before any package can be chosen for it.
                                    String urlGiftedSubscriberUsage = "http://203.0.113.10:8080/UPlan/Subscriptions/GetSubscriberUsage?source=mobileapp"
                                            + "&user_token=" + sp.getString("user_token", "") + "&msisdn=" + msisdnToSend;

                                    new SendHTTP(urlGiftedSubscriberUsage, API_FUNCTION.GET_SUBSCRIBER_USAGE, activity, new OnTaskCompleted() {
                                        @Override
                                        public void onTaskCompleted(String result) {
                                            try {
                                                JSONObject resultObject = new JSONObject(result);

                                                // Only "0" continues the flow; "-32" shows the
                                                // contact error, any other code a generic server
                                                // error, and a malformed reply or missing key throws
                                                // into the catch, which shows the same server error.
                                                if (resultObject.getString("error_code").equals("0")) {
                                                    JSONArray usageJSONArray = resultObject.getJSONArray("subscriber_usage");
                                                    JSONObject usageJSONObject = new JSONObject();

                                                    // Flattens the usage array into one object keyed by
                                                    // category name, e.g.
                                                    // [{"category_name":"Data","usage":"2"}] becomes
                                                    // {"Data":"2"}; a repeated category keeps the last
                                                    // value.
                                                    for (int i = 0; i < usageJSONArray.length(); i++) {
                                                        JSONObject usageObject = usageJSONArray.getJSONObject(i);
                                                        usageJSONObject.put(usageObject.getString("category_name"), usageObject.getString("usage"));
                                                    }

                                                    // Saved on the ServiceSettings singleton so later
                                                    // screens can read the recipient's usage without
                                                    // another request.
                                                    ServiceSettings.getInstance().setGiftedsubscriberUsage(usageJSONObject);

                                                    // commit() writes synchronously, so "receiver" is
                                                    // stored before choose_package is created and can
                                                    // read it.
                                                    editor.putString("receiver", msisdnToSend);
                                                    editor.commit();

                                                    // isGift is raised before the fragment is created,
                                                    // and the dialog is closed so it does not cover the
                                                    // new screen.
                                                    isGift = true;
                                                    dialogOriginal.dismiss();
                                                    choose_package choosePackage = new choose_package();
                                                    fragmentTransaction = getFragmentManager().beginTransaction();
                                                    fragmentTransaction.replace(fragmentsContainer.getId(), choosePackage);
                                                    // Kept on the back stack so back returns to the
                                                    // screen the gift was started from; any tab or most
                                                    // drawer items clear it.
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();

                                                } else if (resultObject.getString("error_code").equals("-32")) {
                                                    Toast.makeText(activity, activity.getResources().getString(R.string.my_gifts_dialog_contact_error), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(activity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(activity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, true, true).execute();
                                } else {
                                    Toast.makeText(activity, getString(R.string.my_gifts_msisdn_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(activity, getString(R.string.summary_page_enter_recipient), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(activity, "Please Enter a Valid number", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Closes the dialog without touching preferences or isGift.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogOriginal.dismiss();
                    }
                });

                dialogOriginal.show();
            }
        });

    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it go to the fragment
     * back stack or leave the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inflates nothing, so the toolbar shows no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each branch swaps in the chosen item's *_selected icon, resets the other items' icons,
     * adjusts the header and shows a fragment; the drawer is then closed and true is returned so
     * the item shows as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final SharedPreferences sp = getSharedPreferences("uplan_variables", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        int id = item.getItemId();

        // Gifts branch: unlike the others it leaves the header views' visibility as it is.
        if (id == R.id.nav_gifts) {
            item.setIcon(R.drawable.gifts_selected);

            isSimulator = false;

            // Resets every other item to its plain icon; the chosen item is skipped by the chain,
            // so its selected icon stays.
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                if (menuItem.getItemId() == R.id.nav_plan_history) {
                    menuItem.setIcon(R.drawable.plan_history);
                } else if (menuItem.getItemId() == R.id.nav_plan_simulator) {
                    menuItem.setIcon(R.drawable.plan_simulator);
                } else if (menuItem.getItemId() == R.id.nav_contact_us) {
                    menuItem.setIcon(R.drawable.contact_us);
                } else if (menuItem.getItemId() == R.id.nav_help) {
                    menuItem.setIcon(R.drawable.help);
                } else if (menuItem.getItemId() == R.id.nav_logout) {
                    menuItem.setIcon(R.drawable.logout);
                }
            }

            for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            my_gifts gifts = new my_gifts();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(fragmentsContainer.getId(), gifts);
            fragmentTransaction.commit();

        } else if (id == R.id.nav_plan_simulator) {
            // Simulator branch: resets icons and the back stack, flushes any pending final step,
            // then pushes choose_package in simulator mode.
            item.setIcon(R.drawable.plan_simulator_selected);

            addGiftImage.setVisibility(View.INVISIBLE);
            Totext.setVisibility(View.INVISIBLE);
            msisdnText.setVisibility(View.INVISIBLE);
            headerLogo.setVisibility(View.VISIBLE);

            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                if (menuItem.getItemId() == R.id.nav_gifts) {
                    menuItem.setIcon(R.drawable.gifts);
                } else if (menuItem.getItemId() == R.id.nav_plan_history) {
                    menuItem.setIcon(R.drawable.plan_history);
                } else if (menuItem.getItemId() == R.id.nav_contact_us) {
                    menuItem.setIcon(R.drawable.contact_us);
                } else if (menuItem.getItemId() == R.id.nav_help) {
                    menuItem.setIcon(R.drawable.help);
                } else if (menuItem.getItemId() == R.id.nav_logout) {
                    menuItem.setIcon(R.drawable.logout);
                }
            }

            for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // A stored "final_step" is sent once through ServiceSettings and then cleared with a
            // synchronous commit, so the same value is not sent again; the logout branch does the
            // same.
            if (!sp.getString("final_step", "").equals("")) {
                ServiceSettings.getInstance().sendFinalStep(activity, sp.getString("msisdn", ""),
                        sp.getString("final_step", ""), sp.getString("user_token", ""));
                editor.putString("final_step", "");
                editor.commit();
            }

            // The only place in this class that sets the flag true, and it happens before
            // choose_package is created.
            isSimulator = true;

            choose_package choosePackage = new choose_package();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(fragmentsContainer.getId(), choosePackage);
            // Pushed to the back stack, so back returns to whatever was showing before the drawer
            // was used.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            // Marks the plan tab as active with colorPrimary while the other two tabs go dark
            // green.
            currentBalanceLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));
            uplanLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            accountLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));

        } else if (id == R.id.nav_plan_history) {
            // Plan history branch: clears simulator mode and the back stack, then shows
            // subscription_history without adding it to the back stack.
            item.setIcon(R.drawable.plan_history_selected);

            addGiftImage.setVisibility(View.INVISIBLE);
            Totext.setVisibility(View.INVISIBLE);
            msisdnText.setVisibility(View.INVISIBLE);
            headerLogo.setVisibility(View.VISIBLE);

            isSimulator = false;

            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                if (menuItem.getItemId() == R.id.nav_gifts) {
                    menuItem.setIcon(R.drawable.gifts);
                } else if (menuItem.getItemId() == R.id.nav_plan_simulator) {
                    menuItem.setIcon(R.drawable.plan_simulator);
                } else if (menuItem.getItemId() == R.id.nav_contact_us) {
                    menuItem.setIcon(R.drawable.contact_us);
                } else if (menuItem.getItemId() == R.id.nav_help) {
                    menuItem.setIcon(R.drawable.help);
                } else if (menuItem.getItemId() == R.id.nav_logout) {
                    menuItem.setIcon(R.drawable.logout);
                }
            }

            for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            subscription_history subscriptionHistory = new subscription_history();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(fragmentsContainer.getId(), subscriptionHistory);
            fragmentTransaction.commit();

        } else if (id == R.id.nav_contact_us) {
            // Contact branch: changes icons and the header, but leaves the back stack and
            // isSimulator as they are before showing contact_us.
            item.setIcon(R.drawable.contact_us_selected);

            addGiftImage.setVisibility(View.INVISIBLE);
            Totext.setVisibility(View.INVISIBLE);
            msisdnText.setVisibility(View.INVISIBLE);
            headerLogo.setVisibility(View.VISIBLE);

            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                if (menuItem.getItemId() == R.id.nav_gifts) {
                    menuItem.setIcon(R.drawable.gifts);
                } else if (menuItem.getItemId() == R.id.nav_plan_simulator) {
                    menuItem.setIcon(R.drawable.plan_simulator);
                } else if (menuItem.getItemId() == R.id.nav_plan_history) {
                    menuItem.setIcon(R.drawable.plan_history);
                } else if (menuItem.getItemId() == R.id.nav_help) {
                    menuItem.setIcon(R.drawable.help);
                } else if (menuItem.getItemId() == R.id.nav_logout) {
                    menuItem.setIcon(R.drawable.logout);
                }
            }

            contact_us contactUs = new contact_us();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(fragmentsContainer.getId(), contactUs);
            fragmentTransaction.commit();

        } else if (id == R.id.nav_help) {
            // Help branch: same steps as the contact branch, ending on the help fragment.
            item.setIcon(R.drawable.help_selected);

            addGiftImage.setVisibility(View.INVISIBLE);
            Totext.setVisibility(View.INVISIBLE);
            msisdnText.setVisibility(View.INVISIBLE);
            headerLogo.setVisibility(View.VISIBLE);

            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                if (menuItem.getItemId() == R.id.nav_gifts) {
                    menuItem.setIcon(R.drawable.gifts);
                } else if (menuItem.getItemId() == R.id.nav_plan_simulator) {
                    menuItem.setIcon(R.drawable.plan_simulator);
                } else if (menuItem.getItemId() == R.id.nav_contact_us) {
                    menuItem.setIcon(R.drawable.contact_us);
                } else if (menuItem.getItemId() == R.id.nav_plan_history) {
                    menuItem.setIcon(R.drawable.plan_history);
                } else if (menuItem.getItemId() == R.id.nav_logout) {
                    menuItem.setIcon(R.drawable.logout);
                }
            }

            help help = new help();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(fragmentsContainer.getId(), help);
            fragmentTransaction.commit();

        } else if (id == R.id.nav_logout) {
            // Logout: empties the back stack and marks the user logged out locally before the
            // server request, so the flag is already false even if the request fails.
            for (int entry = 0; entry < getFragmentManager().getBackStackEntryCount(); entry++) {
                getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            editor.putBoolean("isLoggedIn", false);
            editor.commit();

            addGiftImage.setVisibility(View.INVISIBLE);
            Totext.setVisibility(View.INVISIBLE);
            msisdnText.setVisibility(View.INVISIBLE);
            headerLogo.setVisibility(View.VISIBLE);

            if (!sp.getString("final_step", "").equals("")) {
                ServiceSettings.getInstance().sendFinalStep(activity, sp.getString("msisdn", ""),
                        sp.getString("final_step", ""), sp.getString("user_token", ""));
                editor.putString("final_step", "");
                editor.commit();
            }

            // Tells the server the user is logged out; the stored "user_id" defaults to 0 when
            // none is saved.
            String urlLogout = "http://203.0.113.10:8080/UPlan/Users/UpdateUser?source=mobileapp" +
                    "&user_token=" + sp.getString("user_token", "") + "&user_id=" + sp.getInt("user_id", 0) +
                    "&logged_in=0&device_id=null&device_type=null";

            new SendHTTP(urlLogout, API_FUNCTION.SET_USER_INFO, activity, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String result) {

                    try {
                        JSONObject resultObject = new JSONObject(result);

                        // Code "0" opens login and finishes this activity; "-13" also shows
                        // user_disabled first; any other code or a parse error leaves the user on
                        // this screen with the local flag already false.
                        if (resultObject.getString("error_code").equals("0")) {
                            Intent loginIntent = new Intent(activity, login.class);
                            startActivity(loginIntent);
                            finish();
                        }else if(resultObject.getString("error_code").equals("-13")){
                            Toast.makeText(activity, activity.getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("isLoggedIn", false);
                            editor.commit();

                            Intent loginIntent = new Intent(activity, login.class);
                            activity.startActivity(loginIntent);
                            activity.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true, true).execute();

        }

        // Runs for every item, including ids none of the branches match.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Wraps the title in a SpannableString and spans the given font over its full length, from 0
     * to length(), then sets the styled text back as the item's title.
     */
    private void applyFontToMenuItem(MenuItem mi, Typeface font) {
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Returns the static selection, or null until setPackageSelected has been called.
     */
    public static Models.Package getPackageSelected() {
        return packageSelected;
    }

    /**
     * Stores the package on the class rather than on an instance, so later screens and recreated
     * activities see the same value.
     */
    public static void setPackageSelected(Models.Package packageSelected) {
        MainActivity.packageSelected = packageSelected;
    }

    /**
     * Handles local "pushNotification" broadcasts while the activity is started: clears the badge,
     * then shows the message in a dialog whose buttons depend on notification_id.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ShortcutBadger.removeCount(context);
            badgeCount = 0;

            // getInt returns 0 when the key is absent, which takes the plain "ok" dialog branch.
            final int notificationID = intent.getExtras().getInt("notification_id");

            // Get extra data included in the Intent
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setMessage(intent.getExtras().getString("message"));
            // Ids 10, 8 and 9 get "view" and "cancel"; "view" paints all three tabs dark green,
            // since my_gifts belongs to none of them, and opens my_gifts, on the "received" tab
            // only for 10. Any other id gets an "ok" button that just closes the dialog.
            if (notificationID == 10 || notificationID == 8 || notificationID == 9) {
                builder.setPositiveButton("view", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (notificationID == 10) {
                            // Gifts, opened on the received tab
                            currentBalanceLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));
                            uplanLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));
                            accountLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));

                            my_gifts my_gifts = new my_gifts();
                            my_gifts.setOpenTab("received");
                            fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(fragmentsContainer.getId(), my_gifts);
                            fragmentTransaction.commit();
                        } else if (notificationID == 8 || notificationID == 9) {
                            currentBalanceLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));
                            uplanLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));
                            accountLayout.setBackgroundColor(activity.getResources().getColor(R.color.darkGreen));

                            my_gifts my_gifts = new my_gifts();
                            fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(fragmentsContainer.getId(), my_gifts);
                            fragmentTransaction.commit();
                        }
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog still closes by default when a button is pressed.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
            } else {
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
            }

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Registered here and removed in onStop, so notification dialogs are only shown while the
     * activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Request codes 100 and 300 fill the gift dialog's number field from a picked contact and
     * return; 400 falls through to the transaction status check; any other code returns without
     * action.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        final SharedPreferences sp = activity.getSharedPreferences("uplan_variables", MODE_PRIVATE);

        switch (reqCode) {
            case (100):
            case (300):
                // On cancel nothing is written and the field keeps what the user typed.
                if (resultCode == activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // Queries only the NUMBER column of the picked row and reads the first row.
                    Cursor c = activity.getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                    c.moveToFirst();
                    String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    c.close();

                    // Strips spaces, hyphens and square brackets, e.g. "077 123-4567" becomes
                    // "0771234567"; "[" is escaped because replaceAll takes a regex. Plus signs
                    // and parentheses are kept.
                    number = number.replaceAll(" ", "");
                    number = number.replaceAll("-", "");
                    number = number.replaceAll("\\[", "");
                    number = number.replaceAll("]", "");

                    // Only fills the input; the user still has to press continue to run validation
                    // and the server check.
                    contactMsisdn.setText(number);
                }
                return;
            case (400):
                break;
            default:
                return;
        }

        // Builds the status query from the stored token and the static transactionID.
        String statusCheckURL = "http://203.0.113.10:8080/UPlan/SubscriptionAttempts" +
                "/CheckMobileMoneyTransaction?source=mobileapp&user_token=" + sp.getString("user_token", "") +
                "&transaction_id=" + transactionID;

        new SendHTTP(statusCheckURL, API_FUNCTION.CHECK_TRANSACTION_STATUS, activity, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {

                try {
                    JSONObject resultObject = new JSONObject(result);

                    // Status is compared in lower case: "success" opens router and finishes this
                    // activity, "fail" and "pending" show toasts, and any other status is silent.
                    // A non-zero error_code shows the server's error_description, and parse errors
                    // are only logged.
                    if (resultObject.getString("error_code").equals("0")) {
                        if (resultObject.getString("status").toLowerCase().equals("success")) {
                            Intent homeIntent = new Intent(activity, router.class);
                            startActivity(homeIntent);
                            finish();
                        } else if (resultObject.getString("status").toLowerCase().equals("fail")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.summary_page_transaction_failed), Toast.LENGTH_LONG).show();
                        } else if (resultObject.getString("status").toLowerCase().equals("pending")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.summary_page_transaction_pending), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity, resultObject.getString("error_description"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false, false).execute();
    }

    /**
     * Static read of the shared simulator flag for callers outside this class.
     */
    public static boolean isSimulator() {
        return isSimulator;
    }

    /**
     * Static write of the same flag; the drawer and tab handlers here also assign it directly.
     */
    public static void setIsSimulator(boolean isSimulator) {
        MainActivity.isSimulator = isSimulator;
    }
}

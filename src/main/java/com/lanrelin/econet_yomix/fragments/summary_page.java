/*
 * Shows the summary of the package returned by MainActivity.getPackageSelected(), with balances
 * from the ServiceSettings singleton, and sends the purchase, gift or mobile money request for it.
 * onCreateView fills the views and attaches every listener, and all later work runs in those
 * listeners and in SendHTTP callbacks. The fields serviceList, addOnServices and addOnCost are
 * rebuilt from the package's add-on list after each change to it, and request URLs read them.
 * withSteps must be set before the view is built, because it chooses between the step flow (step
 * icons, auto-renew, service type BIY) and the plan flow (plan_code, MYPLANS, attempt tracking). A
 * mobile money payment opens the webview activity, and its result starts a transaction status
 * check.
 */
package com.lanrelin.econet_yomix.fragments;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.AddOnService;
import Models.AddOnServiceObject;
import Models.AddOnServiceType;
import Models.Category;
import Models.SendHTTP;
import Models.ServiceSettings;
import Models.SuggestedObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.Activities.webview;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;
import com.lanrelin.econet_yomix.ResizeAnimation;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment keeps its state in fields. onCreateView binds the views, the listeners write the
 * flags and the derived add-on strings, and ids returned by the server are stored for callbacks
 * that may run much later, after the user has gone through several dialogs.
 */
public class summary_page extends Fragment {
    /**
     * Root of the inflated layout. Every view field below is found through it, and onCreateView
     * returns it, including on the early exit when no package is selected.
     */
    private View view;
    private TextView balanceText;
    private TextView balanceValue;
    private TextView loanText;
    private TextView loanValue;
    private TextView packageName;
    private TextView packageCost;
    private TextView validityText;
    private TextView validityLabel;
    private TextView categoryDescription;
    private TextView serviceDescription;
    private TextView autoRenewText;
    private TextView autoRenewText2;
    /**
     * Holds the latest step-icon transaction. Each click begins, fills and commits a new one, so
     * no earlier value is read again.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Read in onCreateView to choose layout and flow, and again inside listeners when URLs are
     * built. It is false unless setWithSteps(true) was called, and false means the plan flow.
     */
    private boolean withSteps;
    private Button activateButton;
    private Button giftButton;
    /**
     * Inverted by the auto-renew switch listener and sent as auto_renew 1 or 0 in the step-flow
     * subscription, the gift requests from the activate button and the mobile money transaction.
     * It starts false, and the off label is shown to match.
     */
    private boolean autoRenew;
    /**
     * Comma-joined ids of the add-ons whose plan code is empty. Example: add-ons A (id 7, plan "")
     * and B (id 9, plan "X") give "7". It is empty when there are no such add-ons.
     */
    private String addOnServices = "";
    private String serviceList = "";
    /**
     * Sum of every add-on's cost, including plan-coded ones. For A at 1.5 and B at 2 it is 3.5.
     * Mobile money subtracts it from the package cost to get the amount charged there.
     */
    private double addOnCost = 0;
    /**
     * Set from transaction_id in the mobile money transaction reply, just before the webview
     * opens. onActivityResult sends it in the status check, and it stays null until such a reply
     * has arrived.
     */
    private Long transactionID;

    private LinearLayout stepsLayout;
    private RelativeLayout suggestedLayout;
    private TextView suggestedText;
    private TextView suggestedTextPrice;
    private Switch suggestedSwitch;
    /**
     * Whether the suggested item is currently added to the package. The switch listener inverts it
     * on every change instead of reading isChecked, so it starts false with the item not added.
     */
    private boolean suggested;
    private TextView serviceLabel;
    private RelativeLayout mainLayout;
    private TextView autoRenewalText;
    private TextView autoRenewalOnText;
    private TextView autoRenewalOffText;
    private Switch autoRenewSwitch;
    private RelativeLayout autoRenewLayout;
    /**
     * Attempt id returned when the page opens in the plan flow. It is sent with status SUCCESS or
     * FAIL when the outcome is known, and it stays null unless that first reply had error_code
     * "0".
     */
    private String my_plan_attempt_id;
    private RelativeLayout activateLayout;
    private RelativeLayout giftLayout;
    /**
     * Starts a gift to the number in contactMsisdnText. This is a separate path from the activate
     * button's gift branch, which reads the receiver preference instead.
     */
    private Button sendGifteButton;
    /**
     * Reverses the gift slide-in and clears the number field. The payment chooser dialog has its
     * own local cancelButton, which is a different object.
     */
    private Button cancelButton;
    private Button chooseContactButton;
    private EditText contactMsisdnText;
    /**
     * Half of activateLayout's measured height. The gift animation grows summaryLayout by this
     * amount, and cancel shrinks it back.
     */
    private int inputGiftHeight;
    /**
     * summaryLayout's height after the first layout pass. It is measured in a posted Runnable
     * because getHeight() returns 0 before layout.
     */
    private int summaryHeight;

    private LinearLayout summaryLayout;
    private RelativeLayout balanceLayout;
    private RelativeLayout loanLayout;
    /**
     * Bundle keys shared by newInstance and onCreate. Renaming only one side would make onCreate
     * read null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Preferences that supply msisdn, user_token and receiver to every request. The -13 handlers
     * also write isLoggedIn here, and the step flow writes final_step.
     */
    private SharedPreferences sp;

    public boolean isWithSteps() {
        return withSteps;
    }

    /**
     * Must be called before the fragment's view is created. onCreateView reads the flag once to
     * choose visibilities and step icons, and changing it afterwards only affects the URLs built
     * later.
     */
    public void setWithSteps(boolean withSteps) {
        this.withSteps = withSteps;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * Instances made this way have no arguments and have withSteps false.
     */
    public summary_page() {
    }

    /**
     * Stores both strings in the argument bundle, and onCreate reads them back. withSteps is not
     * set here, so instances made this way run the plan flow unless setWithSteps is called before
     * the view is created.
     */
    public static summary_page newInstance(String param1, String param2) {
        summary_page fragment = new summary_page();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the plain constructor. Both
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Builds the whole screen. It binds views, sets visibility for the flow and the simulator,
     * shows balances, fills package details, folds plan-coded add-on costs into the package cost,
     * and attaches every listener that sends requests. If no package is selected, it starts router
     * and returns before any listener is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        view = inflater.inflate(R.layout.fragment_summary_page, container, false);
        balanceText = (TextView) view.findViewById(R.id.summary_page_balance_text);
        balanceValue = (TextView) view.findViewById(R.id.summary_page_balance_value_text);
        loanText = (TextView) view.findViewById(R.id.summary_page_loan_text);
        loanValue = (TextView) view.findViewById(R.id.summary_page_loan_value_text);
        packageName = (TextView) view.findViewById(R.id.summary_page_package_name_text);
        packageCost = (TextView) view.findViewById(R.id.summary_page_package_price_text);
        validityText = (TextView) view.findViewById(R.id.summary_page_validity_text);
        categoryDescription = (TextView) view.findViewById(R.id.summary_page_categories_description);
        serviceDescription = (TextView) view.findViewById(R.id.summary_page_services_description);
        autoRenewText = (TextView) view.findViewById(R.id.summary_page_auto_renewal_text);
        autoRenewText2 = (TextView) view.findViewById(R.id.summary_page_auto_renewal_text2);
        validityLabel = (TextView) view.findViewById(R.id.summary_page_validity_label_text);

        activateButton = (Button) view.findViewById(R.id.summary_page_activate_button);
        giftButton = (Button) view.findViewById(R.id.summary_page_gift_button);

        stepsLayout = (LinearLayout) view.findViewById(R.id.summary_page_steps_layout);
        suggestedLayout = (RelativeLayout) view.findViewById(R.id.summary_page_suggested);
        suggestedText = (TextView) view.findViewById(R.id.summary_page_suggested_text);
        suggestedTextPrice = (TextView) view.findViewById(R.id.summary_page_suggested_text_price);
        suggestedSwitch = (Switch) view.findViewById(R.id.summary_page_suggested_switch);
        serviceLabel = (TextView) view.findViewById(R.id.summary_page_services_label);
        mainLayout = (RelativeLayout) view.findViewById(R.id.summary_page_main_layout);
        autoRenewalText = (TextView) view.findViewById(R.id.summary_page_auto_renew_text);
        autoRenewalOnText = (TextView) view.findViewById(R.id.summary_page_auto_renew_on);
        autoRenewalOffText = (TextView) view.findViewById(R.id.summary_page_auto_renew_off);
        autoRenewSwitch = (Switch) view.findViewById(R.id.summary_page_auto_renew_switch);
        autoRenewLayout = (RelativeLayout) view.findViewById(R.id.summary_page_auto_renew);
        activateLayout = (RelativeLayout) view.findViewById(R.id.summary_page_activate_layout);
        giftLayout = (RelativeLayout) view.findViewById(R.id.summary_page_gift_layout);
        sendGifteButton = (Button) view.findViewById(R.id.summary_page_send_gift_button);
        cancelButton = (Button) view.findViewById(R.id.summary_page_cancel_gift_button);
        chooseContactButton = (Button) view.findViewById(R.id.summary_page_add_contact_button);
        contactMsisdnText = (EditText) view.findViewById(R.id.summary_page_gift_contact_msisdn);
        summaryLayout = (LinearLayout) view.findViewById(R.id.summary_page_summary_layout);
        // Looked up in the activity's layout, not in this fragment's view. Step-icon clicks
        // replace whatever fragment is inside it.
        final FrameLayout fragmentsContainer = (FrameLayout) getActivity().findViewById(R.id.main_activity_fragments_container);

        // Both switch listeners invert these flags on every change, so they start false together
        // with the off label shown and the on label hidden.
        autoRenew = false;
        suggested = false;
        autoRenewalOffText.setVisibility(View.VISIBLE);
        autoRenewalOnText.setVisibility(View.GONE);
        balanceLayout = (RelativeLayout) view.findViewById(R.id.summary_page_balance_text_layout);
        loanLayout = (RelativeLayout) view.findViewById(R.id.summary_page_loan_text_layout);
        // Global flag on MainActivity, set as soon as this view is built, before any early exit.
        MainActivity.summaryPageReached = true;
        sp = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // Only in the step flow and only when MainActivity.isSimulator() is false, the reached
        // step is saved under final_step. commit() writes it synchronously.
        if (withSteps && !MainActivity.isSimulator()) {
            editor.putString("final_step", "Summary_page");
            editor.commit();
        }

        // The auto-renew switch and its second label appear only in the step flow. The plan-flow
        // subscription URL never includes auto_renew.
        if (withSteps) {
            autoRenewText2.setVisibility(View.VISIBLE);
            autoRenewLayout.setVisibility(View.VISIBLE);
        } else {
            autoRenewText2.setVisibility(View.GONE);
            autoRenewLayout.setVisibility(View.GONE);

        }
        // When MainActivity.isSimulator() is true, activateLayout is hidden, so the activate
        // button inside it cannot be pressed.
        if (MainActivity.isSimulator())
            activateLayout.setVisibility(View.GONE);
        else
            activateLayout.setVisibility(View.VISIBLE);

        // The step flow adds four icons to the row. Only the first three can navigate, and icons
        // two and three only when their MainActivity flags allow it at the time the view is built.
        if (withSteps) {
            stepsLayout.setVisibility(View.VISIBLE);
            // One LayoutParams with weight 1.0 is shared by all four icons, so each gets an equal
            // share of the row width.
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.mipmap.step1i);
            // Step one always leads back to choose_package. addToBackStack(null) lets Back return
            // to this summary.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    choose_package next_page = new choose_package();
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(), next_page);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            stepsLayout.addView(imageView, imageViewParams);
            ImageView imageView1 = new ImageView(getActivity());
            imageView1.setImageResource(R.mipmap.step2i);
            // Step two gets a listener only if MainActivity.categoriesReached was already true
            // when this view was built. Otherwise the icon is shown but not clickable.
            if (MainActivity.categoriesReached)
                imageView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        choose_category_range next_page = new choose_category_range();
                        fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(fragmentsContainer.getId(), next_page);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
            stepsLayout.addView(imageView1, imageViewParams);
            ImageView imageView2 = new ImageView(getActivity());
            imageView2.setImageResource(R.mipmap.step3i);
            // Step three needs servicesReached and serviceIndexReached equal to 0 at build time.
            // The index passed to add_on_services is read again at click time.
            if (MainActivity.servicesReached && MainActivity.serviceIndexReached == 0)
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        add_on_services next_page = new add_on_services();
                        next_page.setIndex(MainActivity.serviceIndexReached);
                        fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(fragmentsContainer.getId(), next_page);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
            stepsLayout.addView(imageView2, imageViewParams);
            // The fourth icon stands for this page and has no listener.
            ImageView imageView3 = new ImageView(getActivity());
            imageView3.setImageResource(R.mipmap.step4);
            stepsLayout.addView(imageView3, imageViewParams);
        } else
            stepsLayout.setVisibility(View.GONE);

        // Three typefaces are loaded from assets each time the view is built. AntonFont is also
        // captured by the payment chooser listener to style its dialog.
        Typeface AntonFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunitoSansRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSans-Regular.ttf");
        Typeface nunitoSansBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSans-Bold.ttf");

        balanceText.setTypeface(AntonFont);
        balanceValue.setTypeface(AntonFont);
        loanText.setTypeface(nunitoSansRegularFont);
        loanValue.setTypeface(AntonFont);
        validityLabel.setTypeface(nunitoSansRegularFont);
        validityText.setTypeface(nunitoSansRegularFont);
        serviceLabel.setTypeface(nunitoSansRegularFont);
        serviceDescription.setTypeface(nunitoSansRegularFont);
        autoRenewText.setTypeface(nunitoSansBoldFont);
        autoRenewText2.setTypeface(nunitoSansBoldFont);
        activateButton.setTypeface(AntonFont);
        giftButton.setTypeface(AntonFont);
        suggestedText.setTypeface(nunitoSansRegularFont);
        suggestedTextPrice.setTypeface(nunitoSansBoldFont);
        cancelButton.setTypeface(AntonFont);
        sendGifteButton.setTypeface(AntonFont);
        categoryDescription.setTypeface(nunitoSansRegularFont);
        packageName.setTypeface(AntonFont);
        packageCost.setTypeface(AntonFont);
        autoRenewalText.setTypeface(AntonFont);
        autoRenewalOnText.setTypeface(AntonFont);
        autoRenewalOffText.setTypeface(AntonFont);

        // For a gift, only the activate button's label changes. The same listener handles the
        // click and branches on MainActivity.isGift.
        if (MainActivity.isGift)
            activateButton.setText(getActivity().getString(R.string.summary_page_send_gift));
        // The CURRENCY setting is put directly in front of the value with no separator. For
        // example, a currency "$" and a balance "5.0" show as "$5.0".
        String balance_text = ServiceSettings.getInstance().getSettingValue(
                "CURRENCY") + ServiceSettings.getInstance().getBalance();
        balanceValue.setText(balance_text);
        String loan_text = ServiceSettings.getInstance().getSettingValue("CURRENCY") +
                ServiceSettings.getInstance().getLoanBalance();
        loanValue.setText(loan_text);
        // Every value shown and sent below is read from this package object. The suggestion switch
        // and the plan-code loop write their changes back through this same reference.
        final Models.Package PackageSelected = MainActivity.getPackageSelected();
        // With no selected package there is nothing to summarize. router is started, the activity
        // is finished, and the bare view is returned with no listeners attached.
        if (PackageSelected == null) {
            Intent intent = new Intent(getActivity(), router.class);
            startActivity(intent);
            getActivity().finish();
            return view;
        }
        // Marks affordability before plan-coded add-on costs are added below. If the balance is
        // below the cost, the balance box gets the limit drawable, and the loan box does too
        // unless balance plus loan is strictly greater than the cost. Example: cost 10, balance 6,
        // loan 5 gives 11 > 10, so only the balance box is marked. With loan 4 the sum equals 10
        // and both boxes are marked.
        if (Double.valueOf(PackageSelected.getPackageCost()) >
                Double.valueOf(ServiceSettings.getInstance().getBalance())) {
            balanceLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_limit_drawable));
            if (Double.valueOf(ServiceSettings.getInstance().getBalance())
                    + Double.valueOf(ServiceSettings.getInstance().getLoanBalance()) >
                    Double.valueOf(PackageSelected.getPackageCost())) {
                loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
            } else
                loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_limit_drawable));
        } else {
            balanceLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
            loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
        }
        // The suggestion row appears only when the package has a SuggestedObject. Type "service"
        // names one add-on; any other type adds getValue() units to the category named by
        // getName().
        SuggestedObject suggestedObject = PackageSelected.getSuggestedObject();
        if (suggestedObject == null)
            suggestedLayout.setVisibility(View.GONE);
        else {
            suggestedLayout.setVisibility(View.VISIBLE);
            // A service suggestion reads add-string, the quoted name, then for-string, rendered
            // through Html.fromHtml. The price goes into its own bold view.
            if (suggestedObject.getType().equals("service")) {
                suggestedText.setText(Html.fromHtml(getActivity().getString(R.string.summary_page_add) +
                        " \"" + suggestedObject.getName() + "\" " + getActivity().getString(R.string.summary_page_for)));
                suggestedTextPrice.setText(" " + ServiceSettings.getInstance().getSettingValue("CURRENCY")
                        + suggestedObject.getCost());
            } else {
                // Other suggestions show the value before the name. For example, value "500" and
                // name "Data" read as the add-string, "500 Data", then the for-string.
                suggestedText.setText(Html.fromHtml(getActivity().getString(R.string.summary_page_add) + " " +
                        suggestedObject.getValue() + " " + suggestedObject.getName() + " " +
                        getActivity().getString(R.string.summary_page_for)));
                suggestedTextPrice.setText(" " + ServiceSettings.getInstance().getSettingValue("CURRENCY")
                        + suggestedObject.getCost());

            }
        }
        // In the plan flow an attempt is recorded with the server when the page opens, identified
        // by plan_code. Its id is later reported as SUCCESS or FAIL depending on how the purchase
        // ends.
        if (!withSteps) {
            String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMyPlansAttempt?" +
                    "source=mobileapp&" +
                    "msisdn=" + sp.getString("msisdn", "") + "&" +
                    "user_token=" + sp.getString("user_token", "") + "&" +
                    "plan_code=" + PackageSelected.getPlan_code();
            // The reply arrives asynchronously. attempt_id is stored only when error_code is "0",
            // and a parse failure is only printed.
            new SendHTTP(url, API_FUNCTION.ADD_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("error_code").equals("0"))
                            my_plan_attempt_id = object.getString("attempt_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, false, false).execute();
        }
        // Inverts autoRenew and swaps the on and off labels on every change, without reading
        // isChecked. The value is read only when a URL is built.
        autoRenewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (autoRenew) {
                    autoRenew = false;
                    autoRenewalOffText.setVisibility(View.VISIBLE);
                    autoRenewalOnText.setVisibility(View.GONE);
                } else {
                    autoRenew = true;
                    autoRenewalOffText.setVisibility(View.GONE);
                    autoRenewalOnText.setVisibility(View.VISIBLE);
                }
            }
        });
        // Adds or removes the suggested item on each toggle. The package cost moves by the
        // suggestion's cost, rounded to cents. A service suggestion is appended to or removed from
        // the add-on list, and any other type changes the matching category's total by its value.
        // The three derived add-on fields and the services labels are then rebuilt.
        suggestedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Removal branch, taken when the previous toggle added the item. setSet(false)
                // means the later SelectSuggestion request is skipped.
                if (suggested) {
                    suggested = false;
                    PackageSelected.getSuggestedObject().setSet(false);
                    double newPackageCost = PackageSelected.getPackageCost()
                            - PackageSelected.getSuggestedObject().getCost();
                    // Example: a package cost of 12.5 with a suggestion costing 2.5 becomes 10.0
                    // after the subtraction and rounding.
                    newPackageCost = Math.round(newPackageCost * 100.0) / 100.0;
                    PackageSelected.setPackageCost(newPackageCost);
                    // Removes only the first add-on whose name equals the suggestion's name, then
                    // stops. Names are the only match key.
                    if (PackageSelected.getSuggestedObject().getType().equals("service"))
                        for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
                            if (PackageSelected.getListOfAddOnService().get(i).getName()
                                    .equals(PackageSelected.getSuggestedObject().getName())) {
                                PackageSelected.getListOfAddOnService().remove(i);
                                break;
                            }
                        }
                    else
                        for (Category category : PackageSelected.getListOfCategories())
                            if (category.getCategoryName()
                                    .equals(PackageSelected.getSuggestedObject().getName())) {
                                // The suggestion's value goes through Integer.valueOf, so it must
                                // be a whole-number string. For example, a total of 1500 with
                                // value "500" becomes 1000. Only the first category with a
                                // matching name changes.
                                category.setTotalValue(category.getTotalValue() -
                                        Integer.valueOf(PackageSelected.getSuggestedObject().getValue()));
                                break;
                            }
                    // The cost label is refreshed from the changed package, still with the
                    // CURRENCY prefix.
                    packageCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY")
                            + PackageSelected.getPackageCost());
                    // Rebuilds all three derived fields from scratch, so stale names or ids from
                    // the previous state cannot remain. Every add-on adds its name and cost, but
                    // only add-ons with an empty plan code add their id.
                    serviceList = "";
                    addOnServices = "";
                    addOnCost = 0;
                    for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
                        serviceList += PackageSelected.getListOfAddOnService().get(i).getName() + ",";
                        if (PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals(""))
                            addOnServices += PackageSelected.getListOfAddOnService().get(i).getId() + ",";
                        addOnCost += PackageSelected.getListOfAddOnService().get(i).getCost();
                    }
                    // Cuts the single trailing comma. An empty add-on list skips these trims and
                    // leaves both strings empty and the cost at 0.
                    if (serviceList.endsWith(","))
                        serviceList = serviceList.substring(0, serviceList.lastIndexOf(","));
                    if (addOnServices.endsWith(","))
                        addOnServices = addOnServices.substring(0, addOnServices.lastIndexOf(","));
                    // With no add-ons left, both the services label and its text are hidden.
                    if (serviceList.equals("")) {
                        serviceDescription.setVisibility(View.GONE);
                        serviceLabel.setVisibility(View.GONE);
                    } else {
                        serviceDescription.setVisibility(View.VISIBLE);
                        serviceLabel.setVisibility(View.VISIBLE);
                        // Rendered through Html.fromHtml as a non-breaking space followed by the
                        // comma list in bold.
                        serviceDescription.setText(Html.fromHtml("&nbsp;" + "<b>" + serviceList + "</b>"));
                    }
                } else {
                    // Adding branch. setSet(true) makes the step-flow success path and the mobile
                    // money path send a SelectSuggestion request before finishing.
                    suggested = true;
                    PackageSelected.getSuggestedObject().setSet(true);
                    double newPackageCost = PackageSelected.getPackageCost()
                            + PackageSelected.getSuggestedObject().getCost();
                    // Rounding removes floating tails. For example, 0.1 + 0.2 is
                    // 0.30000000000000004 as a double; times 100 it rounds to 30, so the stored
                    // cost is 0.3.
                    newPackageCost = Math.round(newPackageCost * 100.0) / 100.0;
                    PackageSelected.setPackageCost(newPackageCost);
                    if (PackageSelected.getSuggestedObject().getType().equals("service")) {
                        boolean breakVar = false;
                        // Searches every available add-on group for the first add-on with the
                        // suggestion's name and appends a copy with an empty plan code, so its id
                        // lands in addOnServices. breakVar ends the outer loop once the inner one
                        // has matched.
                        for (AddOnServiceType category : PackageSelected.getListOfAvailableAddOnServices()) {
                            for (AddOnService category2 : category.getListOfAddOnServices())
                                if (category2.getName().equals(PackageSelected.getSuggestedObject().getName())) {
                                    PackageSelected.getListOfAddOnService().add(new
                                            AddOnServiceObject(category2.getId(), category2.getName(), category2.getCost(), ""));
                                    breakVar = true;
                                    break;
                                }
                            if (breakVar)
                                break;
                        }
                    } else
                        for (Category category : PackageSelected.getListOfCategories())
                            if (category.getCategoryName()
                                    .equals(PackageSelected.getSuggestedObject().getName())) {
                                // Mirror of the removal branch. For example, a total of 1000 plus
                                // value "500" gives 1500, again only in the first category with a
                                // matching name.
                                category.setTotalValue(category.getTotalValue() +
                                        Integer.valueOf(PackageSelected.getSuggestedObject().getValue()));
                                break;
                            }
                    packageCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY")
                            + PackageSelected.getPackageCost());
                    // Same rebuild as the removal branch, now including the appended add-on. For
                    // example, the list [A id 4, suggestion id 11], both without plan codes, gives
                    // addOnServices "4,11".
                    serviceList = "";
                    addOnServices = "";
                    addOnCost = 0;
                    for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
                        serviceList += PackageSelected.getListOfAddOnService().get(i).getName() + ",";
                        if (PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals(""))
                            addOnServices += PackageSelected.getListOfAddOnService().get(i).getId() + ",";
                        addOnCost += PackageSelected.getListOfAddOnService().get(i).getCost();
                    }
                    if (serviceList.endsWith(","))
                        serviceList = serviceList.substring(0, serviceList.lastIndexOf(","));
                    if (addOnServices.endsWith(","))
                        addOnServices = addOnServices.substring(0, addOnServices.lastIndexOf(","));
                    if (serviceList.equals("")) {
                        serviceDescription.setVisibility(View.GONE);
                        serviceLabel.setVisibility(View.GONE);
                    } else {
                        serviceDescription.setVisibility(View.VISIBLE);
                        serviceLabel.setVisibility(View.VISIBLE);
                        serviceDescription.setText(Html.fromHtml("&nbsp;" + "<b>" + serviceList + "</b>"));
                    }
                }
            }
        });
        // Add-ons with their own plan code are shown as part of the total cost
        for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
            // Runs once per view creation. Each add-on with a non-empty plan code has its cost
            // added to the stored package cost, rounded to cents; for example, 10 plus 2.5 gives
            // 12.5. The subscription paths subtract these costs again for package_cost and
            // subscribe each such add-on with its own request.
            if (!PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals("")) {
                double newPackageCost = MainActivity.getPackageSelected().getPackageCost()
                        + PackageSelected.getListOfAddOnService().get(i).getCost();
                newPackageCost = Math.round(newPackageCost * 100.0) / 100.0;
                PackageSelected.setPackageCost(newPackageCost);
            }
        }
        // The cost label is set after the plan-code loop, so it shows the total including those
        // add-ons.
        packageName.setText(PackageSelected.getPackageName());
        packageCost.setText(ServiceSettings.getInstance().getSettingValue(
                "CURRENCY") + PackageSelected.getPackageCost());
        // Duration and type are shown with spaces around them; for example, 30 and "day" give " 30
        // day".
        validityText.setText(" " + PackageSelected.getPackageDuration() + " " + PackageSelected.getDurationType());
        // A single pass over the categories builds three strings: HTML text with each name and a
        // coloured bold value plus unit, and comma lists of names and values that go into every
        // request. Example: Data 500 MB and Voice 20 min give names "Data,Voice" and values
        // "500,20".
        String categoryDescriptionText = "";
        String categoryNames = "";
        String categoryValues = "";
        for (int i = 0; i < PackageSelected.getListOfCategories().size(); i++) {
            categoryDescriptionText += PackageSelected.getListOfCategories().get(i).getCategoryName() +
                    ": <b><font color='#90c740'>" +
                    PackageSelected.getListOfCategories().get(i).getTotalValue() + " " +
                    PackageSelected.getListOfCategories().get(i).getCategoryUnit() + "</font></b>, ";
            categoryNames += PackageSelected.getListOfCategories().get(i).getCategoryName() + ",";
            categoryValues += PackageSelected.getListOfCategories().get(i).getTotalValue() + ",";
        }
        // Trims the trailing ", " separator. lastIndexOf finds the final one, which endsWith has
        // just confirmed is at the end.
        if (categoryDescriptionText.endsWith(", "))
            categoryDescriptionText = categoryDescriptionText.substring(0, categoryDescriptionText.lastIndexOf(", "));
        categoryDescription.setText(Html.fromHtml(categoryDescriptionText));
        // The same trailing-comma trim for the names and values lists. With no categories both
        // stay empty strings.
        if (categoryNames.endsWith(","))
            categoryNames = categoryNames.substring(0, categoryNames.lastIndexOf(","));
        if (categoryValues.endsWith(","))
            categoryValues = categoryValues.substring(0, categoryValues.lastIndexOf(","));

        // First computation of the derived add-on fields. The suggestion switch repeats it after
        // each toggle, and the payment listeners read whatever the most recent run produced.
        serviceList = "";
        addOnServices = "";
        addOnCost = 0;
        for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
            serviceList += PackageSelected.getListOfAddOnService().get(i).getName() + ",";
            if (PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals(""))
                addOnServices += PackageSelected.getListOfAddOnService().get(i).getId() + ",";
            addOnCost += PackageSelected.getListOfAddOnService().get(i).getCost();
        }
        if (serviceList.endsWith(","))
            serviceList = serviceList.substring(0, serviceList.lastIndexOf(","));
        if (addOnServices.endsWith(","))
            addOnServices = addOnServices.substring(0, addOnServices.lastIndexOf(","));
        // The services row is hidden when there are no add-ons, and otherwise shows the bold list.
        if (serviceList.equals("")) {
            serviceDescription.setVisibility(View.GONE);
            serviceLabel.setVisibility(View.GONE);
        } else {
            serviceDescription.setVisibility(View.VISIBLE);
            serviceLabel.setVisibility(View.VISIBLE);
            serviceDescription.setText(Html.fromHtml("&nbsp;" + "<b>" + serviceList + "</b>"));
        }
        // Final copies so the anonymous listeners can capture them. They keep the names and values
        // computed at this point.
        final String finalCategoryNames = categoryNames;
        final String finalCategoryValues = categoryValues;
        // Chooses the payment path. When MOBILE_MONEY_ENABLE is "1" in the step flow, a chooser
        // offers main balance, mobile money or cancel. Otherwise main balance is used without
        // asking. Each main-balance path then branches on MainActivity.isGift.
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ServiceSettings.getInstance().getSettingValue("MOBILE_MONEY_ENABLE").equals("1") && withSteps) {
                    // The chooser layout is inflated with a null parent because an AlertDialog
                    // hosts it. Its buttons are styled with the captured AntonFont.
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.payment_method_dailog, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setView(dialogView);
                    TextView paymentMethodText = (TextView) dialogView.findViewById(R.id.payment_method_text);
                    Button mainBalanceButton = (Button) dialogView.findViewById(R.id.payment_method_main_balance_button);
                    Button mobileMoneyButton = (Button) dialogView.findViewById(R.id.payment_method_mobile_money_button);
                    Button cancelButton = (Button) dialogView.findViewById(R.id.payment_method_cancel_button);

                    paymentMethodText.setTypeface(AntonFont);
                    mainBalanceButton.setTypeface(AntonFont);
                    mobileMoneyButton.setTypeface(AntonFont);
                    cancelButton.setTypeface(AntonFont);
                    // The dialog is created before the button listeners are attached, so each
                    // listener can dismiss it.
                    final AlertDialog dialog = dialogBuilder.create();
                    mainBalanceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Main balance is refused only when balance plus loan balance is
                            // strictly below the cost, so an exact match is allowed. Example:
                            // balance 6, loan 4, cost 10 passes.
                            if (Double.valueOf(ServiceSettings.getInstance().getBalance())
                                    + Double.valueOf(ServiceSettings.getInstance().getLoanBalance()) <
                                    Double.valueOf(PackageSelected.getPackageCost())) {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.main_balance_payment_fail),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Dismissed only after the check passes, so a refused attempt
                                // leaves the chooser open for another choice.
                                dialog.dismiss();
                                // The loan tier is computed now from the current balance and cost.
                                // It appears in the confirmation text and is sent as loan_amount
                                // when greater than 0.
                                Double loanAmount = creditLoanFor(PackageSelected);
                                if (!MainActivity.isGift) {
                                    // In the confirmation text, @package becomes the name and
                                    // @cost the CURRENCY-prefixed cost. @loan becomes the loan
                                    // sentence with @value filled in, or an empty string when no
                                    // tier was chosen.
                                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                    dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                    dialogBuilder.setMessage((getActivity().getResources().getString(R.string.summary_page_confirmation_text)).
                                            replace("@package", PackageSelected.getPackageName()).
                                            replace("@cost", ServiceSettings.getInstance().getSettingValue("CURRENCY")
                                                    + PackageSelected.getPackageCost()).
                                            replace("@loan", loanAmount > 0 ?
                                                    getActivity().getResources().getString(R.string.summary_page_loan_confirmation).
                                                            replace("@value", ServiceSettings.getInstance().getSettingValue("CURRENCY") + loanAmount) : ""));

                                    // Final copy so the positive-button listener can capture the
                                    // loan amount.
                                    final Double finalLoanAmount = loanAmount;
                                    dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.summary_page_confirm),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String url = "";
                                                    // Removes the costs of plan-coded add-ons that were
                                                    // folded into the shown cost, because those add-ons
                                                    // are subscribed by separate requests after success.
                                                    // Example: a shown 12.5 with one plan-coded add-on
                                                    // at 2.5 sends package_cost 10.0.
                                                    double packageCostSent = PackageSelected.getPackageCost();
                                                    for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
                                                        if (!PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals("")) {
                                                            packageCostSent = Math.round((packageCostSent
                                                                    - PackageSelected.getListOfAddOnService().get(i).getCost()) * 100.0) / 100.0;
                                                        }
                                                    }
                                                    try {
                                                        // The step flow sends service_type BIY with
                                                        // auto_renew. The plan flow sends MYPLANS with
                                                        // plan_code and without auto_renew. Package name,
                                                        // category names and the add-on id list are
                                                        // URL-encoded, while values, token and msisdn are
                                                        // added as they are. loan_amount is included only
                                                        // when above zero.
                                                        url = withSteps ?
                                                                "http://203.0.113.10:8080/UPlanApi" + "/AddSubscription?" + "source=mobileapp&" +
                                                                        "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                                        "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                                        "package_values=" + finalCategoryValues + "&" +
                                                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                                                        "service_type=" + URLEncoder.encode("BIY", "UTF-8") + "&" +
                                                                        "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                        "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + "&" +
                                                                        "package_cost=" + packageCostSent + (finalLoanAmount > 0 ?
                                                                        ("&" + "loan_amount=" + String.valueOf(finalLoanAmount)) : "") + "&" +
                                                                        "auto_renew=" + (autoRenew ? "1" : "0")
                                                                :
                                                                "http://203.0.113.10:8080/UPlanApi" + "/AddSubscription?" + "source=mobileapp&" +
                                                                        "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                                        "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                                        "package_values=" + finalCategoryValues + "&" +
                                                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                                                        "service_type=" + URLEncoder.encode("MYPLANS", "UTF-8") + "&" +
                                                                        "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                        "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + "&" +
                                                                        "package_cost=" + packageCostSent + "&" +
                                                                        "plan_code=" + PackageSelected.getPlan_code() + (finalLoanAmount > 0 ?
                                                                        ("&" + "loan_amount=" + String.valueOf(finalLoanAmount)) : "");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // The reply is handled by error_code, compared as a
                                                    // string: "0", "-5", "-13" and everything else each
                                                    // have their own branch.
                                                    new SendHTTP(url,
                                                            API_FUNCTION.ADD_SUBSCRIPTION,
                                                            getActivity(), new OnTaskCompleted() {
                                                        @Override
                                                        public void onTaskCompleted(String result) {
                                                            try {
                                                                JSONObject object = new JSONObject(result);
                                                                // For "0", failure_services, if present as an array,
                                                                // lists names shown in a dialog before the user
                                                                // leaves the page.
                                                                if (object.getString("error_code").equals("0")) {
                                                                    JSONArray failure_services = null;
                                                                    // isNull is true for both a missing key and a JSON
                                                                    // null, so failure_services stays null unless the
                                                                    // reply carries a value.
                                                                    if (!object.isNull("failure_services"))
                                                                        failure_services = object.getJSONArray("failure_services");
                                                                    // The plan flow reports the attempt as SUCCESS. The
                                                                    // reply is ignored, and navigation does not wait for
                                                                    // it.
                                                                    if (!withSteps) {
                                                                        String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                                                                "source=mobileapp&" +
                                                                                "attempt_id=" + my_plan_attempt_id + "&" +
                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                "status=SUCCESS";
                                                                        new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String result) {

                                                                            }
                                                                        }, false, false).execute();
                                                                    }
                                                                    // Each plan-coded add-on is then subscribed with its
                                                                    // own MYPLANS request, using its own name, cost and
                                                                    // plan_code. These are sent one after another
                                                                    // without waiting, and their replies are ignored.
                                                                    for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++)
                                                                        if (!PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals("")) {
                                                                            // Categories, values and add-on ids are sent empty
                                                                            // because this request covers a single plan-coded
                                                                            // add-on.
                                                                            String url = "http://203.0.113.10:8080/UPlanApi" + "/AddSubscription?" + "source=mobileapp&" +
                                                                                    "package_name=" + URLEncoder.encode(PackageSelected.getListOfAddOnService().
                                                                                    get(i).getName(), "UTF-8") + "&" +
                                                                                    "package_categories=" + "" + "&" +
                                                                                    "package_values=" + "" + "&" +
                                                                                    "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                    "service_type=" + URLEncoder.encode("MYPLANS", "UTF-8") + "&" +
                                                                                    "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                                    "add_on_services=" + "" + "&" +
                                                                                    "package_cost=" + PackageSelected.getListOfAddOnService().get(i).getCost() + "&" +
                                                                                    "plan_code=" + PackageSelected.getListOfAddOnService().get(i).getPlan_code();
                                                                            new SendHTTP(url, API_FUNCTION.ADD_SUBSCRIPTION, getActivity(), new OnTaskCompleted() {
                                                                                @Override
                                                                                public void onTaskCompleted(String result) {

                                                                                }
                                                                            }, false, false).execute();
                                                                        }
                                                                    // In the step flow with the suggestion added,
                                                                    // SelectSuggestion is sent first, and the success
                                                                    // handling runs inside its callback. If that reply's
                                                                    // error_code is not "0", its error_description is
                                                                    // shown and the user stays here.
                                                                    if (withSteps && PackageSelected.getSuggestedObject() != null && PackageSelected.getSuggestedObject().isSet()) {
                                                                        String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/SelectSuggestion?" +
                                                                                "source=mobileapp&" +
                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                "msisdn=" + sp.getString("msisdn", "");
                                                                        // Final copy so the nested SelectSuggestion callback
                                                                        // can show the same failure list.
                                                                        final JSONArray finalFailure_services = failure_services;
                                                                        new SendHTTP(url, API_FUNCTION.ADD_SUGGESTION, getActivity(), new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String result) {
                                                                                try {
                                                                                    JSONObject object = new JSONObject(result);
                                                                                    if (object.getString("error_code").equals("0")) {
                                                                                        // With a non-empty failure list, a dialog names the
                                                                                        // services; otherwise the success toast shows and
                                                                                        // router starts at once.
                                                                                        if (finalFailure_services != null && finalFailure_services.length() > 0) {
                                                                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                                                                            dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                                                                            String failure_services_text = getActivity().getResources().getString(R.string.summary_page_failure_services);
                                                                                            String services = "";
                                                                                            // Joins the names with commas and trims the last
                                                                                            // one; for example, ["A","B"] gives "A,B".
                                                                                            for (int i = 0; i < finalFailure_services.length(); i++)
                                                                                                services += finalFailure_services.getString(i) + ",";
                                                                                            failure_services_text = failure_services_text.replace("@services",
                                                                                                    services.endsWith(",") ? services.substring(0, services.lastIndexOf(",")) : services);
                                                                                            dialogBuilder.setMessage(failure_services_text);
                                                                                            dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_ok), new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                    Toast.makeText(getActivity(),
                                                                                                            getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                                                    Intent intent = new Intent(getActivity(), router.class);
                                                                                                    getActivity().startActivity(intent);
                                                                                                    getActivity().finish();
                                                                                                }
                                                                                            });
                                                                                            // Back and outside touches cannot dismiss this
                                                                                            // dialog, so OK is the only way to reach the success
                                                                                            // toast and router.
                                                                                            AlertDialog dialog = dialogBuilder.create();
                                                                                            dialog.setCancelable(false);
                                                                                            dialog.setCanceledOnTouchOutside(false);
                                                                                            dialog.show();
                                                                                        } else {
                                                                                            Toast.makeText(getActivity(),
                                                                                                    getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                                            Intent intent = new Intent(getActivity(), router.class);
                                                                                            getActivity().startActivity(intent);
                                                                                            getActivity().finish();
                                                                                        }
                                                                                    } else
                                                                                        Toast.makeText(getActivity(),
                                                                                                object.getString("error_description"), Toast.LENGTH_LONG).show();
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }, true, true).execute();
                                                                    } else if (failure_services != null && failure_services.length() > 0) {
                                                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                                                        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                                                        String failure_services_text = getActivity().getResources().getString(R.string.summary_page_failure_services);
                                                                        String services = "";
                                                                        for (int i = 0; i < failure_services.length(); i++)
                                                                            services += failure_services.getString(i) + ",";
                                                                        failure_services_text = failure_services_text.replace("@services",
                                                                                services.endsWith(",") ? services.substring(0, services.lastIndexOf(",")) : services);
                                                                        dialogBuilder.setMessage(failure_services_text);
                                                                        dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_ok), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                Toast.makeText(getActivity(),
                                                                                        getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                                Intent intent = new Intent(getActivity(), router.class);
                                                                                getActivity().startActivity(intent);
                                                                                getActivity().finish();
                                                                            }
                                                                        });
                                                                        AlertDialog dialog = dialogBuilder.create();
                                                                        dialog.setCancelable(false);
                                                                        dialog.setCanceledOnTouchOutside(false);
                                                                        dialog.show();
                                                                    } else {
                                                                        // Plain success: toast, start router, finish this
                                                                        // activity.
                                                                        Toast.makeText(getActivity(),
                                                                                getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                        Intent intent = new Intent(getActivity(), router.class);
                                                                        getActivity().startActivity(intent);
                                                                        getActivity().finish();
                                                                    }
                                                                } else if (object.getString("error_code").equals("-5")) {
                                                                    // For "-5" the exists message is shown, and in the
                                                                    // plan flow the attempt is reported as FAIL. The
                                                                    // user stays on this page.
                                                                    Toast.makeText(getActivity(),
                                                                            getActivity().getResources().getString(R.string.summary_page_subscription_exists), Toast.LENGTH_LONG).show();
                                                                    if (!withSteps) {
                                                                        String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                                                                "source=mobileapp&" +
                                                                                "attempt_id=" + my_plan_attempt_id + "&" +
                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                "status=FAIL";
                                                                        new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String result) {

                                                                            }
                                                                        }, false, false).execute();
                                                                    }
                                                                } else if (object.getString("error_code").equals("-13")) {
                                                                    // For "-13" the disabled message is shown,
                                                                    // isLoggedIn is cleared and login opens. In the plan
                                                                    // flow this happens only after the FAIL update
                                                                    // replies, so the page stays open until then.
                                                                    Toast.makeText(getActivity(),
                                                                            getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                                                    if (!withSteps) {
                                                                        String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                                                                "source=mobileapp&" +
                                                                                "attempt_id=" + my_plan_attempt_id + "&" +
                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                "status=FAIL";
                                                                        new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String result) {
                                                                                editor.putBoolean("isLoggedIn", false);
                                                                                editor.commit();
                                                                                Intent intent = new Intent(getActivity(), login.class);
                                                                                getActivity().startActivity(intent);
                                                                                getActivity().finish();
                                                                            }
                                                                        }, false, false).execute();
                                                                    } else {
                                                                        editor.putBoolean("isLoggedIn", false);
                                                                        editor.commit();
                                                                        Intent intent = new Intent(getActivity(), login.class);
                                                                        getActivity().startActivity(intent);
                                                                        getActivity().finish();
                                                                    }
                                                                } else {
                                                                    // Any other code shows the server's
                                                                    // error_description. In the plan flow the attempt is
                                                                    // also reported as FAIL.
                                                                    Toast.makeText(getActivity(),
                                                                            object.getString("error_description"), Toast.LENGTH_LONG).show();
                                                                    if (!withSteps) {
                                                                        String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                                                                "source=mobileapp&" +
                                                                                "attempt_id=" + my_plan_attempt_id + "&" +
                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                "status=FAIL";
                                                                        new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String result) {

                                                                            }
                                                                        }, false, false).execute();
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // A reply that is not JSON or has no error_code ends
                                                                // here and shows server_error.
                                                                e.printStackTrace();
                                                                Toast.makeText(getActivity(),
                                                                        getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }, true, true).execute();
                                                }
                                            });
                                    // The negative button does nothing itself; AlertDialog buttons
                                    // dismiss the dialog by default.
                                    dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.summary_page_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                    android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                                    dialog.show();

                                } else {
                                    // Gift via main balance: the recipient comes from the receiver
                                    // preference, not from the gift input field used by
                                    // sendGifteButton.
                                    final String to_msisdn = sp.getString("receiver", "");
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                    dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                    String text = getActivity().getResources().getString(R.string.summary_page_gift_confirmation);
                                    text = text.replace("@msisdn", to_msisdn);
                                    // @msisdn is filled first, then @loan. With no loan tier the
                                    // placeholder is removed, so the message reads without the
                                    // loan sentence.
                                    dialogBuilder.setMessage(loanAmount > 0 ?
                                            text.replace("@loan",
                                                    getActivity().getResources().getString(R.string.summary_page_loan_confirmation).
                                                            replace("@value", ServiceSettings.getInstance().getSettingValue("CURRENCY") + loanAmount)) :
                                            text.replace("@loan", ""));
                                    // Final copy so the gift listener can capture the loan amount.
                                    final Double finalLoanAmount1 = loanAmount;
                                    dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // The gift request sends the full stored cost,
                                                        // including any plan-coded add-ons, together with
                                                        // categories, add-on ids, an optional loan_amount
                                                        // and auto_renew. to_msisdn is added as stored in
                                                        // preferences.
                                                        String url = "http://203.0.113.10:8080/UPlanApi" + "/GiftPlans/SendGiftPlan?" +
                                                                "source=mobileapp&" +
                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                "from_msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                "to_msisdn=" + to_msisdn + "&" +
                                                                "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                                "package_cost=" + PackageSelected.getPackageCost() + "&" +
                                                                "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                                "package_values=" + finalCategoryValues + "&" +
                                                                "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + (finalLoanAmount1 > 0 ?
                                                                ("&" + "loan_amount=" + String.valueOf(finalLoanAmount1)) : "") + "&" +
                                                                "auto_renew=" + (autoRenew ? "1" : "0");
                                                        new SendHTTP(url,
                                                                API_FUNCTION.SEND_GIFT_PLAN, getActivity(), new OnTaskCompleted() {
                                                            @Override
                                                            public void onTaskCompleted(String result) {
                                                                try {
                                                                    // Only error_code "0" succeeds. Any other code shows
                                                                    // the generic gift_failed text, not the server's
                                                                    // description.
                                                                    JSONObject object = new JSONObject(result);
                                                                    if (object.getString("error_code").equals("0")) {
                                                                        Toast.makeText(getActivity(),
                                                                                getActivity().getResources().getString(R.string.summary_page_gift_success_confirm), Toast.LENGTH_LONG).show();
                                                                        Intent intent = new Intent(getActivity(), router.class);
                                                                        getActivity().startActivity(intent);
                                                                        getActivity().finish();
                                                                    } else
                                                                        Toast.makeText(getActivity(),
                                                                                getActivity().getResources().getString(R.string.summary_page_gift_failed), Toast.LENGTH_LONG).show();
                                                                } catch (Exception e) {
                                                                    // A reply that cannot be parsed shows a fixed
                                                                    // English message instead of a string resource.
                                                                    Toast.makeText(getActivity(),
                                                                            "Exception occured" + ",Please Try Again Later", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }, true, true).execute();
                                                    } catch (Exception e) {
                                                        // Catches failures from URL encoding or request
                                                        // setup, which are only printed.
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                    AlertDialog dialog = dialogBuilder.create();
                                    dialog.show();
                                }

                            }
                        }
                    });
                    // Mobile money pays only the package part. With add-ons, so addOnCost is not
                    // 0, the user first confirms a split showing both amounts. Without add-ons the
                    // transaction starts immediately.
                    mobileMoneyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (addOnCost != 0) {
                                // The remaining amount is the package cost minus addOnCost,
                                // rounded to cents; for example, 12.5 − 3.5 gives 9.0.
                                double newPackageCost = PackageSelected.getPackageCost() - addOnCost;
                                newPackageCost = Math.round(newPackageCost * 100.0) / 100.0;
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                // In the split message, @amount becomes addOnCost, @remaining the
                                // rounded remainder and @services the comma list of add-on names,
                                // each with the CURRENCY prefix where it applies.
                                dialogBuilder.setMessage((getActivity().getResources().getString(R.string.summary_page_mobile_money_hybrid_payment)).
                                        replace("@amount", ServiceSettings.getInstance().getSettingValue("CURRENCY")
                                                + addOnCost).
                                        replace("@remaining", ServiceSettings.getInstance().getSettingValue("CURRENCY") + newPackageCost).
                                        replace("@services", serviceList));

                                dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Chooses among three URLs. The plan flow sends
                                                // MYPLANS with plan_code. The step flow sends GIFT
                                                // with receiver_msisdn and auto_renew when
                                                // MainActivity.isGift is true, and BIY with
                                                // auto_renew otherwise. Every amount is the package
                                                // cost minus addOnCost.
                                                String url = !withSteps ? "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMobileMoneyTransaction?" +
                                                        "source=mobileapp&" + "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                                        "amount=" + (PackageSelected.getPackageCost() - addOnCost) + "&" +
                                                        "service_type=MYPLANS" + "&" + "plan_code=" + PackageSelected.getPlan_code() :
                                                        MainActivity.isGift ? "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMobileMoneyTransaction?" +
                                                                "source=mobileapp&" + "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                "amount=" + (PackageSelected.getPackageCost() - addOnCost) + "&" +
                                                                "service_type=GIFT" + "&" + "receiver_msisdn=" + sp.getString("receiver", "") +
                                                                "&" + "auto_renew=" + (autoRenew ? "1" : "0")
                                                                : "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMobileMoneyTransaction?" +
                                                                "source=mobileapp&" + "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                "amount=" + (PackageSelected.getPackageCost() - addOnCost) + "&" +
                                                                "service_type=BIY" + "&" + "auto_renew=" + (autoRenew ? "1" : "0");
                                                new SendHTTP(url,
                                                        API_FUNCTION.ADD_MOBILE_MONEY_TRANSACTION,
                                                        getActivity(), new OnTaskCompleted() {
                                                    @Override
                                                    public void onTaskCompleted(String result) {
                                                        try {
                                                            JSONObject object = new JSONObject(result);
                                                            // Only error_code 0 continues; anything else shows
                                                            // server_error.
                                                            if (object.getInt("error_code") == 0) {
                                                                // Stored before the webview opens, because
                                                                // onActivityResult sends this id in the status
                                                                // check.
                                                                transactionID = object.getLong("transaction_id");
                                                                try {
                                                                    // The request body has orderNumber, amount and
                                                                    // orderDetails. orderDetails is a JSON array
                                                                    // serialized to a string inside the object.
                                                                    JSONObject jResults = new JSONObject();
                                                                    jResults.put("orderNumber", transactionID);
                                                                    jResults.put("amount", PackageSelected.getPackageCost() - addOnCost);
                                                                    JSONArray jArray = new JSONArray();
                                                                    if (withSteps) {
                                                                        List<String> items = new ArrayList<>();
                                                                        List<String> items2 = new ArrayList<>();
                                                                        List<String> items3 = new ArrayList<>();
                                                                        // In the step flow, category names and values are
                                                                        // split and paired by index into items with
                                                                        // unit_count taken from the value, followed by one
                                                                        // item per add-on id with count "1". Example: names
                                                                        // "Data,Voice", values "500,20" and add-ons "7" give
                                                                        // three items.
                                                                        for (String s : finalCategoryNames.split(","))
                                                                            items.add(s);
                                                                        for (String s : finalCategoryValues.split(","))
                                                                            items2.add(s);
                                                                        // Checked first because splitting an empty string
                                                                        // yields one empty element, which would add an item
                                                                        // with no name.
                                                                        if (!addOnServices.equals(""))
                                                                            for (String s : addOnServices.split(","))
                                                                                items3.add(s);
                                                                        // Names and values come from the same category loop,
                                                                        // so both lists have equal length and get(i) matches
                                                                        // them up.
                                                                        for (int i = 0; i < items.size(); i++) {
                                                                            JSONObject object1 = new JSONObject();
                                                                            object1.put("item_name", items.get(i));
                                                                            object1.put("unit_count", items2.get(i));
                                                                            jArray.put(object1);
                                                                        }
                                                                        for (String item : items3) {
                                                                            JSONObject object1 = new JSONObject();
                                                                            object1.put("item_name", item);
                                                                            object1.put("unit_count", "1");
                                                                            jArray.put(object1);
                                                                        }
                                                                        jResults.put("orderDetails", jArray.toString());
                                                                    } else {
                                                                        // Outside the step flow the order is a single item,
                                                                        // the plan code with count "1".
                                                                        JSONObject object1 = new JSONObject();
                                                                        object1.put("item_name", PackageSelected.getPlan_code());
                                                                        object1.put("unit_count", "1");
                                                                        jArray.put(object1);
                                                                        jResults.put("orderDetails", jArray.toString());
                                                                    }
                                                                    // Unlike the other requests, this one is built
                                                                    // first, given a JSON body with setBody, and only
                                                                    // then executed.
                                                                    SendHTTP sendHTTP = new SendHTTP("http://203.0.113.10:8080/UPlanThirdParty/Operator/mobile_money_request",
                                                                            API_FUNCTION.SEND_MOBILE_MONEY,
                                                                            getActivity(), new OnTaskCompleted() {
                                                                        @Override
                                                                        public void onTaskCompleted(String result) {
                                                                            try {
                                                                                JSONObject JResponse = new JSONObject(result);
                                                                                // Response code 0 means a payment page is ready
                                                                                // under data.URL. Any other code shows server_error.
                                                                                if (JResponse.getInt("code") == 0) {
                                                                                    // With the suggestion added, SelectSuggestion must
                                                                                    // succeed before the webview opens. Otherwise the
                                                                                    // webview opens directly.
                                                                                    if (PackageSelected.getSuggestedObject() != null && PackageSelected.getSuggestedObject().isSet()) {
                                                                                        String url2 = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/SelectSuggestion?" +
                                                                                                "source=mobileapp&" +
                                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                                "msisdn=" + sp.getString("msisdn", "");
                                                                                        new SendHTTP(url2, API_FUNCTION.ADD_SUGGESTION, getActivity(), new OnTaskCompleted() {
                                                                                            @Override
                                                                                            public void onTaskCompleted(String result) {
                                                                                                try {
                                                                                                    JSONObject object = new JSONObject(result);
                                                                                                    if (object.getString("error_code").equals("0")) {
                                                                                                        // JResponse is captured from the enclosing callback.
                                                                                                        // On this path its URL is passed on unchanged.
                                                                                                        JSONObject data = JResponse.getJSONObject("data");
                                                                                                        Intent intent = new Intent(getActivity(), webview.class);
                                                                                                        intent.putExtra("url", data.getString("URL"));
                                                                                                        // Launched through the fragment so this fragment's
                                                                                                        // onActivityResult receives request code 400.
                                                                                                        startActivityForResult(intent, 400);
                                                                                                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                                                                                    } else
                                                                                                        Toast.makeText(getActivity(),
                                                                                                                object.getString("error_description"), Toast.LENGTH_LONG).show();
                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }
                                                                                        }, false, false).execute();
                                                                                    } else {
                                                                                        JSONObject data = JResponse.getJSONObject("data");
                                                                                        Intent intent = new Intent(getActivity(), webview.class);
                                                                                        // On the direct path, all double-quote characters
                                                                                        // are removed from the URL before it is passed on.
                                                                                        intent.putExtra("url", data.getString("URL").replaceAll("\"", ""));
                                                                                        startActivityForResult(intent, 400);
                                                                                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                                                                    }
                                                                                } else
                                                                                    Toast.makeText(getActivity(),
                                                                                            getString(R.string.server_error),
                                                                                            Toast.LENGTH_LONG).show();
                                                                            } catch (Exception e) {
                                                                                // A malformed mobile money reply shows server_error
                                                                                // and leaves the user on this page.
                                                                                e.printStackTrace();
                                                                                Toast.makeText(getActivity(),
                                                                                        getString(R.string.server_error),
                                                                                        Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    }, true, true);
                                                                    // The body goes in before execute, so the serialized
                                                                    // order is what gets sent.
                                                                    sendHTTP.setBody(jResults.toString());
                                                                    sendHTTP.execute();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(getActivity(),
                                                                            getString(R.string.server_error),
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                            } else
                                                                Toast.makeText(getActivity(),
                                                                        getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getActivity(),
                                                                    getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }, true, true).execute();
                                            }
                                        });
                                // Declining the split does nothing, and no transaction is created.
                                dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                AlertDialog confirmDialog = dialogBuilder.create();
                                confirmDialog.show();
                            } else {
                                // Same URL choice as the split path. With addOnCost at 0 the
                                // amount sent is the full package cost.
                                String url = !withSteps ? "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMobileMoneyTransaction?" +
                                        "source=mobileapp&" + "msisdn=" + sp.getString("msisdn", "") + "&" +
                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                        "amount=" + (PackageSelected.getPackageCost() - addOnCost) + "&" +
                                        "service_type=MYPLANS" + "&" + "plan_code=" + PackageSelected.getPlan_code() :
                                        MainActivity.isGift ? "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMobileMoneyTransaction?" +
                                                "source=mobileapp&" + "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                "amount=" + (PackageSelected.getPackageCost() - addOnCost) + "&" +
                                                "service_type=GIFT" + "&" + "receiver_msisdn=" + sp.getString("receiver", "") +
                                                "&" + "auto_renew=" + (autoRenew ? "1" : "0")
                                                : "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/AddMobileMoneyTransaction?" +
                                                "source=mobileapp&" + "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                "amount=" + (PackageSelected.getPackageCost() - addOnCost) + "&" +
                                                "service_type=BIY" + "&" + "auto_renew=" + (autoRenew ? "1" : "0");
                                // Same pipeline as the confirmed split: create the transaction,
                                // send the mobile money body, then open the webview.
                                new SendHTTP(url, API_FUNCTION.ADD_MOBILE_MONEY_TRANSACTION,
                                        getActivity(), new OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(String result) {
                                        try {
                                            JSONObject object = new JSONObject(result);
                                            if (object.getInt("error_code") == 0) {
                                                // Stored here too, because onActivityResult reads
                                                // transactionID whichever path opened the webview.
                                                transactionID = object.getLong("transaction_id");
                                                try {
                                                    JSONObject jResults = new JSONObject();
                                                    jResults.put("orderNumber", transactionID);
                                                    jResults.put("amount", PackageSelected.getPackageCost() - addOnCost);
                                                    JSONArray jArray = new JSONArray();
                                                    if (withSteps) {
                                                        List<String> items = new ArrayList<>();
                                                        List<String> items2 = new ArrayList<>();
                                                        List<String> items3 = new ArrayList<>();
                                                        for (String s : finalCategoryNames.split(","))
                                                            items.add(s);
                                                        for (String s : finalCategoryValues.split(","))
                                                            items2.add(s);
                                                        if (!addOnServices.equals(""))
                                                            for (String s : addOnServices.split(","))
                                                                items3.add(s);
                                                        for (int i = 0; i < items.size(); i++) {
                                                            JSONObject object1 = new JSONObject();
                                                            object1.put("item_name", items.get(i));
                                                            object1.put("unit_count", items2.get(i));
                                                            jArray.put(object1);
                                                        }
                                                        for (String item : items3) {
                                                            JSONObject object1 = new JSONObject();
                                                            object1.put("item_name", item);
                                                            object1.put("unit_count", "1");
                                                            jArray.put(object1);
                                                        }
                                                        jResults.put("orderDetails", jArray.toString());
                                                    } else {
                                                        JSONObject object1 = new JSONObject();
                                                        object1.put("item_name", PackageSelected.getPlan_code());
                                                        object1.put("unit_count", "1");
                                                        jArray.put(object1);
                                                        jResults.put("orderDetails", jArray.toString());
                                                    }
                                                    // Same body layout, request and response handling as
                                                    // in the split path.
                                                    SendHTTP sendHTTP = new SendHTTP("http://203.0.113.10:8080/UPlanThirdParty/Operator/mobile_money_request",
                                                            API_FUNCTION.SEND_MOBILE_MONEY,
                                                            getActivity(), new OnTaskCompleted() {
                                                        @Override
                                                        public void onTaskCompleted(String result) {
                                                            try {
                                                                JSONObject JResponse = new JSONObject(result);
                                                                if (JResponse.getInt("code") == 0) {
                                                                    // The suggestion is registered before the payment
                                                                    // page opens, matching the split path.
                                                                    if (PackageSelected.getSuggestedObject() != null && PackageSelected.getSuggestedObject().isSet()) {
                                                                        String url2 = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/SelectSuggestion?" +
                                                                                "source=mobileapp&" +
                                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                                "msisdn=" + sp.getString("msisdn", "");
                                                                        new SendHTTP(url2, API_FUNCTION.ADD_SUGGESTION, getActivity(), new OnTaskCompleted() {
                                                                            @Override
                                                                            public void onTaskCompleted(String result) {
                                                                                try {
                                                                                    JSONObject object = new JSONObject(result);
                                                                                    if (object.getString("error_code").equals("0")) {
                                                                                        JSONObject data = JResponse.getJSONObject("data");
                                                                                        Intent intent = new Intent(getActivity(), webview.class);
                                                                                        intent.putExtra("url", data.getString("URL"));
                                                                                        startActivityForResult(intent, 400);
                                                                                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                                                                    } else
                                                                                        Toast.makeText(getActivity(),
                                                                                                object.getString("error_description"), Toast.LENGTH_LONG).show();
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }, false, false).execute();
                                                                    } else {
                                                                        JSONObject data = JResponse.getJSONObject("data");
                                                                        Intent intent = new Intent(getActivity(), webview.class);
                                                                        // Double quotes are removed from the URL, as on the
                                                                        // split path.
                                                                        intent.putExtra("url", data.getString("URL").replaceAll("\"", ""));
                                                                        startActivityForResult(intent, 400);
                                                                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                                                    }
                                                                } else
                                                                    Toast.makeText(getActivity(),
                                                                            getString(R.string.server_error),
                                                                            Toast.LENGTH_LONG).show();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getActivity(),
                                                                        getString(R.string.server_error),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }, true, true);
                                                    sendHTTP.setBody(jResults.toString());
                                                    sendHTTP.execute();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getActivity(),
                                                            getString(R.string.server_error),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else
                                                Toast.makeText(getActivity(),
                                                        getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(),
                                                    getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, true, true).execute();
                            }
                        }
                    });
                    // This local cancelButton belongs to the chooser dialog and only dismisses it.
                    // It hides the field of the same name.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // The chooser is shown only after all three buttons have their listeners.
                    dialog.show();
                } else {
                    // No-chooser path: the plan flow, or the step flow when mobile money is off.
                    // The loan tier is computed as soon as the button is pressed.
                    Double loanAmount = creditLoanFor(PackageSelected);
                    if (!MainActivity.isGift) {
                        // Same confirmation text substitution as the chooser path.
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                        dialogBuilder.setMessage((getActivity().getResources().getString(R.string.summary_page_confirmation_text)).
                                replace("@package", PackageSelected.getPackageName()).
                                replace("@cost", ServiceSettings.getInstance().getSettingValue("CURRENCY")
                                        + PackageSelected.getPackageCost()).
                                replace("@loan", loanAmount > 0 ?
                                        getActivity().getResources().getString(R.string.summary_page_loan_confirmation).
                                                replace("@value", ServiceSettings.getInstance().getSettingValue("CURRENCY") + loanAmount) : ""));
                        final Double finalLoanAmount = loanAmount;
                        dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.summary_page_confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Here the balance-plus-loan check runs when the user
                                        // confirms, not before the dialog. An equal sum passes.
                                        if (Double.valueOf(ServiceSettings.getInstance().getBalance())
                                                + Double.valueOf(ServiceSettings.getInstance().getLoanBalance()) <
                                                Double.valueOf(PackageSelected.getPackageCost())) {
                                            Toast.makeText(getActivity(),
                                                    getActivity().getString(R.string.main_balance_payment_fail),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            String url = "";
                                            // Same subtraction of plan-coded add-on costs before
                                            // package_cost is sent.
                                            double packageCostSent = PackageSelected.getPackageCost();
                                            for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++) {
                                                if (!PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals("")) {
                                                    packageCostSent = Math.round((packageCostSent
                                                            - PackageSelected.getListOfAddOnService().get(i).getCost()) * 100.0) / 100.0;
                                                }
                                            }
                                            try {
                                                // Same BIY and MYPLANS URL pair as the chooser path.
                                                url = withSteps ?
                                                        "http://203.0.113.10:8080/UPlanApi" + "/AddSubscription?" + "source=mobileapp&" +
                                                                "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                                "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                                "package_values=" + finalCategoryValues + "&" +
                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                "service_type=" + URLEncoder.encode("BIY", "UTF-8") + "&" +
                                                                "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + "&" +
                                                                "package_cost=" + packageCostSent + (finalLoanAmount > 0 ?
                                                                ("&" + "loan_amount=" + String.valueOf(finalLoanAmount)) : "") + "&" +
                                                                "auto_renew=" + (autoRenew ? "1" : "0")
                                                        :
                                                        "http://203.0.113.10:8080/UPlanApi" + "/AddSubscription?" + "source=mobileapp&" +
                                                                "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                                "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                                "package_values=" + finalCategoryValues + "&" +
                                                                "user_token=" + sp.getString("user_token", "") + "&" +
                                                                "service_type=" + URLEncoder.encode("MYPLANS", "UTF-8") + "&" +
                                                                "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + "&" +
                                                                "package_cost=" + packageCostSent + "&" +
                                                                "plan_code=" + PackageSelected.getPlan_code() + (finalLoanAmount > 0 ?
                                                                ("&" + "loan_amount=" + String.valueOf(finalLoanAmount)) : "");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The reply handling matches the chooser path for "0"
                                            // and other codes, and differs for -5 and -13.
                                            new SendHTTP(url,
                                                    API_FUNCTION.ADD_SUBSCRIPTION,
                                                    getActivity(), new OnTaskCompleted() {
                                                @Override
                                                public void onTaskCompleted(String result) {
                                                    try {
                                                        JSONObject object = new JSONObject(result);

                                                        if (object.getString("error_code").equals("0")) {
                                                            JSONArray failure_services = null;
                                                            if (!object.isNull("failure_services"))
                                                                failure_services = object.getJSONArray("failure_services");
                                                            // The plan flow reports SUCCESS, and its reply is
                                                            // ignored.
                                                            if (!withSteps) {
                                                                String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                                                        "source=mobileapp&" +
                                                                        "attempt_id=" + my_plan_attempt_id + "&" +
                                                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                                                        "status=SUCCESS";
                                                                new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                                                    @Override
                                                                    public void onTaskCompleted(String result) {

                                                                    }
                                                                }, false, false).execute();
                                                            }
                                                            // Plan-coded add-ons are subscribed separately, one
                                                            // request each, and the replies are not checked.
                                                            for (int i = 0; i < PackageSelected.getListOfAddOnService().size(); i++)
                                                                if (!PackageSelected.getListOfAddOnService().get(i).getPlan_code().equals("")) {
                                                                    String url = "http://203.0.113.10:8080/UPlanApi" + "/AddSubscription?" + "source=mobileapp&" +
                                                                            "package_name=" + URLEncoder.encode(PackageSelected.getListOfAddOnService().
                                                                            get(i).getName(), "UTF-8") + "&" +
                                                                            "package_categories=" + "" + "&" +
                                                                            "package_values=" + "" + "&" +
                                                                            "user_token=" + sp.getString("user_token", "") + "&" +
                                                                            "service_type=" + URLEncoder.encode("MYPLANS", "UTF-8") + "&" +
                                                                            "msisdn=" + sp.getString("msisdn", "") + "&" +
                                                                            "add_on_services=" + "" + "&" +
                                                                            "package_cost=" + PackageSelected.getListOfAddOnService().get(i).getCost() + "&" +
                                                                            "plan_code=" + PackageSelected.getListOfAddOnService().get(i).getPlan_code();
                                                                    new SendHTTP(url, API_FUNCTION.ADD_SUBSCRIPTION, getActivity(), new OnTaskCompleted() {
                                                                        @Override
                                                                        public void onTaskCompleted(String result) {

                                                                        }
                                                                    }, false, false).execute();
                                                                }
                                                            // A selected suggestion is registered before the
                                                            // success dialog, as in the chooser path.
                                                            if (withSteps && PackageSelected.getSuggestedObject() != null && PackageSelected.getSuggestedObject().isSet()) {
                                                                String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/SelectSuggestion?" +
                                                                        "source=mobileapp&" +
                                                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                                                        "msisdn=" + sp.getString("msisdn", "");
                                                                final JSONArray finalFailure_services = failure_services;
                                                                new SendHTTP(url, API_FUNCTION.ADD_SUGGESTION, getActivity(), new OnTaskCompleted() {
                                                                    @Override
                                                                    public void onTaskCompleted(String result) {
                                                                        try {
                                                                            JSONObject object = new JSONObject(result);
                                                                            if (object.getString("error_code").equals("0")) {
                                                                                if (finalFailure_services != null && finalFailure_services.length() > 0) {
                                                                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                                                                    dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                                                                    String failure_services_text = getActivity().getResources().getString(R.string.summary_page_failure_services);
                                                                                    String services = "";
                                                                                    for (int i = 0; i < finalFailure_services.length(); i++)
                                                                                        services += finalFailure_services.getString(i) + ",";
                                                                                    failure_services_text = failure_services_text.replace("@services",
                                                                                            services.endsWith(",") ? services.substring(0, services.lastIndexOf(",")) : services);
                                                                                    dialogBuilder.setMessage(failure_services_text);
                                                                                    dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_ok), new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            Toast.makeText(getActivity(),
                                                                                                    getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                                            Intent intent = new Intent(getActivity(), router.class);
                                                                                            getActivity().startActivity(intent);
                                                                                            getActivity().finish();
                                                                                        }
                                                                                    });
                                                                                    AlertDialog dialog = dialogBuilder.create();
                                                                                    dialog.setCancelable(false);
                                                                                    dialog.setCanceledOnTouchOutside(false);
                                                                                    dialog.show();
                                                                                } else {
                                                                                    Toast.makeText(getActivity(),
                                                                                            getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                                    Intent intent = new Intent(getActivity(), router.class);
                                                                                    getActivity().startActivity(intent);
                                                                                    getActivity().finish();
                                                                                }
                                                                            } else
                                                                                Toast.makeText(getActivity(),
                                                                                        object.getString("error_description"), Toast.LENGTH_LONG).show();
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }, true, true).execute();
                                                            } else if (failure_services != null && failure_services.length() > 0) {
                                                                // The failure list dialog when no suggestion request
                                                                // is needed.
                                                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                                                dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                                                String failure_services_text = getActivity().getResources().getString(R.string.summary_page_failure_services);
                                                                String services = "";
                                                                for (int i = 0; i < failure_services.length(); i++)
                                                                    services += failure_services.getString(i) + ",";
                                                                failure_services_text = failure_services_text.replace("@services",
                                                                        services.endsWith(",") ? services.substring(0, services.lastIndexOf(",")) : services);
                                                                dialogBuilder.setMessage(failure_services_text);
                                                                dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_ok), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        Toast.makeText(getActivity(),
                                                                                getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                        Intent intent = new Intent(getActivity(), router.class);
                                                                        getActivity().startActivity(intent);
                                                                        getActivity().finish();
                                                                    }
                                                                });
                                                                AlertDialog dialog = dialogBuilder.create();
                                                                dialog.setCancelable(false);
                                                                dialog.setCanceledOnTouchOutside(false);
                                                                dialog.show();
                                                            } else {
                                                                // Plain success returns to router.
                                                                Toast.makeText(getActivity(),
                                                                        getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                                                Intent intent = new Intent(getActivity(), router.class);
                                                                getActivity().startActivity(intent);
                                                                getActivity().finish();
                                                            }
                                                        } else if (object.getString("error_code").equals("-5"))
                                                            Toast.makeText(getActivity(),
                                                                    getActivity().getResources().getString(R.string.summary_page_subscription_exists), Toast.LENGTH_LONG).show();
                                                        else if (object.getString("error_code").equals("-13")) {
                                                            // For "-13" the login flag is cleared and login
                                                            // opens immediately. On this path no attempt update
                                                            // is sent for "-5" or "-13".
                                                            Toast.makeText(getActivity(),
                                                                    getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                                            editor.putBoolean("isLoggedIn", false);
                                                            editor.commit();
                                                            Intent intent = new Intent(getActivity(), login.class);
                                                            getActivity().startActivity(intent);
                                                            getActivity().finish();
                                                        } else
                                                            Toast.makeText(getActivity(),
                                                                    object.getString("error_description"), Toast.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        // A parse failure shows server_error.
                                                        e.printStackTrace();
                                                        Toast.makeText(getActivity(),
                                                                getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, true, true).execute();
                                        }
                                    }
                                });
                        dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.summary_page_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                        dialog.show();

                    } else {
                        // Same gift confirmation as the chooser path, with the recipient taken
                        // from the receiver preference.
                        final String to_msisdn = sp.getString("receiver", "");
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                        String text = getActivity().getResources().getString(R.string.summary_page_gift_confirmation);
                        text = text.replace("@msisdn", to_msisdn);
                        dialogBuilder.setMessage(loanAmount > 0 ?
                                text.replace("@loan",
                                        getActivity().getResources().getString(R.string.summary_page_loan_confirmation).
                                                replace("@value", ServiceSettings.getInstance().getSettingValue("CURRENCY") + loanAmount)) :
                                text.replace("@loan", ""));
                        final Double finalLoanAmount1 = loanAmount;
                        dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Same gift request as the chooser path: the full
                                            // cost, an optional loan_amount and auto_renew.
                                            String url = "http://203.0.113.10:8080/UPlanApi" + "/GiftPlans/SendGiftPlan?" +
                                                    "source=mobileapp&" +
                                                    "user_token=" + sp.getString("user_token", "") + "&" +
                                                    "from_msisdn=" + sp.getString("msisdn", "") + "&" +
                                                    "to_msisdn=" + to_msisdn + "&" +
                                                    "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                    "package_cost=" + PackageSelected.getPackageCost() + "&" +
                                                    "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                    "package_values=" + finalCategoryValues + "&" +
                                                    "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + (finalLoanAmount1 > 0 ?
                                                    ("&" + "loan_amount=" + String.valueOf(finalLoanAmount1)) : "") + "&" + "auto_renew=" + (autoRenew ? "1" : "0");
                                            new SendHTTP(url,
                                                    API_FUNCTION.SEND_GIFT_PLAN, getActivity(), new OnTaskCompleted() {
                                                @Override
                                                public void onTaskCompleted(String result) {
                                                    try {
                                                        JSONObject object = new JSONObject(result);
                                                        // Only error_code "0" counts as success, and it
                                                        // leads to router.
                                                        if (object.getString("error_code").equals("0")) {
                                                            Toast.makeText(getActivity(),
                                                                    getActivity().getResources().getString(R.string.summary_page_gift_success_confirm), Toast.LENGTH_LONG).show();
                                                            Intent intent = new Intent(getActivity(), router.class);
                                                            getActivity().startActivity(intent);
                                                            getActivity().finish();
                                                        } else
                                                            Toast.makeText(getActivity(),
                                                                    getActivity().getResources().getString(R.string.summary_page_gift_failed), Toast.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity(),
                                                                "Exception occured" + ",Please Try Again Later", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, true, true).execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    }
                }
            }
        });
        // The gift panel starts hidden. The two posted Runnables measure heights once the first
        // layout has run.
        giftLayout.setVisibility(View.GONE);
        summaryLayout.post(new Runnable() {
            @Override
            public void run() {
                // Measured after layout, since getHeight() would return 0 if read directly inside
                // onCreateView.
                summaryHeight = summaryLayout.getHeight();
            }
        });
        giftLayout.post(new Runnable() {
            @Override
            public void run() {
                // Half the activate panel's height. For example, a height of 200 px adds 100 px to
                // the summary when the gift panel opens.
                inputGiftHeight = activateLayout.getHeight() / 2;
            }
        });
        // Slides the activate panel out to the left and the gift panel in from the right, each
        // over 500 ms, and resizes summaryLayout between summaryHeight and summaryHeight +
        // inputGiftHeight.
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves by the activate panel's full width, then hides it when the animation ends
                // so it cannot be tapped.
                final TranslateAnimation animation = new TranslateAnimation(0, -activateLayout.getWidth(),
                        0, 0);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        activateLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                activateLayout.startAnimation(animation);
                // giftLayout becomes visible only when its slide starts, so it is not seen sitting
                // in place before the animation.
                final TranslateAnimation animation2 = new TranslateAnimation(
                        activateLayout.getWidth(), 0, 0, 0);
                animation2.setDuration(500);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        giftLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                giftLayout.startAnimation(animation2);
                // The ResizeAnimation arguments are in the opposite order to those in the cancel
                // listener.
                ResizeAnimation resizeAnimation = new ResizeAnimation(summaryLayout, summaryHeight + inputGiftHeight, summaryHeight);
                resizeAnimation.setDuration(500);
                summaryLayout.startAnimation(resizeAnimation);
            }
        });
        // Reverses the gift animation: the activate panel slides back, the gift panel slides out
        // and is hidden when that ends, and the summary size is restored.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TranslateAnimation animation = new TranslateAnimation(-activateLayout.getWidth(), 0,
                        0, 0);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        activateLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                activateLayout.startAnimation(animation);
                // Uses giftLayout's own width for the slide-out distance.
                final TranslateAnimation animation2 = new TranslateAnimation(
                        0, giftLayout.getWidth(), 0, 0);
                animation2.setDuration(500);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        giftLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                giftLayout.startAnimation(animation2);
                ResizeAnimation resizeAnimation = new ResizeAnimation(summaryLayout, summaryHeight, summaryHeight + inputGiftHeight);
                resizeAnimation.setDuration(500);
                summaryLayout.startAnimation(resizeAnimation);
                // Clears the typed or picked number so a later gift starts empty.
                contactMsisdnText.setText("");
            }
        });
        chooseContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the contacts app to pick a phone entry. The result returns with request
                // code 300, and onActivityResult reads its NUMBER.
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, 300);
            }
        });

        sendGifteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recipient is taken from the field as typed, with no trimming or format
                // check.
                final String to_msisdn = contactMsisdnText.getText().toString();
                if (!to_msisdn.equals("")) {
                    // An empty recipient is refused first, then a package cost of exactly 0 shows
                    // summary_page_empty_gift instead of a confirmation.
                    if (PackageSelected.getPackageCost() != 0) {
                        // Uses the same loan-tier logic as the activate button. The tier is added
                        // to the confirmation and to the request when above 0.
                        Double loanAmount = creditLoanFor(PackageSelected);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                        String text = getActivity().getResources().getString(R.string.summary_page_gift_confirmation);
                        text = text.replace("@msisdn", to_msisdn);
                        dialogBuilder.setMessage(loanAmount > 0 ?
                                text.replace("@loan",
                                        getActivity().getResources().getString(R.string.summary_page_loan_confirmation).
                                                replace("@value", ServiceSettings.getInstance().getSettingValue("CURRENCY") + loanAmount)) :
                                text.replace("@loan", ""));
                        final Double finalLoanAmount1 = loanAmount;
                        dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // This gift URL encodes to_msisdn and sends no
                                            // auto_renew parameter, unlike the activate button's
                                            // gift branch.
                                            String url = "http://203.0.113.10:8080/UPlanApi" + "/GiftPlans/SendGiftPlan?" +
                                                    "source=mobileapp&" +
                                                    "user_token=" + sp.getString("user_token", "") + "&" +
                                                    "from_msisdn=" + sp.getString("msisdn", "") + "&" +
                                                    "to_msisdn=" + URLEncoder.encode(to_msisdn, "UTF-8") + "&" +
                                                    "package_name=" + URLEncoder.encode(PackageSelected.getPackageName(), "UTF-8") + "&" +
                                                    "package_cost=" + PackageSelected.getPackageCost() + "&" +
                                                    "package_categories=" + URLEncoder.encode(finalCategoryNames, "UTF-8") + "&" +
                                                    "package_values=" + finalCategoryValues + "&" +
                                                    "add_on_services=" + URLEncoder.encode(addOnServices, "UTF-8") + (finalLoanAmount1 > 0 ?
                                                    ("&" + "loan_amount=" + String.valueOf(finalLoanAmount1)) : "");
                                            new SendHTTP(url,
                                                    API_FUNCTION.SEND_GIFT_PLAN, getActivity(), new OnTaskCompleted() {
                                                @Override
                                                public void onTaskCompleted(String result) {
                                                    try {
                                                        JSONObject object = new JSONObject(result);
                                                        // On success the gift toast shows and router opens.
                                                        // Otherwise the generic failure text is shown.
                                                        if (object.getString("error_code").equals("0")) {
                                                            Toast.makeText(getActivity(),
                                                                    getActivity().getResources().getString(R.string.summary_page_gift_success_confirm), Toast.LENGTH_LONG).show();
                                                            Intent intent = new Intent(getActivity(), router.class);
                                                            getActivity().startActivity(intent);
                                                            getActivity().finish();
                                                        } else
                                                            Toast.makeText(getActivity(),
                                                                    getActivity().getResources().getString(R.string.summary_page_gift_failed), Toast.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity(),
                                                                "Exception occured" + ",Please Try Again Later", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, true, true).execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    } else {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.summary_page_empty_gift), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.summary_page_enter_recipient), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    /** The credit loan tier that covers what the balance lacks of the package's cost; 0.0 when the balance covers it. */
    private Double creditLoanFor(Models.Package PackageSelected) {
        // Starts at 0.0, which is returned when the balance covers the cost or the tier list is
        // empty.
        Double loanAmount = 0.0;
        // Pick the credit loan tier that covers the missing balance
        if (Double.valueOf(PackageSelected.getPackageCost()) >
                Double.valueOf(ServiceSettings.getInstance().getBalance())) {
            // The shortfall. For example, cost 10 and balance 6.5 give 3.5.
            Double deducted = Double.valueOf(PackageSelected.getPackageCost())
                    - Double.valueOf(ServiceSettings.getInstance().getBalance());
            // The range checks only work when the tier list is in descending order. Tier i is
            // chosen when the shortfall is at most tier i and above tier i+1. Example: tiers [10,
            // 5, 2] and shortfall 3.5 skip 10 (3.5 is not above 5) and choose 5.
            for (int i = 0; i < ServiceSettings.getInstance().getCreditLoanList().size(); i++) {
                // At the last index the last tier is taken without a comparison. For example,
                // shortfall 1 with [10, 5, 2] gives 2, and a one-element list always gives its
                // only tier.
                if (i == ServiceSettings.getInstance().getCreditLoanList().size() - 1) {
                    loanAmount = ServiceSettings.getInstance().getCreditLoanList().get(i);
                    break;
                } else if (deducted <= ServiceSettings.getInstance().getCreditLoanList().get(i) &&
                        deducted > ServiceSettings.getInstance().getCreditLoanList().get(i + 1)) {
                    loanAmount = ServiceSettings.getInstance().getCreditLoanList().get(i);
                    break;
                }
            }
        }
        // Returned boxed. Callers compare it with > 0 to decide whether loan text and loan_amount
        // are added.
        return loanAmount;
    }

    /**
     * Handles two kinds of result: the contact pick fills the gift number, and the return from the
     * webview starts the transaction status check. Any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 100 and 300 share the contact handling. 400 breaks out to the status check, and
        // every other code returns.
        switch (requestCode) {
            case 100:
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    // data.getData() is the URI of the picked phone row. Only its NUMBER column is
                    // requested.
                    Uri contactData = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor c = getActivity().getContentResolver().query(contactData, projection, null, null, null);
                    // A null cursor or empty result leaves the field unchanged.
                    if (c != null && c.moveToFirst()) {
                        String phone_number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Removes spaces, dashes and square brackets. For example, "12 34-56"
                        // becomes "123456". Other characters such as a leading + are kept.
                        phone_number = phone_number.replaceAll(" ", "").replaceAll("-", "").
                                replaceAll("\\[", "").replaceAll("\\]", "");
                        contactMsisdnText.setText(phone_number);
                    }
                    // The cursor is closed whenever it was opened, whether or not a row was read.
                    if (c != null)
                        c.close();
                }
                // Returns so a contact pick never triggers the status check below.
                return;
            case 400:
                // Falls through to the status check whatever resultCode the webview returned, so
                // the server's status decides the outcome.
                break;
            default:
                return;
        }

        // Checks the transaction stored when mobile money started. Nothing is retried, and the
        // reply is handled once.
        String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/CheckMobileMoneyTransaction?" +
                "source=mobileapp&" +
                "user_token=" + sp.getString("user_token", "") + "&" +
                "transaction_id=" + transactionID;
        new SendHTTP(url, API_FUNCTION.CHECK_TRANSACTION_STATUS, getActivity(), new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A non-zero error_code shows the server's description and keeps the page
                    // open.
                    if (object.getString("error_code").equals("0")) {
                        // Status is compared in lower case: success, fail and pending each have a
                        // branch, and any other status leaves the page with no message.
                        if (object.getString("status").toLowerCase().equals("success")) {
                            String failure_services = null;
                            if (!object.isNull("failure_services"))
                                failure_services = object.getString("failure_services");
                            if (failure_services != null && !failure_services.equals("")) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                String failure_services_text = getActivity().getResources().getString(R.string.summary_page_failure_services);
                                // The failure text gets the server's list in place of @services.
                                dialogBuilder.setMessage(failure_services_text.replace("@services", failure_services));
                                dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.settings_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The success text depends on whether the purchase was a
                                        // gift.
                                        if (MainActivity.isGift)
                                            Toast.makeText(getActivity(),
                                                    getActivity().getResources().getString(R.string.summary_page_gift_success_confirm), Toast.LENGTH_LONG).show();
                                        else
                                            Toast.makeText(getActivity(),
                                                    getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                        // The plan flow reports SUCCESS and leaves only when that
                                        // update replies. The step flow moves on to router
                                        // immediately.
                                        if (!withSteps) {
                                            String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                                    "source=mobileapp&" +
                                                    "attempt_id=" + my_plan_attempt_id + "&" +
                                                    "user_token=" + sp.getString("user_token", "") + "&" +
                                                    "status=SUCCESS";
                                            new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                                @Override
                                                public void onTaskCompleted(String result) {
                                                    Intent intent = new Intent(getActivity(), router.class);
                                                    getActivity().startActivity(intent);
                                                    getActivity().finish();
                                                }
                                            }, false, false).execute();
                                        } else {
                                            Intent intent = new Intent(getActivity(), router.class);
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        }
                                    }
                                });
                                AlertDialog dialog = dialogBuilder.create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } else {
                                // Success without a failure list uses the same
                                // gift-or-subscription toast and the same SUCCESS report in the
                                // plan flow.
                                if (MainActivity.isGift)
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.summary_page_gift_success_confirm), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.summary_page_subscription_success), Toast.LENGTH_LONG).show();
                                if (!withSteps) {
                                    String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                            "source=mobileapp&" +
                                            "attempt_id=" + my_plan_attempt_id + "&" +
                                            "user_token=" + sp.getString("user_token", "") + "&" +
                                            "status=SUCCESS";
                                    new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                        @Override
                                        public void onTaskCompleted(String result) {
                                            Intent intent = new Intent(getActivity(), router.class);
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        }
                                    }, false, false).execute();
                                } else {
                                    Intent intent = new Intent(getActivity(), router.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                }
                            }
                        } else if (object.getString("status").toLowerCase().equals("fail")) {
                            // On fail, the gift or transaction failure text is shown. In the plan
                            // flow the attempt is reported as FAIL before leaving.
                            if (MainActivity.isGift)
                                Toast.makeText(getActivity(),
                                        getActivity().getResources().getString(R.string.summary_page_gift_failed), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getActivity(),
                                        getActivity().getResources().getString(R.string.summary_page_transaction_failed), Toast.LENGTH_LONG).show();
                            if (!withSteps) {
                                String url = "http://203.0.113.10:8080/UPlanApi" + "/SubscriptionAttempts/UpdateMyPlansAttempt?" +
                                        "source=mobileapp&" +
                                        "attempt_id=" + my_plan_attempt_id + "&" +
                                        "user_token=" + sp.getString("user_token", "") + "&" +
                                        "status=FAIL";
                                new SendHTTP(url, API_FUNCTION.UPDATE_MY_PLANS_ATTEMPT, getActivity(), new OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(String result) {
                                        Intent intent = new Intent(getActivity(), router.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    }
                                }, false, false).execute();
                            } else {
                                Intent intent = new Intent(getActivity(), router.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        } else if (object.getString("status").toLowerCase().equals("pending")) {
                            // A pending status shows a message and returns to router without
                            // updating the attempt.
                            Toast.makeText(getActivity(),
                                    getActivity().getResources().getString(R.string.summary_page_transaction_pending), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getActivity(), router.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }
                    } else
                        Toast.makeText(getActivity(),
                                object.getString("error_description"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // A malformed status reply is only printed, and the user stays on this page.
                    e.printStackTrace();
                }
            }
        }, false, false).execute();
    }

    /**
     * Formats the current time with this pattern in the default locale and time zone.
     */
    private String getCurrentDate() {
        Date now = new Date(System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(now);
    }

    /**
     * Adds the package duration to the current time. Type "day" adds days, and any other type adds
     * months. Example: duration 7 with type day adds seven days. For months, Calendar moves a day
     * 31 back to the target month's last day.
     */
    private String getExpiryDate(Models.Package PackageSelected) {
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // getDurationType() is compared case-sensitively, so only the exact string "day" counts as
        // days.
        if (PackageSelected.getDurationType().equals("day"))
            cal.add(Calendar.DAY_OF_MONTH, PackageSelected.getPackageDuration());
        else
            cal.add(Calendar.MONTH, PackageSelected.getPackageDuration());
        // Uses the same pattern as getCurrentDate, so the two strings can be compared as text.
        return dateFormat.format(cal.getTime());
    }
}

/*
 * Shows the user's main and loan balances and a list of plans merged from subscription boosters
 * and suggested plans, all read from the ServiceSettings singleton and the "uplan_variables"
 * preferences. Tapping a booster buys it either from the main balance, after a confirmation and a
 * local balance check, or through mobile money. The mobile money path registers a transaction,
 * sends an order and opens a payment web page for result code 400. Other packages open
 * summary_page. The transactionID field links the mobile money flow to onActivityResult, which
 * asks the server for that transaction's status, and the field is saved across recreation.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.MyPlansAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnItemClickListener;
import Interfaces.OnTaskCompleted;

import Models.BoosterObject;
import Models.Category;
import Models.Package;
import Models.SendHTTP;
import Models.ServiceSettings;
import Models.SubscriptionInfo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.Activities.webview;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link my_plans#newInstance} factory method to
 * create an instance of this fragment.
 */
public class my_plans extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copies of the two argument strings, set in onCreate only when an arguments bundle exists;
     * otherwise they stay null.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Root view inflated in onCreateView; the same object is returned from it, including on the
     * early-return path.
     */
    private View view;

    //============== UI Components ===================
    private TextView balanceText;
    /**
     * Filled once in onCreateView from ServiceSettings; nothing in this fragment updates them
     * afterwards.
     */
    private TextView balanceValueText;
    private TextView loanText;
    private TextView loanValue;
    /**
     * Vertical list backed by a MyPlansAdapter over the merged booster and suggested-plan
     * packages.
     */
    private RecyclerView plans_list;
    private RecyclerView.LayoutManager layoutManager;

    //================ Variables =======================
    private Long transactionID;

    /**
     * Android recreates fragments through this no-argument constructor, so any parameters must
     * travel in the arguments bundle set by newInstance.
     */
    public my_plans() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment my_plans.
     */
    public static my_plans newInstance(String param1, String param2) {
        // For example, newInstance("a", "b") returns a fragment whose arguments hold param1="a"
        // and param2="b", which onCreate then copies into the fields.
        my_plans fragment = new my_plans();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // onSaveInstanceState stores a Long under the same key, so the cast matches; a saved null
        // comes back as null.
        if (savedInstanceState != null) // the transaction paid on the web page outlives a recreation
            transactionID = (Long) savedInstanceState.getSerializable("transactionID");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate. A null ID, meaning no mobile money payment
        // was started yet, is stored as null.
        outState.putSerializable("transactionID", transactionID);
    }

    /**
     * Builds the balance header and the plan list. If there are no suggested plans, it launches
     * the router activity, finishes the host and returns before any adapter is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_my_plans, container, false);

        //================== Fonts =========================
        final Typeface AntonFont  = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Anton-Regular.ttf");
        // Both fonts are loaded from assets on every view creation. AntonFont is final because the
        // payment dialog built in the click listener reuses it.
        Typeface NunitoSans = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/NunitoSans-Regular.ttf");

        //=============== Preferences =======================
        final SharedPreferences prefs = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);

        //=============== UI Components =====================
        balanceText = (TextView) view.findViewById(R.id.my_plan_balance_text);
        balanceValueText = (TextView) view.findViewById(R.id.my_plan_balance_value_text);
        loanText = (TextView) view.findViewById(R.id.my_plan_loan_text);
        loanValue = (TextView) view.findViewById(R.id.my_plan_loan_value_text);
        plans_list = (RecyclerView) view.findViewById(R.id.my_plan_plans_list);

        //================ Layout Manager =========================
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Vertical and not reversed, so the first package in the list appears at the top.
        plans_list.setLayoutManager(layoutManager);

        //================= Fonts Injection ========================
        balanceText.setTypeface(AntonFont);
        balanceValueText.setTypeface(AntonFont);
        loanText.setTypeface(NunitoSans);
        loanValue.setTypeface(AntonFont);

        //================= Balance and Loan Settings ==============
        String balance = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getBalance();
        // The currency setting is prepended with no separator; for example, CURRENCY "USD" and
        // balance "5" display as "USD5". The loan value below uses the same pattern.
        balanceValueText.setText(balance);
        String loanBalance = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getLoanBalance();
        loanValue.setText(loanBalance);

        // Looked up in the host activity rather than in this fragment's view, because it is the
        // container whose id the non-booster branch replaces with summary_page. It is final so the
        // click listener can capture it.
        final FrameLayout fragmentsContainer = (FrameLayout) getActivity().findViewById(R.id.main_activity_fragments_container);

        // Subscription boosters are added first and suggested plans after them, so boosters always
        // lead the list.
        List<Package> list = new ArrayList<>();
        // Each booster of each subscription becomes its own Package. It takes the booster's id but
        // the parent subscription's name, duration and duration type.
        if(prefs.getBoolean("hasSubscription", false)){
            for(SubscriptionInfo info : ServiceSettings.getInstance().getSubscriptionInfo()) {
                for (BoosterObject obj : info.getListOfBoosters()) {
                    Package aPackage = new Package(obj.getId(), info.getSubscription_package().getPackageName(), info.getSubscription_package().getPackageDuration(),
                            info.getSubscription_package().getDurationType());
                    List<Category> categorys = new ArrayList<>();
                    // Each booster package gets exactly one category, with id 0, the booster's
                    // category name used twice and its unit. The confirmation dialog later depends
                    // on this by reading only get(0). Integer.valueOf throws NumberFormatException
                    // if the booster value is not a whole number.
                    Category category = new Category(0, obj.getCategoryName(), obj.getCategoryName(), obj.getCategoryUnit());
                    category.setTotalValue(Integer.valueOf(obj.getValue()));
                    categorys.add(category);
                    aPackage.setListOfCategories(categorys);
                    // Double.valueOf parses the cost string, for example "2.5" becomes 2.5. The
                    // "booster" type is what sends a tap on this item into the booster purchase
                    // branch.
                    aPackage.setPackageCost(Double.valueOf(obj.getCost()));
                    aPackage.setPackageType("booster");

                    list.add(aPackage);
                }
            }
        }

        // A null or empty suggested-plan list sends the user to the router activity and finishes
        // the host. The boosters collected above are discarded and no adapter is set.
        if(ServiceSettings.getInstance().getListOfSuggestedPlans() == null || ServiceSettings.getInstance().getListOfSuggestedPlans().size() == 0){
            startActivity(new Intent(getActivity(), router.class));
            getActivity().finish();
            return view;
        }

        // Without a subscription, booster-type suggested plans are dropped. For example, suggested
        // [A type "bundle", B type "booster"] gives [A] without a subscription, and the
        // subscription boosters followed by [A, B] with one.
        for(Package p : ServiceSettings.getInstance().getListOfSuggestedPlans()){
            if(prefs.getBoolean("hasSubscription", false) || !p.getPackageType().equals("booster"))
                list.add(p);
        }

        //=============== Suggested plans List ================
        MyPlansAdapter adapter = new MyPlansAdapter(list, getActivity(), new OnItemClickListener() {
            @Override
            public void onItemClick(final Package item) {
                if(item.getPackageType().equals("booster")){
                    // Show custom dialog to select payment method [Main Balance - MobileMoney - Cancel]
                    if(ServiceSettings.getInstance().getSettingValue("MOBILE_MONEY_ENABLE").equals("1")) {
                        // The custom layout supplies the title and three buttons. It is inflated
                        // with a null parent because the dialog hosts it.
                        View view = getActivity().getLayoutInflater().inflate(R.layout.payment_method_dailog, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setView(view);

                        //====================== UI Components ====================
                        TextView title = (TextView) view.findViewById(R.id.payment_method_text);
                        Button mainBalanceButton = (Button) view.findViewById(R.id.payment_method_main_balance_button);
                        Button mobileMoneyButton = (Button) view.findViewById(R.id.payment_method_mobile_money_button);
                        Button cancelButton = (Button) view.findViewById(R.id.payment_method_cancel_button);

                        //================== Fonts Injection ====================
                        title.setTypeface(AntonFont);
                        mainBalanceButton.setTypeface(AntonFont);
                        mobileMoneyButton.setTypeface(AntonFont);
                        cancelButton.setTypeface(AntonFont);

                        //================= UI Components Settings ================
                        title.setText(getActivity().getString(R.string.my_plan_booster_payment_method_text));

                        // The dialog is created before the listeners are attached so that every
                        // button can dismiss it.
                        final AlertDialog dialog = builder.create();
                        //=============== OnClick listeners ========================
                        mainBalanceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The method dialog is closed first, then a separate confirmation
                                // dialog is shown.
                                dialog.dismiss();
                                // Show summary dialog box with booster details
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                                // Placeholders in the template are replaced from the item. For
                                // example, value 500, unit "MB", cost 2.0 and CURRENCY "USD" give
                                // "500", "MB" and "2.0USD".
                                builder.setMessage(getActivity().getResources().getString(R.string.my_plan_booster_confirmation)
                                        .replace("@value", String.valueOf(item.getListOfCategories().get(0).getTotalValue()))
                                        .replace("@unit", item.getListOfCategories().get(0).getCategoryUnit())
                                        .replace("@cost", String.valueOf(item.getPackageCost()) + ServiceSettings.getInstance().getSettingValue("CURRENCY")));

                                // "Yes" runs the local affordability check and then the
                                // add-booster request; no request is sent unless the check passes.
                                builder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Buy booster using Main Balance if User has enough Balance.
                                        if(item.getPackageCost() > Double.valueOf(ServiceSettings.getInstance().getBalance()) + Double.valueOf(ServiceSettings.getInstance().getLoanBalance())){
                                            // Reached when the cost exceeds main plus loan balance
                                            // combined. For example, with cost 3.0, balance 1.5
                                            // and loan 1.0, 3.0 > 2.5 shows the failure toast and
                                            // stops.
                                            Toast.makeText(getActivity(), getString(R.string.main_balance_payment_fail), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // The token and msisdn come from preferences (empty string
                                        // if absent), and booster_id is the package id, which for
                                        // subscription boosters is the booster object's id.
                                        String url = "http://203.0.113.10:8080/ApliUPlan/Subscriptions/AddBoosterSubscription?source=mobileapp&" +
                                                "user_token=" + prefs.getString("user_token", "") + "&msisdn=" + prefs.getString("msisdn", "") + "&booster_id=" + item.getPackageID();
                                        // The callback receives the raw response text and parses
                                        // it as JSON. Any parse failure or missing key lands in
                                        // the catch and shows the server error toast.
                                        SendHTTP http = new SendHTTP(url, API_FUNCTION.ADD_BOOSTER, getActivity(), new OnTaskCompleted() {
                                            @Override
                                            public void onTaskCompleted(String result) {
                                                try{
                                                    JSONObject response = new JSONObject(result);
                                                    // error_code is compared as the string "0".
                                                    // org.json's getString also returns "0" when the
                                                    // server sends the number 0.
                                                    if(response.getString("error_code").equals("0")){
                                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.my_plan_booster_succcess), Toast.LENGTH_LONG).show();
                                                        // On success the router activity is started and the
                                                        // host activity finishes, so the user leaves this
                                                        // screen.
                                                        Intent router = new Intent(getActivity(), router.class);
                                                        startActivity(router);
                                                        getActivity().finish();
                                                    }else{
                                                        Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                    }

                                                }catch (Exception e){
                                                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }, true, true);
                                        // Nothing is sent until execute() is called on the
                                        // configured request.
                                        http.execute();
                                    }
                                });
                                // "No" only closes the confirmation; nothing is sent.
                                builder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });

                                builder.create().show();
                            }
                        });
                        // Mobile money runs a chain of three steps: register a transaction, send
                        // an order carrying its id, then open the returned payment URL.
                        mobileMoneyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The method dialog is dismissed before the first request, so the
                                // rest of the chain depends only on the callbacks.
                                dialog.dismiss();
                                // Register Mobile Money transaction and redirect user to the payment web page
                                String url = "http://203.0.113.10:8080/ApliUPlan/SubscriptionAttempts/AddMobileMoneyTransaction?source=mobileapp&msisdn="
                                        + prefs.getString("msisdn", "") + "&user_token=" +
                                        prefs.getString("user_token", "") + "&amount=" + String.valueOf(item.getPackageCost()) + "&service_type=BOOSTER&booster_id=" + item.getPackageID();
                                // The registration request carries the amount and booster id. Its
                                // response is expected to contain the transaction_id used by the
                                // later steps.
                                SendHTTP http = new SendHTTP(url, API_FUNCTION.ADD_MOBILE_MONEY_TRANSACTION, getActivity(), new OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(String result) {
                                        try {
                                            JSONObject response = new JSONObject(result);
                                            // Here error_code is read with getInt, which org.json
                                            // also accepts when the value is the text "0".
                                            if(response.getInt("error_code") == 0){
                                                // The transaction is registered, send the order request to the mobile money service
                                                // Get Transaction ID
                                                transactionID = response.getLong("transaction_id");
                                                // transactionID is stored in the field before the
                                                // order is sent, so both onSaveInstanceState and the
                                                // status check in onActivityResult can read it.
                                                try{
                                                    // The order body holds orderNumber, amount and
                                                    // orderDetails. orderDetails is the item array
                                                    // serialized to a string, for example
                                                    // "[{\"item_name\":\"Daily\",\"unit_count\":\"1\"}]",
                                                    // not a nested array.
                                                    JSONObject order = new JSONObject();
                                                    order.put("orderNumber",transactionID);
                                                    order.put("amount", item.getPackageCost());
                                                    JSONArray arr = new JSONArray();
                                                    JSONObject item1 = new JSONObject();
                                                    item1.put("item_name", item.getPackageName());
                                                    item1.put("unit_count", "1");
                                                    arr.put(item1);
                                                    order.put("orderDetails", arr.toString());

                                                    // The second request sends the order as its body, so
                                                    // setBody must run before execute below.
                                                    SendHTTP http = new SendHTTP("http://203.0.113.10:8080/ApliUplanThirdParty/EcoNet/mobile_money_request", API_FUNCTION.SEND_MOBILE_MONEY
                                                            , getActivity(), new OnTaskCompleted() {
                                                        @Override
                                                        public void onTaskCompleted(String result) {
                                                            try {
                                                                JSONObject response = new JSONObject(result);
                                                                // This response reports success through "code", not
                                                                // "error_code". The payment URL comes from data.URL.
                                                                if (response.getInt("code") == 0) {
                                                                    JSONObject data = response.getJSONObject("data");
                                                                    Intent ecocashIntent = new Intent(getActivity(), webview.class);
                                                                    // replaceAll removes every double quote, so a value
                                                                    // sent wrapped in quotes is passed to the webview
                                                                    // without them.
                                                                    ecocashIntent.putExtra("url", data.getString("URL").replaceAll("\"", ""));
                                                                    // Starting the web page through the fragment routes
                                                                    // the result back to this fragment's
                                                                    // onActivityResult with request code 400.
                                                                    startActivityForResult(ecocashIntent, 400);
                                                                    // Overrides the transition so the web page slides in
                                                                    // vertically.
                                                                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                                                }else{
                                                                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }, true, true);
                                                    // The body must be set before execute so the order
                                                    // JSON goes with the request.
                                                    http.setBody(order.toString());
                                                    http.execute();
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                }
                                            }else{
                                                // A non-zero registration code stops the chain
                                                // before any order is sent.
                                                Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, true, true);
                                http.execute();
                            }
                        });
                        // Cancel only closes the method dialog; nothing is sent.
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        // The dialog is shown only after all three listeners are attached.
                        dialog.show();
                    }else {
                        // show summary dialog box with booster details
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                        builder.setMessage(getActivity().getResources().getString(R.string.my_plan_booster_confirmation)
                                .replace("@value", String.valueOf(item.getListOfCategories().get(0).getTotalValue()))
                                .replace("@unit", item.getListOfCategories().get(0).getCategoryUnit())
                                .replace("@cost", String.valueOf(item.getPackageCost()) + ServiceSettings.getInstance().getSettingValue("CURRENCY")));

                        builder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same local rule as the main-balance path: the cost must not
                                // exceed main plus loan balance.
                                if (item.getPackageCost() > Double.valueOf(ServiceSettings.getInstance().getBalance()) + Double.valueOf(ServiceSettings.getInstance().getLoanBalance())) {
                                    Toast.makeText(getActivity(), getString(R.string.main_balance_payment_fail), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                String url = "http://203.0.113.10:8080/ApliUPlan/Subscriptions/AddBoosterSubscription?source=mobileapp&" +
                                        "user_token=" + prefs.getString("user_token", "") + "&msisdn=" + prefs.getString("msisdn", "") + "&booster_id=" + item.getPackageID();
                                SendHTTP http = new SendHTTP(url, API_FUNCTION.ADD_BOOSTER, getActivity(), new OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(String result) {
                                        try {
                                            JSONObject response = new JSONObject(result);
                                            // Success here restarts through the router silently,
                                            // while failure and parse errors show the server error
                                            // toast.
                                            if (response.getString("error_code").equals("0")) {
                                                Intent router = new Intent(getActivity(), router.class);
                                                startActivity(router);
                                                getActivity().finish();
                                            } else {
                                                Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                            }

                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, true, true);
                                http.execute();
                            }
                        });
                        // "No" only closes the confirmation dialog.
                        builder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        builder.create().show();
                    }

                }else {
                    // A non-booster package is handed over through MainActivity's static setter
                    // before summary_page opens. summary_page runs with steps disabled and
                    // replaces the container.
                    MainActivity.setPackageSelected(item);
                    summary_page fragment = new summary_page();
                    fragment.setWithSteps(false);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(fragmentsContainer.getId(), fragment);
                    // Adding the transaction to the back stack lets Back return to this plan list.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });
        // Attached only on the normal path; the early return above leaves the list without an
        // adapter.
        plans_list.setAdapter(adapter);

        return view;
    }


    /**
     * For request codes 100, 300 and 400, asks the server for the status of the stored
     * transaction. resultCode and data are not read, so the check runs however the web page was
     * closed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences prefs = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        if (requestCode == 100 || requestCode == 300 || requestCode == 400) {
            // transactionID is concatenated directly, so a null value is appended as the text
            // "null".
            String url = "http://203.0.113.10:8080/ApliUPlan/SubscriptionAttempts/CheckMobileMoneyTransaction?source=mobileapp&user_token=" +
                    prefs.getString("user_token", "") + "&transaction_id=" + this.transactionID;
            SendHTTP http = new SendHTTP(url, API_FUNCTION.CHECK_TRANSACTION_STATUS, getActivity(), new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        // Status matching is case-insensitive through toLowerCase, so "SUCCESS"
                        // and "Success" both match. Any other status value shows nothing.
                        if (response.getString("error_code").equals("0")) {
                            if (response.getString("status").toLowerCase().equals("success")) {
                                // A successful payment restarts through the router, the same way a
                                // main-balance booster purchase does.
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.my_plan_booster_succcess), Toast.LENGTH_LONG).show();

                                Intent router = new Intent(getActivity(), router.class);
                                getActivity().startActivity(router);
                                getActivity().finish();
                            } else if (response.getString("status").toLowerCase().equals("fail")) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_transaction_failed), Toast.LENGTH_LONG).show();
                            } else if (response.getString("status").toLowerCase().equals("pending")) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_transaction_pending), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A non-zero error code shows the server's own error_description text
                            // instead of the generic server error.
                            Toast.makeText(getActivity(), response.getString("error_description"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Unlike the other callbacks, parse errors here are only printed and the
                        // user sees no toast.
                        e.printStackTrace();
                    }
                }
            }, false, false);
            // The status request is sent here, once per qualifying activity result.
            http.execute();
        }
    }

}

/*
 * Home screen that shows the account and loan balances and, when the saved hasSubscription flag is
 * true, fetches the user's subscriptions from the server and lists them. Like current_balance, it
 * first sends and clears any pending final step and resets gift mode. It also restyles views owned
 * by the host activity: the header, the gift icon, the navigation menu icons and the three tab
 * layouts. Tapping a subscription builds a current_balance fragment for it and swaps that into the
 * activity's fragment container, keeping the dashboard on the back stack.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.MySubscriptionAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnSubscriptionItemClickListener;
import Interfaces.OnTaskCompleted;

import Models.SendHTTP;
import Models.ServiceSettings;
import Models.SubscriptionInfo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import org.json.JSONObject;

public class dashboard extends Fragment
{
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private View view;
    private TextView Totext, msisdnText,balanceText,balanceValue,loanText,loanValue,no_subscription_text;
    private ImageView headerLogo, addGiftImage;
    private RecyclerView subscriptions_list;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout uplanLayout, accountLayout, currentBalanceLayout;
    private FrameLayout fragmentsContainer;
    private FragmentTransaction fragmentTransaction;

    public dashboard()
    {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the arguments bundle, which onCreate reads back.
     */
    public static dashboard newInstance(String param1, String param2)
    {
        dashboard fragment = new dashboard();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the plain constructor, so the reads
        // are guarded.
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("uplan_variables",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Same pending-step handoff as current_balance: the step is sent once with the saved
        // msisdn and token, then cleared and committed so it is not sent again.
        if(!sharedPreferences.getString("final_step","").equals(""))
        {
            ServiceSettings.getInstance().sendFinalStep(getActivity(),sharedPreferences.getString("msisdn",""),sharedPreferences.getString("final_step",""),sharedPreferences.getString("user_token",""));
            editor.putString("final_step","");
            editor.commit();
        }

        // Clearing receiver and resetting isGift takes the app out of gift mode each time the
        // dashboard is built.
        editor.putString("receiver","");
        editor.commit();
        MainActivity.isGift = false;

        // These views belong to the activity layout, not this fragment's, so they are found
        // through getActivity() and keep the state set here after the fragment is replaced; the
        // dashboard hides the gift icon.
        addGiftImage = (ImageView) getActivity().findViewById(R.id.gift_logo);
        addGiftImage.setVisibility(View.INVISIBLE);

        // Defaults to false when the flag was never saved, which shows the no-subscription text
        // and makes no network call.
        boolean hasSubscription = sharedPreferences.getBoolean("hasSubscription",false);

        Typeface typefaceRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Anton-Regular.ttf");
        Typeface customTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/NunitoSans-Regular.ttf");

        Totext = (TextView) getActivity().findViewById(R.id.header_to);
        msisdnText = (TextView) getActivity().findViewById(R.id.header_msisdn);
        headerLogo = (ImageView) getActivity().findViewById(R.id.header_logo);

        Totext.setTypeface(typefaceRegular);
        msisdnText.setTypeface(typefaceRegular);

        // In the header only the logo is visible on this screen; the To label and the number are
        // hidden.
        Totext.setVisibility(View.INVISIBLE);
        msisdnText.setVisibility(View.INVISIBLE);

        headerLogo.setVisibility(View.VISIBLE);

        String msisdn = sharedPreferences.getString("msisdn","");

        no_subscription_text = view.findViewById(R.id.dashboard_no_subscription_text);
        balanceText = view.findViewById(R.id.dashboard_balance_text);
        balanceValue = view.findViewById(R.id.dashboard_balance_value_text);
        loanText = view.findViewById(R.id.dashboard_loan_text);
        loanValue = view.findViewById(R.id.dashboard_loan_value_text);
        uplanLayout = getActivity().findViewById(R.id.u_plan_layout);
        accountLayout = getActivity().findViewById(R.id.account_layout);
        currentBalanceLayout = getActivity().findViewById(R.id.current_balance_layout);
        subscriptions_list = view.findViewById(R.id.dashboard_subscriptions_list);
        layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        subscriptions_list.setLayoutManager(layoutManager);
        fragmentsContainer = getActivity().findViewById(R.id.main_activity_fragments_container);

        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);

        // Walks every menu item and sets the default icon for the six known ids, resetting them
        // each time the dashboard view is built; items with other ids keep their icon.
        for(int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem menuItem = navigationView.getMenu().getItem(i);

            if(menuItem.getItemId() == R.id.nav_plan_history) {
                menuItem.setIcon(R.drawable.plan_history);
            }
            else if(menuItem.getItemId() == R.id.nav_gifts) {
                menuItem.setIcon(R.drawable.gifts);
            }
            else if(menuItem.getItemId() == R.id.nav_plan_simulator) {
                menuItem.setIcon(R.drawable.plan_simulator);
            }
            else if(menuItem.getItemId() == R.id.nav_contact_us) {
                menuItem.setIcon(R.drawable.contact_us);
            }
            else if(menuItem.getItemId() == R.id.nav_help) {
                menuItem.setIcon(R.drawable.help);
            }
            else if(menuItem.getItemId() == R.id.nav_logout) {
                menuItem.setIcon(R.drawable.logout);
            }
        }

        // Marks current balance as the active tab with the primary colour and gives the other two
        // tabs dark green.
        currentBalanceLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        uplanLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        accountLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));

        no_subscription_text.setTypeface(customTypeface);
        balanceText.setTypeface(typefaceRegular);
        balanceValue.setTypeface(typefaceRegular);
        loanText.setTypeface(customTypeface);
        loanValue.setTypeface(typefaceRegular);

        // The currency setting is joined to the value with no space, as on the current balance
        // screen.
        String balanceString = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getBalance();
        balanceValue.setText(balanceString);

        String loanString = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getLoanBalance();
        loanValue.setText(loanString);

        // With no saved subscription the list is hidden and only the message shows.
        if(!hasSubscription)
        {
            no_subscription_text.setVisibility(View.VISIBLE);
            subscriptions_list.setVisibility(View.GONE);
        }
        else
        {
            // The query carries the saved token and msisdn; if none was saved, the msisdn goes out
            // as an empty parameter.
            String url = "http://203.0.113.10:8080/ApliUPlan/Subscriptions/GetSubscriptionInfo?source=mobileapp&user_token=" + sharedPreferences.getString("user_token","") +
                    "&msisdn=" + msisdn;

            new SendHTTP(url, API_FUNCTION.GET_SUBSCRIPTION_INFO, getActivity(), new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String result)
                {
                    try
                    {
                        JSONObject response = new JSONObject(result);

                        // On error_code "0" the list replaces the message; any other code, or an
                        // exception caught below, leaves the views as inflated.
                        if(response.getString("error_code").equals("0"))
                        {
                            no_subscription_text.setVisibility(View.GONE);
                            subscriptions_list.setVisibility(View.VISIBLE);

                            // The adapter reads its entries from the ServiceSettings singleton,
                            // not from the response parsed here, so it shows whatever that
                            // singleton holds when this callback runs.
                            MySubscriptionAdapter adapter1 = new MySubscriptionAdapter(ServiceSettings.getInstance().getSubscriptionInfo(),getActivity(), new OnSubscriptionItemClickListener() {
                                @Override
                                public void onItemClick(SubscriptionInfo sub) {
                                    // A new fragment is built for each tap, and the info is passed
                                    // in through the setter before the transaction commits,
                                    // because current_balance reads it when its view is built.
                                    current_balance current_balance = new current_balance();
                                    current_balance.setSubscriptionInfo(sub);
                                    fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(fragmentsContainer.getId(),current_balance);
                                    // The back-stack entry lets Back return to the dashboard,
                                    // which then rebuilds its view and runs this method again,
                                    // including the network call.
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                }
                            });

                            subscriptions_list.setAdapter(adapter1);
                        }
                    }
                    catch (Exception e)
                    {
                        // Only logged; the user sees no message.
                        e.printStackTrace();
                    }
                }
            }, true,true).execute();
        }

        return view;
    }
}

/*
 * Shows one subscription's details: the account and loan balances with the currency prefix, the
 * package name, the validity date and time left, the package categories with a positive total, and
 * a comma-joined list of add-on services. The caller must hand in a SubscriptionInfo through
 * setSubscriptionInfo before the view is built. Without one, or without a package inside it, the
 * fragment opens the router activity and finishes the host. onCreateView also sends and clears any
 * pending final step kept in the uplan_variables preferences, resets gift mode and starts a
 * background thread that animates the validity gauge. onActivityResult asks the server for the
 * status of MainActivity.transactionID and then either routes on or shows a toast, depending on
 * that status.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.SubscriptionCategoriesAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.Category;
import Models.SendHTTP;
import Models.ServiceSettings;
import Models.SubscriptionInfo;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.pawelkleczkowski.customgauge.CustomGauge;

/**
 * Built with the empty constructor and then given its data through setSubscriptionInfo, as
 * dashboard does; newInstance is the arguments-bundle way to create it.
 */
public class current_balance extends Fragment
{
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private TextView balanceText,balanceValue,loanText,loanValue, package_name, validity_text, validity_days_text, my_services_text, my_services_list;
    /**
     * Set from outside before the view is created; it is a plain field, not stored in arguments or
     * instance state, so an instance the system recreates starts with null here and takes the
     * router path in onCreateView.
     */
    private SubscriptionInfo subscriptionInfo;
    private RelativeLayout myServicesLayout;
    private LinearLayout subscriptionLayout;
    private View view;
    private RecyclerView category_list;
    private SubscriptionCategoriesAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * progress is the gauge animation's counter, written by the background thread in onCreateView;
     * it is a field because the anonymous Thread cannot assign a local variable.
     */
    private int j,progress;
    private CustomGauge validityGauge;
    public current_balance()
    {
        // Required empty public constructor
    }

    /**
     * Must be called before the fragment's view is built, since onCreateView reads this value
     * there to fill every view and the category adapter.
     */
    public void setSubscriptionInfo(SubscriptionInfo subscriptionInfo)
    {
        this.subscriptionInfo = subscriptionInfo;
    }

    /**
     * Packs the two strings into the arguments bundle; onCreate copies them back into mParam1 and
     * mParam2.
     */
    public static current_balance newInstance(String param1, String param2)
    {
        current_balance fragment = new current_balance();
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
        view = inflater.inflate(R.layout.fragment_current_balance, container, false);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("uplan_variables",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A non-empty final_step is a step still waiting to go to the server; it is sent with the
        // saved msisdn and token and then cleared, so the next view creation does not send it
        // again. An empty or missing value skips the call.
        if(!sharedPreferences.getString("final_step","").equals(""))
        {
            ServiceSettings.getInstance().sendFinalStep(getActivity(),sharedPreferences.getString("msisdn",""),sharedPreferences.getString("final_step",""),sharedPreferences.getString("user_token",""));
            editor.putString("final_step","");
            // commit writes synchronously, so the cleared value is stored before the rest of the
            // view is set up.
            editor.commit();
        }

        // Clearing receiver and resetting isGift takes the app out of gift mode whenever this
        // screen is built.
        editor.putString("receiver","");
        editor.commit();
        MainActivity.isGift = false;

        Typeface typefaceRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Anton-Regular.ttf");
        Typeface customTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/NunitoSans-Regular.ttf");

        balanceText = view.findViewById(R.id.current_balance_balance_text);
        balanceValue = view.findViewById(R.id.current_balance_balance_value_text);
        loanText = view.findViewById(R.id.current_balance_loan_text);
        loanValue = view.findViewById(R.id.current_balance_loan_value_text);
        subscriptionLayout = view.findViewById(R.id.current_balance_subscription_layout);
        package_name = view.findViewById(R.id.current_balance_package_name_text);
        validity_text = view.findViewById(R.id.current_balance_package_validity_text);
        validity_days_text = view.findViewById(R.id.current_balance_validity_days_left);
        my_services_text = view.findViewById(R.id.current_balance_my_services);
        my_services_list = view.findViewById(R.id.current_balance_my_services_list);
        myServicesLayout = view.findViewById(R.id.current_balance_my_services_layout);
        validityGauge = view.findViewById(R.id.current_balance_validity_guage);
        category_list = view.findViewById(R.id.current_balance_category_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false);
        category_list.setLayoutManager(layoutManager);

        balanceText.setTypeface(typefaceRegular);
        balanceValue.setTypeface(typefaceRegular);
        loanText.setTypeface(customTypeface);
        loanValue.setTypeface(typefaceRegular);
        package_name.setTypeface(customTypeface);
        validity_text.setTypeface(typefaceRegular);
        validity_days_text.setTypeface(typefaceRegular);
        my_services_text.setTypeface(typefaceRegular);
        my_services_list.setTypeface(customTypeface);

        // The currency setting is joined to the balance with no space, so a currency "X" and a
        // balance of 12.5 display as "X12.5".
        String balanceString = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getBalance();
        balanceValue.setText(balanceString);

        String loanString = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getLoanBalance();
        loanValue.setText(loanString);

        subscriptionLayout.setVisibility(View.VISIBLE);
        // With no subscription or package there is nothing to show, so the user goes to the router
        // activity and the host activity is finished; returning early skips the lookups below that
        // would dereference the null.
        if(subscriptionInfo == null || subscriptionInfo.getSubscription_package() == null)
        {
            startActivity(new Intent(getActivity(),router.class));
            getActivity().finish();
            return view;
        }

        package_name.setText(subscriptionInfo.getSubscription_package().getPackageName());

        String validityString = getActivity().getResources().getString(R.string.current_balance_valid_till)
        + "\n"
        + subscriptionInfo.getValidityDateString();

        validity_text.setText(validityString);

        // The validity text carries English "days\nleft" or "hours\nleft" endings, which are
        // swapped for the localized strings; any other text passes through unchanged.
        String validityDays = subscriptionInfo.getValidityString().replace("days\nleft", getString(R.string.current_days)).replace("hours\nleft", getString(R.string.current_hours));
        validity_days_text.setText(validityDays);

        // filter out categories with 0 value
        List<Category> categories = new ArrayList<>();
        // Only totals above 0 are kept, so negative totals are dropped along with zero ones; if
        // none remain the adapter still gets an empty list.
        for(Category category : subscriptionInfo.getSubscription_package().getListOfCategories())
        {
            if(category.getTotalValue() > 0)
                categories.add(category);
        }

        // The adapter gets the filtered categories and also the whole SubscriptionInfo.
        adapter = new SubscriptionCategoriesAdapter(categories, subscriptionInfo, getActivity());
        category_list.setAdapter(adapter);

        String my_services = "";
        // Each add-on name is followed by a comma, so names A and B build "A,B," before the trim
        // below.
        for(int i = 0; i < subscriptionInfo.getSubscription_package().getListOfAddOnService().size(); i++)
            my_services += subscriptionInfo.getSubscription_package().getListOfAddOnService().get(i).getName() + ",";

        // Only the last comma is cut, at lastIndexOf, turning "A,B," into "A,B"; an empty list
        // leaves the string empty and skips this.
        if(my_services.endsWith(","))
            my_services = my_services.substring(0, my_services.lastIndexOf(","));

        // With no add-on services both the text and its surrounding layout are hidden, so no empty
        // services block remains.
        if(my_services.equals(""))
        {
            my_services_list.setVisibility(View.GONE);
            myServicesLayout.setVisibility(View.GONE);
        }
        else
        {
            my_services_list.setVisibility(View.VISIBLE);
            myServicesLayout.setVisibility(View.VISIBLE);
            my_services_list.setText(getActivity().getResources().getString(R.string.current_balance_services) + " " + my_services);
        }

        // Caps the percentage at 100, so the loop below runs at most 100 steps and the largest
        // value sent to the gauge is 990.
        double percentage = subscriptionInfo.getValidityPercentage() > 100 ?
                100 :
                subscriptionInfo.getValidityPercentage();

        // Animates the gauge off the UI thread, one step every 20 ms, posting each value back with
        // runOnUiThread because views may only be changed on the UI thread.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Runs while progress is below percentage: 42.5 gives steps 0 to 42, a last gauge
                // value of 420 and about 43 × 20 ms = 860 ms of animation; a percentage of 0 or
                // less runs no step.
                for(progress = 0; progress < percentage; progress++)
                {
                    try
                    {
                        // Stops once the fragment is detached, since getActivity then returns null
                        // and the runOnUiThread call would throw.
                        if(getActivity() == null)
                            break;

                        // Copies the counter into a final local so the posted Runnable draws this
                        // step's value even if the loop has moved on by the time it runs.
                        final int value = progress;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                validityGauge.setValue(value*10);
                            }
                        });
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only cuts this step's sleep short; the loop carries on with
                        // the next step.
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();

        return view;
    }

    /**
     * For three request codes this asks the server whether the mobile money transaction in
     * MainActivity.transactionID went through; any other code is ignored, and neither the result
     * code nor the returned intent is read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("uplan_variables",Context.MODE_PRIVATE);

        if(requestCode == 100 || requestCode == 300 || requestCode == 400)
        {
            // The transaction id is read from the shared static field when the result arrives,
            // together with the saved user token.
            String url = "http://203.0.113.10:8080/ApliUPlan/SubscriptionAttempts/CheckMobileMoneyTransaction?source=mobileapp&user_token=" + sharedPreferences.getString("user_token","") + "&transaction_id=" + MainActivity.transactionID;

            new SendHTTP(url, API_FUNCTION.CHECK_TRANSACTION_STATUS, getActivity(), new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String result)
                {
                    try
                    {
                        JSONObject response = new JSONObject(result);

                        // error_code "0" means the check itself succeeded; any other code shows
                        // the server's error_description as a toast.
                        if(response.getString("error_code").equals("0")) // no errors
                        {
                            // Status is lowercased before comparing, so "SUCCESS" and "Success"
                            // both match; success restarts through the router activity, fail and
                            // pending show toasts, and any other status does nothing.
                            if(response.getString("status").toLowerCase().equals("success"))
                            {
                                Intent intent = new Intent(getActivity() , router.class);

                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                            else if(response.getString("status").toLowerCase().equals("fail"))
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_transaction_failed), Toast.LENGTH_LONG).show();
                            else if(response.getString("status").toLowerCase().equals("pending")) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_transaction_pending), Toast.LENGTH_LONG).show();
                            }
                        }
                        else // error occurred
                        {
                            Toast.makeText(getActivity(),response.getString("error_description"),Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e)
                    {
                        // Malformed JSON or a missing key ends up here and is only logged, so the
                        // user sees no message.
                        e.printStackTrace();
                    }
                }
            },false, false).execute();
        }
    }
}

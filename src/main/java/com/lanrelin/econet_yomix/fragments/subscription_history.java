/*
 * Shows the signed-in user's subscription history as a vertical list. When the view is built, any
 * non-empty "final_step" saved in the "uplan_variables" preferences is first handed to
 * ServiceSettings and then cleared. The gift receiver and MainActivity.isGift are also reset, and
 * all three header tabs are set to darkGreen. It then sends a GET request through SendHTTP that
 * carries the stored user token and msisdn. The listener turns the JSON reply into PlanHistory
 * objects for HistoryPlansAdapter, or shows the empty-history text, or logs the user out on a
 * disabled account, and on any other code or parse failure returns to MainActivity.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.HistoryPlansAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.AddOnServiceObject;
import Models.Category;
import Models.PlanHistory;
import Models.SendHTTP;
import Models.ServiceSettings;

import android.app.Fragment;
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class subscription_history extends Fragment
{

    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private RecyclerView history_list;
    private RecyclerView.LayoutManager layoutManager;
    private View view;
    private String mParam1;
    private String mParam2;

    private TextView noHistoryText;

    /**
     * The strings are stored in the argument Bundle rather than in fields, because the framework
     * can recreate the fragment through the empty constructor and only the arguments carry over.
     */
    public static subscription_history newInstance(String param1, String param2)
    {
        subscription_history fragment = new subscription_history();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public subscription_history()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance, so both fields stay null in that case.
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_subscription_history, container, false);

        // Loaded from assets each time the view is built; in this class it is applied only to the
        // no-history text.
        final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");

        final SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // A non-empty final_step is sent together with msisdn and token, then blanked and
        // committed, so a later view creation here or in u_plan does not send the same value
        // again.
        if(!sp.getString("final_step", "").equals("")) {

            ServiceSettings.getInstance().sendFinalStep(getActivity(), sp.getString("msisdn", ""), sp.getString("final_step", ""), sp.getString("user_token", ""));
            editor.putString("final_step", "");
            editor.commit();
        }
        // Cleared on every opening, together with the static gift flag, so this screen never runs
        // in gift mode.
        editor.putString("receiver", "");
        editor.commit();
        MainActivity.isGift = false;

        final String userToken = sp.getString("user_token", "");
        final String msisdn = sp.getString("msisdn", "");

        // These layouts belong to the host activity rather than this fragment's view, so they are
        // looked up through getActivity(). Unlike u_plan, which gives the U-plan tab colorPrimary,
        // this screen makes all three darkGreen.
        LinearLayout currentBalanceLayout = (LinearLayout)getActivity().findViewById(R.id.current_balance_layout);
        LinearLayout uplanLayout = (LinearLayout)getActivity().findViewById(R.id.u_plan_layout);
        LinearLayout accountLayout = (LinearLayout)getActivity().findViewById(R.id.account_layout);

        currentBalanceLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        uplanLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        accountLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));

        noHistoryText = (TextView)view.findViewById(R.id.history_no_history_text);

        history_list = (RecyclerView)view.findViewById(R.id.history_plans_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        history_list.setLayoutManager(layoutManager);

        noHistoryText.setTypeface(typeface);
        // Stays hidden unless the reply's error_code is "-33".
        noHistoryText.setVisibility(View.GONE);

        //Init the Http object, set the URL for api and send the Http request
        String url = "http://203.0.113.10:8080/UPlanService/Subscriptions/GetMySubscriptionHistory?source=mobileapp&user_token=" + userToken + "&msisdn=" + msisdn;

        // SendHTTP calls this when the request finishes; every branch uses getActivity(), which is
        // why the null check comes first.
        OnTaskCompleted listener = new OnTaskCompleted()
        {
            @Override
            public void onTaskCompleted(String response)
            {
                if(getActivity() == null) // the screen was left before the reply
                    return;
                try
                {
                    JSONObject json = new JSONObject(response);

                    // error_code is compared as a string; "0" leads to building the list.
                    if(json.getString("error_code").equals("0")) // Show the history list if everything is okay
                    {
                        JSONArray historyArray = json.getJSONArray("subscription_history");
                        List<PlanHistory> plansHistoryList = new ArrayList<>();

                        // Each history entry becomes one PlanHistory, with its own fresh category
                        // and add-on lists. For example, a reply with two entries, the first
                        // having three plan items and one add-on, yields two PlanHistory objects,
                        // the first holding three Category objects and one AddOnServiceObject.
                        for(int index = 0; index < historyArray.length(); index++)
                        {
                            List<Category> categoriesList = new ArrayList<>();
                            List<AddOnServiceObject> addOnServicesList = new ArrayList<>();

                            JSONObject historyParams = historyArray.getJSONObject(index);

                            JSONArray categoriesArray = historyParams.getJSONArray("subscription_plan");
                            JSONArray addOnServicesArray = historyParams.getJSONArray("add_on_services");

                            for(int i = 0; i < categoriesArray.length(); i++)
                            {
                                JSONObject categoryParams = categoriesArray.getJSONObject(i);

                                // The same cat_name fills both name arguments; "value" is stored
                                // separately through setTotalValue.
                                Category currentCategory = new Category(categoryParams.getInt("category_id"), categoryParams.getString("cat_name"), categoryParams.getString("cat_name"), categoryParams.getString("unit_name"));
                                currentCategory.setTotalValue(categoryParams.getInt("value"));

                                categoriesList.add(currentCategory);
                            }

                            for(int i = 0 ;i < addOnServicesArray.length(); i++)
                            {
                                JSONObject addOnService = addOnServicesArray.getJSONObject(i);

                                // Only the id and name come from the reply; the constructor
                                // receives 0.0 and an empty string for its last two arguments.
                                addOnServicesList.add(new AddOnServiceObject(addOnService.getInt("service_id"), addOnService.getString("service_name"), 0.0, ""));
                            }

                            // Dates and cost are read with getString and passed on as received
                            // text; a missing key makes getInt or getString throw, and the catch
                            // below sends that case down the server-error path.
                            plansHistoryList.add(new PlanHistory(historyParams.getInt("history_id"), historyParams.getString("package_name"), historyParams.getString("date_time"), historyParams.getString("package_expiry_date"), historyParams.getString("package_cost"), categoriesList, addOnServicesList));
                        }

                        // Restores visibility in case the list was hidden; the adapter is created
                        // only after every entry has parsed, so a parse failure leaves the list
                        // without an adapter.
                        history_list.setVisibility(View.VISIBLE);

                        HistoryPlansAdapter adapter = new HistoryPlansAdapter(plansHistoryList, getActivity());
                        history_list.setAdapter(adapter);
                    }
                    else if(json.getString("error_code").equals("-33"))
                    {
                        // "-33" swaps the list for the no-history text, with no toast.
                        history_list.setVisibility(View.GONE);
                        noHistoryText.setVisibility(View.VISIBLE);
                    }
                    else if(json.getString("error_code").equals("-13")) // If the user is disabled
                    {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                        // isLoggedIn is committed as false before the login screen starts, and the
                        // current activity is finished so Back cannot return to it.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("isLoggedIn", false);
                        editor.commit();
                        Intent i = new Intent(getActivity(), login.class);
                        getActivity().startActivity(i);
                        getActivity().finish();
                    }
                    else
                    {
                        // Any unrecognised code shows the server error, starts a fresh
                        // MainActivity and finishes the current one.
                        Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        getActivity().startActivity(i);
                        getActivity().finish();
                    }
                }
                catch (Exception e)
                {
                    // Malformed JSON or missing keys end up here and are handled the same way as
                    // an unrecognised error code.
                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    getActivity().startActivity(i);
                    getActivity().finish();
                }
            }
        };
        // The request starts at once and onCreateView returns before the reply arrives, so the
        // list stays empty until the listener fills it.
        SendHTTP request = new SendHTTP(url, API_FUNCTION.GET_SUBSCRIPTION_HISTORY, getActivity(), listener, true, true);
        request.execute();

        return view;
    }
}

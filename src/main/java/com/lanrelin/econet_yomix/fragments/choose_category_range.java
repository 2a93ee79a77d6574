/*
 * Shows the account balance and loan balance, lists the categories of the package held in
 * MainActivity through CategoriesRangeAdapter, and colours the balance boxes by whether the
 * current price fits. A row of four step images lets the user jump back or forward to steps
 * already reached, driven by static progress flags on MainActivity that this screen also sets.
 * Continue opens add-on services, or for a gift first asks the server for the package price and
 * then opens the summary page. A calculator activity can be opened for a result, and the category
 * list is redrawn when it is cancelled.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.CategoriesRangeAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.JSCompiler;
import Models.SendHTTP;
import Models.ServiceSettings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.data_calculator;
import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.net.URLEncoder;

import org.json.JSONObject;

public class choose_category_range extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private RelativeLayout loanLayout;
    private RelativeLayout balanceLayout;
    private TextView balanceText;
    private TextView balanceValue;
    private TextView loanText;
    private TextView loanValue;
    private Button continueButton;
    private Button calculatorButton;
    private TextView priceText;
    private TextView priceValueText;
    private TextView bundleText;
    private RecyclerView category_list;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created only after the package checks in onCreateView pass; onActivityResult uses it to
     * refresh the list.
     */
    private CategoriesRangeAdapter adapter;
    private View view;
    /**
     * Shared by every navigation listener below; each click begins a new transaction and
     * overwrites this field.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Row that receives the four step images built in onCreateView.
     */
    private LinearLayout stepsLayout;
    public choose_category_range() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment choose_category_range.
     */
    public static choose_category_range newInstance(String param1, String param2) {
        choose_category_range fragment = new choose_category_range();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are absent when the fragment comes from the plain constructor, so they are
        // read only when present.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_choose_category_range, container, false);
        balanceText = (TextView)view.findViewById(R.id.choose_category_range_balance_text);
        balanceValue = (TextView)view.findViewById(R.id.choose_category_range_balance_value_text);
        loanText = (TextView)view.findViewById(R.id.choose_category_range_loan_text);
        loanValue = (TextView)view.findViewById(R.id.choose_category_range_loan_value_text);
        continueButton = (Button)view.findViewById(R.id.choose_category_range_continue_button);
        calculatorButton = (Button)view.findViewById(R.id.choose_category_range_calculator_button);
        priceText = (TextView)view.findViewById(R.id.choose_category_range_price_text);
        bundleText = (TextView)view.findViewById(R.id.choose_category_range_package_text);
        priceValueText = (TextView)view.findViewById(R.id.choose_category_range_price_value_text);
        stepsLayout = (LinearLayout)view.findViewById(R.id.choose_category_range_steps_layout);

        // This is the host activity's fragment container. Its id is the target of every replace()
        // below, so this screen depends on being inside an activity that has this container.
        final FrameLayout fragmentsContainer = (FrameLayout)getActivity().findViewById(R.id.main_activity_fragments_container);

        category_list = (RecyclerView)view.findViewById(R.id.choose_category_range_categories_list);
        // Vertical, non-reversed layout for the category rows.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        category_list.setLayoutManager(layoutManager);
        balanceLayout = (RelativeLayout)view.findViewById(R.id.choose_category_range_balance_text_layout);
        loanLayout = (RelativeLayout)view.findViewById(R.id.choose_category_range_loan_text_layout);
        final SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The stored final step becomes "Choose Category" only outside simulator mode, so a
        // simulator run leaves the saved progress untouched.
        if(!MainActivity.isSimulator()){
            editor.putString("final_step","Choose Category");
            editor.commit();
        }
        // Static progress flag on MainActivity. It is set on every view creation, before the
        // package checks below can leave this screen.
        MainActivity.categoriesReached = true;

        Typeface typefaceTitle = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Anton-Regular.ttf");
        Typeface typefacetext = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/NunitoSans-Regular.ttf");
        balanceText.setTypeface(typefaceTitle);
        balanceValue.setTypeface(typefaceTitle);
        loanText.setTypeface(typefacetext);
        loanValue.setTypeface(typefaceTitle);
        continueButton.setTypeface(typefaceTitle);
        calculatorButton.setTypeface(typefaceTitle);
        priceText.setTypeface(typefaceTitle);
        priceValueText.setTypeface(typefaceTitle);
        bundleText.setTypeface(typefacetext);

        // Weight 1 on each of the four images gives them equal shares of the row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
        //prepare the steps
        ImageView step1 = new ImageView(getActivity());
        // Step 1 is always clickable. It returns to package choice with the transaction on the
        // back stack, so Back comes back here.
        step1.setImageResource(R.mipmap.step1i);
        step1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_package fragment = new choose_package();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(),fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        stepsLayout.addView(step1,params);
        // Step 2 stands for this screen, so it gets no listener.
        ImageView step2 = new ImageView(getActivity());
        step2.setImageResource(R.mipmap.step2);
        stepsLayout.addView(step2,params);
        ImageView step3 = new ImageView(getActivity());
        step3.setImageResource(R.mipmap.step3i);
        // Step 3 is clickable only once add-on services were reached and serviceIndexReached is 0.
        // In that case it reopens add_on_services at that index.
        if(MainActivity.servicesReached){
            if(MainActivity.serviceIndexReached==0){
                step3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add_on_services fragment = new add_on_services();
                        fragment.setIndex(MainActivity.serviceIndexReached);
                        fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(fragmentsContainer.getId(),fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
            }
        }
        stepsLayout.addView(step3,params);
        ImageView step4 = new ImageView(getActivity());
        step4.setImageResource(R.mipmap.step4i);
        // Step 4 opens the summary page, with its step row, only once that page has been reached.
        if(MainActivity.summaryPageReached){
            step4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summary_page fragment = new summary_page();
                    fragment.setWithSteps(true);
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(),fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }
        stepsLayout.addView(step4,params);
        //prepare the balance text
        String balance = ServiceSettings.getInstance().getSettingValue("CURRENCY") +  ServiceSettings.getInstance().getBalance();
        // The currency setting and the balance are joined with no separator; for example, "USD"
        // and "10" give "USD10".
        balanceValue.setText(balance);

        //Prepare the loan text
        String loanBalance = ServiceSettings.getInstance().getSettingValue("CURRENCY") +  ServiceSettings.getInstance().getLoanBalance();
        // The loan balance uses the same currency-prefix format.
        loanValue.setText(loanBalance);

        // the categories come from the package selected in MainActivity; without them go back to the router
        if(MainActivity.getPackageSelected()==null){
            // Leaving here returns before the adapter is created and before the continue and
            // calculator buttons get listeners; the host activity is already finishing.
            Intent intent = new Intent(getActivity(), router.class);
            startActivity(intent);
            getActivity().finish();
            return view;
        }else{
           // A selected package with a null category list takes the same exit, while an empty list
           // passes and shows no rows.
           if(MainActivity.getPackageSelected().getListOfCategories()==null){
               Intent intent = new Intent(getActivity(), router.class);
               startActivity(intent);
               getActivity().finish();
               return view;
           }
        }
        // The package name is shown in parentheses with a leading space; for example, a package
        // named Basic gives " (Basic)".
        bundleText.setText(" ("+MainActivity.getPackageSelected().getPackageName()+")");

        // The adapter receives the fragment's root view as well as the category list and the
        // activity.
        adapter = new CategoriesRangeAdapter(MainActivity.getPackageSelected().getListOfCategories(),getActivity(),view);
        category_list.setAdapter(adapter);

        //Do the logic to manage the balance Drawables
        if(JSCompiler.getInstance().getPrice() > Double.valueOf(ServiceSettings.getInstance().getBalance()))//Balance is not enough
        {
            // A price above the balance marks the balance box with the limit drawable, while a
            // price equal to the balance counts as covered. The loan box is normal only if balance
            // plus loan is strictly greater than the price. With price 10 and balance 6, a loan of
            // 5 gives 11 > 10 and shows normal, but a loan of 4 gives exactly 10 and stays at the
            // limit.
            balanceLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_limit_drawable));
            if((Double.valueOf(ServiceSettings.getInstance().getBalance())+ Double.valueOf(ServiceSettings.getInstance().getLoanBalance())) > JSCompiler.getInstance().getPrice()){//consider loan
                loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
            }else{//no loan
                loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_limit_drawable));
            }
        }else{
            // When the balance alone covers the price, both boxes use the normal drawable.
            balanceLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
            loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Service progress is reset to the first add-on service on every continue.
                MainActivity.serviceIndexReached=0;
                // In the gift flow the server prices the package before the summary page opens.
                if(MainActivity.isGift){//external gift
                    String service = "GIFT";
                    String categories = "";
                    String values = "";
                    String servicesNames = "";
                    // Category names and total values are joined in the same order. For example,
                    // categories Data and Voice with values 5 and 10 give "Data,Voice," and
                    // "5,10,", trimmed below to "Data,Voice" and "5,10". An empty list leaves both
                    // strings empty.
                    for(int i=0;i<MainActivity.getPackageSelected().getListOfCategories().size();i++){
                        categories += MainActivity.getPackageSelected().getListOfCategories().get(i).getCategoryName()+",";
                        values += MainActivity.getPackageSelected().getListOfCategories().get(i).getTotalValue()+",";
                    }
                    // Only the final trailing comma is removed.
                    if(categories.endsWith(",")){
                        categories = categories.substring(0,categories.lastIndexOf(","));
                    }
                    if(values.endsWith(",")){
                        values = values.substring(0,values.lastIndexOf(","));
                    }
                    // Add-on service names are joined and trimmed in the same way.
                    for(int i=0; i<MainActivity.getPackageSelected().getListOfAddOnService().size();i++){
                        servicesNames += MainActivity.getPackageSelected().getListOfAddOnService().get(i).getName()+",";
                    }
                    if(servicesNames.endsWith(",")){
                        servicesNames = servicesNames.substring(0,servicesNames.lastIndexOf(","));
                    }
                    //Get the package price from the server
                    String link ="";
                    // Package name, categories and service names are URL-encoded as UTF-8, while
                    // values, token, service and the receiver number from preferences are appended
                    // as they are. If encoding throws, the trace is printed, link stays empty, and
                    // the request below still runs with it.
                    try {
                        link = "http://203.0.113.10:8080/ApliUPlan/GetPackagePrice?source=mobileapp"+
                                "&package_name="+URLEncoder.encode(MainActivity.getPackageSelected().getPackageName(),"UTF-8")
                         +"&package_categories="+URLEncoder.encode(categories+"","UTF-8")+"&package_values="+values+"&user_token="+sp.getString("user_token","")
                        +"&service_name="+service+"&msisdn="+sp.getString("receiver","")+"&add_on_services="+URLEncoder.encode(servicesNames+"","UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new SendHTTP(link, API_FUNCTION.GET_PACKAGE_PRICE, getActivity(), new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {
                            // The reply arrives asynchronously and the fragment may have been
                            // detached meanwhile. With no activity, each branch below would fail,
                            // so it returns instead.
                            if(getActivity() == null)
                                return;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.getString("error_code").equals("0")){
                                    // The server's discounted cost is stored on the shared
                                    // selected package before the summary page is opened.
                                    MainActivity.getPackageSelected().setPackageCost(jsonObject.getDouble("package_cost_discounted"));
                                    summary_page fragment = new summary_page();
                                    fragment.setWithSteps(true);
                                    fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(fragmentsContainer.getId(),fragment);
                                    fragmentTransaction.addToBackStack(null);
                                    // commitAllowingStateLoss lets the transaction go through even
                                    // if the activity saved its state while the request ran, where
                                    // commit would throw.
                                    fragmentTransaction.commitAllowingStateLoss();
                                }else if(jsonObject.getString("error_code").equals("-13")){
                                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                    // A disabled account clears isLoggedIn synchronously and sends
                                    // the user to login, finishing the host activity.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("isLoggedIn", false);
                                    editor.commit();

                                    //return to the login activity with end this activity
                                    Intent intent = new Intent(getActivity(), login.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                }else if(jsonObject.getString("error_code").equals("-44")){//Pending Transaction
                                    // A pending transaction only shows a toast, and the user stays
                                    // on this screen.
                                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.summary_page_transaction_pending),Toast.LENGTH_LONG).show();
                                }else{
                                    // Unknown codes and parse failures only toast and leave the
                                    // user on this screen.
                                    Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                            }
                        }
                    }, true, true).execute();

                }else{
                    // The non-gift flow skips pricing and goes straight to the first add-on
                    // service.
                    add_on_services fragment = new add_on_services();
                    fragment.setIndex(0);
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(),fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        calculatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), data_calculator.class);
                // The calculator is started from the fragment rather than the activity, so its
                // result with request code 300 comes back to this fragment's onActivityResult.
                startActivityForResult(i, 300);
                // The calculator slides up over this screen.
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 300 with RESULT_CANCELED is handled, and it rebinds the list rows so they
        // show the adapter's current data. Other codes and results are ignored.
        if(requestCode==300){
            if(resultCode==Activity.RESULT_CANCELED){//Calculator was displayed and closed
                adapter.notifyDataSetChanged();
            }
        }
    }
}

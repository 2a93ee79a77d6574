/*
 * Builds the add-on step of a four-step package flow and then asks the server for the final price
 * before moving on to the summary. On view creation it shows the balance and loan amounts and a
 * row of step icons that jump to the other step fragments. It then lists the add-on services of
 * the selected package together with suggested plans that share its package ID, and colours the
 * balance and loan boxes against the computed price. State is shared through static fields on
 * MainActivity, the ServiceSettings and JSCompiler singletons, and the "uplan_variables"
 * preferences. setIndex must be called before the view is created to choose which add-on group is
 * listed.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.AddOnServiceAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.AddOnService;
import Models.JSCompiler;
import Models.SendHTTP;
import Models.ServiceSettings;
import Models.SuggestedObject;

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

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class add_on_services extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View view;
    private TextView balanceText, balanceValue, loanText, loanValue, priceText, bundleText, priceValueText, service_title, noServices;
    private Button continueButton;
    private RecyclerView service_list;
    private RecyclerView.LayoutManager layoutManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Selects which entry of the selected package's available add-on groups is listed; it stays 0
     * unless setIndex is called before onCreateView.
     */
    private int Index;
    private LinearLayout stepsLayout;
    private RelativeLayout balanceLayout, loanLayout;
    public void setIndex(int index) {Index = index;}

    /**
     * Puts both strings into the arguments bundle so they survive fragment re-creation; onCreate
     * reads them back into mParam1 and mParam2.
     */
    public static add_on_services newInstance(String param1, String param2) {
        add_on_services fragment = new add_on_services();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-instantiate them.
     */
    public add_on_services() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_on_services, container, false);
        balanceText = (TextView) view.findViewById(R.id.add_on_service_balance_text);
        balanceValue = (TextView) view.findViewById(R.id.add_on_service_balance_value_text);
        loanText = (TextView) view.findViewById(R.id.add_on_service_loan_text);
        loanValue = (TextView) view.findViewById(R.id.add_on_service_loan_value_text);
        continueButton = (Button) view.findViewById(R.id.add_on_service_continue_button);
        priceText = (TextView) view.findViewById(R.id.add_on_service_price_text);
        bundleText = (TextView) view.findViewById(R.id.add_on_service_package_text);
        priceValueText = (TextView) view.findViewById(R.id.add_on_service_price_value_text);
        service_title = (TextView) view.findViewById(R.id.add_on_service_title);
        stepsLayout = (LinearLayout) view.findViewById(R.id.add_on_service_steps_layout);
        // The activity's container is the target of every replace transaction below; it is final
        // so the click listeners and the HTTP callback can capture it.
        final FrameLayout fragmentsContainer = (FrameLayout)getActivity().findViewById(R.id.main_activity_fragments_container);
        noServices = (TextView) view.findViewById(R.id.add_on_service_no_services);
        // Records that this step was reached, in the same way categoriesReached and
        // summaryPageReached gate the step icons below.
        MainActivity.servicesReached = true;
        balanceLayout = (RelativeLayout) view.findViewById(R.id.add_on_service_balance_text_layout);
        loanLayout = (RelativeLayout) view.findViewById(R.id.add_on_service_loan_text_layout);

        final SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // The step name is stored only outside simulator mode; bundle_configuration later sends
        // any stored final_step to the server and clears it.
        if (!MainActivity.isSimulator()) {
            editor.putString("final_step", "Choose Add On Service");
            editor.commit();
        }
        // A weight of 1.0 on each icon makes the four step images share the row's width evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        ImageView s1 = new ImageView(getActivity());
        s1.setImageResource(R.mipmap.step1i);
        // Step 1 is always clickable; addToBackStack lets Back return to this screen.
        s1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_package current = new choose_package();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), current);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        stepsLayout.addView(s1, layoutParams);
        ImageView s2 = new ImageView(getActivity());
        s2.setImageResource(R.mipmap.step2i);
        // Step 2 gets a click handler only once the category step has been reached; otherwise the
        // icon is shown but does nothing.
        if (MainActivity.categoriesReached) {
            s2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose_category_range current = new choose_category_range();
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(), current);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }
        stepsLayout.addView(s2, layoutParams);
        ImageView s3 = new ImageView(getActivity());
        // Step 3 is this screen, so its icon has no listener.
        s3.setImageResource(R.mipmap.step3);
        stepsLayout.addView(s3, layoutParams);
        ImageView s4 = new ImageView(getActivity());
        s4.setImageResource(R.mipmap.step4i);
        // Step 4 opens the summary only once it has been reached, with the step row enabled just
        // as on the continue path.
        if (MainActivity.summaryPageReached) {
            s4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summary_page current = new summary_page();
                    current.setWithSteps(true);
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(), current);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }
        stepsLayout.addView(s4, layoutParams);
        service_list = (RecyclerView) view.findViewById(R.id.add_on_service_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        service_list.setLayoutManager(layoutManager);

        //Fonts
        Typeface custom_font_antonRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");
        Typeface custom_font_nunito = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSans-Regular.ttf");
        balanceText.setTypeface(custom_font_antonRegular);
        balanceValue.setTypeface(custom_font_antonRegular);
        loanText.setTypeface(custom_font_nunito);
        loanValue.setTypeface(custom_font_antonRegular);
        continueButton.setTypeface(custom_font_antonRegular);
        priceText.setTypeface(custom_font_antonRegular);
        priceValueText.setTypeface(custom_font_antonRegular);
        service_title.setTypeface(custom_font_antonRegular);
        noServices.setTypeface(custom_font_antonRegular);
        bundleText.setTypeface(custom_font_nunito);
        service_title.setText(getActivity().getString(R.string.add_on_services_title));

        // The currency setting is prefixed directly to the balance text, so a currency "X" and a
        // balance "12.50" display as "X12.50".
        String b = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getBalance();
        balanceValue.setText(b);
        String l = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getLoanBalance();
        loanValue.setText(l);

        // If the selected package, its add-on groups or the suggested plans are missing, control
        // passes to the router activity and this one finishes; the early return skips the list,
        // the price and the continue button.
        if (MainActivity.getPackageSelected() == null) {
            startActivity(new Intent(getActivity(), router.class));
            getActivity().finish();
            return view;
        }
        if (MainActivity.getPackageSelected().getListOfAvailableAddOnServices() == null) {
            startActivity(new Intent(getActivity(), router.class));
            getActivity().finish();
            return view;
        }
        if (ServiceSettings.getInstance().getListOfSuggestedPlans() == null) {
            startActivity(new Intent(getActivity(), router.class));
            getActivity().finish();
            return view;
        }
        bundleText.setText(" (" + MainActivity.getPackageSelected().getPackageName() + ")");
        // Only suggested plans whose package ID equals the selected package's ID are offered
        // alongside the add-ons.
        List<Models.Package> packages = new ArrayList<>();
        for (Models.Package p : ServiceSettings.getInstance().getListOfSuggestedPlans()) {
            if (p.getPackageID() == MainActivity.getPackageSelected().getPackageID())
                packages.add(p);
        }
        List<AddOnService> addOnServiceList = null;
        // The empty message appears only when there are neither add-on groups nor matching plans;
        // INVISIBLE keeps the title's space in the layout.
        if (MainActivity.getPackageSelected().getListOfAvailableAddOnServices().size() == 0 && packages.size() == 0) {
            noServices.setVisibility(View.VISIBLE);
            service_list.setVisibility(View.GONE);
            service_title.setVisibility(View.INVISIBLE);
        }
        else {
            // With no add-on groups the list starts empty and holds only plans; otherwise each
            // sub-service of the group at Index is rebuilt as a new AddOnService, so the list
            // holds its own objects rather than the package's.
            if (MainActivity.getPackageSelected().getListOfAvailableAddOnServices().size() == 0)
                addOnServiceList = new ArrayList<>();
            else {
                addOnServiceList = new ArrayList<>();
                for (AddOnService subService : MainActivity.getPackageSelected().getListOfAvailableAddOnServices().get(Index).getListOfAddOnServices())
                    addOnServiceList.add(new AddOnService(subService.getId(), subService.getName(), subService.getDescription(), subService.getCost(), subService.getCost_unit(), subService.getValue(), subService.getValue_unit(), subService.isActivated()));
            }
            // Plans get sequential IDs starting at 100, so the second matching plan becomes 101;
            // their value and value unit are the string "null", and they start deactivated.
            int id = 100;
            for (Models.Package p : packages) {
                String desc = "";
                // Each category contributes "Label: value unit" in bold green followed by a grey
                // bullet, so categories Data 5 GB and Voice 100 min become "Data: 5 GB • Voice:
                // 100 min" once the last separator is cut.
                for (int i=0; i<p.getListOfCategories().size(); i++)
                    desc += p.getListOfCategories().get(i).getCategoryLabel() + ": <b><font color='#90c740'>" + p.getListOfCategories().get(i).getTotalValue() + " " + p.getListOfCategories().get(i).getCategoryUnit() + "</font></b> <font color='#eeeeee'> &#8226 </font>";
                // Removes the last occurrence of the separator sequence so the text does not end
                // with a bullet; a plan with no categories keeps an empty description.
                if (desc.endsWith("</font></b> <font color='#eeeeee'> &#8226 </font>"))
                    desc = desc.substring(0, desc.lastIndexOf("</font></b> <font color='#eeeeee'> &#8226 </font>"));
                // A plan's cost unit is the currency setting, so the adapter can show plans and
                // add-ons in the same form.
                AddOnService a = new AddOnService(id, p.getPackageName(), desc, p.getPackageCost(), ServiceSettings.getInstance().getSettingValue("CURRENCY"), "null", "null", false);
                a.setPlan_code(p.getPlan_code());
                addOnServiceList.add(a);
                id++;
            }
            noServices.setVisibility(View.GONE);
            service_list.setVisibility(View.VISIBLE);
            service_title.setVisibility(View.VISIBLE);
            // The adapter is also given this fragment's root view.
            AddOnServiceAdapter adapter = new AddOnServiceAdapter(addOnServiceList, getActivity(), view);
            service_list.setAdapter(adapter);
        }

        // The price comes from the JSCompiler singleton and is also written into the selected
        // package's cost before it is compared with the balance.
        String p = ServiceSettings.getInstance().getSettingValue("CURRENCY") + JSCompiler.getInstance().getPrice();
        priceValueText.setText(p);
        MainActivity.getPackageSelected().setPackageCost(JSCompiler.getInstance().getPrice());
        // The balance box gets the limit background when the price exceeds the balance; the loan
        // box then stays normal only if balance plus loan is strictly greater, e.g. price 10 and
        // balance 6 with loan 5 gives 11 (normal), but with loan 4 gives 10 (limit).
        if (JSCompiler.getInstance().getPrice() > Double.valueOf(ServiceSettings.getInstance().getBalance())) {
            balanceLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_limit_drawable));
            if (Double.valueOf(ServiceSettings.getInstance().getBalance()) + Double.valueOf(ServiceSettings.getInstance().getLoanBalance()) > JSCompiler.getInstance().getPrice())
                loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
            else
                loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_limit_drawable));
        }
        else {
            // When the balance covers the price, both boxes use the normal background.
            balanceLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
            loanLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.balance_drawable));
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Category names and totals come from the selected package's own category list,
                // and add-on names come from getListOfAddOnService, not from the available groups
                // shown in the list.
                String addOnServiceNames = "", packageCategories = "", packageCategoriesValues = "";
                for (int i=0; i<MainActivity.getPackageSelected().getListOfCategories().size(); i++) {
                    packageCategories += MainActivity.getPackageSelected().getListOfCategories().get(i).getCategoryName() + ",";
                    packageCategoriesValues += MainActivity.getPackageSelected().getListOfCategories().get(i).getTotalValue() + ",";
                }
                // Trailing commas are dropped, so categories Data and Voice with totals 5 and 100
                // become "Data,Voice" and "5,100".
                if (packageCategories.endsWith(","))
                    packageCategories = packageCategories.substring(0, packageCategories.lastIndexOf(","));
                if (packageCategoriesValues.endsWith(","))
                    packageCategoriesValues = packageCategoriesValues.substring(0, packageCategoriesValues.lastIndexOf(","));
                for (int i=0; i<MainActivity.getPackageSelected().getListOfAddOnService().size(); i++)
                    addOnServiceNames += MainActivity.getPackageSelected().getListOfAddOnService().get(i).getName() + ",";
                if (addOnServiceNames.endsWith(","))
                    addOnServiceNames = addOnServiceNames.substring(0, addOnServiceNames.lastIndexOf(","));
                String url = "";
                try {
                    // The package name, category names and add-on names are URL-encoded as UTF-8;
                    // the values, token and msisdn are inserted as they are.
                    url = "http://203.0.113.10:8080/ApliUPlan/GetPackagePrice?source=mobileapp&package_name=" +
                            URLEncoder.encode(MainActivity.getPackageSelected().getPackageName(), "UTF-8") +
                            "&package_categories=" + URLEncoder.encode(packageCategories, "UTF-8") +
                            "&package_values=" + packageCategoriesValues +
                            "&user_token=" + sp.getString("user_token", "") +
                            "&service_name=BIY" +
                            "&msisdn=" + sp.getString("msisdn", "") +
                            "&add_on_services=" + URLEncoder.encode(addOnServiceNames, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The request is tagged GET_PACKAGE_PRICE, and the callback receives the raw
                // response body as a string.
                SendHTTP sendHTTP = new SendHTTP(url, API_FUNCTION.GET_PACKAGE_PRICE, getActivity(), new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(String s) {
                        // The response can arrive after the fragment has been detached; returning
                        // early avoids using a null activity.
                        if (getActivity() == null)
                            return;
                        try {
                            JSONObject object = new JSONObject(s);
                            // On success the discounted cost replaces the package cost, and any
                            // earlier suggestion is cleared before the suggested_bundle is read.
                            if (object.getString("error_code").equals("0")) {
                                MainActivity.getPackageSelected().setPackageCost(object.getDouble("package_cost_discounted"));
                                MainActivity.getPackageSelected().setSuggestedObject(null);
                                if (!object.isNull("suggested_bundle")) {
                                    JSONObject d = object.getJSONObject("suggested_bundle");
                                    if (d.length() > 0) {
                                        // The discount is the suggested bundle's cost minus the
                                        // new package cost, rounded to two decimals: 15.256 - 10 =
                                        // 5.256, times 100 is 525.6, rounded to 526, giving 5.26.
                                        double discount = Math.round((d.getDouble("bundle_cost") - MainActivity.getPackageSelected().getPackageCost() ) * 100.0) / 100.0;
                                        // A category suggestion takes priority and uses the first
                                        // key and its value; otherwise the service under key "0"
                                        // is used unless it is the literal "null". An empty bundle
                                        // object leaves the suggestion cleared.
                                        if (!d.isNull("subscription_categories")) {
                                            JSONObject category = d.getJSONObject("subscription_categories");
                                            Iterator<String> keys = category.keys();
                                            String k = keys.next();
                                            SuggestedObject suggestion = new SuggestedObject("category", k, category.getString(k), discount);
                                            MainActivity.getPackageSelected().setSuggestedObject(suggestion);
                                        } else if (!d.isNull("subscription_services")) {
                                            JSONObject service = d.getJSONObject("subscription_services");
                                            String id = service.getString("0");
                                            if (!id.equals("null")) {
                                                SuggestedObject suggestion = new SuggestedObject("service", id, null, discount);
                                                MainActivity.getPackageSelected().setSuggestedObject(suggestion);
                                            }
                                        } else
                                            MainActivity.getPackageSelected().setSuggestedObject(null);
                                    }
                                } else
                                    MainActivity.getPackageSelected().setSuggestedObject(null);
                                // commitAllowingStateLoss lets the transition happen even if the
                                // activity's state was already saved while the request was in
                                // flight.
                                summary_page current = new summary_page();
                                current.setWithSteps(true);
                                fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(fragmentsContainer.getId(), current);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commitAllowingStateLoss();
                            } else if (object.getString("error_code").equals("-13")) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                SharedPreferences.Editor login_editor = sp.edit();
                                login_editor.putBoolean("isLoggedIn", false);
                                login_editor.commit();
                                Intent loginIntent = new Intent(getActivity(), login.class);
                                getActivity().startActivity(loginIntent);
                                getActivity().finish();
                            } else if (object.getString("error_code").equals("-44"))
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.summary_page_transaction_pending), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // Malformed JSON or missing keys anywhere in the handling above also
                            // end in the server error message.
                            Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, true, true);

                sendHTTP.execute();
            }
        });
        return view;
    }


}

/*
 * Shows the list of packages, lets the user pick one and moves on to the category range screen.
 * Each time the view is created it clears the selection state held in static fields of
 * MainActivity. It also returns every package's categories and questions to their defaults,
 * empties the JSCompiler services and price, and points JSCompiler and ServiceSettings at the
 * first package in the list. A tap on a row in the PackageAdapter list makes that package the
 * selected one and loads its package_settings string from the ServiceSettings JSON array. The
 * continue button needs that selection before it swaps in the next fragment, and the screen also
 * fills a row of four step images and the balance and loan amounts.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.PackageAdapter;

import Interfaces.OnItemClickListener;

import Models.Category;
import Models.JSCompiler;
import Models.Package;
import Models.Question;
import Models.ServiceSettings;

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
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link choose_package#newInstance} factory method to
 * create an instance of this fragment.
 */
public class choose_package extends Fragment {


    /**
     * Root view inflated in onCreateView; it is also the value that method returns.
     */
    private View view;
    private RecyclerView package_list;
    private Button continueButton;
    private TextView balanceText;
    private TextView balanceValue;
    private TextView loanText;
    private TextView loanValue;
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Shared by every click handler below, each of which builds a fresh transaction that replaces
     * the activity's fragments container and adds itself to the back stack.
     */
    private FragmentTransaction fragmentTransaction;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The header views and the gift logo belong to the activity layout, not to this fragment's
     * layout, so they are looked up through getActivity().
     */
    private TextView Totext;
    private TextView msisdnText;
    private ImageView headerLogo;
    private LinearLayout stepsLayout;
    private ImageView addGiftImage;

    public choose_package() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment choose_package.
     */
    public static choose_package newInstance(String param1, String param2) {
        // Arguments go into a Bundle through setArguments instead of constructor fields, so a
        // fragment recreated by the framework through the empty constructor still gets them back
        // in onCreate.
        choose_package fragment = new choose_package();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance, and both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_choose_package, container, false);

        // Initialize views and variables
        balanceText = (TextView)view.findViewById(R.id.choose_package_balance_text);
        balanceValue = (TextView)view.findViewById(R.id.choose_package_balance_value_text);
        loanText = (TextView)view.findViewById(R.id.choose_package_loan_text);
        loanValue = (TextView)view.findViewById(R.id.choose_package_loan_value_text);
        continueButton = (Button) view.findViewById(R.id.choose_package_continue_button);
        package_list = (RecyclerView)view.findViewById(R.id.choose_package_packages_list);
        // Vertical, non-reversed layout, so packages are listed top to bottom in list order.
        layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false);
        package_list.setLayoutManager(layoutManager);
        stepsLayout = (LinearLayout)view.findViewById(R.id.choose_package_steps_layout);
        addGiftImage = (ImageView)getActivity().findViewById(R.id.gift_logo);

        // The gift logo is hidden for as long as this screen has set it, whether or not this is a
        // gift purchase.
        addGiftImage.setVisibility(View.INVISIBLE);
        final FrameLayout fragmentsContainer = (FrameLayout)getActivity().findViewById(R.id.main_activity_fragments_container);

        // Both fonts are created from the app's assets folder on every onCreateView call.
        Typeface Anton_Regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");
        Typeface NunitoSans_Regular= Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSans-Regular.ttf");
        Totext = (TextView) getActivity().findViewById(R.id.header_to);
        msisdnText = (TextView) getActivity().findViewById(R.id.header_msisdn);
        headerLogo = (ImageView) getActivity().findViewById(R.id.header_logo);
        Totext.setTypeface(Anton_Regular);
        msisdnText.setTypeface(Anton_Regular);
        balanceText.setTypeface(Anton_Regular);
        balanceValue.setTypeface(Anton_Regular);
        loanText.setTypeface(NunitoSans_Regular);
        loanValue.setTypeface(Anton_Regular);
        continueButton.setTypeface(Anton_Regular);

        // Check if the customer has gift or for them self
        SharedPreferences settings = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saves this screen under final_step unless MainActivity.isSimulator() returns true;
        // commit() writes the value synchronously before going on.
        if (!MainActivity.isSimulator()) {
            editor.putString("final_step", "Choose Package");
            editor.commit();
        }

        // For a gift purchase the header logo gives way to the To label and the receiver number
        // saved in preferences; a missing receiver shows as a single space, because the default is
        // an empty string.
        if (MainActivity.isGift){
            headerLogo.setVisibility(View.INVISIBLE);
            Totext.setVisibility(View.VISIBLE);
            msisdnText.setVisibility(View.VISIBLE);
            String receiver = settings.getString("receiver", "");
            msisdnText.setText(" "+ receiver);
        }

        // Check if the customer has a package or not
        Boolean hasPackage = settings.getBoolean("hasSubscription", false);

        // Reset all categories and services reached and navigation set to null
        MainActivity.setPackageSelected(null);
        // These flags are cleared here, before the step images further down read them to decide
        // whether to attach click listeners.
        MainActivity.categoriesReached = false;
        MainActivity.servicesReached = false;
        MainActivity.summaryPageReached = false;
        MainActivity.serviceIndexReached = 0;

        // Set the first package from the list of packages as the default selected package in service's compiler
        if(ServiceSettings.getInstance().getListOfPackages().size() > 0){
        // Only the compiler's default package is set here; MainActivity's selected package stays
        // null, so the continue button still needs a tap on a list row.
        JSCompiler.getInstance().setPackage(ServiceSettings.getInstance().getListOfPackages().get(0).getPackageName());
        } else {
            // No packages were loaded; return the user to the router to avoid getting stuck
            startActivity(new Intent(getActivity(), router.class));
            getActivity().finish();
        }
        // Finds the first JSON entry whose package_name equals the first package's name and stores
        // its package_settings string; the loop stops at that match, and any JSON error is only
        // printed, which leaves the settings string as it was before.
        try {
            // Get package settings of the first package in list of packages as we know by default the first one is selected
            for (int y = 0; y < ServiceSettings.getInstance().getArrayOfPackages().length(); y++){
                JSONObject packages = ServiceSettings.getInstance().getArrayOfPackages().getJSONObject(y);
                if (packages.getString("package_name").equals(ServiceSettings.getInstance().getListOfPackages().get(0).getPackageName())){
                    ServiceSettings.getInstance().setPackageSettingsString(packages.getString("package_settings"));
                    break;
                }
            }
        } catch (Exception ee){
            ee.printStackTrace();
        }

        // Width and height wrap the content, with weight 1 on each step image, so the four images
        // split the row's spare width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);

        // Step 1 stands for this screen and gets no click handler.
        final ImageView step1 = new ImageView(getActivity());
        step1.setImageResource(R.mipmap.step1);
        stepsLayout.addView(step1, layoutParams);

        final ImageView step2 = new ImageView(getActivity());
        step2.setImageResource(R.mipmap.step2i);
        // Step 2 opens choose_category_range only if categoriesReached is true when this line
        // runs.
        if (MainActivity.categoriesReached){
        step2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_category_range chooseCategoryRangeFragment = new choose_category_range();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), chooseCategoryRangeFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });}
        stepsLayout.addView(step2, layoutParams);

        final ImageView step3 = new ImageView(getActivity());
        step3.setImageResource(R.mipmap.step3i);
        // Step 3 needs servicesReached to be true and the reached service index to be 0, and it
        // opens add_on_services at that index.
        if (MainActivity.servicesReached && MainActivity.serviceIndexReached == 0 ){
        step3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_on_services addOnServicesFragment = new add_on_services();
                addOnServicesFragment.setIndex(MainActivity.serviceIndexReached);
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), addOnServicesFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });}
        stepsLayout.addView(step3, layoutParams);

        final ImageView step4 = new ImageView(getActivity());
        step4.setImageResource(R.mipmap.step4i);
        // Step 4 opens summary_page with its own row of steps switched on.
        if (MainActivity.summaryPageReached){
        step4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                summary_page summaryFragment = new summary_page();
                summaryFragment.setWithSteps(true);
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), summaryFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });}
        stepsLayout.addView(step4, layoutParams);


        // Set Balance text
        String balanceString = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getBalance();
        balanceValue.setText(balanceString);
        String loanString = ServiceSettings.getInstance().getSettingValue("CURRENCY") + ServiceSettings.getInstance().getLoanBalance();
        loanValue.setText(loanString);

        //Reset customer's demo selection settings in case he either selected demo mode or switched from demo to full mode
        MainActivity.demoSelected = false;

        // Build the JS settings to re-set the default values in the case customer switched from one package to another
        JSCompiler.getInstance().removeAllServices();
        JSCompiler.getInstance().setPrice(0.00d);

        // Every package is reset, not only the one that will be chosen. Each category's total and
        // each question's value go back to their defaults, the package cost becomes 0, the add-on
        // list is replaced with a new empty list, and the suggested object is cleared.
        for (Package x : ServiceSettings.getInstance().getListOfPackages()) {
            for (Category y : x.getListOfCategories()) {
                y.setTotalValue(Integer.valueOf(y.getDefaultValue()));
                for (Question z : y.getListOfQuestions()) {
                    z.setQuestionValue(Double.valueOf(z.getDefaultValue()));
                }
            }
            x.setPackageCost(0.00);
            x.setListOfAddOnService(new ArrayList<>());
            x.setSuggestedObject(null);
        }

        // On each row tap the clicked package becomes both MainActivity's selected package and the
        // compiler's package. Its package_settings string is then looked up by name the same way
        // as for the first package above; when no name matches, the earlier settings string stays.
        PackageAdapter packageAdapter = new PackageAdapter(ServiceSettings.getInstance().getListOfPackages(), getActivity(), new OnItemClickListener() {
            @Override
            public void onItemClick(Package clickedPackage) {
                //Set the clicked package as the selected package in service's menu
                MainActivity.setPackageSelected(clickedPackage);
                JSCompiler.getInstance().setPackage(clickedPackage.getPackageName());
                try {
                    for (int y = 0; y < ServiceSettings.getInstance().getArrayOfPackages().length(); y++){
                        JSONObject packages = ServiceSettings.getInstance().getArrayOfPackages().getJSONObject(y);
                        if (packages.getString("package_name").equals(clickedPackage.getPackageName())){
                            ServiceSettings.getInstance().setPackageSettingsString(packages.getString("package_settings"));
                            break;
                        }
                    }
                } catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        }, -1);

        package_list.setAdapter(packageAdapter);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no row tapped the user gets a long toast and stays on this screen;
                // otherwise choose_category_range replaces this fragment, and Back returns here
                // through the back stack.
                if (MainActivity.getPackageSelected() == null){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.choose_package_error), Toast.LENGTH_LONG).show();
                } else {
                    choose_category_range chooseCategoryRangeFragment = new choose_category_range();
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(fragmentsContainer.getId(), chooseCategoryRangeFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
        return view;
    }
}

/*
 * Entry screen of the U-plan section, offering two choices: open the existing plans (my_plans) or
 * build a new one (choose_package). Building the view resets shared MainActivity state, namely the
 * reached flags, the service index, simulator mode and the gift flag. It also flushes any pending
 * "final_step" from the "uplan_variables" preferences. It then restyles views owned by the host
 * activity: it hides the header text and gift icon, shows the logo, highlights the U-plan tab and
 * restores the default icons of six drawer items. Each choice replaces the activity's fragment
 * container and pushes the change onto the back stack.
 */
package com.lanrelin.econet_yomix.fragments;

import Models.ServiceSettings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

public class u_plan extends Fragment
{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Several of these fields hold views owned by the host activity (header texts, tabs, gift
     * logo, container) rather than this fragment's layout; all are looked up in onCreateView.
     */
    private TextView accountText, currentBalanceText, uplanText, msisdnText, Totext,
                        myplanText, buildText, chooseText;
    private LinearLayout currentBalanceLayout, accountLayout, uplanLayout;
    private RelativeLayout myPlanLayout, buildLayout;
    private FrameLayout fragmentsContainer;
    /**
     * Reassigned on every click, so each navigation begins and commits its own transaction.
     */
    private FragmentTransaction fragmentTransaction;
    private ImageView addGiftImage;
    private ImageView headerLogo;

    private View view;
    private String mParam1;
    private String mParam2;

    /**
     * Stores both strings in the argument Bundle so they survive the framework recreating the
     * fragment through the empty constructor.
     */
    public static u_plan newInstance(String param1, String param2)
    {
        u_plan fragment = new u_plan();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public u_plan()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_u_plan, container, false);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");

        myplanText = (TextView)view.findViewById(R.id.u_plan_myplan_text);
        buildText = (TextView)view.findViewById(R.id.u_plan_build_text);
        myPlanLayout = (RelativeLayout)view.findViewById(R.id.u_plan_my_plan_layout);
        buildLayout = (RelativeLayout)view.findViewById(R.id.u_plan_build_layout);
        // Lives in the host activity; its id is the target that both click handlers replace.
        fragmentsContainer = (FrameLayout)getActivity().findViewById(R.id.main_activity_fragments_container);
        currentBalanceLayout = (LinearLayout)getActivity().findViewById(R.id.current_balance_layout);
        uplanLayout = (LinearLayout)getActivity().findViewById(R.id.u_plan_layout);
        accountLayout = (LinearLayout)getActivity().findViewById(R.id.account_layout);
        chooseText = (TextView)view.findViewById(R.id.u_plan_choose_txt);
        addGiftImage = (ImageView)getActivity().findViewById(R.id.gift_logo);

        // INVISIBLE rather than GONE, so the icon keeps its space in the header while hidden.
        addGiftImage.setVisibility(View.INVISIBLE);

        Totext = (TextView)getActivity().findViewById(R.id.header_to);
        msisdnText = (TextView)getActivity().findViewById(R.id.header_msisdn);
        headerLogo = (ImageView)getActivity().findViewById(R.id.header_logo);

        Totext.setTypeface(typeface);
        msisdnText.setTypeface(typeface);

        // On this screen the header shows only the logo; the "to" label and the number are hidden.
        Totext.setVisibility(View.INVISIBLE);
        msisdnText.setVisibility(View.INVISIBLE);
        headerLogo.setVisibility(View.VISIBLE);

        // Reset on every creation of this view, so the progress flags recorded by other screens
        // start clear, serviceIndexReached returns to 0 and simulator mode is switched off.
        MainActivity.categoriesReached = false;
        MainActivity.servicesReached = false;
        MainActivity.summaryPageReached = false;
        MainActivity.serviceIndexReached = 0;
        MainActivity.setIsSimulator(false);

        myplanText.setTypeface(typeface);
        buildText.setTypeface(typeface);
        chooseText.setTypeface(typeface);

        SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Same flush as in subscription_history: a non-empty final_step is sent once, then blanked
        // and committed.
        if(!sp.getString("final_step", "").equals("")) {

            ServiceSettings.getInstance().sendFinalStep(getActivity(), sp.getString("msisdn", ""), sp.getString("final_step", ""), sp.getString("user_token", ""));
            editor.putString("final_step", "");
            editor.commit();
        }

        editor.putString("receiver", "");
        editor.commit();
        MainActivity.isGift = false;

        // Set the background color for the LinearLayouts
        currentBalanceLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        // Only the U-plan tab gets colorPrimary, which sets it apart from the other two darkGreen
        // tabs.
        uplanLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        accountLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));

        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);

        // Walks every drawer menu item and sets the default drawable for six known ids; items with
        // any other id keep their icon. For example, if nav_gifts currently shows another
        // drawable, it is set back to R.drawable.gifts.
        for(int index = 0; index < navigationView.getMenu().size(); index++)
        {
            MenuItem item = navigationView.getMenu().getItem(index);

            if(item.getItemId() == R.id.nav_plan_history)
            {
                item.setIcon(R.drawable.plan_history);
            }
            else if(item.getItemId() == R.id.nav_gifts)
            {
                item.setIcon(R.drawable.gifts);
            }
            else if(item.getItemId() == R.id.nav_plan_simulator)
            {
                item.setIcon(R.drawable.plan_simulator);
            }
            else if(item.getItemId() == R.id.nav_contact_us)
            {
                item.setIcon(R.drawable.contact_us);
            }
            else if(item.getItemId() == R.id.nav_help)
            {
                item.setIcon(R.drawable.help);
            }
            else if(item.getItemId() == R.id.nav_logout)
            {
                item.setIcon(R.drawable.logout);
            }
        }

        myPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace removes this fragment from the container, and addToBackStack(null) lets
                // Back undo the transaction. Back therefore brings u_plan back and runs
                // onCreateView again, repeating the resets above.
                my_plans fragment2 = new my_plans();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), fragment2);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        buildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same transaction pattern as the my-plan choice, but with a new choose_package
                // fragment.
                choose_package fragment2 = new choose_package();
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(fragmentsContainer.getId(), fragment2);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return view;
    }
}

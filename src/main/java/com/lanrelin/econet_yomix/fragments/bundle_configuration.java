/*
 * Shows the list of bundle configurations built from the subscription info held by
 * ServiceSettings. On each view creation it first sends any step name that add_on_services stored
 * in final_step, together with the msisdn and token, and then clears it. It also clears the stored
 * gift receiver and resets the shared gift flag.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.BundleConfigurationAdapter;

import Models.ServiceSettings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

public class bundle_configuration extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View view;
    private RecyclerView bundles_list;
    private RecyclerView.LayoutManager layoutManager;
    private FragmentTransaction fragmentTransaction;
    private FrameLayout fragmentsContainer;

    public static bundle_configuration newInstance(String param1, String param2) {
        bundle_configuration fragment = new bundle_configuration();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public bundle_configuration() {}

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
        view = inflater.inflate(R.layout.fragment_bundle_configuration, container, false);
        final SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // Because final_step is emptied right after sending, each stored step is sent once, and
        // nothing is sent while the value is empty.
        if (!sp.getString("final_step", "").equals("")) {
            ServiceSettings.getInstance().sendFinalStep(getActivity(), sp.getString("msisdn", ""), sp.getString("final_step", ""),
                    sp.getString("user_token", ""));
            editor.putString("final_step", "");
            editor.commit();
        }
        // The receiver is cleared and isGift reset on every view creation, whether or not a final
        // step was pending.
        editor.putString("receiver", "");
        editor.commit();
        MainActivity.isGift = false;
        bundles_list = (RecyclerView) view.findViewById(R.id.bundles_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        bundles_list.setLayoutManager(layoutManager);
        fragmentsContainer = (FrameLayout)getActivity().findViewById(R.id.main_activity_fragments_container);
        // The adapter gets the subscription info from the ServiceSettings singleton and the
        // activity as its context.
        BundleConfigurationAdapter adapter = new BundleConfigurationAdapter(ServiceSettings.getInstance().getSubscriptionInfo(), getActivity());
        bundles_list.setAdapter(adapter);
        return view;
    }
}

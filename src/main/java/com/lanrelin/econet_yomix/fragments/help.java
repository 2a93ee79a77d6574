/*
 * Fetches the FAQ for the user's language from the server and shows the question and answer pairs
 * in a vertical list. The language id comes from a separate preferences file, and the user token
 * comes from uplan_variables. Error code -13 logs the user out by clearing isLoggedIn and opening
 * the login screen. Any other error code, and any exception in the callback while the fragment is
 * still attached, shows a server error toast and restarts MainActivity.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.FAQAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.SendHTTP;
import Models.faqObject;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class help extends Fragment
{
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Name of the preferences file that holds the chosen language_id, kept apart from
     * uplan_variables.
     */
    private static final String LOCALE_PREF_KEY = "localePref";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private View view;

    private RecyclerView faq_list;
    private RecyclerView.LayoutManager layoutManager;

    public help()
    {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the arguments bundle, which onCreate reads back.
     */
    public static help newInstance(String param1, String param2)
    {
        help fragment = new help();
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
        view = inflater.inflate(R.layout.fragment_help, container, false);

        faq_list = view.findViewById(R.id.faq_list);
        layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        faq_list.setLayoutManager(layoutManager);

        // Declared final because the callback below writes to it on the disabled-user path.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("uplan_variables",Context.MODE_PRIVATE);

        SharedPreferences languageSharedPreference = getActivity().getSharedPreferences(LOCALE_PREF_KEY, Context.MODE_PRIVATE);
        // -1 is sent as the language_id when no language has been saved.
        int language_id = languageSharedPreference.getInt("language_id", -1);

        String url = "http://203.0.113.10:8080/ApliUPlan/Users/GetFAQ?source=mobileapp&user_token=" + sharedPreferences.getString("user_token", "") + "&language_id=" + language_id;
        // The request starts as soon as the view is built; the list stays empty until the callback
        // sets an adapter.
        new SendHTTP(url, API_FUNCTION.GET_FAQ, getActivity(), new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result)
            {
                try {
                    JSONObject response = new JSONObject(result);

                    if (response.getString("error_code").equals("0")) // no errors
                    {
                        JSONArray questions = response.getJSONArray("questions");

                        List<faqObject> faqObjectList = new ArrayList<>();

                        // Each entry needs question_id, question_text and answer_text; a missing
                        // key throws into the catch below before any adapter is set, so no partial
                        // list is ever shown.
                        for (int i = 0; i < questions.length(); i++) {
                            JSONObject singleQuestion = questions.getJSONObject(i);
                            faqObjectList.add(new faqObject(singleQuestion.getInt("question_id"), singleQuestion.getString("question_text"), singleQuestion.getString("answer_text")));
                        }

                        FAQAdapter faqAdapter = new FAQAdapter(faqObjectList, getActivity());
                        faq_list.setAdapter(faqAdapter);
                    }
                    else{
                        if(response.getString("error_code").equals("-13")) // the user is disabled
                        {
                            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.user_disabled),Toast.LENGTH_LONG).show();
                            // isLoggedIn is set to false and committed before the login screen
                            // opens; the saved token is left in place.
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putBoolean("isLoggedIn",false);
                            editor.commit();

                            Intent intent = new Intent(getActivity(), login.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }
                        else {
                            // Any other error code shows a toast, starts a fresh MainActivity and
                            // finishes the current one.
                            Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }
                    }
                }
                catch (Exception e)
                {
                    // The callback can run after the fragment is detached; getActivity() then
                    // returns null and getString would throw, so this recovery runs only while the
                    // fragment is attached.
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        }, true, true).execute();

        return view;
    }
}

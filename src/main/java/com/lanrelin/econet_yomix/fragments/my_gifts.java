/*
 * Shows the user's sent and received gifts in two tabs and lets them start sending a new gift. On
 * view creation it sends any pending final step saved in shared preferences, clears leftover gift
 * state, recolors the activity's menu bar and requests the user's gifts. The response callback
 * picks a tab using openTab and the gift lists held by the ServiceSettings singleton, and the tab
 * listeners read those lists again on every tap. The add-gift dialog takes a number, typed or
 * picked from contacts through onActivityResult, fetches that number's usage, marks the flow as a
 * gift and replaces the container with choose_package.
 */
package com.lanrelin.econet_yomix.fragments;

import Adapters.MyGiftsAdapter;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.SendHTTP;
import Models.ServiceSettings;
import Models.Settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class my_gifts extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Null until the usage callback builds the transaction that replaces this screen with
     * choose_package.
     */
    private FragmentTransaction fragmentTransaction=null;
    private View view;
    private RelativeLayout sentLayout;
    private RelativeLayout receivedLayout;
    private RecyclerView gifts_list;
    private RecyclerView.LayoutManager layoutManager;
    private TextView noGiftText;
    private ImageView addGiftImage;
    private Button addGiftBtn;
    private AlertDialog dialog1;
    /**
     * Stays null until the gifts response finds a list to show. The tab listeners update it in
     * place only when it is non-null, so a tap before the response, or after the both-empty case,
     * changes visibility but not the list contents.
     */
    private MyGiftsAdapter adapter=null;
    /**
     * When this is "received", the gifts callback opens the received tab whatever the list sizes.
     * Any other value, including the default empty string, lets it prefer sent, then received. It
     * must be set before the gifts response is handled.
     */
    private String openTab="";
    private TextView sentText;
    private TextView receivedText;
    private FrameLayout fragmentsContainer;
    /**
     * A field rather than a local so that onActivityResult can write a picked contact number into
     * the dialog's input. It is rebound each time the dialog opens, so it always refers to the
     * latest dialog.
     */
    private EditText contactMsisdn;
    public my_gifts() {
        // Required empty public constructor
    }

    public String getOpenTab(){
        return openTab;
    }
    /**
     * Read only when the gifts response arrives, so a call after that has no effect until the view
     * is created again.
     */
    public void setOpenTab(String openTab){
        this.openTab=openTab;
    }
    /**
     * Packs both strings into the arguments bundle, which onCreate unpacks.
     */
    public static my_gifts newInstance(String param1, String param2) {
        my_gifts fragment = new my_gifts();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the public constructor, and both
        // fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_my_gifts, container, false);

        /*****
         *
         * set typefaces fonts for the fragment
         */
        Typeface AntonFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");
        // Both typefaces are captured by the add-gift listener below, so every dialog it opens
        // reuses them instead of loading the assets again.
        Typeface NuniRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSans-Regular.ttf");

        /*******
         *
         * Get shared preferences variables
         */
        final SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        // This single editor is shared by the pending-step flush, the receiver reset and the usage
        // callback, which later stores the chosen receiver.
        SharedPreferences.Editor editor = sp.edit();

        // A non-empty final_step is a step saved by an earlier flow. It is sent through
        // ServiceSettings and then cleared, so opening this screen again does not send it twice.
        if (!sp.getString("final_step", "").equals("")) {
            ServiceSettings.getInstance().sendFinalStep(getActivity(), sp.getString("msisdn", ""), sp.getString("final_step", ""), sp.getString("user_token", ""));
            editor.putString("final_step", "");
            editor.commit();
        }

        //reset isGift to false and remove receiver
        editor.putString("receiver","");
        // Clearing the receiver and isGift cancels any gift in progress whenever this screen is
        // built. They are set again only after a valid recipient's usage comes back.
        editor.commit();
        MainActivity.isGift=false;

        final String userToken=sp.getString("user_token","");
        final String msisdn=sp.getString("msisdn","");

        //initialize values
        sentLayout=(RelativeLayout)view.findViewById(R.id.my_gifts_sent_layout);
        receivedLayout=(RelativeLayout)view.findViewById(R.id.my_gifts_received_layout);
        sentText=(TextView)view.findViewById(R.id.my_gifts_Sent_text);
        receivedText=(TextView)view.findViewById(R.id.my_gifts_received_text);

        noGiftText=(TextView)view.findViewById(R.id.my_gifts_no_gift_text);
        addGiftBtn=(Button)view.findViewById(R.id.my_gifts_add_btn);
        // These views come from the activity's layout, not this fragment's view, so the host
        // activity must contain them. A missing one gives null and a NullPointerException on first
        // use.
        fragmentsContainer=(FrameLayout)getActivity().findViewById(R.id.main_activity_fragments_container);
        addGiftImage=(ImageView)getActivity().findViewById(R.id.gift_logo);
        addGiftImage.setVisibility(View.INVISIBLE);
        LinearLayout currentBalance=(LinearLayout)getActivity().findViewById(R.id.current_balance_layout);
        LinearLayout plan=(LinearLayout)getActivity().findViewById(R.id.u_plan_layout);
        LinearLayout account=(LinearLayout)getActivity().findViewById(R.id.account_layout);
        // All three menu items get the same dark green, so none of them looks selected while this
        // screen is open.
        currentBalance.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        plan.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        account.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGreen));
        //initialize the list
        gifts_list=(RecyclerView)view.findViewById(R.id.my_gifts_list);
        layoutManager=new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);

        gifts_list.setLayoutManager(layoutManager);

        //set fonts
        receivedText.setTypeface(AntonFont);
        sentText.setTypeface(AntonFont);
        noGiftText.setTypeface(AntonFont);

        //make http request to get the gifts list
        String urlString="http://203.0.113.10:8080/GiftsApi/GiftPlans/GetMyGiftPlans?source=mobileapp&user_token="+userToken
                +"&msisdn="+msisdn;
        // User token and msisdn come from preferences and are empty strings if absent. The
        // callback never reads lists from result; it takes them from ServiceSettings, which are
        // expected to be filled when the response is handled. error_code "0" shows gifts, "-13"
        // logs the user out, and any other code returns to MainActivity.
        new SendHTTP(urlString, API_FUNCTION.GET_MY_GIFTS, getActivity(), new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try{
                    JSONObject jsonObject=new JSONObject(result);
                    if(jsonObject!=null && jsonObject.getString("error_code").equals("0")){

                       // Only the tab backgrounds and the adapter change here; the add button and
                       // the empty-state text keep the visibility set in the layout, and the
                       // adapter is built even if the received list is empty.
                       if(openTab.equals("received")){
                           receivedLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.selected_gift));
                           sentLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.unselected_gift));
                           //load the list of gifts
                           adapter=new MyGiftsAdapter(ServiceSettings.getInstance().getListOfReceivedGifts(),getActivity(),"received");

                       }
                       else{
                           // Priority is sent, then received, then the empty state. For example, 0
                           // sent and 2 received selects the received tab with a received adapter
                           // and hides the add button.
                           if(ServiceSettings.getInstance().getListOfSentGifts().size()>0){
                               sentLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.selected_gift));
                               receivedLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.unselected_gift));
                               //load list of sent gifts
                               addGiftBtn.setVisibility(View.GONE);
                               adapter=new MyGiftsAdapter(ServiceSettings.getInstance().getListOfSentGifts(),getActivity(),"sent");
                               // The gift logo is shown only while the sent list is on screen.
                               addGiftImage.setVisibility(View.VISIBLE);
                               noGiftText.setVisibility(View.INVISIBLE);
                           }

                           else if(ServiceSettings.getInstance().getListOfReceivedGifts().size()>0){
                               receivedLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.selected_gift));
                               sentLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.unselected_gift));
                               addGiftBtn.setVisibility(View.GONE);
                               adapter=new MyGiftsAdapter(ServiceSettings.getInstance().getListOfReceivedGifts(),getActivity(),"received");
                               noGiftText.setVisibility(View.INVISIBLE);
                           }
                           //if no sent gifts and no received gifts just show the add gift button
                           else{
                               // The adapter is left null in this branch, so the list view is
                               // hidden and nothing is attached to it.
                               sentLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.selected_gift));
                               receivedLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.unselected_gift));
                               noGiftText.setVisibility(View.VISIBLE);
                               addGiftBtn.setVisibility(View.VISIBLE);
                               gifts_list.setVisibility(View.GONE);
                               noGiftText.setText(getActivity().getResources().getString(R.string.my_gifts_no_sent_gifts));
                               addGiftImage.setVisibility(View.INVISIBLE);

                           }


                       }
                        if(adapter!=null)
                            gifts_list.setAdapter(adapter);

                    }
                    else if(jsonObject!=null && jsonObject.getString("error_code").equals("-13")){
                        // user is disabled
                        Toast.makeText(getActivity()
                                , getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                        // Clearing isLoggedIn before starting the login screen means the next
                        // launch also asks for login. Finishing the host activity stops Back from
                        // returning to the blocked account.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("isLoggedIn", false);
                        editor.commit();

                        Intent intent = new Intent(getActivity(), login.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                    else{
                        Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                        // Starts a fresh MainActivity and finishes the current one, which leaves
                        // this screen.
                        Intent mainPage=new Intent(getActivity(), MainActivity.class);
                        getActivity().startActivity(mainPage);
                        getActivity().finish();
                    }


                }
                catch (Exception e){
                    // getActivity is null if the fragment was detached before the response
                    // arrived; the error is then dropped silently. Exceptions thrown inside the
                    // branches above, such as parse failures, end up here too.
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                        Intent mainPage=new Intent(getActivity(), MainActivity.class);
                        getActivity().startActivity(mainPage);
                        getActivity().finish();
                    }
                }
            }
        }, true, true).execute();


        //set click listener on sent and received layout
        sentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if sent list is not empty
                //if empty then show the add gift layout..
                sentLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.selected_gift));
                receivedLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.unselected_gift));
                // The size is read again on every tap, so the tab reflects the current contents of
                // ServiceSettings. The existing adapter gets a new list and type, then
                // notifyDataSetChanged, instead of being replaced.
                if(ServiceSettings.getInstance().getListOfSentGifts().size()>0){
                    noGiftText.setVisibility(View.GONE);
                    addGiftBtn.setVisibility(View.GONE);
                    gifts_list.setVisibility(View.VISIBLE);

                    //notify the adapter that data has changed...
                    if(adapter!=null){
                        adapter.setGiftsList(ServiceSettings.getInstance().getListOfSentGifts());
                        adapter.setGiftType("sent");
                        adapter.notifyDataSetChanged();
                    }
                    addGiftImage.setVisibility(View.VISIBLE);
                }
                else{
                    noGiftText.setVisibility(View.VISIBLE);
                    addGiftBtn.setVisibility(View.VISIBLE);
                    gifts_list.setVisibility(View.GONE);
                    noGiftText.setText(getActivity().getResources().getString(R.string.my_gifts_no_sent_gifts));
                    addGiftImage.setVisibility(View.INVISIBLE);

                }
            }
        });
        // The received tab always hides the add button and the logo, so adding a gift is offered
        // only from the sent tab.
        receivedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receivedLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.selected_gift));
                sentLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.unselected_gift));
                addGiftBtn.setVisibility(View.GONE);
                addGiftImage.setVisibility(View.INVISIBLE);

                //check if there are received gifts
                //load the list of received gifts
                if(ServiceSettings.getInstance().getListOfReceivedGifts().size()>0) {
                    noGiftText.setVisibility(View.GONE);
                    gifts_list.setVisibility(View.VISIBLE);
                    if(adapter!=null){
                    adapter.setGiftsList(ServiceSettings.getInstance().getListOfReceivedGifts());
                    adapter.setGiftType("received");
                    adapter.notifyDataSetChanged();}
                }
                else{
                    noGiftText.setVisibility(View.VISIBLE);
                    gifts_list.setVisibility(View.GONE);
                    noGiftText.setText(getActivity().getResources().getString(R.string.my_gifts_no_received_gifts));
                }
            }
        });

        //click listener on add gift button
        // open a dialog to enter the contact msisdn to send the gift
        addGiftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap inflates a new dialog and rebinds contactMsisdn to its input field.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View v2 = inflater.inflate(R.layout.alert_send_gift_dailog, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(v2);
                // Declared final so that the continue, usage and cancel listeners can dismiss this
                // instance.
                final AlertDialog dialog = alert.create();

                TextView title=(TextView)v2.findViewById(R.id.send_gift_dailog_title);
                final Button cancel=(Button)v2.findViewById(R.id.send_gift_dailog_cancel_button);
                Button continueBtn=(Button)v2.findViewById(R.id.send_gift_dailog_continue_button);
                ImageView addContactImage=(ImageView)v2.findViewById(R.id.send_gift_dailog_add_contact_image);
                final TextInputLayout contactlayout=(TextInputLayout)v2.findViewById(R.id.send_gift_dailog_input_contact_layout);
                contactMsisdn=(EditText)v2.findViewById(R.id.send_gift_dailog_input_contact);

                //set fonts
                title.setTypeface(AntonFont);
                cancel.setTypeface(AntonFont);
                continueBtn.setTypeface(AntonFont);
                contactlayout.setTypeface(NuniRegularFont);
                contactMsisdn.setTypeface(NuniRegularFont);

                //set onclick listener on add contact

                addContactImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent pick_contact_intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                        pick_contact_intent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
                        // The picker is started from the fragment, so its result comes to this
                        // fragment's onActivityResult with request code 300.
                        startActivityForResult(pick_contact_intent, 300);
                    }
                });

                //set onclick listener on continue button
                continueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The length check runs on the raw text before formatting. For example,
                        // "77123" (5 characters) is rejected here, while nine or more characters
                        // go on to formatMsisdn.
                        String g_msisdn = ""+contactMsisdn.getText().toString();
                        if(g_msisdn.length()<9) {
                            Toast.makeText(getActivity(),"Please Enter a Valid number",Toast.LENGTH_LONG).show();
                        }
                        else {
                            // An empty result from formatMsisdn is treated as no usable recipient
                            // and handled in the last else below.
                            final String giftedMsisdn = Settings.formatMsisdn(g_msisdn);

                            // This is read again from preferences at click time and shadows the
                            // outer msisdn. The self-gift check catches only a stored number in
                            // the same format that formatMsisdn produces.
                            String msisdn = sp.getString("msisdn", "");

                            if (!giftedMsisdn.equals("")) {

                                //check if the entered msisdn is not equal to user's msisdn
                                // if equal just show error to the user
                                if(!giftedMsisdn.equals(msisdn)) {

                                    //make a request to get subscriber usage based on the gift's msisdn
                                    String urlString = "http://203.0.113.10:8080/GiftsApi/Subscriptions/GetSubscriberUsage?source=mobileapp"
                                            + "&user_token=" + sp.getString("user_token", "") + "&msisdn=" + giftedMsisdn;
                                    // The recipient's number goes in the msisdn parameter, while
                                    // user_token is still the sender's token.
                                    new SendHTTP(urlString, API_FUNCTION.GET_SUBSCRIBER_USAGE, getActivity(), new OnTaskCompleted() {
                                        @Override
                                        public void onTaskCompleted(String result) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                if(jsonObject!=null && jsonObject.getString("error_code").equals("0")){
                                                    // Flattens the array into one object keyed by
                                                    // category. For example,
                                                    // [{category_name:"data",usage:"5"},{category_name:"sms",usage:"2"}]
                                                    // becomes {"data":"5","sms":"2"}. If a category name
                                                    // repeats, the last value wins because put
                                                    // overwrites.
                                                    JSONArray subs=jsonObject.getJSONArray("subscriber_usage");
                                                    JSONObject usage=new JSONObject();
                                                    for(int i=0;i<subs.length();i++){
                                                        JSONObject temp=subs.getJSONObject(i);
                                                        usage.put(temp.getString("category_name"), temp.getString("usage"));
                                                    }
                                                    //set Gifted Subscriber Usage
                                                    ServiceSettings.getInstance().setGiftedsubscriberUsage(usage);
                                                    // The receiver preference and isGift together mark
                                                    // the package flow as a gift; onCreateView clears
                                                    // both the next time this screen is built.
                                                    editor.putString("receiver",giftedMsisdn);
                                                    editor.commit();
                                                    MainActivity.isGift=true;
                                                    dialog.dismiss();
                                                    //follow the user to choose package fragment
                                                    choose_package cp=new choose_package();

                                                    // The back-stack entry lets Back return here, which
                                                    // builds the view again and so resets the gift state
                                                    // and fetches the gifts again.
                                                    fragmentTransaction =getFragmentManager().beginTransaction();
                                                    fragmentTransaction.replace(fragmentsContainer.getId(),cp);
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();}

                                                 else if (jsonObject.getString("error_code").equals("-32")) {
                                                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.my_gifts_dialog_contact_error),Toast.LENGTH_LONG).show();

                                                }
                                                else{
                                                    Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                // Any parse or network-format failure shows the
                                                // generic error and leaves the dialog open.
                                                Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    },true,true).execute();

                                }
                                else{
                                    // Shown when the recipient equals the user's own number, so
                                    // users cannot gift to themselves.
                                    Toast.makeText(getActivity(),getString(R.string.my_gifts_msisdn_error),Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                // Reached when formatMsisdn returns an empty string for the
                                // entered text.
                                Toast.makeText(getActivity(), getString(R.string.summary_page_enter_recipient), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                //set onclick listener on cancel button
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {dialog.dismiss();}
                });
                dialog.show();
            }
        });
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check if the result comes from the correct activity
        if ((requestCode == 100||requestCode==300) && resultCode == getActivity().RESULT_OK) {
            Uri contactData = data.getData();
            // Only the NUMBER column of the picked contact's row is requested, and only the first
            // row is read.
            Cursor c =  getActivity().getContentResolver().query(contactData, new String[]{Phone.NUMBER} ,null,null,null);
            c.moveToFirst();
            String msisdn = c.getString(c.getColumnIndex(Phone.NUMBER));
            c.close();

            // Fix number
            msisdn = msisdn.replaceAll(" ", "");
            // Strips spaces, dashes and square brackets, so "077 123-456" becomes "077123456"; a
            // leading "+" is kept. replaceAll takes a regex, which is why "[" is escaped and "]"
            // alone matches literally.
            msisdn = msisdn.replaceAll("-", "");
            msisdn = msisdn.replaceAll("\\[", "");
            msisdn = msisdn.replaceAll("]", "");

            // The number goes into the most recently opened dialog. Formatting and the length and
            // self-gift checks happen only when continue is pressed.
            contactMsisdn.setText(msisdn);
        }
    }
}

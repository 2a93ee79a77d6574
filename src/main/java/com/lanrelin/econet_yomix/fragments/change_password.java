/*
 * Lets a logged-in user change their password. Three fields are checked in order for being
 * non-empty, and the new and confirm entries must match. Only after the user accepts a
 * confirmation dialog is a change request sent through SendHTTP, using the token and user id kept
 * in the "uplan_variables" preferences. The server's error_code decides the outcome: success or a
 * disabled account sends the user to the login screen and finishes the host activity. A wrong or
 * reused password keeps the user here, and any other code or an unreadable reply returns to
 * MainActivity. The clear button resets the fields and any error shown on them.
 */
package com.lanrelin.econet_yomix.fragments;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.SendHTTP;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import org.json.JSONObject;

public class change_password extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments in onCreate; they stay null when the fragment was built without
     * arguments.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Inflated in onCreateView, and every widget field below is looked up from it there, so none
     * of them is usable before that call.
     */
    private View view;
    private TextView title;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText confirmPasswordText;
    private Button clearBtn;
    private Button submitBtn;
    /**
     * The framework recreates fragments through this no-argument constructor, so any state has to
     * travel in the arguments Bundle.
     */
    public change_password() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment change_password.
     */
    public static change_password newInstance(String param1, String param2) {
        change_password fragment = new change_password();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments are attached before the fragment is added, so they are kept across recreation
        // and read again in onCreate.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There are no arguments when the fragment is built with the plain constructor, hence the
        // null check.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_change_password, container, false);
        title = (TextView)view.findViewById(R.id.change_password_change_title);
        oldPasswordLayout = (TextInputLayout)view.findViewById(R.id.change_password_input_old_layout);
        newPasswordLayout = (TextInputLayout)view.findViewById(R.id.change_password_input_new_layout);
        confirmPasswordLayout = (TextInputLayout)view.findViewById(R.id.change_password_input_confirm_new_layout);
        oldPasswordText = (EditText)view.findViewById(R.id.change_password_input_old_text);
        newPasswordText = (EditText)view.findViewById(R.id.change_password_input_new_text);
        confirmPasswordText = (EditText)view.findViewById(R.id.change_password_input_confirm_new_text);
        clearBtn = (Button)view.findViewById(R.id.change_password_clear_btn);
        submitBtn = (Button)view.findViewById(R.id.change_password_change_btn);
        // These preferences hold the session: user_token and user_id are read from them for the
        // request, and isLoggedIn is cleared here on a disabled account. It is final because the
        // listeners below capture it.
        final SharedPreferences sp = getActivity().getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        // The headline font is used for the title and buttons, and the body font for the inputs
        // and their floating labels.
        final Typeface typefaceTitle = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Anton-Regular.ttf");
        final Typeface typefacetext = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/NunitoSans-Regular.ttf");
        title.setTypeface(typefaceTitle);
        clearBtn.setTypeface(typefaceTitle);
        submitBtn.setTypeface(typefaceTitle);
        oldPasswordText.setTypeface(typefacetext);
        newPasswordText.setTypeface(typefacetext);
        confirmPasswordText.setTypeface(typefacetext);
        oldPasswordLayout.setTypeface(typefacetext);
        newPasswordLayout.setTypeface(typefacetext);
        confirmPasswordLayout.setTypeface(typefacetext);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text alone would leave an earlier server error, such as the
                // wrong-old-password message, visible, so error display is also switched off on
                // each layout.
                oldPasswordText.setText("");
                newPasswordText.setText("");
                confirmPasswordText.setText("");
                oldPasswordLayout.setErrorEnabled(false);
                newPasswordLayout.setErrorEnabled(false);
                confirmPasswordLayout.setErrorEnabled(false);
                // Focus returns to the first field so the user can start again from the top.
                oldPasswordText.requestFocus();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Checks run in field order and stop at the first empty field, so at most one toast
               // appears. For example, with old filled and new empty a single "no password" toast
               // is shown and confirm is never checked.
               if(isvalid(oldPasswordText)){
                   if (isvalid(newPasswordText)) {
                       if(isvalid(confirmPasswordText)){
                           // Only once all three fields are non-empty is the new/confirm match
                           // checked. A mismatch shows its own toast and no dialog opens.
                           if(isValidPasswords()){
                               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                               builder.setTitle(getActivity().getResources().getString(R.string.summary_page_confirmation_title));
                               builder.setMessage(getActivity().getResources().getString(R.string.change_password_confirm_change));
                               // The request is built only when Yes is pressed, so it uses the
                               // field values present at that moment rather than at submit time.
                               builder.setPositiveButton(getActivity().getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // send the request to server to change password
                                       String link ="http://203.0.113.10:8080/ApliUPlan/Users/ChangeUserPassword?source=mobileapp"+
                                               "&user_token="+sp.getString("user_token","")+"&user_id="+sp.getInt("user_id",0)+
                                               "&old_password="+ Uri.encode(oldPasswordText.getText().toString())+"&new_password="+Uri.encode(newPasswordText.getText().toString());
                                       // Both passwords pass through Uri.encode so characters such
                                       // as & or = cannot break the query. A missing token
                                       // defaults to an empty string and a missing user id to 0.
                                       new SendHTTP(link, API_FUNCTION.CHANGE_USER_PASSWORD, getActivity(), new OnTaskCompleted() {
                                           @Override
                                           public void onTaskCompleted(String result) {
                                               // A failure in here, such as a reply that is not
                                               // JSON or lacks error_code, drops to the catch block
                                               // and is handled like an unknown code.
                                               try {
                                                   JSONObject jsonObject = new JSONObject(result);
                                                   // "0" means the password was changed. The user is
                                                   // sent to the login screen and the host activity is
                                                   // finished.
                                                   if(jsonObject.getString("error_code").equals("0")){
                                                       Toast.makeText(getActivity(),getString(R.string.change_password_change_success),Toast.LENGTH_LONG).show();
                                                       Intent intent = new Intent(getActivity(), login.class);
                                                       getActivity().startActivity(intent);
                                                       getActivity().finish();
                                                   }else if(jsonObject.getString("error_code").equals("-12")){//wrong password
                                                       // A wrong old password is shown inline on the
                                                       // old-password layout, and the user stays here to
                                                       // retry; the clear button removes the message.
                                                       oldPasswordLayout.setError(getString(R.string.change_password_wrong_old_password));
                                                   }else if(jsonObject.getString("error_code").equals("-26")){//used password
                                                       // A reused password only gets a toast, and the
                                                       // fields keep their contents.
                                                       Toast.makeText(getActivity(),getString(R.string.change_password_password_used),Toast.LENGTH_LONG).show();
                                                   }else if(jsonObject.getString("error_code").equals("-13")){//disabled user
                                                       Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                                       // A disabled account ends the session locally:
                                                       // isLoggedIn is written false with commit, which
                                                       // saves synchronously before the activity switch
                                                       // below.
                                                       SharedPreferences.Editor editor = sp.edit();
                                                       editor.putBoolean("isLoggedIn", false);
                                                       editor.commit();

                                                       //return to the login activity with end this activity
                                                       Intent intent = new Intent(getActivity(), login.class);
                                                       getActivity().startActivity(intent);
                                                       getActivity().finish();
                                                   }else{
                                                       // Any other code goes back to MainActivity, not to
                                                       // login, and also finishes the host activity.
                                                       Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                       Intent intent = new Intent(getActivity(), MainActivity.class);
                                                       getActivity().startActivity(intent);
                                                       getActivity().finish();
                                                   }
                                               } catch (Exception e) {
                                                   // Parse and missing-key errors take the same path as
                                                   // an unknown error_code.
                                                   e.printStackTrace();
                                                   Toast.makeText(getActivity(),getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                   Intent intent = new Intent(getActivity(), MainActivity.class);
                                                   getActivity().startActivity(intent);
                                                   getActivity().finish();
                                               }
                                           }
                                       }, true, true).execute();
                                   }
                               });
                               // No does nothing beyond closing the dialog, so the fields keep
                               // their values.
                               builder.setNegativeButton(getActivity().getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {

                                   }
                               });
                               AlertDialog dialog = builder.create();
                               dialog.show();
                           }
                       }
                   }
               }
            }
        });

        return view;
    }

    /**
     * Returns whether the field whose id matches the given view is non-empty, showing the shared
     * "no password" toast when it is empty. The field is read by id rather than through the passed
     * view. Only an exact empty string fails, so a value of spaces passes.
     */
    private boolean isvalid(View view){
        switch(view.getId()){
            case R.id.change_password_input_old_text:
                if(oldPasswordText.getText().toString().equals("")){
                    Toast.makeText(getActivity(),getString(R.string.change_password_no_password),Toast.LENGTH_LONG).show();
                    return false;
                }else{
                    return true;
                }
            case R.id.change_password_input_new_text:
                if(newPasswordText.getText().toString().equals("")){
                    Toast.makeText(getActivity(),getString(R.string.change_password_no_password),Toast.LENGTH_LONG).show();
                    return false;
                }else{
                    return true;
                }
            case R.id.change_password_input_confirm_new_text:
                if(confirmPasswordText.getText().toString().equals("")){
                    Toast.makeText(getActivity(),getString(R.string.change_password_no_password),Toast.LENGTH_LONG).show();
                    return false;
                }else{
                    return true;
                }
        }
        // Reached only for an id outside the three cases; it returns false without any toast.
        return false;
    }

    /**
     * True only when new and confirm are identical under case-sensitive String.equals. For
     * example, "Abc1" and "abc1" fail and show the mismatch toast.
     */
    private boolean isValidPasswords(){
        if(!newPasswordText.getText().toString().equals(confirmPasswordText.getText().toString())){
            Toast.makeText(getActivity(),getString(R.string.change_password_wrong_new_password),Toast.LENGTH_LONG).show();
            return false;
        }else{
            return true;
        }
    }
}

/*
 * A click on verify checks the typed code locally, then sends it through SendHTTP and handles the
 * JSON reply in the callback on this activity. Only an empty field stops the request before it
 * starts. The msisdn comes from the uplan_variables preferences that registration filled, and
 * success writes isVerified back to that store. Every outcome except success leaves this screen
 * open, so the user can try another code.
 */
package com.lanrelin.econet_yomix.Activities;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.SendHTTP;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.R;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks for the code sent by SMS after registration and sends it with the registered number to
 * VerifyUser. A verified user goes on to log in.
 */
public class verification extends AppCompatActivity {

    /**
     * Kept so the click listener and the SendHTTP callback can use the activity as their Context
     * for toasts, assets and intents.
     */
    private Activity AC;

    private TextView textVerification;
    private TextInputLayout codeLayout;
    private EditText input_code;
    private Button verify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_verification);

        AC = this;

        // The same preference store the launch routing reads: a stored isVerified of true is what
        // stops later launches from opening this screen again.
        final SharedPreferences sp = getSharedPreferences("uplan_variables", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        textVerification = (TextView) findViewById(R.id.verification_title);
        codeLayout = (TextInputLayout) findViewById(R.id.verification_input_code_layout);
        input_code = (EditText) findViewById(R.id.verification_input_code);
        verify = (Button) findViewById(R.id.verification_verify_btn);

        Typeface typeface = Typeface.createFromAsset(AC.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface NuniRegularFont = Typeface.createFromAsset(AC.getAssets(), "fonts/NunitoSans-Regular.ttf");

        textVerification.setTypeface(typeface);
        verify.setTypeface(typeface);
        input_code.setTypeface(NuniRegularFont);
        codeLayout.setTypeface(NuniRegularFont);

        verify.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v) {

            // The code is sent exactly as typed, with no trimming, so a field holding only spaces
            // passes the empty check below.
            final String code = input_code.getText().toString();

            // The empty check runs before any request, so no VerifyUser call is made for an empty
            // field; the focus moves back to the field.
            if(code.equals("")) {
                Toast.makeText(AC, getString(R.string.verification_no_code), Toast.LENGTH_LONG).show();
                input_code.requestFocus();
                return;
            }

            // URLEncoder.encode with a named charset declares a checked exception, which is why
            // the request is built inside this try.
            try {
                // The msisdn is sent as registration stored it (already URL-encoded).
                String url = "http://203.0.113.10:8080/ApliUPlan/Users/VerifyUser?source=mobileapp&user_msisdn=" + sp.getString("msisdn", "")
                        + "&verification_code=" + URLEncoder.encode(code, "UTF-8");

                new SendHTTP(url, API_FUNCTION.VERIFY_USER, AC, new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(String output) {
                        try {
                            JSONObject jsonObject = new JSONObject(output);
                            // "0" as text is the only success value; any other error_code, present
                            // or not as a number, goes to the else branch.
                            if (jsonObject.getString("error_code").equals("0")) {
                                //the user is verified, go on to log in
                                editor.putBoolean("isVerified", true);
                                // commit writes synchronously, so the flag is stored before login
                                // starts and before this activity is finished.
                                editor.commit();

                                Intent nextActivity = new Intent(AC, login.class);
                                startActivity(nextActivity);
                                // Finishing takes this screen off the back stack, so back from
                                // login does not return to it.
                                finish();
                            } else {
                                // The server's own wording is shown unchanged, for example "wrong
                                // verification code".
                                Toast.makeText(AC, jsonObject.getString("error_description"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Reached when the reply is not JSON or lacks error_code or
                            // error_description; the user only sees the generic error.
                            Toast.makeText(AC, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, true, true).execute();
            } catch (Exception ex) {
                // Only the request setup can fail here; nothing is shown to the user and the
                // screen stays as it was.
                ex.printStackTrace();
            }

        } });
    }
}

/*
 * Shows contact details and opens each one outside the app through implicit intents. The title and
 * the website, email, location and social texts get the bold font. A tap on the website row opens
 * an http address built from the text shown in that row, and a tap on the email row starts a
 * mailto intent from the email text. Each of the three social icons opens its own fixed web
 * address.
 */
package com.lanrelin.econet_yomix.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link contact_us#newInstance} factory method to
 * create an instance of this fragment.
 */
public class contact_us extends Fragment {
    /**
     * Bundle keys written by newInstance and read back into mParam1 and mParam2 in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View view;

    /**
     * All found in onCreateView from this fragment's own layout; only the text views get a custom
     * font.
     */
    private TextView title, webText, emailText, locationText, socialText;
    private ImageView webImage, emailImage, locationImage, FBImage, TWImage, INSTAImage;
    private RelativeLayout webLayout, emailLayout, locationLayout;

    public contact_us() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment contact_us.
     */
    public static contact_us newInstance(String param1, String param2) {
        // Arguments are passed through setArguments so that a fragment recreated through the empty
        // constructor still receives them.
        contact_us fragment = new contact_us();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created without newInstance, which leaves both parameter
        // fields null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // Initialize fonts
        Typeface Anton_Regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Anton-Regular.ttf");
        Typeface NunitoSans_Bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSans-Bold.ttf");

        // Initialize views
        title = (TextView)view.findViewById(R.id.contacts_us_title);
        webText = (TextView) view.findViewById(R.id.contact_us_web_text);
        emailText = (TextView) view.findViewById(R.id.contact_us_email_text);
        locationText = (TextView) view.findViewById(R.id.contact_us_location_text);
        socialText = (TextView) view.findViewById(R.id.contact_us_social_title);
        webImage = (ImageView) view.findViewById(R.id.contact_us_web_icon);
        emailImage = (ImageView) view.findViewById(R.id.contact_us_email_icon);
        locationImage = (ImageView) view.findViewById(R.id.contact_us_location_icon);
        FBImage = (ImageView)view.findViewById(R.id.contact_us_fb_icon);
        TWImage = (ImageView)view.findViewById(R.id.contact_us_tw_icon);
        INSTAImage  = (ImageView)view.findViewById(R.id.contact_us_insta_icon);
        webLayout = (RelativeLayout)view.findViewById(R.id.contact_us_web_layout);
        emailLayout = (RelativeLayout)view.findViewById(R.id.contact_us_email_layout);
        locationLayout = (RelativeLayout)view.findViewById(R.id.contact_us_location_layout);


        title.setTypeface(NunitoSans_Bold);
        webText.setTypeface(NunitoSans_Bold);
        emailText.setTypeface(NunitoSans_Bold);
        locationText.setTypeface(NunitoSans_Bold);
        socialText.setTypeface(NunitoSans_Bold);

        webLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openWebsite = new Intent(Intent.ACTION_VIEW,Uri.parse("http://" + webText.getText().toString()));
                startActivity(openWebsite);
            }
        });
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uriText = "mailto:"+emailText.getText().toString();
                /* Create the Intent */
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                /* Fill it with Data */
                emailIntent.setData(Uri.parse(uriText));
                /* Open the mail app, ignoring the case where none is installed */
                try {
                    // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto;
                    // when none is installed the exception is caught and the user sees nothing.
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e){
                    e.fillInStackTrace();
                }
            }
        });
        // Each social icon starts ACTION_VIEW on a fixed address, and the system picks whichever
        // app handles that URL.
        FBImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openFB = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/example_brand"));
                startActivity(openFB);
            }
        });
        TWImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openTW = new Intent(Intent.ACTION_VIEW,Uri.parse("http://twitter.com/example_brand"));
                startActivity(openTW);
            }
        });
        INSTAImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openInsta = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.instagram.com/example_brand"));
                startActivity(openInsta);
            }
        });

        return view;
    }

    /**
     * Callback type a host activity can implement to receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

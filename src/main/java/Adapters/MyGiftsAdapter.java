/*
 * Shows gift plans as cards in a RecyclerView and lets the user accept or reject gifts they
 * received. onCreateViewHolder inflates a card whose views the ViewHolder looks up once, and
 * onBindViewHolder fills them from the Gift at that position. Which parts of a card appear depends
 * on the gift's status and on giftType: exactly "sent" means sent gifts, and any other value means
 * received gifts. Accept and reject each open a confirmation dialog, then send an HTTP request
 * with the token and msisdn stored in the "uplan_variables" preferences. The error_code in the
 * JSON reply decides which screen the activity opens before it finishes.
 */
package Adapters;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import Models.Gift;
import Models.SendHTTP;
import Models.ServiceSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.login;
import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.List;

import org.json.JSONObject;

/**
 * The setters replace the list and the gift type, but nothing in this class calls
 * notifyDataSetChanged, so a caller that swaps them must notify the adapter itself for the rows to
 * refresh.
 */
public class MyGiftsAdapter extends RecyclerView.Adapter<MyGiftsAdapter.ViewHolder> {

    /**
     * Backing list, read by index in every bind and in getItemCount, so it must be non-null.
     */
    private List<Gift> giftsList;
    /**
     * Used for fonts, resources, preferences, dialogs and toasts, and for starting and finishing
     * activities after a server reply.
     */
    private Activity activity;
    /**
     * Compared with "sent" on every bind, so it must be non-null.
     */
    private String giftType;

    public List<Gift> getGiftsList() {
        return giftsList;
    }

    public void setGiftsList(List<Gift> giftsList) {
        this.giftsList = giftsList;
    }

    public String getGiftType() {
        return giftType;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public MyGiftsAdapter(List<Gift> list, Activity activity, String gift_type){

        this.giftsList = list;
        this.activity = activity;
        this.giftType = gift_type;

    }

    /**
     * Finds every card view once per inflated layout, so later binds reuse these references
     * instead of searching the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView
                giftPackageName,
                giftPackageValidity,
                giftStatus,
                giftCost,
                giftSentDate,
                giftExpireDate,
                giftCategories,
                giftServices,
                giftMsisdn;
        public Button
                acceptButton,
                rejectButton;
        public LinearLayout buttonsLayout;
        public TextView validityLabel, serviceLabel;

        public ViewHolder(View v) {
            super(v);
            giftPackageName = (TextView)v.findViewById(R.id.my_gift_name_text);
            giftPackageValidity = (TextView)v.findViewById(R.id.my_gift_validity_text);
            giftStatus = (TextView)v.findViewById(R.id.my_gifts_status_text);
            giftCost = (TextView)v.findViewById(R.id.my_gifts_cost_text);
            giftSentDate = (TextView)v.findViewById(R.id.my_gift_sent_text);
            giftExpireDate = (TextView)v.findViewById(R.id.my_gift_expires_text);
            giftCategories = (TextView)v.findViewById(R.id.my_gifts_categories_description);
            giftServices = (TextView)v.findViewById(R.id.my_gifts_services_description);
            giftMsisdn = (TextView)v.findViewById(R.id.my_gift_msisdn_text);
            acceptButton = (Button)v.findViewById(R.id.my_gifts_accept_button);
            rejectButton = (Button)v.findViewById(R.id.my_gifts_reject_button);
            buttonsLayout = (LinearLayout)v.findViewById(R.id.my_gifts_accept_layout);
            validityLabel = (TextView)v.findViewById(R.id.my_gift_validity_label);
            serviceLabel = (TextView)v.findViewById(R.id.my_gift_services_label);
        }

    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    @Override
    public MyGiftsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_gift_item, parent, false);

        final MyGiftsAdapter.ViewHolder vh = new MyGiftsAdapter.ViewHolder(v);
        return vh;

    }

    /**
     * Holders are recycled, so every text and visibility that depends on the gift is set or reset
     * here; otherwise a card would keep state from the gift it showed before.
     */
    @Override
    public void onBindViewHolder(final MyGiftsAdapter.ViewHolder holder, final int position) {

        // Both typefaces are loaded from assets on each bind, one for headers and buttons and one
        // for secondary text.
        Typeface font_headers = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface font_subheaders = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        holder.giftPackageName.setTypeface(font_headers);
        holder.giftStatus.setTypeface(font_headers);
        holder.giftCost.setTypeface(font_headers);
        holder.giftMsisdn.setTypeface(font_headers);
        holder.acceptButton.setTypeface(font_headers);
        holder.rejectButton.setTypeface(font_headers);

        holder.giftServices.setTypeface(font_subheaders);
        holder.giftPackageValidity.setTypeface(font_subheaders);
        holder.giftSentDate.setTypeface(font_subheaders);
        holder.giftExpireDate.setTypeface(font_subheaders);
        holder.giftCategories.setTypeface(font_subheaders);
        holder.serviceLabel.setTypeface(font_subheaders);
        holder.validityLabel.setTypeface(font_subheaders);

        // Restores the default visibilities that a recycled card may have lost; the branches below
        // then hide what this gift does not need.
        holder.giftStatus.setVisibility(View.VISIBLE);
        holder.giftCost.setVisibility(View.VISIBLE);
        holder.buttonsLayout.setVisibility(View.VISIBLE);
        holder.giftSentDate.setVisibility(View.VISIBLE);
        holder.giftExpireDate.setVisibility(View.GONE);

        holder.giftPackageName.setText(giftsList.get(position).getGiftPackage().getPackageName());
        // The leading space separates the value from its label. For example, duration 30 with type
        // days gives " 30 days".
        holder.giftPackageValidity.setText(" "+giftsList.get(position).getGiftPackage().getPackageDuration()+" "+giftsList.get(position).getGiftPackage().getDurationType());
        // Html.fromHtml renders the font tag, so only the date is coloured and the localized
        // prefix keeps its normal style.
        holder.giftSentDate.setText(Html.fromHtml(activity.getResources().getString(R.string.my_gifts_sent_on)+" <font color='#90c740'>"+giftsList.get(position).getDateAdded()+"</font>"));
        holder.giftExpireDate.setText(Html.fromHtml(activity.getResources().getString(R.string.my_gifts_expires_on)+" <font color='#90c740'>"+giftsList.get(position).getExpiryDate()+"</font>"));

        // The match is case-sensitive, so only exactly "accepted" or "rejected" gets its own
        // label. Any other value, including "Accepted", is shown as pending and its expiry date is
        // revealed.
        if(giftsList.get(position).getStatus().equals("accepted")){
            holder.giftStatus.setText(activity.getResources().getString(R.string.my_gifts_accepted));
            holder.giftStatus.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        }
        else if(giftsList.get(position).getStatus().equals("rejected")){
            holder.giftStatus.setText(activity.getResources().getString(R.string.my_gifts_rejected));
            holder.giftStatus.setTextColor(activity.getResources().getColor(R.color.red));
        }
        else{
            holder.giftStatus.setText(activity.getResources().getString(R.string.my_gifts_pending));
            holder.giftStatus.setTextColor(activity.getResources().getColor(R.color.yellow));
            holder.giftExpireDate.setVisibility(View.VISIBLE); //we show the expiry date only of gifts pending
        }

        // Any giftType other than exactly "sent" takes the received branch below.
        if(giftType.equals("sent")){
            holder.buttonsLayout.setVisibility(View.GONE); //we show the accept and reject buttons only for received gifts
            holder.giftMsisdn.setText(Html.fromHtml(activity.getResources().getString(R.string.my_gifts_sent_to)+" <font color='#FFFFFF'>"+giftsList.get(position).getMsisdn()+"</font>"));
            // The CURRENCY setting is joined to the package cost with no space between them. For
            // example, "$" and 5 give "$5".
            holder.giftCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY")+giftsList.get(position).getGiftPackage().getPackageCost());
        }

        else{
            // Unlike the status label above, this check lowercases the status first. "Pending"
            // therefore shows both the pending label and the buttons, while "ACCEPTED" shows a
            // pending label but no buttons.
            if(giftsList.get(position).getStatus().toLowerCase().equals("pending")){
                holder.buttonsLayout.setVisibility(View.VISIBLE);
            }
            else{
                holder.buttonsLayout.setVisibility(View.GONE);
            }
            // INVISIBLE rather than GONE keeps the space the cost takes in the layout.
            holder.giftCost.setVisibility(View.INVISIBLE); //we hide the gift cost when displaying the received gifts
            holder.giftMsisdn.setText(activity.getResources().getString(R.string.my_gifts_received_from) + " " + giftsList.get(position).getMsisdn());

        }

        // Each category adds "label: value unit", with the value bold and coloured, followed by a
        // separator entity. For example, two categories produce two entries, each ending in a
        // separator, before the trim below.
        String categories = ""; //String to hold the categories of the gift plan

        for(int i = 0; i < giftsList.get(position).getGiftPackage().getListOfCategories().size(); i++){

            categories = categories + giftsList.get(position).getGiftPackage().getListOfCategories().get(i).getCategoryLabel() + ": " +
                    "<b><font color='#90c740'>"+giftsList.get(position).getGiftPackage().getListOfCategories().get(i).getTotalValue()+" "+giftsList.get(position).getGiftPackage().getListOfCategories().get(i).getCategoryUnit()+"</font></b>" +
                    " <font color='#eeeeee'> &#8226 </font>";
        }
        // Cuts at the last occurrence of the closing tags plus separator, which drops the
        // separator after the final category. With no categories the string stays empty and the
        // check fails.
        if(categories.endsWith("</font></b> <font color='#eeeeee'> &#8226 </font>"))
        {
            int lastIndex = categories.lastIndexOf("</font></b> <font color='#eeeeee'> &#8226 </font>");
            categories = categories.substring(0,lastIndex);
        }
        holder.giftCategories.setText(Html.fromHtml(categories));

        // Each name is followed by a comma. For example, names A and B give "A,B,", and the trim
        // below leaves "A,B".
        String addOnServices = ""; //String to hold the add on services of the gift plan

        for(int i = 0; i < giftsList.get(position).getGiftPackage().getListOfAddOnService().size(); i++){
            addOnServices = addOnServices + giftsList.get(position).getGiftPackage().getListOfAddOnService().get(i).getName()+",";
        }

        //remove the last , from the string
        if(addOnServices.endsWith(","))
        {
            int lastIndex = addOnServices.lastIndexOf(",");
            addOnServices = addOnServices.substring(0,lastIndex);
        }
        // No add-ons hides both the text and its label. The else branch must make them visible
        // again because a recycled card may have hidden them.
        if(addOnServices.equals("")){
            holder.giftServices.setVisibility(View.GONE);
            holder.serviceLabel.setVisibility(View.GONE);
        }
        else{
            holder.giftServices.setText(" "+addOnServices);
            holder.giftServices.setVisibility(View.VISIBLE);
            holder.serviceLabel.setVisibility(View.VISIBLE);
        }

        // The token and msisdn are read at bind time and captured by the click handlers. Missing
        // keys become empty strings and are sent as they are.
        SharedPreferences sp = activity.getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        final String user_token = sp.getString("user_token", "");
        final String msisdn = sp.getString("msisdn", "");

        // Accepting needs confirmation; only the dialog's positive button sends a request.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.summary_page_confirmation_title)); //title
                builder.setMessage(activity.getResources().getString(R.string.my_gifts_accept_confirmation)); //message

                // add a button
                builder.setPositiveButton(activity.getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        // The gift id is read when the user confirms, using the position captured
                        // at bind time, so it comes from whatever gift is at that index in the
                        // list at that moment.
                        String url = "http://203.0.113.10:8080/ApliUPlan/GiftPlans/AcceptGiftPlan?source=mobileapp&user_token=" + user_token +
                                "&msisdn="+msisdn+"&gift_id="+giftsList.get(position).getGiftID();

                        new SendHTTP(url, API_FUNCTION.ACCEPT_GIFT, activity, new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(String result) {

                                try {
                                    // The constructor or getString throws if the reply is not JSON
                                    // or has no error_code; the catch below then handles it like
                                    // an unknown code.
                                    JSONObject obj = new JSONObject(result);
                                    // On success this opens router and finishes the current
                                    // activity.
                                    if (obj.getString("error_code").equals("0")) {

                                        Intent intent = new Intent(activity, router.class);
                                        activity.startActivity(intent);
                                        activity.finish();

                                    } else if (obj.getString("error_code").equals("-5")) {

                                        // For "-5" only the my_gifts_subscription_exists toast
                                        // appears, and the user stays on this screen.
                                        Toast.makeText(activity, activity.getResources().getString(R.string.my_gifts_subscription_exists), Toast.LENGTH_LONG).show();
                                    } else if (obj.getString("error_code").equals("-13")) {

                                        Toast.makeText(activity, activity.getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                        // For "-13", isLoggedIn is cleared with commit, which
                                        // writes synchronously, before login is started and this
                                        // activity finishes.
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("isLoggedIn", false);
                                        editor.commit();

                                        Intent intent = new Intent(activity, login.class);
                                        activity.startActivity(intent);
                                        activity.finish();

                                    } else {

                                        // Any other code shows a fixed message, returns to
                                        // MainActivity and finishes this activity.
                                        Toast.makeText(activity, "Service Not Available right now!!", Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(activity, MainActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();

                                    }
                                } catch (Exception e) {
                                    // A failed parse ends the same way as an unknown error code.
                                    e.printStackTrace();
                                    Toast.makeText(activity, "Service Not Available right now!!", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                        }, true, true).execute();
                    }
                });

                // The empty listener means cancelling only closes the dialog and sends nothing.
                builder.setNegativeButton(activity.getResources().getString(R.string.summary_page_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface,int i){

                    }
                });

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        // Rejecting follows the same confirm-then-send flow as accepting, with its own endpoint
        // and reply handling.
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.summary_page_confirmation_title)); //title
                builder.setMessage(activity.getResources().getString(R.string.my_gifts_reject_confirmation)); //message

                // add a button
                builder.setPositiveButton(activity.getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){

                        // Reject uses a different endpoint and sends the token, the gift id and
                        // status=rejected, but not the msisdn that accept sends.
                        String url = "http://203.0.113.10:8080/ApliUPlan/GiftPlans/SetGiftPlan?source=mobileapp&user_token=" + user_token +
                                "&gift_id="+giftsList.get(position).getGiftID()+"&status=rejected";

                        new SendHTTP(url, API_FUNCTION.REJECT_GIFT, activity, new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(String result) {
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    // On success this goes to MainActivity rather than router.
                                    // There is no "-5" case, so that code falls through to the
                                    // generic message.
                                    if (obj.getString("error_code").equals("0")) {

                                        Intent intent = new Intent(activity, MainActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();

                                    } else if (obj.getString("error_code").equals("-13")) {

                                        Toast.makeText(activity, activity.getResources().getString(R.string.user_disabled), Toast.LENGTH_LONG).show();
                                        // Same logout handling as in accept: the flag is committed
                                        // before login is started.
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("isLoggedIn", false);
                                        editor.commit();

                                        Intent intent = new Intent(activity, login.class);
                                        activity.startActivity(intent);
                                        activity.finish();

                                    } else {

                                        Toast.makeText(activity, "Service Not Available right now!!", Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(activity, MainActivity.class);
                                        activity.startActivity(intent);
                                        activity.finish();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity, "Service Not Available right now!!", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();

                                }

                            }
                        }, true, true).execute();

                    }
                });

                builder.setNegativeButton(activity.getResources().getString(R.string.summary_page_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface,int i){

                    }
                });

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The count follows the current list, so a list replaced through the setter appears only after
     * the adapter is notified.
     */
    @Override
    public int getItemCount() {
        return giftsList.size();
    }

}

/*
 * Shows each SubscriptionInfo as a RecyclerView card with its package name, validity date,
 * remaining time, per-category usage and add-on services. onCreateViewHolder inflates the
 * subscription_item layout into a ViewHolder that caches its child views, onBindViewHolder fills
 * them from the list entry at the given position, and bind ties a click on the whole card to the
 * listener. Every row value comes from the list passed in, except the remaining-time text, which
 * is read from the ServiceSettings singleton at the same index.
 */
package Adapters;

import Interfaces.OnSubscriptionItemClickListener;

import Models.ServiceSettings;
import Models.SubscriptionInfo;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

public class MySubscriptionAdapter extends RecyclerView.Adapter<MySubscriptionAdapter.ViewHolder> {

    /**
     * Looks up every child view once per inflated row, so binding only sets values on them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView packageName;
        public TextView packageValidity;

        public TextView packageValidityLabel;
        public TextView packageRemainingLabel;
        public TextView packageServices;
        public  TextView packageServicesLabel;
        public TextView packageCategories;
        public RelativeLayout detailsLayout;
        public LinearLayout backgroundLayout;
        public RelativeLayout headerLayout;

        public ViewHolder(View v) {
            super(v);
            packageName = v.findViewById(R.id.my_subscription_package_text);
            packageValidityLabel = v.findViewById(R.id.my_subscription_validity_label);
            packageValidity = v.findViewById(R.id.my_subscription_validity_text);
            packageRemainingLabel = v.findViewById(R.id.my_subscription_remaining_text);
            packageCategories = v.findViewById(R.id.my_subscription_categories_description);
            packageServices = v.findViewById(R.id.my_subscription_services_description);
            packageServicesLabel = v.findViewById(R.id.my_subscription_services_label);
            detailsLayout = v.findViewById(R.id.my_subscription_details_layout);
            backgroundLayout = v.findViewById(R.id.my_subscription_layout);
            headerLayout = v.findViewById(R.id.my_subscription_item_header);
        }
        /**
         * Replaces the card's click handler on every bind, so a recycled view reports the item it
         * currently shows rather than the one it showed before.
         */
        public void bind(final SubscriptionInfo item, final OnSubscriptionItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Held by reference as given; its size sets getItemCount and its positions index every row.
     */
    private List<SubscriptionInfo> subscriptionsList;
    private Activity activity;
    private final OnSubscriptionItemClickListener listener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MySubscriptionAdapter(List<SubscriptionInfo> list, Activity activity, OnSubscriptionItemClickListener listener) {
        subscriptionsList = list;
        this.activity = activity;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MySubscriptionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(
                parent.getContext());
        View v =
                inflater.inflate(R.layout.subscription_item, parent, false);

        MySubscriptionAdapter.ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MySubscriptionAdapter.ViewHolder holder, final int position) {

        // Both fonts are loaded from the assets folder on each bind and then applied to every text
        // view of the row.
        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");

        holder.packageName.setTypeface(anton);
        holder.packageCategories.setTypeface(nunito);
        holder.packageValidity.setTypeface(nunito);
        holder.packageValidityLabel.setTypeface(nunito);
        holder.packageRemainingLabel.setTypeface(nunito);
        holder.packageServicesLabel.setTypeface(nunito);
        holder.packageServices.setTypeface(nunito);
        holder.packageName.setText(subscriptionsList.get(position).getSubscription_package().getPackageName());


        // Header look and details visibility are set unconditionally, so every row looks the same
        // whatever state a recycled holder was left in.
        holder.headerLayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_header_grey));
        holder.packageName.setTextColor(activity.getResources().getColor(R.color.greyHeaderTitle));
        holder.packageRemainingLabel.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        holder.detailsLayout.setVisibility(View.VISIBLE);

        holder.packageValidity.setText( " " + subscriptionsList.get(position).getValidityDateString());
        // The ServiceSettings list must hold at least position + 1 entries, or get throws. The
        // two-line text is folded onto one line: for example "3 days\nleft" becomes "3 " followed
        // by the current_days string, and any newline left over becomes a space.
        String remaining = (ServiceSettings.getInstance().getSubscriptionInfo().get(position).getValidityString().
                replace("day\nleft", activity.getString(R.string.current_day)))
                .replace("days\nleft", activity.getString(R.string.current_days))
                .replace("hours\nleft", activity.getString(R.string.current_hours))
                .replace("\n"," ");

        holder.packageRemainingLabel.setText( " (" + remaining + ")");




        String categoriesDescription = "";

        for(int x = 0; x < subscriptionsList.get(position).getSubscription_package().getListOfCategories().size(); x++){
            // The font color depends only on consumption: below 100 percent gives the first color,
            // 100 or more gives the second, and it wraps the consumed/total value and unit.
            String color = "<font color='#90c740'>";
            if(subscriptionsList.get(position).getSubscription_package().getListOfCategories().get(x).getConsumedPercent() < 100){
                color = "<font color='#90c740'>";
            } else {
                color="<font color='#d33333'>";
            }
            // Each category appends "label: consumed/total unit" in bold and color, then a bullet
            // separator, so two categories build label1 ... • label2 ... • before trimming.
            categoriesDescription = categoriesDescription + subscriptionsList.get(position).getSubscription_package().getListOfCategories().get(x).getCategoryLabel() + ": <b>" + color + subscriptionsList.get(position).getSubscription_package().getListOfCategories().get(x).getConsumedValue()
                    + "/"+  subscriptionsList.get(position).getSubscription_package().getListOfCategories().get(x).getTotalValue()
                    +" " + subscriptionsList.get(position).getSubscription_package().getListOfCategories().get(x).getCategoryUnit() + " </font></b> <font color='#eeeeee'> &#8226 </font>";
        }
        // Cuts the string at the last closing-tags-and-bullet run, which drops the separator after
        // the final category; with no categories the string stays empty and is set as is.
        if(categoriesDescription.endsWith("</font></b> <font color='#eeeeee'> &#8226 </font>")){
            categoriesDescription = categoriesDescription.substring(0, categoriesDescription.lastIndexOf("</font></b> <font color='#eeeeee'> &#8226 </font>"));
        }
        holder.packageCategories.setText(Html.fromHtml(categoriesDescription));


        String serviceDescription = "";

        // Names are joined with commas: services SMS and Voice give "SMS,Voice," and the trailing
        // comma is then removed.
        for(int x = 0; x < subscriptionsList.get(position).getSubscription_package().getListOfAddOnService().size(); x++){
            serviceDescription = serviceDescription + subscriptionsList.get(position).getSubscription_package().getListOfAddOnService().get(x).getName() + ",";
        }
        if(serviceDescription.endsWith(",")){
            serviceDescription = serviceDescription.substring(0, serviceDescription.lastIndexOf(","));
        }
        // With no add-on services, both the label and the list are hidden.
        if(serviceDescription.equals("")){
            holder.packageServices.setVisibility(View.GONE);
            holder.packageServicesLabel.setVisibility(View.GONE);
        } else {
            // a recycled holder may have hidden these for an item without services
            holder.packageServices.setVisibility(View.VISIBLE);
            holder.packageServicesLabel.setVisibility(View.VISIBLE);
            holder.packageServices.setText( " " + serviceDescription);
        }
        // Done last, so the click handler carries the same item whose values were just shown.
        holder.bind(subscriptionsList.get(position), listener);


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return subscriptionsList.size();
    }

}

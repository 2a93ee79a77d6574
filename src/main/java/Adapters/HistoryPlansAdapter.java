/*
 * Lists past plans, one card per PlanHistory, in the my_plan_item layout with grey header styling.
 * Each bind hides the price, recommendation, validity label and select icon, and fills the card
 * with the plan name, subscription and expiry dates, a bullet-separated list of category values
 * and a comma-separated list of add-on services. Text is built as HTML strings and rendered
 * through Html.fromHtml; the services line and its label are hidden when the plan has no add-on
 * services.
 */
package Adapters;

import Models.PlanHistory;
import Models.ServiceSettings;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

public class HistoryPlansAdapter extends RecyclerView.Adapter<HistoryPlansAdapter.ViewHolder> {

    private List<PlanHistory> listOfPlans;
    private Activity activity;



    /**
     * The list is kept by reference, not copied.
     */
    public HistoryPlansAdapter(List<PlanHistory> plans, Activity activity){
        this.listOfPlans = plans;
        this.activity = activity;
    }
    @Override
    public HistoryPlansAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_plan_item, parent, false);

        HistoryPlansAdapter.ViewHolder vh = new HistoryPlansAdapter.ViewHolder(v);
        return vh;

    }

    @Override
    public void onBindViewHolder(final HistoryPlansAdapter.ViewHolder holder, final int position) {
        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");

        // INVISIBLE, unlike GONE, keeps the cost's space in the layout, so the header keeps its
        // size though the price is not shown.
        holder.planCost.setVisibility(View.INVISIBLE);
        holder.planName.setTypeface(anton);
        holder.planCost.setTypeface(anton);
        holder.planCategories.setTypeface(nunito);
        holder.planValidity.setTypeface(nunito);
        holder.planServices.setTypeface(nunito);
        holder.planValidityLabel.setTypeface(nunito);
        holder.planServicesLabel.setTypeface(nunito);

        // Colours and visibilities are fixed values applied on every bind, so every history card
        // looks the same whichever row the holder showed before.
        holder.headerLayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_header_grey));
        holder.planName.setTextColor(activity.getResources().getColor(R.color.greyHeaderTitle));
        holder.planValidity.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        holder.planCost.setTextColor(activity.getResources().getColor(R.color.black));
        holder.recommendRext.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

        holder.planName.setText(listOfPlans.get(position).getPackageName());
        holder.planCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY") + listOfPlans.get(position).getPackageCost());
        holder.detailsLayout.setVisibility(View.VISIBLE);
        holder.recommendRext.setVisibility(View.GONE);
        holder.planValidityLabel.setVisibility(View.GONE);
        holder.goImage.setVisibility(View.INVISIBLE);

        // Labels come from string resources and are wrapped in grey font tags; the <br/> puts the
        // subscription and expiry dates on separate lines.
        holder.planValidity.setText(Html.fromHtml("<font color='#8a8a8a'>"+activity.getString(R.string.history_subscription)+"</font> " + listOfPlans.get(position).getSubscriptionDate() + "<br/>"+ "<font color='#8a8a8a'>"+activity.getString(R.string.history_expiry)+"</font> " +listOfPlans.get(position).getExpiryDate() ));
        // convert the dimension from pixels back to scaled units
        float size = activity.getResources().getDimension(R.dimen.history_date_text_size);
        float density = activity.getResources().getDisplayMetrics().densityDpi;
        // Example: a dimension of 14dp on a 480 dpi screen comes back as 42 pixels; scale is
        // 480/160 = 3, so the text size is 14, which setTextSize reads as sp.
        float scale = density/DisplayMetrics.DENSITY_DEFAULT;
        holder.planValidity.setTextSize(size/scale);
        String categories ="";

        for(int i =0; i<listOfPlans.get(position).getListOfCategories().size(); i++){
            // Each category adds its label, then its total and unit in bold green, then a light
            // grey bullet as separator, e.g. "Data: 5 GB •".
            categories +=(listOfPlans.get(position).getListOfCategories().get(i).getCategoryLabel() + ": <b><font color='#90c740'>" + listOfPlans.get(position).getListOfCategories().get(i).getTotalValue() + " " + listOfPlans.get(position).getListOfCategories().get(i).getCategoryUnit() + "</font></b> <font color='#eeeeee'> &#8226 </font>");
        }

        // Cutting at the last occurrence of the trailing suffix removes the bullet after the final
        // category; with no categories the string stays empty and the text is cleared.
        if(categories.endsWith("</font></b> <font color='#eeeeee'> &#8226 </font>")){
            categories = categories.substring(0, categories.lastIndexOf("</font></b> <font color='#eeeeee'> &#8226 </font>"));
        }

        holder.planCategories.setText(Html.fromHtml(categories));

        String services ="";
        for(int i =0; i<listOfPlans.get(position).getListOfAddOnServices().size(); i++){
            // Names are joined with commas, so two services A and B give "A,B," before the
            // trailing comma is cut.
            services +=(listOfPlans.get(position).getListOfAddOnServices().get(i).getName() + ",");
        }

        if(services.endsWith(",")){
            services = services.substring(0, services.lastIndexOf(","));
        }

        // Both visibility branches are needed: a recycled holder may still have the services views
        // hidden from a plan without services, or shown from one with them.
        if(services.equals("")){
            holder.planServices.setVisibility(View.GONE);
            holder.planServicesLabel.setVisibility(View.GONE);
        }else {
            holder.planServices.setVisibility(View.VISIBLE);
            holder.planServicesLabel.setVisibility(View.VISIBLE);
            holder.planServices.setText(" " + services);
        }


    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return listOfPlans.size();
    }


    /**
     * Holds the card's views, looked up once when the row is inflated so binding does not search
     * the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView planName;
        public TextView planValidityLabel;
        public TextView planValidity;
        public TextView planCost;
        public TextView planCategories;
        public TextView planServices;
        public TextView planServicesLabel;
        public RelativeLayout detailsLayout;
        public LinearLayout backgroundLayout;
        public TextView recommendRext;
        public RelativeLayout headerLayout;
        public ImageView goImage;

        public ViewHolder(View v) {
            super(v);
            planName = (TextView) v.findViewById(R.id.my_plan_name_text);

            planValidityLabel = (TextView) v.findViewById(R.id.my_plan_validity_label);
            planValidity = (TextView) v.findViewById(R.id.my_plan_validity_text);
            planCost = (TextView) v.findViewById(R.id.my_plan_item_price_text);
            planCategories= (TextView) v.findViewById(R.id.my_plan_categories_description);
            planServices = (TextView) v.findViewById(R.id.my_plan_services_description);
            planServicesLabel = (TextView) v.findViewById(R.id.my_plan_services_label);
            detailsLayout = (RelativeLayout) v.findViewById(R.id.my_plan_details_layout);
            backgroundLayout = (LinearLayout) v.findViewById(R.id.my_plan_layout);
            recommendRext = (TextView) v.findViewById(R.id.my_plan_recommended_text);
            headerLayout = (RelativeLayout) v.findViewById(R.id.my_plan_item_header);
            goImage = (ImageView) v.findViewById(R.id.my_plan_select_image);


        }
    }

}

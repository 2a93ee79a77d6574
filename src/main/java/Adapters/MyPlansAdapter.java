/*
 * Shows Package plans as cards and passes a tapped card's package to the OnItemClickListener given
 * at construction. onBindViewHolder alternates grey and green header styles by row position, then
 * fills the card in one of two layouts. Packages of type "booster" show only their first category
 * in a compact header. Every other type shows name, validity, categories and add-on services, and
 * type "recommended" also shows a marker. Each bind ends by calling ViewHolder.bind, which
 * attaches the click handler for that package.
 */
package Adapters;

import Interfaces.OnItemClickListener;

import Models.Package;
import Models.ServiceSettings;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

public class MyPlansAdapter extends RecyclerView.Adapter<MyPlansAdapter.ViewHolder> {

    private List<Package> plansList;
    private Activity activity;
    /**
     * Called with the bound Package on each card tap; a null listener fails only when a card is
     * tapped.
     */
    private final OnItemClickListener listener;

    public MyPlansAdapter(List<Package> list, Activity activity, OnItemClickListener listener){
        this.plansList = list;
        this.activity = activity;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView
                planName,
                planValidityLabel,
                planValidity,
                planCost,
                planCategories,
                planServices,
                planServicesLabel,
                recommendRext;
        public RelativeLayout detailsLayout;
        public RelativeLayout headerLayout;
        public LinearLayout backgroundLayout;

        public ViewHolder(View v) {
            super(v);
            planName = (TextView)v.findViewById(R.id.my_plan_name_text);
            planValidityLabel = (TextView)v.findViewById(R.id.my_plan_validity_label);
            planValidity = (TextView)v.findViewById(R.id.my_plan_validity_text);
            planCost = (TextView)v.findViewById(R.id.my_plan_item_price_text);
            planCategories = (TextView)v.findViewById(R.id.my_plan_categories_description);
            planServices = (TextView)v.findViewById(R.id.my_plan_services_description);
            planServicesLabel = (TextView)v.findViewById(R.id.my_plan_services_label);
            detailsLayout = (RelativeLayout)v.findViewById(R.id.my_plan_details_layout);
            backgroundLayout = (LinearLayout)v.findViewById(R.id.my_plan_layout);
            recommendRext = (TextView)v.findViewById(R.id.my_plan_recommended_text);
            headerLayout = (RelativeLayout)v.findViewById(R.id.my_plan_item_header);
        }

        /**
         * setOnClickListener replaces any handler from an earlier bind, so a recycled card always
         * reports the package it now shows.
         */
        public void bind (final Package item, final OnItemClickListener listener){
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }

    }

    @Override
    public MyPlansAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_plan_item, parent, false);
        ViewHolder vh = new ViewHolder(v);

        return vh;

    }

    /**
     * Any size, colour or visibility that one branch changes is set again in the other, because a
     * recycled holder keeps the previous bind's state.
     */
    @Override
    public void onBindViewHolder(final MyPlansAdapter.ViewHolder holder, final int position) {

        Typeface font_headers = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface font_subheaders = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        holder.planName.setTypeface(font_headers);
        holder.planCost.setTypeface(font_headers);
        holder.planCategories.setTypeface(font_subheaders);
        holder.planValidity.setTypeface(font_subheaders);
        holder.planServices.setTypeface(font_subheaders);
        holder.planValidityLabel.setTypeface(font_subheaders);
        holder.planServicesLabel.setTypeface(font_subheaders);

        // The currency setting is joined to the cost with no space between them.
        holder.planCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY")+plansList.get(position).getPackageCost());

        // Even positions (0, 2, 4…) get the grey header drawable and its colour set; odd positions
        // get the green header and white text, so rows alternate.
        if(position % 2 == 0){
            holder.headerLayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_header_grey));
            holder.planName.setTextColor(activity.getResources().getColor(R.color.greyHeaderTitle));
            holder.planValidity.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            holder.planCost.setTextColor(activity.getResources().getColor(R.color.black));
            holder.recommendRext.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        }
        else{
            holder.headerLayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_header_green));
            holder.planName.setTextColor(activity.getResources().getColor(R.color.white));
            holder.planValidity.setTextColor(activity.getResources().getColor(R.color.white));
            holder.planCost.setTextColor(activity.getResources().getColor(R.color.white));
            holder.recommendRext.setTextColor(activity.getResources().getColor(R.color.black));
        }

        // Screen density converts pixel dimensions back into dp for setTextSize below.
        DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        // The type match is exact and case-sensitive, so getPackageType must be non-null. Booster
        // cards read category index 0, so a booster needs at least one category or get throws.
        if(plansList.get(position).getPackageType().equals("booster")){

            //set new content for booster items
            holder.planName.setText(plansList.get(position).getListOfCategories().get(0).getCategoryLabel()+"/"+plansList.get(position).getPackageName());
            holder.planName.setTypeface(font_headers);
            float booster_title_size_px = activity.getResources().getDimension(R.dimen.booster_title_size);
            // getDimension returns pixels, and dividing by density gives dp, which
            // COMPLEX_UNIT_DIP scales back. For example, 60px on a density-3.0 screen becomes 20dp
            // and renders at 60px again.
            float booster_title_size_dp = booster_title_size_px/metrics.density;

            float booster_desc_size_px = activity.getResources().getDimension(R.dimen.booster_description_size);
            float booster_desc_size_dp = booster_desc_size_px/metrics.density;
            holder.planName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, booster_title_size_dp);
            holder.planValidityLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, booster_desc_size_dp);
            holder.planValidity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, booster_desc_size_dp);

            // These views are hidden for boosters, which is why the else branch must make them
            // visible again.
            holder.detailsLayout.setVisibility(View.GONE); //hide package details layout for booster packages
            holder.planValidityLabel.setVisibility(View.GONE);
            holder.recommendRext.setVisibility(View.GONE);

            holder.planValidity.setText(plansList.get(position).getListOfCategories().get(0).getTotalValue()+" "+plansList.get(position).getListOfCategories().get(0).getCategoryUnit());
            // Overrides the description size set above, so a booster's value always uses 18dp.
            holder.planValidity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        else{

            //scale the default value for bundle/recommended packages
            float font_title_size_px = activity.getResources().getDimension(R.dimen.my_plan_title_size);
            // Same pixel-to-dp conversion as in the booster branch, using the my_plan dimensions.
            float font_title_size_dp = font_title_size_px/metrics.density;

            float font_description_size_px = activity.getResources().getDimension(R.dimen.my_plan_description_size);
            float font_descriptions_size_dp = font_description_size_px/metrics.density;

            holder.planName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_title_size_dp);
            holder.planValidityLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_descriptions_size_dp);
            holder.planValidity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_descriptions_size_dp);

            holder.planName.setText(plansList.get(position).getPackageName());
            holder.planName.setTypeface(font_headers);

            holder.detailsLayout.setVisibility(View.VISIBLE);
            holder.planValidityLabel.setVisibility(View.VISIBLE);

            // Only exactly "recommended" shows the marker; any other non-booster type hides it.
            if(plansList.get(position).getPackageType().equals("recommended"))
                holder.recommendRext.setVisibility(View.VISIBLE);
            else
                holder.recommendRext.setVisibility(View.GONE);

            // The leading space separates the value from its label, e.g. " 7 days".
            holder.planValidity.setText(" "+plansList.get(position).getPackageDuration()+" "+plansList.get(position).getDurationType());

            // Built as in the gifts list: "label: value unit" entries, each followed by a
            // separator entity.
            String categories = ""; //String to hold the categories of the plan

            for(int i = 0; i < plansList.get(position).getListOfCategories().size(); i++){
                categories = categories + plansList.get(position).getListOfCategories().get(i).getCategoryLabel() + ": " +
                        "<b><font color='#90c740'>"+plansList.get(position).getListOfCategories().get(i).getTotalValue()+" "+plansList.get(position).getListOfCategories().get(i).getCategoryUnit()+"</font></b>" +
                        " <font color='#eeeeee'> &#8226 </font>";

            }
            // Cuts at the last closing-tags-plus-separator occurrence, so no separator follows the
            // final category; an empty string skips this.
            if(categories.endsWith("</font></b> <font color='#eeeeee'> &#8226 </font>"))
            {
                int lastIndex = categories.lastIndexOf("</font></b> <font color='#eeeeee'> &#8226 </font>");
                categories = categories.substring(0,lastIndex);
            }
            holder.planCategories.setText(Html.fromHtml(categories));


            String addOnServices = ""; //String to hold the add on services of the plan

            // Joins the names with commas; for example, A and B give "A,B,", and the trim below
            // leaves "A,B".
            for(int i = 0; i < plansList.get(position).getListOfAddOnService().size(); i++){
                addOnServices = addOnServices + plansList.get(position).getListOfAddOnService().get(i).getName()+",";
            }

            //remove the last , from the string
            if(addOnServices.endsWith(","))
            {
                int lastIndex = addOnServices.lastIndexOf(",");
                addOnServices = addOnServices.substring(0,lastIndex);
            }

            // No add-ons hides both the text and its label; otherwise both are shown again, since
            // a recycled card may have hidden them.
            if(addOnServices.equals("")){
                holder.planServices.setVisibility(View.GONE);
                holder.planServicesLabel.setVisibility(View.GONE);
            }
            else{
                holder.planServices.setText(" "+addOnServices);
                holder.planServices.setVisibility(View.VISIBLE);
                holder.planServicesLabel.setVisibility(View.VISIBLE);
            }
        }

        // Runs last for every card type, so both boosters and other packages respond to taps.
        holder.bind(plansList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; its size is the number of cards.
        return plansList.size();
    }

}

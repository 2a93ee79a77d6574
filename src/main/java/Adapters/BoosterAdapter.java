package Adapters;

import Interfaces.OnItemClickListener;

import Models.Package;
import Models.ServiceSettings;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

/**
 * Lists the boosters of one category in the booster dialog, laid out as MyPlansAdapter lays out
 * its booster items. Each package holds one category with the booster's value and unit.
 */
public class BoosterAdapter extends RecyclerView.Adapter<BoosterAdapter.ViewHolder> {

    private List<Package> boostersList;
    private Activity activity;
    private final OnItemClickListener listener;

    public BoosterAdapter(List<Package> list, Activity activity, OnItemClickListener listener){
        this.boostersList = list;
        this.activity = activity;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView
                boosterName,
                boosterValidityLabel,
                boosterValue,
                boosterCost,
                recommendRext;
        public RelativeLayout detailsLayout;
        public RelativeLayout headerLayout;

        public ViewHolder(View v) {
            super(v);
            boosterName = (TextView)v.findViewById(R.id.my_plan_name_text);
            boosterValidityLabel = (TextView)v.findViewById(R.id.my_plan_validity_label);
            boosterValue = (TextView)v.findViewById(R.id.my_plan_validity_text);
            boosterCost = (TextView)v.findViewById(R.id.my_plan_item_price_text);
            detailsLayout = (RelativeLayout)v.findViewById(R.id.my_plan_details_layout);
            recommendRext = (TextView)v.findViewById(R.id.my_plan_recommended_text);
            headerLayout = (RelativeLayout)v.findViewById(R.id.my_plan_item_header);
        }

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
    public BoosterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_plan_item, parent, false);
        ViewHolder vh = new ViewHolder(v);

        return vh;

    }

    @Override
    public void onBindViewHolder(final BoosterAdapter.ViewHolder holder, final int position) {

        Typeface font_headers = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface font_subheaders = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        holder.boosterName.setTypeface(font_headers);
        holder.boosterCost.setTypeface(font_headers);
        holder.boosterValue.setTypeface(font_subheaders);

        holder.boosterCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY")+boostersList.get(position).getPackageCost());

        if(position % 2 == 0){
            holder.headerLayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_header_grey));
            holder.boosterName.setTextColor(activity.getResources().getColor(R.color.greyHeaderTitle));
            holder.boosterValue.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            holder.boosterCost.setTextColor(activity.getResources().getColor(R.color.black));
        }
        else{
            holder.headerLayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_header_green));
            holder.boosterName.setTextColor(activity.getResources().getColor(R.color.white));
            holder.boosterValue.setTextColor(activity.getResources().getColor(R.color.white));
            holder.boosterCost.setTextColor(activity.getResources().getColor(R.color.white));
        }

        //booster title: category label / package name
        holder.boosterName.setText(boostersList.get(position).getListOfCategories().get(0).getCategoryLabel()+"/"+boostersList.get(position).getPackageName());

        DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        float booster_title_size_px = activity.getResources().getDimension(R.dimen.booster_title_size);
        float booster_title_size_dp = booster_title_size_px/metrics.density;
        holder.boosterName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, booster_title_size_dp);

        holder.detailsLayout.setVisibility(View.GONE); //boosters have no package details
        holder.boosterValidityLabel.setVisibility(View.GONE);
        holder.recommendRext.setVisibility(View.GONE);

        holder.boosterValue.setText(boostersList.get(position).getListOfCategories().get(0).getTotalValue()+" "+boostersList.get(position).getListOfCategories().get(0).getCategoryUnit());
        holder.boosterValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        holder.bind(boostersList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return boostersList.size();
    }

}

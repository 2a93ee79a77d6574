package Adapters;

import Models.SubscriptionInfo;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists the user's subscriptions on the plans configuration screen: package, subscription and
 * expiry dates, status and auto-renewal.
 */
public class BundleConfigurationAdapter extends RecyclerView.Adapter<BundleConfigurationAdapter.ViewHolder> {

    private List<SubscriptionInfo> subscriptionsList;
    private Activity activity;

    // Provide a suitable constructor (depends on the kind of dataset)
    public BundleConfigurationAdapter(List<SubscriptionInfo> list, Activity activity) {
        this.subscriptionsList = list;
        this.activity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BundleConfigurationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bundle_item, parent, false);

        BundleConfigurationAdapter.ViewHolder vh = new BundleConfigurationAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(BundleConfigurationAdapter.ViewHolder holder, final int position) {
        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        holder.packageName.setTypeface(anton);
        holder.dates.setTypeface(nunito);
        holder.status.setTypeface(nunito);
        holder.autoRenewal.setTypeface(nunito);

        SubscriptionInfo info = subscriptionsList.get(position);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        holder.packageName.setText(info.getSubscription_package().getPackageName() + " #" + info.getSubscription_id());

        // Same look as the history dates: grey labels, each date on its own line.
        holder.dates.setText(Html.fromHtml("<font color='#8a8a8a'>" + activity.getString(R.string.history_subscription) + "</font> " + format.format(info.getSubscription_date())
                + "<br/>" + "<font color='#8a8a8a'>" + activity.getString(R.string.history_expiry) + "</font> " + format.format(info.getExpiry_date())));

        // A status flag of 1 is an active subscription, and an auto-renewal flag of 1 renews it.
        holder.status.setText(activity.getString(R.string.bundle_configuration_status) + " " +
                activity.getString(info.getStatus_flag() == 1 ? R.string.bundle_configuration_active : R.string.bundle_configuration_inactive));
        holder.autoRenewal.setText(activity.getString(R.string.bundle_configuration_auto_renewal) + " " +
                activity.getString(info.getAuto_renewal_flag() == 1 ? R.string.bundle_configuration_on : R.string.bundle_configuration_off));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return subscriptionsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView packageName;
        public TextView dates;
        public TextView status;
        public TextView autoRenewal;

        public ViewHolder(View v) {
            super(v);
            packageName = (TextView) v.findViewById(R.id.bundle_item_package_name);
            dates = (TextView) v.findViewById(R.id.bundle_item_dates);
            status = (TextView) v.findViewById(R.id.bundle_item_status);
            autoRenewal = (TextView) v.findViewById(R.id.bundle_item_auto_renewal);
        }
    }

}

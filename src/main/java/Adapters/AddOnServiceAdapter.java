package Adapters;

import Models.AddOnService;
import Models.AddOnServiceObject;
import Models.JSCompiler;
import Models.ServiceSettings;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.List;

/**
 * One row per add-on service of the selected package, with a check box to pick it. Picking or
 * dropping a service changes the selected package's add-ons, reprices the whole package through
 * the shared JSCompiler and updates the price and balance views of the containing screen.
 */
public class AddOnServiceAdapter extends RecyclerView.Adapter<AddOnServiceAdapter.ViewHolder> {

    private Activity activity;
    private List<AddOnService> serviceList;
    private View view;


    // Provide a suitable constructor (depends on the kind of dataset)
    public AddOnServiceAdapter(List<AddOnService> myList, Activity activity, View containerView)
    {
        this.serviceList = myList;
        this.activity = activity;
        // The container holds the price and balance views that all rows share.
        this.view = containerView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AddOnServiceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_on_service_item, parent, false);

        AddOnServiceAdapter.ViewHolder vh = new AddOnServiceAdapter.ViewHolder(v, view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final AddOnServiceAdapter.ViewHolder holder, final int position) {
        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Bold.ttf");
        holder.serviceName.setTypeface(bold);
        holder.serviceDescription.setTypeface(nunito);
        holder.serviceCost.setTypeface(anton);
        holder.serviceValue.setTypeface(nunito);

        final AddOnService service = serviceList.get(position);
        final TextView priceValue = holder.priceValue;

        holder.serviceName.setText(service.getName());
        // Suggested plans offered as add-ons describe their categories in HTML.
        holder.serviceDescription.setText(Html.fromHtml(service.getDescription()));
        holder.serviceCost.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY") + service.getCost());

        // Suggested plans come with the text "null" for value and unit.
        if(service.getValue().equals("null"))
        {
            holder.serviceValue.setVisibility(View.GONE);
        }
        else
        {
            holder.serviceValue.setVisibility(View.VISIBLE);
            holder.serviceValue.setText("(" + service.getValue() + " " + service.getValue_unit() + ")");
        }

        // The box shows whether the service is already among the selected package's add-ons, so a
        // row keeps its state when the screen is opened again. The listener is removed first, so
        // that setting the state of a recycled row does not count as a pick.
        holder.serviceCheck.setOnCheckedChangeListener(null);
        holder.serviceCheck.setChecked(isSelected(service));

        holder.serviceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    MainActivity.getPackageSelected().selectAddOnService(service.getId(), service.getName(), service.getCost(), service.getPlan_code());
                    JSCompiler.getInstance().addService(service.getName());
                }else{
                    MainActivity.getPackageSelected().removeAddOnService(service.getId(), service.getPlan_code());
                    JSCompiler.getInstance().removeService(service.getName());
                }

                JSCompiler.getInstance().compile();
                priceValue.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY") + JSCompiler.getInstance().getPrice());
                MainActivity.getPackageSelected().setPackageCost(JSCompiler.getInstance().getPrice());
                // When the price exceeds the balance, the balance is marked as over its limit. The
                // loan view shows as sufficient only when balance plus loan strictly exceeds the
                // price.
                if(JSCompiler.getInstance().getPrice()>Double.valueOf(ServiceSettings.getInstance().getBalance())){
                    holder.balanceLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_limit_drawable));
                    if((Double.valueOf(ServiceSettings.getInstance().getBalance()) + Double.valueOf(ServiceSettings.getInstance().getLoanBalance())) > JSCompiler.getInstance().getPrice()){
                        holder.loanLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_drawable));
                    }else{
                        holder.loanLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_limit_drawable));
                    }
                }else{

                    holder.balanceLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_drawable));
                    holder.loanLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_drawable));
                }
            }
        });

    }

    /**
     * Matches the way Package.removeAddOnService finds an add-on: by plan code when the service has
     * one, by id otherwise.
     */
    private boolean isSelected(AddOnService service)
    {
        for(AddOnServiceObject object : MainActivity.getPackageSelected().getListOfAddOnService())
        {
            if(service.getPlan_code().equals(""))
            {
                if(object.getPlan_code().equals("") && object.getId() == service.getId())
                    return true;
            }
            else if(object.getPlan_code().equals(service.getPlan_code()))
            {
                return true;
            }
        }
        return false;
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return serviceList.size();
    }


    /**
     * Row views come from the item layout. The price, balance and loan views come from the shared
     * container, so every holder refers to the same instances.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView serviceName;
        public TextView serviceDescription;
        public TextView serviceCost;
        public TextView serviceValue;
        public CheckBox serviceCheck;
        public TextView priceValue;
        public RelativeLayout balanceLayout;
        public RelativeLayout loanLayout;

        public ViewHolder(View v, View container) {
            super(v);
            serviceName = (TextView) v.findViewById(R.id.add_on_service_item_name);
            serviceDescription = (TextView) v.findViewById(R.id.add_on_service_item_description);
            serviceCost = (TextView) v.findViewById(R.id.add_on_service_item_cost);
            serviceValue = (TextView) v.findViewById(R.id.add_on_service_item_value);
            serviceCheck = (CheckBox) v.findViewById(R.id.add_on_service_item_check);
            priceValue = (TextView) container.findViewById(R.id.add_on_service_price_value_text);
            balanceLayout = (RelativeLayout) container.findViewById(R.id.add_on_service_balance_text_layout);
            loanLayout = (RelativeLayout) container.findViewById(R.id.add_on_service_loan_text_layout);
        }
    }

}

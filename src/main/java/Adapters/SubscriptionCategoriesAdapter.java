/*
 * Binds each usage category of a subscription to a row that shows consumption text, a percentage
 * and an animated progress bar, and offers a booster purchase once consumption reaches 80 percent.
 * Tapping the booster button opens a dialog listing the subscription's boosters whose category
 * matches the row, each wrapped as a Package. Choosing one either asks for confirmation and
 * charges the main balance with one HTTP call, or, when a service setting enables mobile money,
 * lets the user pick between that and a mobile money flow. The mobile money flow registers a
 * transaction, requests a payment page and opens it in a web view. The user token and number come
 * from shared preferences, and each animation thread is tied to its view holder so that a rebind
 * stops it.
 */
package Adapters;

import Enums.API_FUNCTION;

import Interfaces.OnItemClickListener;
import Interfaces.OnTaskCompleted;

import Models.BoosterObject;
import Models.Category;
import Models.Package;
import Models.SendHTTP;
import Models.ServiceSettings;
import Models.SubscriptionInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelin.econet_yomix.Activities.router;
import com.lanrelin.econet_yomix.Activities.webview;
import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a list of categories; the subscription info supplies the boosters and the base
 * package details used to build purchase offers, and the activity supplies resources, dialogs and
 * screen navigation.
 */
public class SubscriptionCategoriesAdapter extends RecyclerView.Adapter<SubscriptionCategoriesAdapter.ViewHolder> {

    /**
     * Backing list; its size is the row count, and each position indexes it directly both in bind
     * and inside the animation thread.
     */
    private List<Category> categoryList;
    private Activity activity;
    /**
     * Source of the booster list and of the package name, duration and duration type copied into
     * every booster offer.
     */
    private SubscriptionInfo subscriptionInfo;

    public SubscriptionCategoriesAdapter(List<Category> categoryList, SubscriptionInfo subscriptionInfo,Activity activity) {
        this.categoryList = categoryList;
        this.activity = activity;
        this.subscriptionInfo = subscriptionInfo;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    /**
     * Replaces only the reference; RecyclerView redraws rows only after it is notified of the
     * change.
     */
    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches row views itself.
     */
    @Override
    public SubscriptionCategoriesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_category_item, parent, false);

        return new SubscriptionCategoriesAdapter.ViewHolder(view);
    }

    /**
     * Runs again each time a recycled holder is reused, so every visual state set here (colors,
     * button visibility, progress, animation) must be reset or overwritten for the new position.
     */
    @Override
    public void onBindViewHolder(final SubscriptionCategoriesAdapter.ViewHolder holder, final int position) {

        // Holds the user token and number that are appended to every request made from this row's
        // dialogs.
        SharedPreferences sp = activity.getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        sp.edit();

        Typeface AntonFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface NunitoFont = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");

        holder.categoryName.setTypeface(NunitoFont);
        holder.categoryPercent.setTypeface(AntonFont);
        holder.categoryUsage.setTypeface(AntonFont);
        holder.boosterText.setTypeface(AntonFont);


        // The bar runs from 0 to 100, so the consumed percent maps straight onto progress;
        // secondary progress at the maximum fills the bar's background behind the consumed part.
        holder.categoryPrograss.setMax(100);
        holder.categoryPrograss.incrementProgressBy(1);
        holder.categoryPrograss.setSecondaryProgress(100);
        // Hidden by default so that a recycled row which showed the button earlier does not keep
        // it when its new category is below the threshold.
        holder.boosterText.setVisibility(View.GONE);

        holder.categoryName.setText(categoryList.get(position).getCategoryLabel() + " " + activity.getResources().getString(R.string.current_balance_usage));



        // Usage reads as consumed over total with the unit; for example consumed "350", total 500
        // and unit "MB" give "350/500 MB".
        int totalValue = categoryList.get(position).getTotalValue();
        String consumedValue = categoryList.get(position).getConsumedValue();
        holder.categoryUsage.setText(consumedValue + "/" + totalValue + " " + categoryList.get(position).getCategoryUnit());

        // At 80 percent or more, for example 85, usage and percent turn red and the booster button
        // appears; at 79 or below they take the name's colors and the button stays hidden.
        if(categoryList.get(position).getConsumedPercent() >= 80) {
            holder.categoryUsage.setTextColor(activity.getResources().getColor(R.color.red));
            holder.categoryPercent.setTextColor(activity.getResources().getColor(R.color.red));
            holder.boosterText.setVisibility(View.VISIBLE);

        } else {
            // Copying the name's color list restores the default look on a recycled row that was
            // red before.
            holder.categoryUsage.setTextColor(holder.categoryName.getTextColors());
            holder.categoryPercent.setTextColor(holder.categoryName.getTextColors());
        }

         final FrameLayout layout= activity.findViewById(R.id.main_activity_fragments_container);

        // The listener captures position, so the boosters are filtered against the category at the
        // position this row was bound to.
        holder.boosterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inflated with a null parent because the dialog supplies the container.
                View view = activity.getLayoutInflater().inflate(R.layout.alert_booster_dailog,null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                RecyclerView recyclerView = view.findViewById(R.id.boosters_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false));
                List<Package> packages = new ArrayList<>();
                // Only boosters whose category name matches this row's category, ignoring case,
                // are offered; "Data" matches "DATA". With no match the list is empty and the
                // dialog shows no offers.
                for(BoosterObject boosterObject: subscriptionInfo.getListOfBoosters()){
                    if(boosterObject.getCategoryName().toLowerCase().equals(categoryList.get(position).getCategoryName().toLowerCase())) {
                        // The booster id becomes the package id, which is later sent as
                        // booster_id; the name and duration come from the current subscription
                        // package.
                        Package p = new Package(boosterObject.getId(),
                                subscriptionInfo.getSubscription_package().getPackageName(),
                                subscriptionInfo.getSubscription_package().getPackageDuration(),
                                subscriptionInfo.getSubscription_package().getDurationType());

                        List<Category> categories = new ArrayList<>();
                        // A single category carries the booster's amount and unit, which the
                        // confirmation text later reads back as the first category.
                        // Integer.valueOf and Double.valueOf throw NumberFormatException when the
                        // value or cost text is not numeric.
                        Category category = new Category(0, boosterObject.getCategoryName(), boosterObject.getCategoryName(), boosterObject.getCategoryUnit());
                        category.setTotalValue(Integer.valueOf(boosterObject.getValue()));
                        categories.add(category);
                        p.setListOfCategories(categories);
                        p.setPackageCost(Double.valueOf(boosterObject.getCost()));
                        p.setPackageType("booster");
                        packages.add(p);
                    }
                }
                // Selecting a booster starts payment; the chosen Package is final so the nested
                // listeners can read its id, cost and category.
                recyclerView.setAdapter(new BoosterAdapter(packages, activity, new OnItemClickListener() {
                    @Override
                    public void onItemClick(final Package item) {

                        // A setting value of "1" offers a choice between main balance and mobile
                        // money; any other value goes straight to the main balance confirmation in
                        // the else branch.
                        if(ServiceSettings.getInstance().getSettingValue("MOBILE_MONEY_ENABLE").equals("1")){

                            View view = activity.getLayoutInflater().inflate(R.layout.payment_method_dailog,null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setView(view);

                            TextView textView = (TextView) view.findViewById(R.id.payment_method_text);
                            Button mainBalanceButton = (Button) view.findViewById(R.id.payment_method_main_balance_button);
                            Button mobileMoneyButton = (Button) view.findViewById(R.id.payment_method_mobile_money_button);
                            Button cancelButton = (Button) view.findViewById(R.id.payment_method_cancel_button);


                            textView.setTypeface(AntonFont);
                            mainBalanceButton.setTypeface(AntonFont);
                            mobileMoneyButton.setTypeface(AntonFont);
                            cancelButton.setTypeface(AntonFont);


                            textView.setText(activity.getString(R.string.my_plan_booster_payment_method_text));



                            // Created before the button listeners so that each of them can dismiss
                            // it.
                            final AlertDialog dialog = builder.create();

                            mainBalanceButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The method picker is dismissed first so only the
                                    // confirmation stays on screen.
                                    dialog.dismiss();
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                                    builder1.setTitle(activity.getResources().getString(R.string.summary_page_confirmation_title));
                                    // Fills the template placeholders; for example value 500, unit
                                    // "MB" and cost 1.5 give "500", "MB" and "1.5" directly
                                    // followed by the CURRENCY setting, with no space.
                                    builder1.setMessage(activity.getResources().getString(R.string.my_plan_booster_confirmation).replace("@value",
                                            String.valueOf(item.getListOfCategories().get(0).getTotalValue())).replace("@unit",item.getListOfCategories()
                                            .get(0).getCategoryUnit()).replace("@cost", String.valueOf(item.getPackageCost()) +
                                            ServiceSettings.getInstance().getSettingValue("CURRENCY")));
                                    builder1.setPositiveButton(activity.getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The whole purchase request is carried in the query
                                            // string: source, token, number and booster id.
                                            String url = "http://203.0.113.10:8080/ApliUPlan/Subscriptions/AddBoosterSubscription?source=mobileapp&user_token=" + sp.getString("user_token","")
                                                    + "&msisdn=" + sp.getString("msisdn","") + "&booster_id=" + item.getPackageID();
                                            SendHTTP http = new SendHTTP(url, API_FUNCTION.ADD_BOOSTER, activity, new OnTaskCompleted() {
                                                @Override
                                                public void onTaskCompleted(final String response) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(response);
                                                        // error_code is read as a string and compared with
                                                        // "0"; org.json's getString also returns the text of
                                                        // a numeric value, so a numeric 0 passes too.
                                                        if(jsonObject.getString("error_code").equals("0")){

                                                            // On success the router screen starts and this
                                                            // activity finishes, replacing the current screen
                                                            // rather than refreshing this list in place.
                                                            Intent intent = new Intent(activity,router.class);
                                                            activity.startActivity(intent);
                                                            activity.finish();

                                                        } else {
                                                            Toast.makeText(activity,
                                                                    activity.getString(R.string.server_error),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(activity,
                                                                activity.getString(R.string.server_error),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            },true,true);
                                            http.execute();
                                        }
                                    });
                                    // An empty handler is enough; the dialog closes itself when a
                                    // button is pressed.
                                    builder1.setNegativeButton(activity.getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                                    AlertDialog alertDialog = builder1.create();
                                    alertDialog.show();
                                }
                            });
                            // Mobile money chains two requests: first register the attempt, then
                            // ask the payment service for a page URL.
                            mobileMoneyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The amount is the package cost as Double text, so a cost of
                                    // 1.5 is sent as "1.5"; service_type marks the attempt as a
                                    // booster purchase.
                                    String url = "http://203.0.113.10:8080/ApliUPlan/SubscriptionAttempts/AddMobileMoneyTransaction?source=mobileapp&msisdn=" +
                                            sp.getString("msisdn","") +
                                            "&user_token=" + sp.getString("user_token","") +
                                            "&amount=" + String.valueOf(item.getPackageCost()) + "&service_type=BOOSTER&booster_id=" + item.getPackageID();
                                    SendHTTP http = new SendHTTP(url, API_FUNCTION.ADD_MOBILE_MONEY_TRANSACTION, activity, new OnTaskCompleted() {
                                        @Override
                                        public void onTaskCompleted(String response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // Here error_code is compared as an int; org.json
                                                // getInt also accepts a numeric string.
                                                if(jsonObject.getInt("error_code") == 0){
                                                    // Kept in a static field of MainActivity, shared
                                                    // beyond this adapter, and reused below as the order
                                                    // number.
                                                    MainActivity.transactionID = jsonObject.getLong("transaction_id");
                                                    try {
                                                        JSONObject data = new JSONObject();
                                                        data.put("orderNumber", MainActivity.transactionID);
                                                        data.put("amount", item.getPackageCost());
                                                        JSONArray jsonArray = new JSONArray();
                                                        JSONObject jsonObject1 = new JSONObject();
                                                        jsonObject1.put("item_name",item.getPackageName());
                                                        jsonObject1.put("unit_count","1");
                                                        jsonArray.put(jsonObject1);
                                                        // orderDetails holds the array as a JSON string
                                                        // nested inside the body, for example
                                                        // "[{\"item_name\":\"...\",\"unit_count\":\"1\"}]",
                                                        // not as a real nested array.
                                                        data.put("orderDetails",jsonArray.toString());

                                                        String url = "http://203.0.113.10:8080/ApliUplanThirdParty/EcoNet/mobile_money_request";
                                                        SendHTTP http = new SendHTTP(url, API_FUNCTION.SEND_MOBILE_MONEY, activity,
                                                                new OnTaskCompleted() {
                                                                    @Override
                                                                    public void onTaskCompleted(String response) {
                                                                        try {
                                                                            JSONObject jsonObject = new JSONObject(response);
                                                                            // The payment service reports success with "code"
                                                                            // rather than "error_code".
                                                                            if(jsonObject.getInt("code") == 0){
                                                                                JSONObject data = jsonObject.getJSONObject("data");
                                                                                Intent intent = new Intent(activity, webview.class);
                                                                                // Double quote characters are stripped from the
                                                                                // returned URL before it is passed to the web view.
                                                                                intent.putExtra("url",data.getString("URL").replaceAll("\"",""));
                                                                                // Request code 400 identifies this result when the
                                                                                // web view screen returns to the activity.
                                                                                activity.startActivityForResult(intent,400);
                                                                                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                                                            }else {
                                                                                Toast.makeText(activity, activity.getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                            Toast.makeText(activity, activity.getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                                        }
                                                                    }
                                                                }, true, true);
                                                        // The body has to be set before execute so that the
                                                        // request carries the order JSON.
                                                        http.setBody(data.toString());
                                                        http.execute();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(activity, activity.getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(activity, activity.getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                // Any parse failure or missing key in the first
                                                // response stops the chain before the payment
                                                // request and shows the server error toast.
                                                e.printStackTrace();
                                                Toast.makeText(activity, activity.getString(R.string.server_error),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    },true,true);
                                    http.execute();
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel only closes the picker; the booster list dialog
                                    // underneath stays open.
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        } else {
                            // Without mobile money the main balance confirmation opens directly,
                            // with the same text, request and success handling as the branch
                            // above.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                            builder1.setTitle(activity.getResources().getString(R.string.summary_page_confirmation_title));
                            builder1.setMessage(activity.getResources().getString(R.string.my_plan_booster_confirmation).replace("@value",
                                    String.valueOf(item.getListOfCategories().get(0).getTotalValue())).replace("@unit",item.getListOfCategories()
                                    .get(0).getCategoryUnit()).replace("@cost",String.valueOf(item.getPackageCost()) +
                                    ServiceSettings.getInstance().getSettingValue("CURRENCY")));
                            builder1.setPositiveButton(activity.getResources().getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = "http://203.0.113.10:8080/ApliUPlan/Subscriptions/AddBoosterSubscription?source=mobileapp&user_token=" + sp.getString("user_token","")
                                            + "&msisdn=" + sp.getString("msisdn","") + "&booster_id=" + item.getPackageID();
                                    SendHTTP http = new SendHTTP(url, API_FUNCTION.ADD_BOOSTER, activity, new OnTaskCompleted() {
                                        @Override
                                        public void onTaskCompleted(final String response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                if(jsonObject.getString("error_code").equals("0")){

                                                    Intent intent = new Intent(activity,router.class);
                                                    activity.startActivity(intent);
                                                    activity.finish();

                                                } else {
                                                    Toast.makeText(activity,
                                                            activity.getString(R.string.server_error),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(activity,
                                                        activity.getString(R.string.server_error),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    },true,true);
                                    http.execute();
                                }
                            });
                            builder1.setNegativeButton(activity.getResources().getString(R.string.settings_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            AlertDialog alertDialog = builder1.create();
                            alertDialog.show();
                        }

                    }
                }));

                // Shows the booster list; the payment dialogs open on top of it, and none of the
                // payment paths dismiss it.
                dialog.show();
            }});

        // The percent text is the raw number with a sign, so 85 shows "85%".
        holder.categoryPercent.setText(categoryList.get(position).getConsumedPercent() + "%");
        if(categoryList.get(position).getConsumedPercent() > 0) {
            // Created while binding on the main thread, so the runnables posted to it run where
            // views may be changed.
            final Handler mHandler = new Handler();

            // Animates the progress bar up to the consumed percent, posting each step to the UI thread;
            // it stops once the holder is bound again
            holder.animation = new Thread() {
                public void run() {
                    int progress = 0;
                    // Counts from 0 through the consumed percent inclusive, one step every 20 ms,
                    // so 85 takes 86 steps, about 1.7 seconds. The identity check ends the loop
                    // once a later bind assigns a new thread or null.
                    while (holder.animation == this && progress <= categoryList.get(position).getConsumedPercent()) {
                        final int value = progress;
                        try {

                            mHandler.post(new Runnable() {
                                public void run() {
                                    holder.categoryPrograss.setProgress(value);
                                }
                            });

                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progress++;
                    }
                }
            };
            // The thread is stored on the holder before it starts, so its first identity check
            // already passes.
            holder.animation.start();
        } else {
            // Clearing the field makes any animation left from the previous binding stop at its
            // next check; progress is then reset to 0 directly.
            holder.animation = null;
            holder.categoryPrograss.setProgress(0);
        }
    }


    @Override
    public int getItemCount() {
        // One row per category in the current list.
        return categoryList.size();
    }

    /**
     * Looks up the row views once per inflated layout so binds reuse them; animation holds the
     * only thread allowed to drive this row's bar.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName, categoryPercent, categoryUsage;
        public ProgressBar categoryPrograss;
        public Button boosterText;
        /**
         * Volatile so that an animation thread sees a reassignment made on the main thread
         * promptly and stops.
         */
        public volatile Thread animation;


        public ViewHolder(View view) {
            super(view);

            categoryName = (TextView) view.findViewById(R.id.subscription_category_name);
            categoryPercent = (TextView) view.findViewById(R.id.subscription_category_percent);
            categoryUsage = (TextView) view.findViewById(R.id.subscription_category_usage);
            categoryPrograss = (ProgressBar) view.findViewById(R.id.subscription_category_progress_bar);
            boosterText =(Button) view.findViewById(R.id.subscription_category_boost_button);
        }
    }

}

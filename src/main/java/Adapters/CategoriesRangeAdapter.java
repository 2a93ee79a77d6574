/*
 * Shows one row per category with a seek bar that picks a value from the category's range in fixed
 * steps, and keeps a shared price display in the enclosing screen up to date. On bind, a row works
 * out a starting value (from weighted question answers or the stored total), clamps it to the
 * range and rounds it up to the step. It then writes that value back to the category and feeds it
 * to the JSCompiler singleton, whose recomputed price goes to the price text and to the selected
 * package in MainActivity. Moving a seek bar repeats that path with the chosen value and also
 * recolours the balance and loan indicators against the account balance. The price, balance and
 * loan views live in the container, not the row, so every row writes to the same three views.
 */
package Adapters;

import Models.Category;
import Models.JSCompiler;
import Models.Question;
import Models.ServiceSettings;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.List;

public class CategoriesRangeAdapter extends RecyclerView.Adapter<CategoriesRangeAdapter.ViewHolder> {

    private Activity activity;
    private List<Category> categoryList;
    /**
     * Enclosing screen view; each ViewHolder looks up the shared price, balance and loan views in
     * it rather than in its own row.
     */
    private View view;
    private int index;


    // Provide a suitable constructor (depends on the kind of dataset)
    public CategoriesRangeAdapter(List<Category> myList, Activity activity, View containerView)
    {
        // The list is kept by reference, so bind writes setTotalValue into the caller's own
        // Category objects.
        this.categoryList = myList;
        this.activity = activity;
        this.view = containerView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CategoriesRangeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view


        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.range_category_item, parent, false);

        CategoriesRangeAdapter.ViewHolder vh = new CategoriesRangeAdapter.ViewHolder(v, view );
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( final CategoriesRangeAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Bold.ttf");
        holder.categoryName.setTypeface(nunito);
        holder.categoryValue.setTypeface(bold);
        holder.categoryMaxValue.setTypeface(anton);
        holder.categoryMinValue.setTypeface(anton);

        final TextView categoryNameText = holder.categoryName;
        final int minimum = Integer.valueOf(categoryList.get(position).getMinRange());
        final int maximum = Integer.valueOf(categoryList.get(position).getMaxRange());
        final int stepValue =  Integer.valueOf(categoryList.get(position).getStepValue());
        Double totalValue ;
        TextView categoryValue = holder.categoryValue;

        final TextView priceValue = holder.priceValue;

        categoryNameText.setText(categoryList.get(position).getCategoryLabel());

        // Question-based categories take the weighted sum of their answers, each value times its
        // coefficient; answers 2 and 3 with coefficients 1.5 and 2 give a total of 9.0.
        if(categoryList.get(position).isFromQuestions()){
            totalValue = 0.0;
            for(Question question : categoryList.get(position).getListOfQuestions()){
                totalValue = totalValue + question.getQuestionValue()*Double.valueOf(question.getQuestionCoefficient());
            }
        }else{
            totalValue = Double.valueOf(categoryList.get(position).getTotalValue());
        }
        // The total is clamped to the range before rounding, so a total of 120 with a range of 0
        // to 100 starts at 100.
        if(totalValue > Double.valueOf(categoryList.get(position).getMaxRange()))
            totalValue = Double.valueOf(categoryList.get(position).getMaxRange());

        else if(totalValue < Double.valueOf(categoryList.get(position).getMinRange()))
            totalValue = Double.valueOf(categoryList.get(position).getMinRange());

        // round up to the next multiple of the step
        int initialTotalValue = (int)Math.ceil(totalValue);
        // Example with step 5: a total of 12.3 becomes 13 after ceil, remainder 3, so 13 + (5 - 3)
        // = 15; a total of 15 has remainder 0 and is left as is.
        int remainder = initialTotalValue%stepValue;
        if (remainder != 0)
            initialTotalValue = (initialTotalValue + (stepValue - remainder));

        // Binding itself stores the rounded value and recomputes the price, so each row that is
        // bound changes the model and the shown price even before the user touches it.
        categoryList.get(position).setTotalValue(initialTotalValue);
        JSCompiler.getInstance().setCategory(categoryList.get(position).getCategoryName(), initialTotalValue);
        // compile runs after setCategory and before getPrice is read, so the price shown is the
        // one computed with this row's value.
        JSCompiler.getInstance().compile();
        priceValue.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY") + JSCompiler.getInstance().getPrice());
        MainActivity.getPackageSelected().setPackageCost(JSCompiler.getInstance().getPrice());
        categoryValue.setText("(" + String.valueOf(initialTotalValue) + " " +categoryList.get(position).getCategoryUnit() + ")");



        TextView minValue = holder.categoryMinValue;
        minValue.setText(categoryList.get(position).getMinRange());
        TextView maxValue = holder.categoryMaxValue;
        maxValue.setText(categoryList.get(position).getMaxRange());

        // The seek bar counts steps, not units: for a range of 0 to 100 with step 5, max is 20 and
        // a value of 15 sits at progress 3.
        int max = (maximum - minimum)/stepValue;
        int initialProgress = (initialTotalValue - minimum)/stepValue;

        SeekBar seekBar = holder.seekBar;

        // A recycled holder still carries the listener of the row it showed before; it is removed
        // so that setting this row's max and progress does not write into that row's category.
        seekBar.setOnSeekBarChangeListener(null);
        // Max is set before progress so the new progress is not limited by the max left over from
        // the row this holder showed earlier.
        seekBar.setMax(max);

        seekBar.setProgress(initialProgress);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Inverse of the mapping used for initialProgress: progress 3 with minimum 0 and
                // step 5 gives 15.
                int currentValue = minimum + progress*stepValue;
                holder.categoryValue.setText("(" + String.valueOf(currentValue) + " " + categoryList.get(position).getCategoryUnit() + ")");
                categoryList.get(position).setTotalValue(currentValue);
                JSCompiler.getInstance().setCategory(categoryList.get(position).getCategoryName(), currentValue);
                JSCompiler.getInstance().compile();
                priceValue.setText(ServiceSettings.getInstance().getSettingValue("CURRENCY") + JSCompiler.getInstance().getPrice());
                MainActivity.getPackageSelected().setPackageCost(JSCompiler.getInstance().getPrice());
                // Price above balance gives the balance indicator the limit background. The loan
                // indicator stays normal only while balance plus loan still exceeds the price:
                // balance 10, loan 5 and price 12 leave it normal. These backgrounds change only
                // here, not during bind.
                if(JSCompiler.getInstance().getPrice()>Double.valueOf(ServiceSettings.getInstance().getBalance())){
                    holder.balanceLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_limit_drawable));
                    if((Double.valueOf(ServiceSettings.getInstance().getBalance()) + Double.valueOf(ServiceSettings.getInstance().getLoanBalance())) > JSCompiler.getInstance().getPrice()){
                        holder.loanLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_drawable));
                    }else{
                        holder.loanLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_limit_drawable));
                    }
                }else{

                    // Price within balance: both indicators go back to the normal background.
                    holder.balanceLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_drawable));
                    holder.loanLayout.setBackground(activity.getResources().getDrawable(R.drawable.balance_drawable));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return categoryList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName;
        public TextView categoryValue;
        public SeekBar seekBar;
        public TextView categoryMinValue;
        public TextView categoryMaxValue;
        public TextView priceValue;
        public RelativeLayout balanceLayout;
        public RelativeLayout loanLayout;



        public ViewHolder(View v, View container) {
                super(v);
            categoryName = (TextView) v.findViewById(R.id.range_category_name);
            categoryValue = (TextView) v.findViewById(R.id.range_category_value);
            seekBar = (SeekBar) v.findViewById(R.id.range_category_seekbar);
            categoryMinValue = (TextView) v.findViewById(R.id.range_category_min_value);
            categoryMaxValue = (TextView) v.findViewById(R.id.range_category_max_value);
            // These three lookups use the container, so all holders point at the same price,
            // balance and loan views.
            priceValue = (TextView) container.findViewById(R.id.choose_category_range_price_value_text);
            balanceLayout = (RelativeLayout) container.findViewById(R.id.choose_category_range_balance_text_layout);
            loanLayout = (RelativeLayout) container.findViewById(R.id.choose_category_range_loan_text_layout);



        }
    }

}

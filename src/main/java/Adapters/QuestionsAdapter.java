package Adapters;

import Models.Question;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

/**
 * Each question is a SeekBar. Moving any bar stores its value on the question and recomputes a
 * total that is shown in a single activity-level TextView.
 */
public class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView questionText;
        public TextView questionValue;
        public SeekBar seekBar;
        public TextView questionMinValue;
        public TextView questionMaxValue;
        public TextView consumptionValue;

        public ViewHolder(View v, Activity activity) {
            super(v);
            questionText = v.findViewById(R.id.range_category_name);
            questionValue = v.findViewById(R.id.range_category_value);
            seekBar = v.findViewById(R.id.range_category_seekbar);
            questionMinValue = v.findViewById(R.id.range_category_min_value);
            questionMaxValue = v.findViewById(R.id.range_category_max_value);
            // Looked up on the activity, not on the item view, so every holder writes to the same
            // consumption TextView.
            consumptionValue = activity.findViewById(R.id.data_calculator_consumption_value_text);
        }
    }

    private List<Question> questionsList;
    private Activity activity;

    // Provide a suitable constructor (depends on the kind of dataset)
    public QuestionsAdapter(List<Question> list, Activity activity) {
        questionsList = list;
        this.activity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public QuestionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(
                parent.getContext());
        View v =
                inflater.inflate(R.layout.range_category_item, parent, false);

        QuestionsAdapter.ViewHolder vh = new ViewHolder(v, activity);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");
        Typeface nunito_bold = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Bold.ttf");

        holder.questionText.setTypeface(nunito);
        holder.questionMinValue.setTypeface(anton);
        holder.questionMaxValue.setTypeface(anton);

        holder.questionText.setText(Html.fromHtml("<b>" + questionsList.get(position).getQuestionString() + "</b> (" + (int) questionsList.get(position).getQuestionValue() + ")"));
        // The current value is shown in parentheses in questionText instead.
        holder.questionValue.setVisibility(View.GONE);
        holder.questionMinValue.setText(questionsList.get(position).getMinRange());
        holder.questionMaxValue.setText(questionsList.get(position).getMaxRange());

        // Range, step and default are stored as strings. Non-numeric text throws
        // NumberFormatException, and step must be non-zero.
        final int minimum = Integer.valueOf(questionsList.get(position).getMinRange());
        final int maximum = Integer.valueOf(questionsList.get(position).getMaxRange());
        final int step = Integer.valueOf(questionsList.get(position).getStepValue());
        // The question's value starts at its default and keeps what the user chose, so a row
        // scrolled back into view shows that choice again.
        int defaultValue = (int) questionsList.get(position).getQuestionValue();

        // The bar counts steps, not values. For example, min 0, max 100 and step 10 give max 10,
        // and a value of 30 gives progress 3. Integer division drops a partial last step: max 25
        // with step 10 tops out at 20.
        int max = (maximum - minimum)/step;

        // The listener of the row this holder showed before is removed first, so setting the max
        // and progress does not write into that row's question.
        holder.seekBar.setOnSeekBarChangeListener(null);
        // The max is set before the progress because SeekBar clamps progress to the current max.
        holder.seekBar.setMax(max);
        holder.seekBar.setProgress((defaultValue - minimum ) / step);

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar position back to a value. For example, progress 3 gives 0 + 3*10 =
                // 30.
                int value = minimum + (progress*step);
                holder.questionText.setText(Html.fromHtml("<b>" + questionsList.get(position).getQuestionString() + "</b> (" + value + ")"));
                // Stored on the model before summing so the total below includes the new value.
                questionsList.get(position).setQuestionValue(value);
                // estimated consumption summed over all questions
                double totalValue = 0;
                for(Question question : questionsList){
                    // The coefficient is parsed as a double. For example, values 30 and 5 with
                    // coefficients "2" and "1.5" give 60 + 7.5 = 67.5 MB.
                    totalValue = totalValue + (question.getQuestionValue() * Double.valueOf(question.getQuestionCoefficient()));
                }
                holder.consumptionValue.setText(totalValue + " MB");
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
        return questionsList.size();
    }
}

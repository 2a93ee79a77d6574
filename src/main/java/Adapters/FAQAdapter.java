package Adapters;

import Models.faqObject;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

/**
 * Lists FAQ entries, each showing a question and its answer.
 */
public class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.ViewHolder> {
    private Activity activity;
    List<faqObject> listOfQuestions;


    // Provide a suitable constructor (depends on the kind of dataset)
    public FAQAdapter(List<faqObject> myList, Activity activitiy) {
        listOfQuestions = myList;
        this.activity = activitiy;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public FAQAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view


        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.faq_item, parent, false);

        FAQAdapter.ViewHolder vh = new FAQAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(FAQAdapter.ViewHolder holder, final int position) {
        // The typefaces are loaded from assets again on every bind.
        Typeface bold = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Bold.ttf");
        Typeface nunito = Typeface.createFromAsset(activity.getAssets(), "fonts/NunitoSans-Regular.ttf");

        holder.FAQquestion.setTypeface(bold);
        holder.FAQanswer.setTypeface(nunito);
        // Positions start at 0, so 1 is added for display: position 0 shows as "1. " followed by
        // the question.
        holder.FAQquestion.setText(( position + 1) +". " + listOfQuestions.get(position).getQuestion());
        holder.FAQanswer.setText(listOfQuestions.get(position).getAnswer());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return listOfQuestions.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView FAQquestion;
        public TextView FAQanswer;

        public ViewHolder(View v) {
            super(v);
            FAQquestion = (TextView) v.findViewById(R.id.faq_question);
            FAQanswer = (TextView) v.findViewById(R.id.faq_answer);



        }
    }
}

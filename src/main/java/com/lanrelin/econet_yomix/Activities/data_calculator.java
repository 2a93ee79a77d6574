/*
 * Shows the questions of the selected package's first category whose unit is "MB" in a vertical
 * list, with that category's default value as the consumption figure. onCreate saves "Data
 * Calculator" as final_step unless in simulator mode, then sends the user to router if there is no
 * package or no category list. The package is read from MainActivity's static getter, so this
 * screen and the others work on the same objects. Continue sets fromQuestions to true on every MB
 * category and closes the screen, while Cancel sets it to false and goes back.
 */
package com.lanrelin.econet_yomix.Activities;

import Adapters.QuestionsAdapter;

import Models.Category;
import Models.Question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanrelin.econet_yomix.MainActivity;
import com.lanrelin.econet_yomix.R;

import java.util.ArrayList;
import java.util.List;

public class data_calculator extends AppCompatActivity
{

    /**
     * Set to this in onCreate and used as the Context for preferences, the layout manager, the
     * adapter and the router intents.
     */
    Activity activity;

    private Button continueButton;
    private Button cancelButton;
    private TextView consumptionText;
    private TextView consumptionValueText;
    private RecyclerView questions_list;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_data_calculator);

        activity = this;

        // Same "uplan_variables" preferences file that the landing screen writes its login flags
        // into.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("uplan_variables", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The screen is saved as the last step reached only outside simulator mode, and commit
        // writes it synchronously.
        if(!MainActivity.isSimulator()) {
            editor.putString("final_step", "Data Calculator");
            editor.commit();
        }

        continueButton = (Button) findViewById(R.id.data_calculator_continue_button);
        cancelButton = (Button) findViewById(R.id.data_calculator_cancel_button);
        consumptionText = (TextView) findViewById(R.id.data_calculator_consumption_text);
        consumptionValueText = (TextView) findViewById(R.id.data_calculator_consumption_value_text);

        questions_list = (RecyclerView) findViewById(R.id.data_calculator_questions_list);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL , false);
        questions_list.setLayoutManager(layoutManager);


        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Anton-Regular.ttf");

        continueButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        consumptionText.setTypeface(typeface);
        consumptionValueText.setTypeface(typeface);

        // Without a selected package, or with one whose category list is null, nothing can be
        // listed, so the user goes to router and this activity closes. The return stops the code
        // below from iterating a null list.
        if(MainActivity.getPackageSelected() != null)
        {
            if(MainActivity.getPackageSelected().getListOfCategories() == null)
            {
                Intent intent = new Intent(activity, router.class);
                startActivity(intent);
                activity.finish();
                return;
            }
        }
        else {
            Intent intent = new Intent(activity, router.class);
            startActivity(intent);
            activity.finish();
            return;
        }

        // The break stops at the first category whose unit is exactly "MB", so later MB categories
        // add no questions. If none matches, the list stays empty and the consumption text is
        // never set here.
        List<Question> questionList = new ArrayList<>();
        for (Category category : MainActivity.getPackageSelected().getListOfCategories())
        {
            if(category.getCategoryUnit().equals("MB"))
            {
                for (Question question : category.getListOfQuestions())
                {
                    questionList.add(question);
                }

                consumptionValueText.setText(category.getQuestionsDefaultValue() +" MB");
                break;
            }
        }

        final QuestionsAdapter adapter = new QuestionsAdapter(questionList, activity);
        questions_list.setAdapter(adapter);

        // The package is read again at click time, and every MB category is flagged, not only the
        // one whose questions were shown.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (Category category : MainActivity.getPackageSelected().getListOfCategories())
                {
                    if(category.getCategoryUnit().equals("MB"))
                    {
                        category.setFromQuestions(true);
                    }
                }
                finish();
            }
        });

        // Cancel clears the same flag on every MB category before leaving through the normal back
        // action.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                for (Category category : MainActivity.getPackageSelected().getListOfCategories())
                {
                    if(category.getCategoryUnit().equals("MB"))
                    {
                        category.setFromQuestions(false);
                    }
                }
                onBackPressed();
            }
        });
    }
}

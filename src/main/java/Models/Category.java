/*
 * Holds one usage category of a package: its unit, its range, step and default as strings,
 * optional preset values and questions, and a consumption figure. setConsumedValue turns a raw
 * consumed amount into a display string and a percentage of TotalValue, picking the format by
 * unit. TotalValue should therefore be set before it runs, since a zero or negative total yields 0
 * percent. getQuestionsDefaultValue derives a weighted estimate from the attached questions.
 */
package Models;

import java.util.ArrayList;
import java.util.List;

public class Category
{
    // Private properties
    private int categoryID;
    private String categoryName;
    private String categoryUnit;
    private String minRange;
    private String maxRange;
    private String stepValue;
    private String defaultValue;
    private String consumedValue;
    private List<String> listOfPredefinedValues;
    private List<Question> listOfQuestions;
    private int consumedPercent;
    private boolean fromQuestions;
    /**
     * Total allowance in the category's unit; the minutes branch scales it by 60 to compare it
     * with seconds.
     */
    private int TotalValue;
    private String categoryLabel;

    private double questionsDefaultValue;

    /**
     * Starts with an empty question list and fromQuestions false; the range, step, default,
     * consumed and preset fields stay null until their setters run.
     */
    public Category(int id, String title, String label, String unit)
    {
        this.categoryID = id;
        this.categoryName = title;
        this.categoryUnit = unit;
        this.listOfQuestions = new ArrayList<>();
        this.fromQuestions = false;

        this.categoryLabel = label;
    }

    public boolean isFromQuestions() {
        return fromQuestions;
    }

    public void setFromQuestions(boolean fromQuestions) {
        this.fromQuestions = fromQuestions;
    }

    public int getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(int categoryID)
    {
        this.categoryID = categoryID;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    public void setCategoryName(String categoryName)
    {
        this.categoryName = categoryName;
    }

    public String getCategoryUnit()
    {
        return categoryUnit;
    }

    public void setCategoryUnit(String categoryUnit)
    {
        this.categoryUnit = categoryUnit;
    }

    public String getMinRange()
    {
        return minRange;
    }

    public void setMinRange(String minRange)
    {
        this.minRange = minRange;
    }

    public String getMaxRange()
    {
        return maxRange;
    }

    public void setMaxRange(String maxRange)
    {
        this.maxRange = maxRange;
    }

    public String getStepValue()
    {
        return stepValue;
    }

    public void setStepValue(String stepValue)
    {
        this.stepValue = stepValue;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public int getTotalValue() {
        return TotalValue;
    }

    public void setTotalValue(int totalValue) {
        TotalValue = totalValue;
    }

    public List<Question> getListOfQuestions() {
        return listOfQuestions;
    }

    public void setListOfQuestions(List<Question> listOfQuestions) {
        this.listOfQuestions = listOfQuestions;
    }

    public List<String> getListOfPredefinedValues() {
        return listOfPredefinedValues;
    }

    public void setListOfPredefinedValues(List<String> listOfPredefinedValues) {
        this.listOfPredefinedValues = listOfPredefinedValues;
    }

    public String getConsumedValue()
    {
        return this.consumedValue;

    }

    /**
     * Needs a non-null unit, because the unit is lower-cased and so compared without regard to
     * case; the branches are "min", "sms" and everything else.
     */
    public void setConsumedValue(double consumedAmount)
    {
        // Minutes: the amount is treated as seconds and shown as whole minutes, a dot and
        // two-digit seconds. For example, 125 gives minute 2, remain 5 and "2.05"; 754 gives
        // "12.34"; 60 gives "1.0"; 0 gives "0".
        if(categoryUnit.toLowerCase().equals("min"))
        {
            int minute = (int) consumedAmount/60;
            int remain = (int) consumedAmount%60;

            if(remain < 10)
            {
                if(remain==0)
                {
                    if(minute==0){
                        this.consumedValue = "0";
                    }else{
                        this.consumedValue = minute+".0";
                    }
                }
                else{
                    this.consumedValue = minute+".0"+remain;
                }

            }
            else
            {
                this.consumedValue = minute+"."+remain;
            }

            // For example, TotalValue 10 with 300 consumed gives 30000 / 600 = 50 percent, with
            // integer division truncating and the result capped at 100.
            int v = TotalValue * 60;
            if( v > 0)
            {
                this.consumedPercent = ((int) (consumedAmount*100))/v;

                if(consumedPercent > 100)
                {
                    consumedPercent = 100;
                }

            }
            else
            {
                this.consumedPercent = 0;
            }

        }else if(categoryUnit.toLowerCase().equals("sms")){
            // SMS counts drop any fraction, so 7.9 shows as "7", while the percentage below still
            // uses the unrounded amount.
            this.consumedValue = String.valueOf(Double.valueOf(consumedAmount).intValue());

            if( TotalValue > 0)
            {
                this.consumedPercent = ((int) (consumedAmount*100))/TotalValue;

                if(consumedPercent > 100)
                {
                    consumedPercent = 100;
                }

            }
            else
            {
                this.consumedPercent = 0;
            }

        }
        else
        {
            // Zero is shown as "0" rather than "0.0".
            if(consumedAmount == 0)
            {
                this.consumedValue = "0";
            }
            else
            {
                // Round to 1 decimal
                consumedAmount = Math.round(consumedAmount*10.0)/10.0;
                // The rounded amount also feeds the percentage. For example, 2.54 becomes 2.5, and
                // with TotalValue 5 that gives 250 / 5 = 50 percent.
                this.consumedValue = String.valueOf(consumedAmount);
            }
            // A zero or negative TotalValue gives 0 percent instead of dividing by zero.
            if( TotalValue > 0)
            {
                this.consumedPercent = ((int) (consumedAmount*100))/TotalValue;

                if(consumedPercent > 100)
                {
                    consumedPercent = 100;
                }
            }
            else
            {
                this.consumedPercent = 0;
            }
        }

    }

    public String getCategoryLabel()
    {
        return categoryLabel;
    }

    public void setCategoryLabel(String categoryLabel)
    {
        this.categoryLabel = categoryLabel;
    }

    public int getConsumedPercent() {
        return consumedPercent;
    }

    public void setConsumedPercent(int consumedPercent) {
        this.consumedPercent = consumedPercent;
    }

    /**
     * Recomputes on each call from the questions rather than reading the field written by
     * setQuestionsDefaultValue. It sums each default, parsed as an integer, times its coefficient,
     * parsed as a double. For example, defaults "3" and "2" with coefficients "0.5" and "1.5" give
     * 1.5 + 3.0 = 4.5, and an empty list gives 0.0. A non-integer default throws
     * NumberFormatException.
     */
    public double getQuestionsDefaultValue()
    {
        double sum = 0.0;
        for(Question q : listOfQuestions)
        {
            sum += (Integer.valueOf(q.getDefaultValue()) * Double.valueOf(q.getQuestionCoefficient()));
        }
        return sum;
    }

    public void setQuestionsDefaultValue(double questionsDefaultValue)
    {
        this.questionsDefaultValue = questionsDefaultValue;
    }
}

/*
 * Describes one question: its range, step and default as numeric strings, a coefficient that
 * Category multiplies by the default, and a current value and seekBarPrograss step index derived
 * from the default at construction.
 */
package Models;

public class Question
{

    private String minRange;
    private String maxRange;
    private String stepValue;
    private String defaultValue;
    private int questionID;
    private String questionString;
    private String questionHint;
    private String questionCoefficient;
    private double questionValue;
    private int seekBarPrograss;

    /**
     * defaultv and step must parse as integers, or NumberFormatException is thrown, and a step of
     * "0" throws ArithmeticException. The progress is the default counted in steps: default "20"
     * with step "5" gives 4, and integer division also turns "22" into 4.
     */
    public Question(String min, String max, String step, String defaultv,
                    int id, String string, String hint, String cof)
    {
        this.minRange = min;
        this.maxRange = max;
        this.stepValue = step;
        this.defaultValue = defaultv;
        this.questionID = id;
        this.questionString = string;
        this.questionHint = hint;
        this.questionCoefficient = cof;
        this.questionValue = Integer.valueOf(defaultv);

        this.seekBarPrograss = Integer.valueOf(this.defaultValue) / Integer.valueOf(this.stepValue);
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

    /**
     * Changing the default later updates neither questionValue nor the progress.
     */
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getQuestionString() {
        return questionString;
    }

    public void setQuestionString(String questionString) {
        this.questionString = questionString;
    }

    public String getQuestionHint()
    {
        return questionHint;
    }

    public void setQuestionHint(String questionHint)
    {
        this.questionHint = questionHint;
    }

    public String getQuestionCoefficient()
    {
        return questionCoefficient;
    }

    public void setQuestionCoefficient(String questionCoefficient)
    {
        this.questionCoefficient = questionCoefficient;
    }

    public double getQuestionValue()
    {
        return questionValue;
    }

    public void setQuestionValue(double value)
    {
        this.questionValue = value;
    }

    public int getSeekBarPrograss()
    {
        return this.seekBarPrograss;
    }

    /**
     * Takes a raw value and stores it as a step index, so 15 with step "5" stores 3 and
     * getSeekBarPrograss returns steps, not the value passed in.
     */
    public void setSeekBarPrograss(int prograss)
    {
        this.seekBarPrograss = prograss / Integer.valueOf(this.stepValue);
    }
}

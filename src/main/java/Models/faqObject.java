/*
 * Holds one help question and its answer, both fixed when the object is built and read back
 * through two getters; the question id is kept alongside them.
 */
package Models;

/**
 * One question of the help screen with its answer.
 */
public class faqObject
{

    private int questionID;
    private String question;
    private String answer;

    public faqObject(int question_id, String question_text, String answer_text)
    {
        this.questionID = question_id;
        this.question = question_text;
        this.answer = answer_text;
    }

    public String getQuestion()
    {
        return question;
    }

    public String getAnswer()
    {
        return answer;
    }
}

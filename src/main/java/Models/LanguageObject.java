package Models;

/**
 * One language the operator offers: the id sent to the server and the name shown in the spinners.
 */
public class LanguageObject
{

    private int languageID;
    private String languageName;

    public LanguageObject(int languageID, String languageName)
    {
        this.languageID = languageID;
        this.languageName = languageName;
    }

    public int getLanguageID()
    {
        return languageID;
    }

    public String getLanguageName()
    {
        return languageName;
    }
}

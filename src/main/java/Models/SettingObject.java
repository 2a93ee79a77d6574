package Models;

/**
 * One row of the operator's service settings, looked up by name (ServiceSettings.getSettingValue).
 */
public class SettingObject
{

    private int id;
    private String name;
    private String value;

    public SettingObject(int id, String name, String value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}

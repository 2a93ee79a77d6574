package Models;

/**
 * The suggestion that comes with a package price: either extra units of a category (type
 * "category", name and value set) or an add-on service (type "service", value null). isSet tells
 * whether the user took it.
 */
public class SuggestedObject
{

    private String type;
    private String name;
    private String value;
    private double cost;
    private boolean set;

    public SuggestedObject(String type, String name, String value, double cost)
    {
        this.type = type;
        this.name = name;
        this.value = value;
        this.cost = cost;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public double getCost()
    {
        return cost;
    }

    public boolean isSet()
    {
        return set;
    }

    public void setSet(boolean set)
    {
        this.set = set;
    }
}

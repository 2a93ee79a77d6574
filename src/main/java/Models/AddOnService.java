package Models;

/**
 * An add-on service of the catalogue, as offered for one package. Suggested plans offered as
 * add-ons also carry their plan code.
 */
public class AddOnService
{

    private int id;
    private String name;
    private String description;
    private double cost;
    private String cost_unit;
    private String value;
    private String value_unit;
    private boolean isActivated;
    private String plan_code;

    public AddOnService(int id, String name, String description, double cost, String cost_unit, String value, String value_unit, boolean isActivated)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.cost_unit = cost_unit;
        this.value = value;
        this.value_unit = value_unit;
        this.isActivated = isActivated;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public double getCost()
    {
        return cost;
    }

    public String getCost_unit()
    {
        return cost_unit;
    }

    public String getValue()
    {
        return value;
    }

    public String getValue_unit()
    {
        return value_unit;
    }

    public boolean isActivated()
    {
        return isActivated;
    }

    /**
     * A catalogue service has no plan code and gives "", which Package.removeAddOnService reads as
     * "match by id".
     */
    public String getPlan_code()
    {
        return plan_code == null ? "" : plan_code;
    }

    public void setPlan_code(String plan_code)
    {
        this.plan_code = plan_code;
    }
}

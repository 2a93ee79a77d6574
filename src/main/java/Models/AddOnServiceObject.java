package Models;

/**
 * An add-on service chosen for a package or held by a subscription. The plan code is "" for a
 * catalogue service and set for a suggested plan taken as an add-on.
 */
public class AddOnServiceObject
{

    private int id;
    private String name;
    private double cost;
    private String plan_code;

    public AddOnServiceObject(int id, String name, double cost, String plan_code)
    {
        this.id = id;
        this.name = name;
        this.cost = cost;
        this.plan_code = plan_code;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public double getCost()
    {
        return cost;
    }

    /**
     * Never null: callers compare it with "" directly.
     */
    public String getPlan_code()
    {
        return plan_code == null ? "" : plan_code;
    }
}

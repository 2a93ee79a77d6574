package Models;

/**
 * A booster offered for one category of a subscription. Value and price stay text, as the server
 * sends them.
 */
public class BoosterObject
{

    private int id;
    private String categoryName;
    private String categoryUnit;
    private String value;
    private String cost;

    public BoosterObject(int id, String cat_name, String unit_name, String value, String price)
    {
        this.id = id;
        this.categoryName = cat_name;
        this.categoryUnit = unit_name;
        this.value = value;
        this.cost = price;
    }

    public int getId()
    {
        return id;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    public String getCategoryUnit()
    {
        return categoryUnit;
    }

    public String getValue()
    {
        return value;
    }

    public String getCost()
    {
        return cost;
    }
}

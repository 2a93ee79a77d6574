/*
 * Records one past subscription with its cost, categories and add-ons, and converts the
 * subscription and expiry timestamps for display when constructed.
 */
package Models;

import java.util.List;

public class PlanHistory
{

    private int historyID;
    private String packageName;
    private String packageCost;
    private List<Category> listOfCategories;
    private List<AddOnServiceObject> listOfAddOnServices;
    private String subscriptionDate;
    private String expiryDate;

    /**
     * Each timestamp is expected as a dash-separated date, a space and a time. "A-B-C T" becomes
     * "C/B/A T" when packageName equals "daily" ignoring case, and "C/B/A" otherwise. A daily
     * timestamp without a time part, or a date with fewer than three dash pieces, throws
     * ArrayIndexOutOfBoundsException. A null packageName throws NullPointerException.
     */
    public PlanHistory(int historyID, String packageName, String subscriptionDate, String expiryDate,
                       String cost, List<Category> listOfCategories, List<AddOnServiceObject> listOfAddOnServices)
    {
        // The category and add-on list references are kept as given.
        this.historyID = historyID;
        this.packageName = packageName;
        this.packageCost = cost;
        this.listOfCategories = listOfCategories;
        this.listOfAddOnServices = listOfAddOnServices;

        String[] temp = subscriptionDate.split(" ");
        String[] datepart = temp[0].split("-");

        if(this.packageName.toLowerCase().equals("daily")){
            this.subscriptionDate = datepart[2]+"/"+datepart[1]+"/"+datepart[0]+" "+temp[1];
        }else{
            this.subscriptionDate = datepart[2]+"/"+datepart[1]+"/"+datepart[0];
        }

        // temp and datepart are reused for the expiry timestamp under the same rule.
        temp = expiryDate.split(" ");
        datepart = temp[0].split("-");

        if(this.packageName.toLowerCase().equals("daily")){
            this.expiryDate = datepart[2]+"/"+datepart[1]+"/"+datepart[0]+" "+temp[1];
        }else{
            this.expiryDate = datepart[2]+"/"+datepart[1]+"/"+datepart[0];
        }
    }

    public int getHistoryID()
    {
        return historyID;
    }

    public void setHistoryID(int historyID)
    {
        this.historyID = historyID;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getSubscriptionDate()
    {
        return subscriptionDate;
    }

    /**
     * Setters store values unchanged, without the constructor's date conversion.
     */
    public void setSubscriptionDate(String subscriptionDate)
    {
        this.subscriptionDate = subscriptionDate;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public String getPackageCost()
    {
        return packageCost;
    }

    public void setPackageCost(String packageCost)
    {
        this.packageCost = packageCost;
    }

    public List<Category> getListOfCategories()
    {
        return listOfCategories;
    }

    public void setListOfCategories(List<Category> listOfCategories)
    {
        this.listOfCategories = listOfCategories;
    }

    public List<AddOnServiceObject> getListOfAddOnServices()
    {
        return listOfAddOnServices;
    }

    public void setListOfAddOnServices(List<AddOnServiceObject> listOfAddOnServices)
    {
        this.listOfAddOnServices = listOfAddOnServices;
    }
}

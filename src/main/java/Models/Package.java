/*
 * Models a package with its categories, its selected add-ons as AddOnServiceObject entries, and
 * its available add-ons grouped into AddOnServiceType entries by type id. Categories are looked up
 * by ID through linear scans that stop at the first match. selectAddOnService and
 * removeAddOnService maintain the selected list, while addAddOnService builds the grouped
 * catalogue of available services.
 */
package Models;

import java.util.ArrayList;
import java.util.List;

public class Package
{

    // Private properties
    private int packageID;
    private String packageName;
    private int packageDuration;
    private String durationType;
    private List<Category> listOfCategories;
    private List<AddOnServiceObject> listOfAddOnService;
    private List<AddOnServiceType> listOfAvailableAddOnServices;
    private double packageCost;
    private SuggestedObject suggestedObject;
    private String packageType;
    private String plan_code;

    /**
     * Starts all three lists empty, so adds and lookups work at once; cost, package type, plan
     * code and suggested object stay unset.
     */
    public Package(int id, String title, int duration, String type)
    {
        this.packageID = id;
        this.packageName = title;
        this.packageDuration = duration;
        this.durationType = type;
        this.listOfCategories = new ArrayList<>();
        this.listOfAddOnService = new ArrayList<>();
        this.listOfAvailableAddOnServices = new ArrayList<>();
    }

    /**
     * Stores the given category and add-on list references directly, so later adds through this
     * object also change the caller's lists. A null categories list makes the lookup methods
     * throw.
     */
    public Package(int id, String title, int duration, String type, List<Category> categories, List<AddOnServiceObject> addOns)
    {
        this.packageID = id;
        this.packageName = title;
        this.packageDuration = duration;
        this.durationType = type;
        this.listOfCategories = categories;
        this.listOfAddOnService = addOns;
        this.listOfAvailableAddOnServices = new ArrayList<>();
    }

    public String getPackageType()
    {
        return packageType;
    }

    public void setPackageType(String packageType)
    {
        this.packageType = packageType;
    }

    public SuggestedObject getSuggestedObject() {
        return suggestedObject;
    }

    public void setSuggestedObject(SuggestedObject suggestedObject) {
        this.suggestedObject = suggestedObject;
    }

    public int getPackageID()
    {
        return packageID;
    }

    public void setPackageID(int packageID)
    {
        this.packageID = packageID;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public int getPackageDuration()
    {
        return packageDuration;
    }

    public void setPackageDuration(int packageDuration)
    {
        this.packageDuration = packageDuration;
    }

    public String getDurationType()
    {
        return durationType;
    }

    public void setDurationType(String durationType)
    {
        this.durationType = durationType;
    }

    public List<Category> getListOfCategories()
    {
        return listOfCategories;
    }

    public void setListOfCategories(List<Category> listOfCategories)
    {
        this.listOfCategories = listOfCategories;
    }

    public List<AddOnServiceObject> getListOfAddOnService() {
        return listOfAddOnService;
    }

    public void setListOfAddOnService(List<AddOnServiceObject> listOfAddOnService) {
        this.listOfAddOnService = listOfAddOnService;
    }

    public double getPackageCost() {
        return packageCost;
    }

    public void setPackageCost(double packageCost) {
        this.packageCost = packageCost;
    }

    /**
     * Returns true at the first category whose ID matches, and false for an empty list.
     */
    public boolean isFoundCategory(int ctgID)
    {
        boolean flag = false;
        for (Category ctg : listOfCategories)
        {
            if(ctg.getCategoryID() == ctgID)
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public void addCategory(Category category)
    {
        this.listOfCategories.add(category);
    }

    /**
     * Returns null when no category has the ID, so callers must check before use.
     */
    public Category getCategory(int categoryID)
    {
        Category category = null;
        for(Category cat : listOfCategories)
        {
            if(cat.getCategoryID() == categoryID)
            {
                category = cat;
                break;
            }
        }

        return category;
    }

    public List<AddOnServiceType> getListOfAvailableAddOnServices()
    {
        return listOfAvailableAddOnServices;
    }

    public void setListOfAvailableAddOnServices(List<AddOnServiceType> listOfAvailableAddOnServices)
    {
        this.listOfAvailableAddOnServices = listOfAvailableAddOnServices;
    }

    /**
     * Appends service to the AddOnServiceType with the given id, creating that type with name when
     * none exists; name is ignored when the type already exists. For example, two calls with id 3
     * leave one type holding both services.
     */
    public void addAddOnService(int id, String name, AddOnService service)
    {
        AddOnServiceType ctr = null;

        if(listOfAvailableAddOnServices != null)
        {
            for(AddOnServiceType ast : listOfAvailableAddOnServices)
            {
                if(ast.getId() == id)
                {
                    ctr = ast;
                    break;
                }
            }
        }
        else
        {
            // Once a null list is replaced here, ctr stays null and a new type is created below.
            listOfAvailableAddOnServices = new ArrayList<>();
        }

        if(ctr == null)
        {
            // Create new
            ctr = new AddOnServiceType(id,name);
            ctr.addService(service);
            listOfAvailableAddOnServices.add(ctr);
        }
        else
        {
            // Existed, add service to it
            ctr.addService(service);
        }
    }

    /**
     * Appends a new entry every time, even when the same id or plan code is already selected; a
     * null list is created first.
     */
    public void selectAddOnService(int id, String name, double cost, String plan_code)
    {
        AddOnServiceObject aso = new AddOnServiceObject(id,name,cost,plan_code);
        if(listOfAddOnService == null)
        {
            listOfAddOnService = new ArrayList<>();
        }
        listOfAddOnService.add(aso);
    }

    /**
     * An empty plan_code matches by id, otherwise by plan code; only the first match is removed,
     * and no match changes nothing. A null plan_code or a null selected list throws
     * NullPointerException.
     */
    public void removeAddOnService(int id, String plan_code)
    {
        if(plan_code.equals(""))
        {
            for(int i=0;i<listOfAddOnService.size();i++)
            {
                if(listOfAddOnService.get(i).getId() == id)
                {
                    listOfAddOnService.remove(i);
                    break;
                }
            }
        }
        else
        {
            for(int i=0;i<listOfAddOnService.size();i++)
            {
                if(listOfAddOnService.get(i).getPlan_code().equals(plan_code))
                {
                    listOfAddOnService.remove(i);
                    break;
                }
            }
        }
    }

    public String getPlan_code() {
        return plan_code;
    }

    public void setPlan_code(String plan_code) {
        this.plan_code = plan_code;
    }
}

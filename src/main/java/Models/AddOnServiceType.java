/*
 * Groups AddOnService entries under an integer id and a name. With the two-argument constructor
 * the list starts null and is created on the first addService call. The three-argument constructor
 * stores whatever list reference it is given.
 */
package Models;

import java.util.ArrayList;
import java.util.List;

public class AddOnServiceType
{
    private int id;
    private String name;

    private List<AddOnService> listOfAddOnServices;

    public AddOnServiceType(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public void addService(AddOnService service)
    {
        // Creates the list lazily, so a type built without a list, or given a null one, can still
        // accept services.
        if(listOfAddOnServices == null)
        {
            listOfAddOnServices = new ArrayList<>();
        }

        listOfAddOnServices.add(service);
    }

    public AddOnServiceType(int id, String name, List<AddOnService> listOfAddOnServices)
    {
        this.id = id;
        this.name = name;
        this.listOfAddOnServices = listOfAddOnServices;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<AddOnService> getListOfAddOnServices()
    {
        return listOfAddOnServices;
    }

    public void setListOfAddOnServices(List<AddOnService> listOfAddOnServices)
    {
        this.listOfAddOnServices = listOfAddOnServices;
    }
}

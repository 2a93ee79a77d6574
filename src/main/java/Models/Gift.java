/*
 * Holds a gifted package record and, when constructed, reformats its added and expiry timestamps
 * for display.
 */
package Models;

public class Gift
{

    private int giftID;
    private String msisdn;
    private String status;
    private String cost;
    private Package giftPackage;
    private String dateAdded;
    private String expiryDate;

    public Gift(int giftID, String msisdn, String status, String cost, String expiryDate, Package aPackage, String dateAdded)
    {
        this.giftID = giftID;
        this.msisdn = msisdn;
        this.status = status;
        this.cost = cost;
        this.giftPackage = aPackage;
        // Keeps only the text before the first space, splits it on dashes and reverses the three
        // pieces, so "A-B-C rest" becomes "C/B/A". Fewer than three dash-separated pieces throws
        // ArrayIndexOutOfBoundsException, and a null string throws NullPointerException.
        String[] added = dateAdded.split(" ")[0].split("-");
        this.dateAdded = added[2]+"/"+added[1]+"/"+added[0];
        // The expiry timestamp goes through the same conversion.
        String[] expiry = expiryDate.split(" ")[0].split("-");
        this.expiryDate = expiry[2]+"/"+expiry[1]+"/"+expiry[0];
    }

    public int getGiftID()
    {
        return giftID;
    }

    public void setGiftID(int giftID)
    {
        this.giftID = giftID;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public void setMsisdn(String msisdn)
    {
        this.msisdn = msisdn;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getCost()
    {
        return cost;
    }

    public void setCost(String cost)
    {
        this.cost = cost;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }

    /**
     * Setters store the string as given, without the constructor's reformatting.
     */
    public void setExpiryDate(String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public Package getGiftPackage()
    {
        return giftPackage;
    }

    public void setGiftPackage(Package giftPackage)
    {
        this.giftPackage = giftPackage;
    }

    public String getDateAdded()
    {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded)
    {
        this.dateAdded = dateAdded;
    }
}

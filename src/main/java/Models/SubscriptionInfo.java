/*
 * Holds one subscription and, when built, works out the text and percentage shown for its
 * remaining validity. The constructor parses both date strings into Timestamps, turns the time to
 * expiry into whole hours, then chooses hours or days from the package's duration and type.
 * validityDateString is the expiry date rewritten as day/month/year, with the time added only for
 * one-day packages. Everything after construction is plain getters and setters.
 */
package Models;

import java.sql.Timestamp;
import java.util.List;

public class SubscriptionInfo {
    private int subscription_id;
    private Timestamp subscription_date;
    private Timestamp expiry_date;
    private int status_flag;
    private int auto_renewal_flag;
    private Package subscription_package;
    private String validityString, validityDateString;
    private double validityPercentage;
    private List<BoosterObject> listOfBoosters;

    /**
     * Both date strings must match the Timestamp.valueOf pattern yyyy-[m]m-[d]d hh:mm:ss[.f...] or
     * it throws IllegalArgumentException; expiry_date must also hold a space and two dashes for
     * the splits below.
     */
    public SubscriptionInfo(int subscription_id, String subscription_date, String expiry_date, int status_flag, int auto_renewal_flag, Package subscription_package) {

        this.subscription_id = subscription_id;
        this.subscription_date = Timestamp.valueOf(subscription_date);
        this.expiry_date = Timestamp.valueOf(expiry_date);
        this.status_flag = status_flag;
        this.auto_renewal_flag = auto_renewal_flag;
        this.subscription_package = subscription_package;


        // remaining time until expiry, in hours
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        long difference = this.expiry_date.getTime() - currentTime.getTime();
        difference /= 1000;
        // Integer division truncates, so 90 minutes left gives 1 hour, and 23 hours later gives 0
        // days.
        difference /= 60*60;
        long days = difference;

        // The raw string is split, not the Timestamp, so yyyy-mm-dd hh:mm:ss becomes dd/mm/yyyy
        // plus hh:mm:ss.
        String temporaryDateArray[] = expiry_date.split(" ");
        String day = temporaryDateArray[0];
        String time = temporaryDateArray[1];

        temporaryDateArray = day.split("-");
        day = temporaryDateArray[2] + "/" + temporaryDateArray[1] + "/" + temporaryDateArray[0];

        validityDateString = day;

        int subscriptionDuration = subscription_package.getPackageDuration();
        boolean isPackageDay = subscription_package.getDurationType().equals("day");
        if(isPackageDay)
        {
            // One-day package with 5 hours left: "5\nhours\nleft" and (24 - 5) * 100 / 24 = 79.17
            // percent used.
            if(subscriptionDuration == 1)
            {
                validityDateString += " " + time;
                // Both 0 and 1 hours are shown as "1 hour", which keeps the singular word and
                // never shows 0.
                if(days != 1 && days != 0)
                    validityString = "" + days + "\nhours\nleft";
                else
                {
                    days = 1;
                    validityString = "" + days + "\nhour\nleft";
                }
                double percentage = ((24 - days) * 100.0) / 24;
                this.validityPercentage = percentage;
            }
            else
            {
                // Seven-day package with 100 hours left: 100 / 24 = 4 days and (7 - 4) * 100 / 7 =
                // 42.86 percent.
                days /= 24;
                if(days != 1 && days != 0)
                    validityString = "" + days + "\ndays\nleft";
                else
                {
                    days = 1;
                    validityString = "" + days + "\nday\nleft";
                }
                double percentage = ((subscriptionDuration - days) * 100.0) / subscriptionDuration;
                this.validityPercentage = percentage;
            }
        }
        else
        {
            // Any duration type other than "day" lands here; a one-unit package with 100 hours
            // left gives 4 days and (30 - 4) * 100 / 30 = 86.67 percent.
            days /= 24;

            if(days != 1 && days != 0)
                validityString = "" + days + "\ndays\nleft";
            else
            {
                days = 1;
                validityString = "" + days + "\nday\nleft";
            }

            // monthly packages: duration counted as 30 days per month
            subscriptionDuration = subscriptionDuration * 30;
            double percentage = ((subscriptionDuration - days) * 100.0) / subscriptionDuration;
            this.validityPercentage = percentage;
        }



    }

    public int getSubscription_id() {
        return subscription_id;
    }

    public void setSubscription_id(int subscription_id) {
        this.subscription_id = subscription_id;
    }

    public Timestamp getSubscription_date() {
        return subscription_date;
    }

    public void setSubscription_date(Timestamp subscription_date) {
        this.subscription_date = subscription_date;
    }

    public Timestamp getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(Timestamp expiry_date) {
        this.expiry_date = expiry_date;
    }

    public int getStatus_flag() {
        return status_flag;
    }

    public void setStatus_flag(int status_flag) {
        this.status_flag = status_flag;
    }

    public int getAuto_renewal_flag() {
        return auto_renewal_flag;
    }

    public void setAuto_renewal_flag(int auto_renewal_flag) {
        this.auto_renewal_flag = auto_renewal_flag;
    }

    public Package getSubscription_package() {
        return subscription_package;
    }

    public void setSubscription_package(Package subscription_package) {
        this.subscription_package = subscription_package;
    }

    public String getValidityString() {
        return validityString;
    }

    public double getValidityPercentage() {
        return validityPercentage;
    }

    public void setValidityString(String validityString) {
        this.validityString = validityString;
    }

    public void setValidityPercentage(double validityPercentage) {
        this.validityPercentage = validityPercentage;
    }

    public String getValidityDateString() {
        return validityDateString;
    }

    public void setValidityDateString(String validityDateString) {
        this.validityDateString = validityDateString;
    }

    public List<BoosterObject> getListOfBoosters() {
        return listOfBoosters;
    }

    public void setListOfBoosters(List<BoosterObject> listOfBoosters) {
        this.listOfBoosters = listOfBoosters;
    }
}

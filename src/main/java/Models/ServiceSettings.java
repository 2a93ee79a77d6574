/*
 * Keeps one process-wide store of subscriber and operator data for the app: packages,
 * subscriptions, gifts, balances, usage JSON, operator settings and language choices. Callers
 * reach it through getInstance, fill it with setters and add methods, and read it back elsewhere;
 * the lists are handed out and replaced by reference. Package lookups scan listOfPackages by ID,
 * and getSettingValue scans OperatorSettings by name. sendFinalStep is the one network call: it
 * reports a final step for a number to the server in the background.
 */
package Models;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import android.app.Activity;

import com.lanrelin.econet_yomix.TokenService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSettings {
    //singleton pattern
    private static ServiceSettings instance = null;
    /**
     * The token service is static, so setTokenService replaces it for every caller, and
     * getTokenService returns this shared one even though it reads it through this.
     */
    private static  TokenService tokenService = new TokenService();


    private List<SubscriptionInfo> subscriptionInfoArray = new ArrayList<SubscriptionInfo>();
    private List<Double> creditLoanList;
    private JSONArray arrayOfPackages;
    /**
     * Starts as "0.0" so getBalance has a value before any setBalance call.
     */
    private String Balance = "0.0";
    private String loanBalance;

    private String subscriberType = "";
    private List<SettingObject> OperatorSettings = new ArrayList<SettingObject>();
    /**
     * Static and filled only on the first getInstance call, with three entries whose codes 1, 3
     * and 4 are stored as given.
     */
    private static List<LanguageObject> listOfLanguages = new ArrayList<LanguageObject>();
    private List<Package> listOfSuggestedPlans = new ArrayList<>();

    private List<Package> listOfPackages = new ArrayList<>();
    private List<Gift> listOfSentGifts = new ArrayList<>();
    private List<Gift> listOfReceivedGifts = new ArrayList<>();
    private String packageSettingsString, pricingScript;
    private String AddOnServiceSettings;
    private JSONObject subscriberUsage, giftedsubscriberUsage;


    /**
     * Creates the instance lazily on first call; the language entries are added only then, so
     * later calls leave listOfLanguages as it is.
     */
    public static ServiceSettings getInstance()
    {
        if(instance == null)
        {
            instance = new ServiceSettings();

            listOfLanguages.add(new LanguageObject(1, "English"));
            listOfLanguages.add(new LanguageObject(3, "Ndebele"));
            listOfLanguages.add(new LanguageObject(4, "Shona"));

        }

        return instance;

    }

    public TokenService getTokenService()
    {
        return this.tokenService;
    }

    public void setTokenService(TokenService tokenService)
    {
        ServiceSettings.tokenService = tokenService;
    }

    /**
     * Replaces the package list with a new empty one rather than clearing it, so a list obtained
     * earlier from getListOfPackages keeps its old entries.
     */
    public void initailizeSettings()
    {
        listOfPackages = new ArrayList<>();
    }


    public List<Package> getListOfPackages() {
        return listOfPackages;
    }

    public void setListOfPackages(List<Package> listOfPackages) {
        this.listOfPackages = listOfPackages;
    }

    /**
     * Linear scan: true on the first package whose ID matches, false on an empty list or no match.
     */
    public boolean isFoundPackage(int packageID)
    {
        for(Package p : listOfPackages)
        {

            if(p.getPackageID() == packageID)
                return true;

        }
        return false;
    }

    public void addPackage(Package p)
    {
        listOfPackages.add(p);
    }

    /**
     * Returns the first package with the given ID, or null when none matches, so callers must
     * check for null.
     */
    public Package getPackage(int packageID)
    {
        for(Package p : listOfPackages)
        {

            if(p.getPackageID() == packageID)
                return p;

        }
        return null;
    }

    public String getPricingScript()
    {
        return pricingScript;
    }

    /**
     * Stores the given script text followed by a tab, a newline and a call to getBusinessRules
     * with input_params, package_settings and add_on_services_settings, so getPricingScript
     * returns text ending with that call.
     */
    public void setPricingScript(String actionString)
    {
        pricingScript = actionString + "\t\n getBusinessRules(input_params,package_settings,add_on_services_settings);";
    }

    public List<SubscriptionInfo> getSubscriptionInfo() {
        return subscriptionInfoArray;
    }

    public void setSubscriptionInfoArray(List<SubscriptionInfo> subscriptionInfoArray) {
        this.subscriptionInfoArray = subscriptionInfoArray;
    }

    public String getPackageSettingsString() {
        return packageSettingsString;
    }

    public void setPackageSettingsString(String packageSettingsString) {
        this.packageSettingsString = packageSettingsString;
    }

    public JSONArray getArrayOfPackages() {
        return arrayOfPackages;
    }

    public void setArrayOfPackages(JSONArray arrayOfPackages) {
        this.arrayOfPackages = arrayOfPackages;
    }

    public String getBalance()
    {
        return Balance;
    }

    public void setBalance(String balance)
    {
        this.Balance = balance;
    }

    /**
     * The loan balance is the first entry of creditLoanList as text, so 12.5 gives "12.5"; a null
     * or empty list gives "".
     */
    public String getLoanBalance()
    {
        if(creditLoanList != null && creditLoanList.size() > 0)
            return String.valueOf(creditLoanList.get(0));
        else
            return "";
    }

    public String getSubscriberType() {
        return subscriberType;
    }

    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    public List<SettingObject> getOperatorSettings() { return OperatorSettings;}

    public void setOperatorSettings(List<SettingObject> OperatorSettings) { this.OperatorSettings = OperatorSettings;}

    public List<LanguageObject> getListOfLanguages() { return listOfLanguages; }

    public void setListOfLanguages(List<LanguageObject> listOfLanguages) {
        this.listOfLanguages = listOfLanguages;
    }

    /**
     * Checks every setting without stopping, so when two settings share a name the last one's
     * value wins; no match gives "".
     */
    public String getSettingValue(String settingName)
    {
        String settingValue = "";
        for(SettingObject object : OperatorSettings)
        {
            if(object.getName().equals(settingName))
                settingValue = object.getValue();

        }
        return settingValue;
    }

    public List<Package> getListOfSuggestedPlans() {
        return listOfSuggestedPlans;
    }

    public void setListOfSuggestedPlans(List<Package> listOfSuggestedPlans) {
        this.listOfSuggestedPlans = listOfSuggestedPlans;
    }

    public String getAddOnServiceSettings() {
        return AddOnServiceSettings;
    }

    public void setAddOnServiceSettings(String addOnServiceSettings) {
        AddOnServiceSettings = addOnServiceSettings;
    }


    public List<Gift> getListOfSentGifts() {
        return listOfSentGifts;
    }

    public void setListOfSentGifts(List<Gift> listOfSentGifts) {
        this.listOfSentGifts = listOfSentGifts;
    }

    public List<Gift> getListOfReceivedGifts() {
        return listOfReceivedGifts;
    }

    public void setListOfReceivedGifts(List<Gift> listOfReceivedGifts) {
        this.listOfReceivedGifts = listOfReceivedGifts;
    }

    /**
     * Builds a GET request with the number, step and token as query parameters and starts it
     * through SendHTTP under ADD_FINAL_STEP; any exception while building or starting it is caught
     * and dropped, so the caller gets no sign of failure.
     */
    public void sendFinalStep(Activity selfActivity, String msisdn, String final_step, String user_token)
    {
        try
        {
            // Each value is URL-encoded so spaces or an & in a value cannot split it or add
            // parameters.
            String URL = "http://203.0.113.10:8080/ApliUPlan/SubscriptionAttempts/AddFinalStep?" + "source=mobileapp&msisdn="
                    + encodeQueryValue(msisdn) + "&final_step=" + encodeQueryValue(final_step)
                    + "&user_token=" + encodeQueryValue(user_token);
            SendHTTP sendGETRequest = new SendHTTP(URL, API_FUNCTION.ADD_FINAL_STEP,
                    selfActivity, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(String results) {
                    try {
                        JSONObject json = new JSONObject(results);

                        if (json.getString("error_code").equals("0")) {

                        } else {

                        }
                    } catch (Exception j) {

                    }

                }
            }, false, false);
            // Not waited for: nothing reads the result, and AsyncTask runs its tasks one at a time,
            // so the caller's next request still reaches the server after this one.
            sendGETRequest.execute();
        }
        catch (Exception e)
        {

        }
    }



    /**
     * String.valueOf turns a null into the text "null" before encoding; URLEncoder then applies
     * form encoding, so "a b&c" becomes "a+b%26c".
     */
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public List<Double> getCreditLoanList() {
        return creditLoanList;
    }

    public void setCreditLoanList(List<Double> creditLoanList) {
        this.creditLoanList = creditLoanList;
    }

    public JSONObject getSubscriberUsage() {
        return subscriberUsage;
    }

    public void setSubscriberUsage(JSONObject subscriberUsage) {
        this.subscriberUsage = subscriberUsage;
    }

    public JSONObject getGiftedsubscriberUsage() {
        return giftedsubscriberUsage;
    }

    public void setGiftedsubscriberUsage(JSONObject giftedsubscriberUsage) {
        this.giftedsubscriberUsage = giftedsubscriberUsage;
    }


    /**
     * Appends without checking for an entry with the same subscription ID, so duplicates are kept.
     */
    public void addSubscription(SubscriptionInfo subscriptionInfo)
    {
        subscriptionInfoArray.add(subscriptionInfo);

    }
}

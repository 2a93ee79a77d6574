package Models;

/**
 * Helpers for what the user types. Not to be confused with SettingObject, the operator settings.
 */
public class Settings
{

    /**
     * Turns a typed number into the one form the server keeps: the international form without
     * "+", 263 followed by the 9-digit national number. Spaces, dashes and brackets are dropped,
     * then a leading "+" or "00". "0771 000 001", "+263 77-100-0001" and "771000001" all give
     * "263771000001", which itself stays as it is. Anything that is then empty or not all digits
     * gives "".
     */
    public static String formatMsisdn(String msisdn)
    {
        String number = msisdn.replaceAll("[\\s\\-()\\[\\]]", "");
        number = number.replaceFirst("^(\\+|00)+", "");

        if(number.matches("0[0-9]{9}"))
        {
            number = "263" + number.substring(1);
        }
        else if(number.matches("[0-9]{9}"))
        {
            number = "263" + number;
        }

        if(!number.matches("[0-9]+"))
        {
            return "";
        }

        return number;
    }
}

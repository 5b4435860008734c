/*
 * Phone number helpers. They recognise Taiwan mobile numbers, in a 10-digit local form or prefixed
 * with 886, and convert between the two forms. They prefix a number with the area code of the last
 * region stored in Configure. They also look up a PhoneRegion by country shortcut from three
 * parallel string-array resources.
 */
package rc.letshow.common.utils;

import rc.letshow.Configure;
import rc.letshow.ui.R;
import rc.letshow.ui.model.PhoneRegion;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.StringUtils;

public class PhoneMisc {
    public static final String TW_PHONE_PREFIX = "886";
    public static final int TW_SHORT_PHONE_LEN = 10;
    /**
     * 3 + 10 = 13 characters, for example "886" followed by "0912345678".
     */
    public static final int TW_FULL_PHONE_LEN = TW_PHONE_PREFIX.length() + TW_SHORT_PHONE_LEN;

    /**
     * Accepts a 10-digit string starting with "09", or 13 characters made of "886" plus such a
     * string; "8860912345678" passes and "912345678" fails. A null argument throws
     * NullPointerException.
     */
    public static boolean isPhoneNumber4TW(String strPhone) {
        String remianPart = strPhone;

        if(strPhone.length() == TW_FULL_PHONE_LEN) {
            if(!strPhone.substring(0, 3).equals(TW_PHONE_PREFIX)) {
                return false;
            }

            remianPart = strPhone.substring(TW_PHONE_PREFIX.length());
        }

        // The length test runs first, so substring(0, 2) is never reached for strings shorter than
        // 10 characters.
        if(remianPart.length() != TW_SHORT_PHONE_LEN || !remianPart.substring(0, 2).equals("09")) {
            return false;
        }

        for (int i = remianPart.length() - 1; i >= 0; i--) {
            if (!Character.isDigit(remianPart.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * "0912345678" becomes "8860912345678"; the 13-character form and non-Taiwan numbers are
     * returned unchanged.
     */
    public static String addTwPhonePreFix(String strPhone) {
        if(isPhoneNumber4TW(strPhone)) {
            if (strPhone.length() == TW_SHORT_PHONE_LEN) {
                return TW_PHONE_PREFIX + strPhone;
            }
        }

        return strPhone;
    }

    /**
     * The reverse of addTwPhonePreFix: "8860912345678" becomes "0912345678", and anything else is
     * returned unchanged.
     */
    public static String trimTwPhoneNumPrefix(String strPhone) {
        if(isPhoneNumber4TW(strPhone)) {
            if(strPhone.length() == TW_FULL_PHONE_LEN) {
                return strPhone.substring(TW_PHONE_PREFIX.length());
            }
        }

        return strPhone;
    }

    public static String addPhonePrefix(String strPhone){
        String areaCode = Configure.ins().getLastPhoneRegion().areaNumber;
        // Only the number is trimmed; the area code is prepended as stored.
        return areaCode+strPhone.trim();
    }

    public static PhoneRegion getPhoneRegionByCountryCode(String countryCode){
        String[] regionShortCut = ResourceUtils.getStringArray(R.array.region_shortcut);
        String[] regionNumb = ResourceUtils.getStringArray(R.array.region_num);
        String[] regionName = ResourceUtils.getStringArray(R.array.region_name);

        // The index found in the shortcut array is also used for the number and name arrays, so
        // the three resources must list regions in the same order; a negative index means no match
        // and gives null.
        int index = StringUtils.indexOf(regionShortCut,countryCode);
        if(index<0){
            return null;
        }else{
            return new PhoneRegion(regionName[index],regionNumb[index],regionShortCut[index]);
        }
    }

    public static String getCurrentPhoneAreaCode(){
        return Configure.ins().getLastPhoneRegion().areaNumber;
    }
}

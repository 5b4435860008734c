/*
 * Holds app-wide constants: length limits for phone registration, account, nickname and signature
 * input, fixed counts and timings, string keys for actions and webview extras, gender codes and a
 * fixed manager id.
 */
package rc.letshow;

public class AppConstant {
    public final static int MIN_PHONE_PASSWORD_LEN      = 6;         // 电话注册，最小密码长度
    public final static int MIN_PHONE_NUMBER_LEN        = 11;        // 电话注册，最小号码长度
    public final static int MIN_PHONE_VERIFY_LEN      = 5;         // 电话注册，最小验证码长度
    public final static int ACCOUNT_MAX_LENGTH = 100;             // 账号最大长度
    public final static int NICK_MAX_LENGTH = 16;             // 昵称最大长度
    public final static int SIGN_MAX_LENGTH = 252;               // 签名最大长度

    public final static int TIME_COUNT                      = 60;

    public final static int SPLASH_DISPLAY_LENGHT = 500;

    /**
     * Each key string equals its own name, so keys stay distinct only as long as the names do.
     */
    public final static String LOGIN = "LOGIN";
    public final static String REGISTER = "REGISTER";

    public final static int DEFAULT_NEWS_COUNT = 50;

    public final static String CHANGE_GENDER = "CHANGE_GENDER";


    public static final String AREA_INFO_SAVED = "area_info_saved";
    public static final String ACTION = "ACTION";
    public static final String ACTION_WEBVIEW_URL = 	 "ACTION_WEBVIEW_URL";
    public static final String ACTION_WEBVIEW_TITLE = "ACTION_WEBVIEW_TITLE";
    public static final String ACTION_WEBVIEW_FILT = "ACTION_WEBVIEW_FILT";
    public static final String ACTION_WEBVIEW_BUNDLE = 	 "ACTION_WEBVIEW_BUNDLE";
    public static final String ACTION_WEBVIEW_BUNDLE_JSOBJECT = "ACTION_WEBVIEW_BUNDLE_JSOBJECT";
    public static final String ACTION_WEBVIEW_SHOW_TITLE_BAR = 	 "ACTION_WEBVIEW_SHOW_TITLE_BAR";
    public static final String ACTION_WEBVIEW_BACK_TYPE = 	 "ACTION_WEBVIEW_BACK_TYPE";

    public static final String LIVE_SINGER_SHOW_CASE = 	 "LIVE_SINGER_SHOW_CASE";

    /**
     * Gender codes: male is 1 and female is 0, so 0 is a real gender value and cannot stand for
     * unset.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 0;

    public static final int RC_SUPER_MANAGER_ID =  8969419;

}

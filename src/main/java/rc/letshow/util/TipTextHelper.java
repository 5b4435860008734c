/*
 * Maps gift-sending response codes to localized message text for the caller to display.
 */
package rc.letshow.util;

import rc.letshow.ui.R;

public class TipTextHelper {
    /**
     * Looks up the string for a known code, and 154 and 155 share one message. Any other code,
     * such as 104, leaves strId at the -1 sentinel. It then returns an empty string rather than
     * null, so callers can test for emptiness.
     */
    public static String getTextByCode(int code) {
        int strId = -1;
        switch (code) {
            case 101:
                strId = R.string.send_gift_response_101;
                break;
            case 102:
                strId = R.string.send_gift_response_102;
                break;
            case 103:
                strId = R.string.send_gift_response_103;
                break;
            case 106:
                strId = R.string.send_gift_response_106;
                break;
            case 107:
                strId = R.string.send_gift_response_107;
                break;
            case 108:
                strId = R.string.send_gift_response_108;
                break;
            case 109:
                strId = R.string.send_gift_response_109;
                break;
            case 159:
                strId = R.string.send_gift_response_159;
                break;
            case 154:
            case 155:
                strId = R.string.send_gift_response_154_155;
                break;
            default:
                break;
        }

        return strId == -1 ? "" : ResourceUtils.getString(strId);
    }
}

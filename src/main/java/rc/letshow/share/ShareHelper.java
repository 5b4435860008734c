/*
 * The share helper: the web address shared
 * for a singer's live room, as Util builds it.
 */
package rc.letshow.share;

import rc.letshow.api.model.SingerSummary;
import rc.letshow.util.Util;

public final class ShareHelper {
    private ShareHelper() {
    }

    /**
     * Delegates entirely to Util.buildShareUrl, so the address format is defined there and nowhere
     * in this class.
     */
    public static String buildShareLiveRoomUrl(SingerSummary singerSummary) {
        return Util.buildShareUrl(singerSummary);
    }
}

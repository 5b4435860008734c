/*
 * Callbacks a UI implements to share a recording to several external apps or save it locally.
 */
package rc.letshow.util;

public interface IShareRecordUI {
    void shareRecordToLine();

    void shareRecordToFacebook();

    void shareRecordToInstagram();

    void shareRecordToWechatSession();

    void shareRecordToWechatTimeline();

    void saveRecordToLocal();
}

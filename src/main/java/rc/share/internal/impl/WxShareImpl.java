/*
 * The WeChat target: sends the
 * content to WeChat through its SDK (the app's WechatHelper holds the API), to moments for target
 * code 1 and to a chat otherwise. WeChat answers through WXEntryActivity (WxShareEntryActivity),
 * which hands the answer to the share that sent the request.
 */
package rc.share.internal.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import rc.letshow.util.WechatHelper;
import rc.share.OnShareListener;
import rc.share.R;
import rc.share.internal.BaseShare;

/**
 * At most one request waits at a time. A newer send replaces the older one, whose late answer then
 * no longer matches and is dropped.
 */
public class WxShareImpl extends BaseShare {
    /** The request waiting for WeChat's answer, and who hears it. */
    private static String sTransaction;
    /**
     * Guarded by the class lock together with sTransaction. It is set only while an answer is
     * awaited, and cleared by that answer or by a failed send.
     */
    private static OnShareListener sWaiting;

    /**
     * The helper is initialised with this context only while it has no API. Every caller shares
     * the one API it holds.
     */
    static IWXAPI api(Context context) {
        WechatHelper helper = WechatHelper.getInstance();
        if (helper.getApi() == null) {
            helper.init(context);
        }
        return helper.getApi();
    }

    /** WeChat's answer to the request sent last: ERR_OK shared, ERR_USER_CANCEL canceled. */
    static void onResp(BaseResp resp) {
        OnShareListener l;
        synchronized (WxShareImpl.class) {
            // String.valueOf keeps a transaction that was never set from throwing. The listener is
            // taken and cleared under the lock, so a repeated answer finds nothing.
            if (sWaiting == null || !String.valueOf(sTransaction).equals(resp.transaction)) {
                return;
            }
            l = sWaiting;
            sWaiting = null;
        }
        // Called outside the lock, so listener code never runs while the lock is held. Any code
        // other than OK and user cancel is a failure carrying WeChat's error text.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            l.onShareSuccess(null);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            l.onShareCanceled(null);
        } else {
            l.onShareFailed(resp.errStr);
        }
    }

    @Override
    public void shareText(Activity activity, int typeId, String content, String documentType, String file) {
        // documentType becomes the title, and content also serves as the description.
        send(activity, typeId, new WXTextObject(content), documentType, content, null);
    }

    @Override
    public void shareLink(Activity activity, int typeId, String link, Bitmap img, String title, String description) {
        send(activity, typeId, new WXWebpageObject(link), title, description, img);
    }

    @Override
    public void shareLocalImage(Activity activity, int typeId, Bitmap bitmap, Bitmap thumb, String title, String description) {
        send(activity, typeId, new WXImageObject(bitmap), title, description, thumb);
    }

    @Override
    public void shareRemoteImage(Activity activity, int typeId, String link, Bitmap thumb, String title, String description) {
        // Sent as a web page object on the link, not as image data.
        send(activity, typeId, new WXWebpageObject(link), title, description, thumb);
    }

    @Override
    public void shareLocalVideo(Activity activity, int typeId, String videoPath, Bitmap overlayer, Bitmap bgVideo, String title, String description) {
        // bgVideo serves as the thumbnail; RcShare fills it with its thumb.
        send(activity, typeId, new WXVideoFileObject(videoPath), title, description, bgVideo);
    }

    @Override
    public void shareRemoteVideo(Activity activity, int typeId, String videoLink, Bitmap thumb, Bitmap bgVideo, String title, String description) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoLink;
        send(activity, typeId, video, title, description, thumb);
    }

    private void send(Activity activity, int typeId, WXMediaMessage.IMediaObject content, String title,
                      String description, Bitmap thumb) {
        IWXAPI api = api(activity);
        if (!api.isWXAppInstalled()) {
            fail(activity, R.string.app_not_installed);
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(content);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as in "share123456", tells requests apart, and onResp
        // matches the answer on this value.
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        // Code 1 goes to moments; 2 and every other code go to a chat.
        req.scene = typeId == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Recorded before sendReq, so the answer finds its listener whenever it comes. A refused
        // send withdraws the listener and fails instead.
        synchronized (WxShareImpl.class) {
            sTransaction = req.transaction;
            sWaiting = onShareListener;
        }
        if (!api.sendReq(req)) {
            synchronized (WxShareImpl.class) {
                sWaiting = null;
            }
            fail(activity, R.string.share_failed);
        }
    }
}

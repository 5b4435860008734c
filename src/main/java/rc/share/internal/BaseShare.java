/*
 * The base of a share target: one
 * call per kind of content, all run from the share's host activity, which hands the target its
 * activity results; typeId is the share's target code (RcShare), for targets with more than one
 * destination. The outcome goes to onShareListener.
 */
package rc.share.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import rc.share.OnShareListener;

/**
 * A target reports what it learns through onShareListener. One that hands off by intent may report
 * only failures and leave success or cancel to the host activity.
 */
public abstract class BaseShare {
    protected OnShareListener onShareListener;

    public void setOnShareListener(OnShareListener onShareListener) {
        this.onShareListener = onShareListener;
    }

    /** Activity results of the requests that the target started from the host. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Does nothing when no listener is set. The message is the string resource, read from the host
     * activity.
     */
    protected void fail(Activity activity, int resId) {
        if (onShareListener != null) {
            onShareListener.onShareFailed(Tools.getStringRes(activity, resId));
        }
    }

    /**
     * RcShare passes its description as content, its title as documentType and its local path as
     * file.
     */
    public abstract void shareText(Activity activity, int typeId, String content, String documentType, String file);

    public abstract void shareLink(Activity activity, int typeId, String link, Bitmap img, String title, String description);

    /**
     * RcShare decodes bitmap from its local path and never passes null here.
     */
    public abstract void shareLocalImage(Activity activity, int typeId, Bitmap bitmap, Bitmap thumb, String title, String description);

    public abstract void shareRemoteImage(Activity activity, int typeId, String link, Bitmap thumb, String title, String description);

    /**
     * RcShare passes null for overlayer and its thumb as bgVideo.
     */
    public abstract void shareLocalVideo(Activity activity, int typeId, String videoPath, Bitmap overlayer, Bitmap bgVideo, String title, String description);

    public abstract void shareRemoteVideo(Activity activity, int typeId, String videoLink, Bitmap thumb, Bitmap bgVideo, String title, String description);
}

/*
 * Adapts the BaseShare API to FacebookShareController, mapping each share kind onto the
 * controller's text, link, image or video call and forwarding activity results and the listener to
 * it.
 */
package rc.share.internal.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import rc.share.OnShareListener;
import rc.share.internal.BaseShare;

public class FacebookShareImpl extends BaseShare
{
    /**
     * Created in the constructor against the given activity, so every share runs on that activity
     * whatever activity later calls pass in.
     */
    private FacebookShareController facebookShareController;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is what lets the controller's login and dialog callbacks run.
        if(facebookShareController != null) {
            facebookShareController.onActivityResult(requestCode, resultCode, data);
        }
    }

    public FacebookShareImpl(Activity activity) {
        super();
        facebookShareController = new FacebookShareController(activity);
    }

    /**
     * documentType becomes the intent subject and content the text; typeId and file are not used.
     */
    @Override
    public void shareText(Activity activity, int typeId, String content, String documentType, String file) {
        facebookShareController.showShareTextDialog(activity, documentType, content);
    }

    @Override
    public void shareLink(Activity activity, int typeId, String link, Bitmap img, String title, String description) {
        facebookShareController.shareLink(link, title, description);
    }

    @Override
    public void shareLocalImage(Activity activity, int typeId, Bitmap bitmap, Bitmap thumb, String title, String description) {
        facebookShareController.shareImage(bitmap, title, description);
    }

    /**
     * Remote images are shared as links to their URL, so no bitmap is uploaded.
     */
    @Override
    public void shareRemoteImage(Activity activity, int typeId, String link, Bitmap thumb, String title, String description) {
        facebookShareController.shareLink(link, title, description);
    }

    @Override
    public void shareLocalVideo(Activity activity, int typeId, String videoPath, Bitmap overlayer, Bitmap bgVideo, String title, String description) {
        // bgVideo becomes the video's preview photo; the overlay bitmap is not used.
        facebookShareController.shareVideo(title, description, videoPath, bgVideo);
    }

    @Override
    public void shareRemoteVideo(Activity activity, int typeId, String videoLink, Bitmap thumb, Bitmap bgVideo, String title, String description) {
        facebookShareController.shareLink(videoLink, title, description);
    }

    @Override
    public void setOnShareListener(OnShareListener onShareListener) {
        // Set on both, because the controller reports results through its own listener field
        // rather than the base class's.
        super.setOnShareListener(onShareListener);
        facebookShareController.setOnShareListener(onShareListener);
    }
}

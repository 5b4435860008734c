/*
 * Shares text, images and videos to one fixed app by launching ACTION_SEND intents aimed at its
 * share activity through a chooser. Each public share method first checks that PKG_NAME is
 * installed and reports a localized failure otherwise. Links are sent as text, local images are
 * written to the media store and sent by content URI, and local videos are exposed through a
 * FileProvider. Remote images and videos are reported as unsupported whenever the app is
 * installed. The listener is called only when a share cannot start, never for the launched
 * intent's result.
 */
package rc.share.internal.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

import rc.share.R;
import rc.share.internal.BaseShare;
import rc.share.internal.Tools;

public class InstagramShareImpl extends BaseShare
{
    public static final String PKG_NAME = "com.instagram.android";

    public static final String TARGET_SHARE_ACTIVITY = "com.instagram.android.activity.ShareHandlerActivity";

    /**
     * Passed as the request code with every intent launched here.
     */
    private final int REQ_CODE = 999;

    public InstagramShareImpl() {
        super();
    }

    @Override
    public void shareText(Activity activity, int typeId, String content, String documentType, String file) {
        // A missing app ends the call with a localized failure and no intent.
        if(!Tools.isAppInstalled(activity, PKG_NAME)) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.app_not_installed));
            }
            return;
        }

        ComponentName cn = new ComponentName(PKG_NAME, TARGET_SHARE_ACTIVITY);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        // documentType is used as the subject; null or empty values for either extra are left out.
        if(!TextUtils.isEmpty(documentType)) {
            share.putExtra(Intent.EXTRA_SUBJECT, documentType);
        }

        if(!TextUtils.isEmpty(content)) {
            share.putExtra(Intent.EXTRA_TEXT, content);
        }

        share.setComponent(cn);

        activity.startActivityForResult(Intent.createChooser(share, ""), REQ_CODE);
    }

    /**
     * The link becomes the intent text and title the subject, while description lands in the file
     * argument, which shareText does not use.
     */
    @Override
    public void shareLink(Activity activity, int typeId, String link, Bitmap img, String title, String description) {
        //Fallback to share as text
        shareText(activity, typeId, link, title, description);
    }

    @Override
    public void shareLocalImage(Activity activity, int typeId, Bitmap bitmap, Bitmap thumb, String title, String description) {
        if(!Tools.isAppInstalled(activity, PKG_NAME)) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.app_not_installed));
            }
            return;
        }

        ComponentName cn = new ComponentName(PKG_NAME, TARGET_SHARE_ACTIVITY);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The bitmap is first saved to the shared image store, so each share adds a new picture to
        // the user's gallery. A null path, returned when the insert fails, is reported as a
        // failure.
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, description);
        if(path == null) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed("Failed to save image");
            }
            return;
        }
        // The store returns a content URI string, so Uri.parse turns it back into the stream the
        // receiving app reads.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        share.setType("image/*");

        // Empty title or description is left out instead of being sent as an empty extra.
        if(!TextUtils.isEmpty(title)) {
            share.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if(!TextUtils.isEmpty(description)) {
            share.putExtra(Intent.EXTRA_TEXT, description);
        }

        share.setComponent(cn);

        activity.startActivityForResult(Intent.createChooser(share, ""), REQ_CODE);
    }

    @Override
    public void shareRemoteImage(Activity activity, int typeId, String link, Bitmap thumb, String title, String description) {
        if(!Tools.isAppInstalled(activity, PKG_NAME)) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.app_not_installed));
            }
            return;
        }

        // Even with the app installed, remote images cannot be shared this way and always end in
        // an unsupported failure.
        if(onShareListener != null ) {
            onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.unsupported));
        }
    }

    @Override
    public void shareLocalVideo(Activity activity, int typeId, String videoPath, Bitmap overlayer, Bitmap bgVideo, String title, String description) {
        if(!Tools.isAppInstalled(activity, PKG_NAME)) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.app_not_installed));
            }
            return;
        }

        ComponentName cn = new ComponentName(PKG_NAME, TARGET_SHARE_ACTIVITY);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // getUriForFile maps the local path to a content URI under the Tools.FILE_PROVIDER
        // authority; it throws IllegalArgumentException when the file lies outside the paths that
        // provider is configured to expose.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, Tools.FILE_PROVIDER, new File(videoPath)));
        // Without this grant the receiving app could not open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("video/*");

        if(!TextUtils.isEmpty(title)) {
            share.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if(!TextUtils.isEmpty(description)) {
            share.putExtra(Intent.EXTRA_TEXT, description);
        }

        share.setComponent(cn);

        // Not every argument is used: thumb-like bitmaps such as overlayer and bgVideo are
        // ignored, so only the video file, subject and text are sent.
        activity.startActivityForResult(Intent.createChooser(share, ""), REQ_CODE);
    }

    @Override
    public void shareRemoteVideo(Activity activity, int typeId, String videoLink, Bitmap thumb, Bitmap bgVideo, String title, String description) {
        if(!Tools.isAppInstalled(activity, PKG_NAME)) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.app_not_installed));
            }
            return;
        }

        // Remote videos, like remote images, are always reported as unsupported once the app is
        // known to be installed.
        if(onShareListener != null ) {
            onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.unsupported));
        }
    }
}

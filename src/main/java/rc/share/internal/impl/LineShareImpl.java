/*
 * The LINE target: hands the
 * content to LINE's share screen by intent; links and remote media go as text.
 */
package rc.share.internal.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import rc.share.R;
import rc.share.internal.BaseShare;
import rc.share.internal.Tools;

public class LineShareImpl extends BaseShare {
    /**
     * The same name drives both the install check and setPackage, so the intent can only go to
     * this app.
     */
    public static final String PKG_NAME = "jp.naver.line.android";

    /**
     * The activity's onActivityResult receives LINE's return under this code.
     */
    private static final int REQ_CODE = 998;

    @Override
    public void shareText(Activity activity, int typeId, String content, String documentType, String file) {
        send(activity, "text/plain", content, null);
    }

    @Override
    public void shareLink(Activity activity, int typeId, String link, Bitmap img, String title, String description) {
        // The message is the title on the first line and the link on the second, e.g. "Evening
        // songs\n" followed by the link.
        send(activity, "text/plain", title + "\n" + link, null);
    }

    @Override
    public void shareLocalImage(Activity activity, int typeId, Bitmap bitmap, Bitmap thumb, String title, String description) {
        // Checked before insertImage so that no copy of the bitmap is written to the shared
        // gallery when LINE cannot take it.
        if (Tools.isAppInstalled(activity, PKG_NAME)) {
            // insertImage stores the bitmap in the device's MediaStore and returns a content URI
            // string, or null when storing fails.
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, description);
            if (path == null) {
                fail(activity, R.string.share_failed);
                return;
            }
            // The description goes as the caption; send adds EXTRA_TEXT only when it is not null.
            send(activity, "image/*", description, Uri.parse(path));
        } else {
            fail(activity, R.string.app_not_installed);
        }
    }

    @Override
    public void shareRemoteImage(Activity activity, int typeId, String link, Bitmap thumb, String title, String description) {
        // A remote image is shared as its link text, the same as shareLink.
        shareLink(activity, typeId, link, thumb, title, description);
    }

    @Override
    public void shareLocalVideo(Activity activity, int typeId, String videoPath, Bitmap overlayer, Bitmap bgVideo, String title, String description) {
        // FileProvider maps the local path to a content URI under the app's authority;
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        send(activity, "video/*", description, FileProvider.getUriForFile(activity, Tools.FILE_PROVIDER, new File(videoPath)));
    }

    @Override
    public void shareRemoteVideo(Activity activity, int typeId, String videoLink, Bitmap thumb, Bitmap bgVideo, String title, String description) {
        shareLink(activity, typeId, videoLink, thumb, title, description);
    }

    /**
     * Every share reaches LINE only through here, so the install check is repeated on each path;
     * when LINE is missing the activity gets fail with app_not_installed and no intent is started.
     */
    private void send(Activity activity, String type, String text, Uri stream) {
        if (!Tools.isAppInstalled(activity, PKG_NAME)) {
            fail(activity, R.string.app_not_installed);
            return;
        }
        // setPackage sends the intent straight to LINE, with no app chooser.
        Intent share = new Intent(Intent.ACTION_SEND).setPackage(PKG_NAME).setType(type);
        if (text != null) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (stream != null) {
            // The read grant lets LINE open a content URI from the provider or MediaStore.
            share.putExtra(Intent.EXTRA_STREAM, stream).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(share, REQ_CODE);
    }
}

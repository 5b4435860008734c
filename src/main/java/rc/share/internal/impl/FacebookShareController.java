/*
 * Shares text, photos, videos and links to Facebook through the Facebook SDK and reports each
 * outcome to a single OnShareListener. Text goes out as a plain ACTION_SEND intent aimed at a
 * fixed activity of the installed app. Image, video and link shares post directly through ShareApi
 * when the current access token already holds publish_actions. Otherwise the content is parked in
 * one of three pending holders and a publish login starts; its callback posts the parked content
 * directly, or on cancel or error falls back to ShareDialog. The host must forward
 * onActivityResult here, because login and dialog results both return through the one
 * CallbackManager.
 */
package rc.share.internal.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rc.share.OnShareListener;
import rc.share.R;
import rc.share.RcLog;
import rc.share.internal.Tools;

/**
 * Acts as the FacebookCallback for share results, so both ShareApi posts and ShareDialog shows
 * finish in onSuccess, onCancel or onError below.
 */
public class FacebookShareController implements FacebookCallback<Sharer.Result>
{
    private final String TAG = FacebookShareController.class.getSimpleName();

    /**
     * Used both for the install check and as the package of the explicit component in the text
     * share.
     */
    private final String PKG_NAME = "com.facebook.katana";
    private final String TARGET_SHARE_ACTIVITY = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";

    /**
     * May be null; every place that notifies it checks first, so an unset listener simply receives
     * nothing.
     */
    private OnShareListener onShareListener;

    /**
     * Created once per controller against the constructor's activity, so all dialog shares run on
     * that activity.
     */
    private ShareDialog shareDialog_;

    private Activity activity;

    /**
     * Shared by the dialog callback and the login callback registered in reqPermission; results
     * only reach them once onActivityResult forwards into it.
     */
    private CallbackManager mCallbackManager;
    /**
     * The three pending holders are set only when publish permission is missing, and are read
     * after the login ends; they are not cleared once the share has run.
     */
    private ImageInfoSharing imageInfoSharing;
    private VideoInfoSharing videoInfoSharing;
    private LinkInfoSharing linkInfoSharing;
    /**
     * True from the start of a publish login until any of its three callbacks runs, so concurrent
     * share calls start at most one login.
     */
    private boolean requestingPermission;


    public FacebookShareController(Activity activity)
    {
        this.activity = activity;
        mCallbackManager = CallbackManager.Factory.create();
        shareDialog_ = new ShareDialog(activity);
        // Makes the dialog report invalid content as an error rather than ignoring it, so a bad
        // share reaches onError and the listener's failure path.
        shareDialog_.setShouldFailOnDataError( true );
        // Registering with mCallbackManager is what lets forwarded activity results reach this
        // object's share callbacks.
        shareDialog_.registerCallback(mCallbackManager, this);
    }


    /**
     * 只支持原生分享
     */
    public void showShareTextDialog(Activity activity, String subject, String shareText)
    {
        // When the app is missing, a localized failure is reported and no intent is launched; this
        // is the only case where this path calls the listener.
        if(!Tools.isAppInstalled(activity, PKG_NAME)) {
            if(onShareListener != null ) {
                onShareListener.onShareFailed(Tools.getStringRes(activity, R.string.app_not_installed));
            }
            return;
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Null or empty subject and text are left out of the intent instead of being sent as empty
        // extras.
        if(!TextUtils.isEmpty(subject)) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if(!TextUtils.isEmpty(shareText)) {
            share.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        // The target intent names one activity of PKG_NAME by class rather than leaving the choice
        // to any ACTION_SEND handler.
        ComponentName cn = new ComponentName(PKG_NAME, TARGET_SHARE_ACTIVITY);
        share.setComponent(cn);

        activity.startActivity(Intent.createChooser(share, ""));
    }

    /**
     * Posts at once with permission; otherwise parks the image, recycles and drops any pending
     * video so its preview bitmap is freed, and starts the login. A pending link is left in place,
     * but the login callbacks check the image first.
     */
    public void shareImage(Bitmap bitmap, String title, String description) {
        if(hasFbPermission()) {
            shareImageSilently(bitmap, title, description);
        } else {
            imageInfoSharing = new ImageInfoSharing(bitmap, title, description);
            if(videoInfoSharing != null) {
                if(videoInfoSharing.preview != null) {
                    videoInfoSharing.preview.recycle();
                }
                videoInfoSharing= null;
            }
            reqPermission();
        }
    }

    /**
     * The caption joins title and description with a comma, so "Cat" and "nap" give "Cat, nap"; a
     * null title gives "null, nap" by Java string concatenation.
     */
    public void showShareImageDialog(Bitmap bitmap, String title, String description)
    {
        List<SharePhoto> photos = new ArrayList<>();
        photos.add(new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setCaption(title + ", " + description)
                .build());

        SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
        builder.setPhotos(photos);
        shareDialog_.show(builder.build());
    }

    /**
     * The login's callbacks arrive later through onActivityResult, so clearing the pending image
     * after reqPermission still happens before they read it.
     */
    public void shareVideo(String title, String description, String filePath, Bitmap videoAppPreview )
    {
        if(hasFbPermission()) {
            shareVideoSilently(title, description, filePath, videoAppPreview);
        } else {
            videoInfoSharing = new VideoInfoSharing(title, description, filePath, videoAppPreview);
            reqPermission();
            if(imageInfoSharing != null) {
                if(imageInfoSharing.bitmap != null) {
                    imageInfoSharing.bitmap.recycle();
                }
                imageInfoSharing = null;
            }
        }
    }

    /**
     * filePath must be non-null, since new File(null) throws NullPointerException; the preview
     * photo is added only when a bitmap is supplied.
     */
    public void showShareVideoDialog(String title, String description, String filePath, Bitmap videoAppPreview )
    {
        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(Uri.fromFile(new File(filePath)))
                .build();

        ShareVideoContent.Builder builder1 = new ShareVideoContent.Builder()
                .setVideo(video);

        if(videoAppPreview != null) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(videoAppPreview)
                    .build();
            builder1.setPreviewPhoto(photo);
        }

        builder1.setContentTitle(title)
                .setContentDescription(description);

        shareDialog_.show(builder1.build());
    }


    /**
     * In the deferred case both the pending image and the pending video are recycled and cleared,
     * so the link becomes the only thing the login callbacks can share.
     */
    public void shareLink(String contentUrl, String title, String description)
    {
        RcLog.d(TAG, "shareLink:" + contentUrl + ", " + title + ", " + description);
        if(hasFbPermission()) {
            shareLinkSilently(contentUrl, title, description);
        } else {
            linkInfoSharing = new LinkInfoSharing(contentUrl, title, description);
            reqPermission();
            if(imageInfoSharing != null) {
                if(imageInfoSharing.bitmap != null) {
                    imageInfoSharing.bitmap.recycle();
                }
                imageInfoSharing = null;
            }

            if(videoInfoSharing != null) {
                if(videoInfoSharing.preview != null) {
                    videoInfoSharing.preview.recycle();
                }
                videoInfoSharing = null;
            }
        }
    }

    /**
     * The URL string is turned into a Uri by Uri.parse, which does not check it; any rejection
     * comes from the SDK.
     */
    public void showShareLinkDialog(String contentUrl, String title, String description)
    {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .setContentTitle(title)
                .setContentDescription(description)
                .build();
        shareDialog_.show(content);
    }


    @Override
    public void onSuccess(Sharer.Result result) {
        // The post id is only logged; the listener always receives null as its argument.
        RcLog.d("FacebookCallback", "onSuccess: postId: %s", result.getPostId());

        if(onShareListener != null) {
            onShareListener.onShareSuccess(null);
        }
    }


    @Override
    public void onCancel() {
        RcLog.d("FacebookCallback","onCancel");
        if(onShareListener != null) {
            onShareListener.onShareCanceled(null);
        }
    }


    @Override
    public void onError(FacebookException error) {
        // The exception is logged and printed but not passed on; the listener receives null
        // instead of a message.
        RcLog.d("FacebookCallback","onError : ", error);
        error.printStackTrace();

        if(onShareListener != null) {
            onShareListener.onShareFailed(null);
        }
    }


    /**
     * True only when a current token exists and its permission set contains publish_actions; a
     * null token means no login has happened.
     */
    private boolean hasFbPermission()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * A second call while a login is still running returns at once, so its freshly parked content
     * is picked up by the running login's callback.
     */
    private synchronized void reqPermission() {
        if(requestingPermission) {
            return;
        }
        requestingPermission = true;
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestingPermission = false;
                RcLog.d(TAG, "FacebookCallback.onSuccess(), Permissions:" + loginResult.getAccessToken().getPermissions().toString());
                // Pending content is checked image, then video, then link, so the first non-null
                // holder wins and the rest are ignored.
                if(imageInfoSharing != null) {
                    shareImageSilently(imageInfoSharing.bitmap, imageInfoSharing.title, imageInfoSharing.description);
                } else if(videoInfoSharing != null) {
                    shareVideoSilently(videoInfoSharing.title, videoInfoSharing.description, videoInfoSharing.videoPath, videoInfoSharing.preview);
                } else if(linkInfoSharing != null) {
                    shareLinkSilently(linkInfoSharing.link, linkInfoSharing.title, linkInfoSharing.description);
                }
            }

            @Override
            public void onCancel() {
                requestingPermission = false;
                RcLog.d(TAG, "FacebookCallback.onCancel()");
                // A declined or failed login does not end the share; it reopens the pending
                // content in ShareDialog, which needs no publish permission.
                checkToShareViaDialog();
            }

            @Override
            public void onError(FacebookException error) {
                requestingPermission = false;
                RcLog.d(TAG, "FacebookCallback.onError() ", error);
                checkToShareViaDialog();
            }
        });

        // The login result comes back through onActivityResult and mCallbackManager, which then
        // runs one of the three callbacks above.
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
    }

    /**
     * Uses the same priority as the login success path; when nothing is pending, no dialog is
     * shown and the listener is not called.
     */
    private void checkToShareViaDialog() {
        if(imageInfoSharing != null) {
            showShareImageDialog(imageInfoSharing.bitmap, imageInfoSharing.title, imageInfoSharing.description);
        } else if(videoInfoSharing != null) {
            showShareVideoDialog(videoInfoSharing.title, videoInfoSharing.description, videoInfoSharing.videoPath, videoInfoSharing.preview);
        } else if(linkInfoSharing != null) {
            showShareLinkDialog(linkInfoSharing.link, linkInfoSharing.title, linkInfoSharing.description);
        }
    }

    /**
     * ShareApi posts with no UI using the current token, and its result comes back to this
     * controller's onSuccess, onCancel or onError.
     */
    private void shareImageSilently(Bitmap bitmap, String title, String description) {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setCaption(title + ", " + description).build();
        List<SharePhoto> photos = new ArrayList<>(1);
        photos.add(photo);
        SharePhotoContent content = new SharePhotoContent.Builder()
                .setPhotos(photos)
                .build();
        ShareApi.share(content, this);
    }

    /**
     * Builds the same content as showShareVideoDialog but posts it directly; title and description
     * are set before the optional preview photo.
     */
    private void shareVideoSilently(String title, String description, String filePath, Bitmap videoAppPreview) {
        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(Uri.fromFile(new File(filePath)))
                .build();
        // Create the content
        ShareVideoContent.Builder builder =new ShareVideoContent.Builder()
                .setVideo(video);
        builder.setContentTitle(title)
                .setContentDescription(description);
        if(videoAppPreview != null) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(videoAppPreview)
                    .build();
            builder.setPreviewPhoto(photo);
        }

        ShareVideoContent videoContent = builder.build();
        ShareApi.share(videoContent, this);
    }

    private void shareLinkSilently(String contentUrl, String title, String description) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .setContentTitle(title)
                .setContentDescription(description)
                .build();

        ShareApi.share(content, this);
    }

    /**
     * Must be called from the host activity's own onActivityResult; without it neither the login
     * nor the dialog callbacks ever run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setOnShareListener(OnShareListener onShareListener)
    {
        this.onShareListener = onShareListener;
    }

    /**
     * Each holder keeps one deferred share's arguments until the login ends; bitmaps held here may
     * be recycled by a later share call that replaces them.
     */
    private class ImageInfoSharing {
        private Bitmap bitmap;
        private String title;
        private String description;

        public ImageInfoSharing(Bitmap bitmap, String title, String description) {
            this.bitmap = bitmap;
            this.title = title;
            this.description = description;
        }
    }

    private class VideoInfoSharing {
        private String title;
        private String description;
        private String videoPath;
        private Bitmap preview;

        public VideoInfoSharing(String title, String description, String videoPath, Bitmap preview) {
            this.title = title;
            this.description = description;
            this.videoPath = videoPath;
            this.preview = preview;
        }
    }

    private class LinkInfoSharing {
        private String link;
        private String title;
        private String description;

        public LinkInfoSharing(String link, String title, String description) {
            this.link = link;
            this.title = title;
            this.description = description;
        }
    }
}

/*
 * The entry point: a share is set
 * up through getInstance(context) and the setters, and started by share(). The target code
 * (setWhereShare) picks the implementation: 1 WeChat moments and 2 WeChat chat (WxShareImpl), 4
 * LINE (LineShareImpl), 5 Instagram (InstagramShareImpl), 6 Facebook (FacebookShareImpl); the
 * others (3 is Weibo) have none here and fail as unsupported. The content type (setShareType) picks
 * the call: 1 text, 2 link, 3 local image, 4 remote image, 5 local video, 6 remote video. The share
 * runs in ShareActivity, a see-through activity that gets the social apps' activity results, and the
 * listener hears exactly one outcome of each share.
 */
package rc.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import rc.share.internal.BaseShare;
import rc.share.internal.impl.FacebookShareImpl;
import rc.share.internal.impl.InstagramShareImpl;
import rc.share.internal.impl.LineShareImpl;
import rc.share.internal.impl.WxShareImpl;

/**
 * One instance is one share: the setters fill it and start reads it once in the host. After the
 * first outcome mEnded stays set, so sharing the same instance again reaches no listener; use
 * getInstance for each share.
 */
public class RcShare {
    /** The share started last, until its ShareActivity takes it. */
    private static RcShare sStarted;

    private final Context mContext;
    private int mWhereShare;
    private int mShareType;
    private String mTitle;
    private String mDescription;
    private String mLink;
    private String mLocalPath;
    private Bitmap mThumb;
    private OnShareListener mListener;
    private Activity mHost;
    /**
     * Set by end(). Every later outcome is dropped, whether it comes from the target, the host's
     * result or the host closing.
     */
    private boolean mEnded;

    /**
     * This is the only listener the targets get. Every outcome passes through end(), so only the
     * first of several reaches mListener. For example, LINE comes back with RESULT_OK, so
     * onHostResult reports success and finishes the host. The host's onDestroy then calls
     * onHostDone, and end() swallows that cancel.
     */
    private final OnShareListener mOutcome = new OnShareListener() {
        @Override
        public void onShareSuccess(String msg) {
            OnShareListener l = end();
            if (l != null) {
                l.onShareSuccess(msg);
            }
        }

        @Override
        public void onShareFailed(String msg) {
            OnShareListener l = end();
            if (l != null) {
                l.onShareFailed(msg);
            }
        }

        @Override
        public void onShareCanceled(String msg) {
            OnShareListener l = end();
            if (l != null) {
                l.onShareCanceled(msg);
            }
        }
    };

    private RcShare(Context context) {
        mContext = context;
    }

    /** A new share, started from context (best an activity). */
    public static RcShare getInstance(Context context) {
        return new RcShare(context);
    }

    public RcShare setWhereShare(int whereShare) {
        mWhereShare = whereShare;
        return this;
    }

    public RcShare setShareType(int shareType) {
        mShareType = shareType;
        return this;
    }

    public RcShare setTitle(String title) {
        mTitle = title;
        return this;
    }

    public RcShare setDescription(String description) {
        mDescription = description;
        return this;
    }

    public RcShare setLinkToShare(String link) {
        mLink = link;
        return this;
    }

    public RcShare setLocalContentPath(String path) {
        mLocalPath = path;
        return this;
    }

    public RcShare setThumb(Bitmap thumb) {
        mThumb = thumb;
        return this;
    }

    public RcShare setOnShareListener(OnShareListener listener) {
        mListener = listener;
        return this;
    }

    public void share() {
        synchronized (RcShare.class) {
            // A single slot: a second share() before the host takes the first one replaces it, and
            // the first then never runs.
            sStarted = this;
        }
        Intent intent = new Intent(mContext, ShareActivity.class);
        // The platform refuses to start an activity from a non-activity context unless it is given
        // a new task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    static synchronized RcShare takeStarted() {
        RcShare started = sStarted;
        // Cleared so that a host created again later, with nothing started, finds null and closes
        // instead of running the same share twice.
        sStarted = null;
        return started;
    }

    /** Runs the share from host; returns its target, or null when it ended at once. */
    BaseShare start(Activity host) {
        // Set before any target runs, because a target may report at once and end() must find the
        // host to finish it.
        mHost = host;
        BaseShare share;
        switch (mWhereShare) {
            case 1:
            case 2:
                share = new WxShareImpl();
                break;
            case 4:
                share = new LineShareImpl();
                break;
            case 5:
                share = new InstagramShareImpl();
                break;
            case 6:
                share = new FacebookShareImpl(host);
                break;
            default:
                mOutcome.onShareFailed(host.getString(R.string.unsupported));
                return null;
        }
        share.setOnShareListener(mOutcome);
        int where = mWhereShare;
        switch (mShareType) {
            case 1:
                share.shareText(host, where, mDescription, mTitle, mLocalPath);
                break;
            case 2:
                share.shareLink(host, where, mLink, mThumb, mTitle, mDescription);
                break;
            case 3:
                // Decoded here, so a missing or unreadable file, or a null path, fails before any
                // target is involved.
                Bitmap image = mLocalPath == null ? null : BitmapFactory.decodeFile(mLocalPath);
                if (image == null) {
                    mOutcome.onShareFailed(host.getString(R.string.share_failed));
                    return null;
                }
                share.shareLocalImage(host, where, image, mThumb, mTitle, mDescription);
                break;
            case 4:
                share.shareRemoteImage(host, where, mLink, mThumb, mTitle, mDescription);
                break;
            case 5:
                // Passes no overlay and sends the thumb as the video's background bitmap. Case 6
                // instead passes the thumb as thumb and no background.
                share.shareLocalVideo(host, where, mLocalPath, null, mThumb, mTitle, mDescription);
                break;
            case 6:
                share.shareRemoteVideo(host, where, mLink, mThumb, null, mTitle, mDescription);
                break;
            default:
                mOutcome.onShareFailed(host.getString(R.string.unsupported));
                return null;
        }
        // A target that reported synchronously, for example with app not installed, has already
        // ended the share and finished the host. Returning null then keeps the host from treating
        // later results or resumes as belonging to this share.
        return mEnded ? null : share;
    }

    /** The app that host handed the content to came back, with RESULT_OK or not. */
    void onHostResult(Activity host, boolean ok) {
        // After end(), mHost is null, so results of a finished share, or results from another
        // host, change nothing.
        if (host == mHost) {
            if (ok) {
                mOutcome.onShareSuccess(null);
            } else {
                mOutcome.onShareCanceled(null);
            }
        }
    }

    /** host is done waiting: a share still under way there was dropped. */
    void onHostDone(Activity host) {
        if (host == mHost) {
            mOutcome.onShareCanceled(null);
        }
    }

    /**
     * The host is finished before the listener hears the outcome. The return is null on every call
     * except the first.
     */
    private OnShareListener end() {
        if (mEnded) {
            return null;
        }
        mEnded = true;
        if (mHost != null) {
            mHost.finish();
            mHost = null;
        }
        return mListener;
    }
}

/*
 * Share panel for one video. create packs the video id, uploader id, thumbnail path, singer name
 * and title into the arguments, and onCreate reads them back. The ShareFragment hooks then build
 * the share URL, the thumbnail and the title from those fields. The panel slides in from the
 * bottom and out again, and the back key hides it while it is visible.
 */
package rc.letshow.ui.video;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Locale;

import rc.letshow.ui.R;
import rc.letshow.ui.fragments.ShareFragment;
import rc.letshow.util.Util;

/**
 * 视频分享fragment.
 */

public class ShareVideoFragment extends ShareFragment {

    /**
     * Takes two %d values in this order: the user id, then the video id.
     */
    public static final String SHARE_URL = "http://video-share.example/appNew/video/index.php?uid=%d&id=%d";
    private int mVideoId;
    private int mUserId;
    private String thumbPath;
    private String singerName;
    private String videoTitle;

    public static ShareVideoFragment create(int videoId, int userId, String thumbPath, String singerName, String videoTitle){
        ShareVideoFragment fragment = new ShareVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("videoId", videoId);
        bundle.putInt("userId", userId);
        bundle.putString("thumbPath", thumbPath);
        bundle.putString("singerName", singerName);
        bundle.putString("videoTitle", videoTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mVideoId = bundle.getInt("videoId");
        mUserId = bundle.getInt("userId");
        thumbPath = bundle.getString("thumbPath");
        singerName = bundle.getString("singerName");
        videoTitle = bundle.getString("videoTitle");
    }

    @Override
    protected String buildShareUrl() {
        // Example: userId 7 and videoId 42 give a URL that ends in uid=7&id=42.
        return String.format(Locale.getDefault(), SHARE_URL, mUserId, mVideoId);
    }

    @Override
    protected Bitmap getShareThumb() {
        // The 45dp size is converted to pixels for the screen density and used as a square target.
        int thumbSize = Util.dip2px(getActivity(), 45);
        // loadImageSync blocks the calling thread until the image has been fetched and decoded.
        return ImageLoader.getInstance().loadImageSync(thumbPath, new ImageSize(thumbSize, thumbSize));
    }

    @Override
    protected String getShareTitle() {
        // Example: singer "A" and title "B" give "【A】B"; a null field shows up as the text "null".
        return "【" + singerName + "】" + videoTitle;
    }

    @Override
    public void showFragment() {
        // Does nothing when already shown or when the fragment has no FragmentManager.
        if (!isVisible() && getFragmentManager() != null) {
            mOuterView.setOuterMonitor(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
            transaction.show(this);
            // Allowing state loss lets the show run even after the activity has saved its state.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean hideFragment(boolean isAnim) {
        if (isVisible()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
            transaction.hide(this);
            // commitNow runs the hide at once, so isVisible is already false when this returns;
            // the isAnim argument is not read.
            transaction.commitNowAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press only while the panel is visible, otherwise it lets the host
        // handle it.
        if (isVisible()) {
            hideFragment(true);
            return true;
        }
        return false;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Returning null leaves the animation to the custom animations set on each transaction.
        return null;
    }

}

/*
 * The screenshot share sheet, the picture
 * counterpart of VideoShareFragment: shows the screenshot just saved and offers to share it to
 * Facebook, Instagram or WeChat, or to save it (RecordShareUI); a tap outside or on close pops it.
 */
package rc.letshow.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;
import rc.letshow.util.RecordShareUI;

/**
 * Added over the whole content area with a back-stack entry by show. The image path comes from the
 * arguments; RecordShareUI does each share and the save.
 */
public class ShareRecordPreviewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tag under which show adds the fragment.
     */
    private static final String TAG = "ShareRecordPreviewFragment";
    /**
     * Key for the image path in the arguments; onViewCreated expects it to be set, which only show
     * does.
     */
    private static final String IMAGE_PATH = "IMAGE_PATH";

    private RecordShareUI mShareUI;

    /** Adds the sheet over android.R.id.content with a back-stack entry, so back pops it. */
    public static ShareRecordPreviewFragment show(FragmentActivity activity, String imagePath) {
        ShareRecordPreviewFragment fragment = new ShareRecordPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_PATH, imagePath);
        fragment.setArguments(bundle);
        // Four animations are given, so the sheet slides in when added and slides out again when
        // the back stack is popped.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out,
                        R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                .addToBackStack(null)
                .add(android.R.id.content, fragment, TAG)
                .commitAllowingStateLoss();
        // Returned after the asynchronous commit, so the fragment may not have its view yet.
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_share_record_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A file path, read both by RecordShareUI and below as a file Uri for the preview.
        String path = getArguments().getString(IMAGE_PATH);
        mShareUI = new RecordShareUI(getActivity(), path, false);
        ((ImageView) $(R.id.iv_cover)).setImageURI(Uri.fromFile(new File(path)));
        // The close button and main_content_view are listed with the share and save buttons; their
        // clicks reach the default branch.
        for (int id : new int[]{R.id.btn_close, R.id.main_content_view, R.id.iv_share_to_fb,
                R.id.iv_share_to_ins, R.id.iv_share_to_wx, R.id.iv_save_to_local}) {
            // Each id is passed together with this fragment as the click listener.
            $(id, this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Save and the shares return without closing, so the user can save and share the same
            // picture more than once.
            case R.id.iv_save_to_local:
                mShareUI.saveRecordToLocal();
                return;
            case R.id.iv_share_to_fb:
                // The action is recorded before the share is attempted, whatever its outcome.
                gaShareNotify();
                mShareUI.shareRecordToFacebook();
                return;
            case R.id.iv_share_to_ins:
                gaShareNotify();
                mShareUI.shareRecordToInstagram();
                return;
            case R.id.iv_share_to_wx:
                gaShareNotify();
                mShareUI.shareRecordToWechatSession();
                return;
            default:
                // Close and main_content_view pop the back-stack entry that show added, removing
                // the sheet with its slide-out animation.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
        }
    }

    /**
     * Records a user action with two fixed labels through UserActionTracker.
     */
    private void gaShareNotify() {
        UserActionTracker.sendAction("\u622a\u5716", "\u5206\u4eab\u6210\u529f");
    }
}

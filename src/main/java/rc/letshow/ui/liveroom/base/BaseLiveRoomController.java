/*
 * Room controller for live rooms. It turns the back key into leaving landscape or opening the exit
 * dialog, and refreshes user info on resume. Event 2085 shows a guard-acceptance overlay in the
 * extra container, which a delayed runnable clears after 8 seconds. Event 2103 shows a fan-club
 * toast. An overlay that arrives after state has been saved is held in mAcceptGuardApplyInfo and
 * shown in onResumeFragments.
 */
package rc.letshow.ui.liveroom.base;

import android.content.pm.ActivityInfo;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.AcceptGuardApplyInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomController;
import rc.letshow.util.TipHelper;

public class BaseLiveRoomController extends BaseRoomController
{

    public static final String TAG = BaseLiveRoomController.class.getSimpleName();

    /**
     * Guard info that arrived while state was saved. It holds only the latest one and is consumed
     * by onResumeFragments.
     */
    private AcceptGuardApplyInfo mAcceptGuardApplyInfo;

    /**
     * Clears every view in the extra container when posted. The null checks keep it harmless if
     * the activity or container is gone.
     */
    private Runnable clearAcceptApplyGuardViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBaseRoomActivity != null)
            {
                FrameLayout extraContainer = (FrameLayout) mBaseRoomActivity.findViewById(R.id.extra_container);
                if (extraContainer != null)
                {
                    extraContainer.removeAllViews();
                }
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        // If no base handler consumed the key, landscape switches back to portrait and otherwise
        // the exit dialog opens. The method returns true in every case, so the activity never
        // handles back on its own.
        if (!super.onBackPressed()){
            if (mBaseRoomActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                mBaseRoomActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                mBaseRoomActivity.showExitRoomDialog();
            }
        }
        return true;
    }

    public void onEventMainThread(ShowEvent event) {
        if (event.type == 2085)
        {
            // The event data is cast straight to AcceptGuardApplyInfo.
            showAcceptApplyGuardView((AcceptGuardApplyInfo)event.data);
        }
        else if (event.type == 2103)
        {
            TipHelper.showShort(R.string.tips_join_fans_club_success);
        }

    }

    @Override
    public void resume() {
        super.resume();
        // User info is requested again only when a show plugin is present.
        if (_showPlugin != null) {
            _showPlugin.protoApi.PGetUserInfo();
        }
    }

    @Override
    public void onDestroy() {
        ViewGroup extraContainer = (ViewGroup) mBaseRoomActivity.findViewById(R.id.extra_container);
        if (extraContainer != null)
        {
            // Removes any pending clear before teardown, so the delayed runnable cannot fire after
            // destruction.
            extraContainer.removeCallbacks(clearAcceptApplyGuardViewRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Replays the deferred overlay once and then drops it, so it is not shown again on a later
        // resume.
        if (mAcceptGuardApplyInfo != null)
        {
            showAcceptApplyGuardView(mAcceptGuardApplyInfo);
            mAcceptGuardApplyInfo = null;
        }
    }

    private void showAcceptApplyGuardView(AcceptGuardApplyInfo applyInfo) {
        // While state is saved, the info is only stored and no views are touched. A newer event
        // overwrites any older deferred one.
        if (isOnSaveInstanceState)
        {
            mAcceptGuardApplyInfo = applyInfo;
            return;
        }
        FrameLayout extraContainer = (FrameLayout) mBaseRoomActivity.findViewById(R.id.extra_container);
        // Existing content is removed first, so only one overlay is shown at a time.
        extraContainer.removeAllViews();
        View guardView = View.inflate(mBaseRoomActivity, R.layout.guard_accept_apply_layout, null);
        ImageView guardCover = (ImageView) guardView.findViewById(R.id.guard_image);
        int resId = R.drawable.applay_guard_1;
        // The image tier depends on months left. Below 6 uses image 1, 6 to 11 uses image 2, and
        // 12 or more uses image 3. For example, 8 months gives image 2.
        if (applyInfo.monthLeft >= 6 && applyInfo.monthLeft < 12)
        {
            resId = R.drawable.applay_guard_2;
        }
        else if (applyInfo.monthLeft >= 12)
        {
            resId = R.drawable.applay_guard_3;
        }
        guardCover.setImageResource(resId);
        TextView guardTips = (TextView) guardView.findViewById(R.id.tv_guard_tips);
        guardTips.setText(Html.fromHtml(mBaseRoomActivity.getString(R.string.accept_apply_guard_tips,
            applyInfo.nick, applyInfo.singerNick, applyInfo.dayLeft)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        extraContainer.addView(guardView, params);
        // The overlay is removed after 8 × 1000 = 8000 ms by the shared runnable.
        extraContainer.postDelayed(clearAcceptApplyGuardViewRunnable, 8 * 1000);
    }

}

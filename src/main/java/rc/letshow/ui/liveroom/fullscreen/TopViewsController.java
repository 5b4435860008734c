/*
 * Drives the live room's top overlay: singer avatar, name and follower count, the follow button,
 * the online count, a horizontal fans or program-contribution rank strip, and program info. Room
 * and singer state is read from the AppData singleton, and program rooms (isProgramRoom) take
 * different paths for rank data, click targets and singer visibility. onCreate inflates the
 * room-info stub, looks up views, wires clicks, fills initial values, starts the rank request and
 * then registers on EventBus. From then on, ShowEvent, ClientEvent and VoiceRoomEvent messages
 * refresh parts of the overlay or slide it in and out. onDestroy reverses this: it unregisters,
 * drops the pending online-count update, clears the activity reference and deletes the rank tasks
 * by their labels.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.FollowSingerInfo;
import rc.letshow.api.model.Singer;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.adapter.SimpleFansRankAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.fragments.ContributionListFragment;
import rc.letshow.ui.fragments.UserCardFragment;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.liveroom.fragments.ProgramInfoFragment;
import rc.letshow.ui.model.SimpleRankInfo;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.ReportUi;
import rc.letshow.util.Response;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class TopViewsController extends SimpleBaseRoomHandler implements View.OnClickListener, UserCardFragment.OnUserCardEventListener {
    private static final String TAG = TopViewsController.class.getSimpleName();
    private View mTopBarView;
    private View mFansRankView;
    private ImageView mActiveView;
    private AvatarView mSingerAvatar;

    private TextView mFollowCount;
    private TextView mOnlineCount;
    private TextView mFollowBtn;

    private ImageView mProgramIcon;
    private TextView mProgramContribution;

    private View mSingerInfoLayout;
    private TextView mSingerNick;


    private Handler mHandler;
    /**
     * True while an online-count refresh is queued on mHandler; it stops further requests from
     * queuing duplicates.
     */
    private boolean mOnlineCountUpdating = false;
    private RecyclerView rcvFansRank;
    private SimpleFansRankAdapter fansRankAdapter;
    /**
     * Refreshes the online count from the channel's current user list size, then clears the
     * pending flag so the next request can schedule again.
     */
    private Runnable mUpdateOnlineCount = new Runnable() {

        @Override
        public void run() {
            // mBaseRoomActivity is nulled in onDestroy, so a run after teardown returns before
            // touching views.
            if (mBaseRoomActivity == null)
                return;

            int count = AppData.getInstance().getChannelData()
                    .getUserListSize();
            mOnlineCount.setText(mBaseRoomActivity.getString(
                    R.string.online,
                    String.valueOf(count)));
            mOnlineCountUpdating = false;
        }
    };

    @Override
    public void onCreate(BaseRoomActivity baseRoomActivity) {
        super.onCreate(baseRoomActivity);
        // The room-info layout varies by activity (getRoomInfoLayoutId), so the stub is inflated
        // before any of the views below can be found.
        ViewStub roomSummary = (ViewStub) baseRoomActivity
                .$(R.id.live_room_info_layout);
        roomSummary
                .setLayoutResource(baseRoomActivity.getRoomInfoLayoutId());
        roomSummary.inflate();

        // Created on the thread running onCreate, so the delayed online-count update posts back to
        // that thread's looper.
        mHandler = new Handler();

        mTopBarView = baseRoomActivity.$(R.id.video_top_bar);
        mFansRankView = baseRoomActivity.$(R.id.fans_week_rank_layout);
        mActiveView = (ImageView) baseRoomActivity.$(R.id.iv_active);

        mSingerAvatar = (AvatarView) baseRoomActivity
                .$(R.id.singer_avatar);
        mFollowBtn = (TextView) baseRoomActivity.$(R.id.btn_singer_follow);
        mFollowCount = (TextView) baseRoomActivity
                .$(R.id.singer_follow_count);
        mOnlineCount = (TextView) baseRoomActivity
                .$(R.id.online_people_count);

        rcvFansRank = (RecyclerView) baseRoomActivity.$(R.id.rcv_fans_day_rank);


        mSingerInfoLayout = baseRoomActivity
                .$(R.id.singer_info_layout);

        mSingerNick = (TextView) baseRoomActivity
                .$(R.id.singerName);

        mProgramIcon = (ImageView) baseRoomActivity
                .$(R.id.program_icon);

        mProgramContribution = (TextView) baseRoomActivity
                .$(R.id.program_contribution);

        // bindClickEvent skips missing ids, but the follow button and fans-rank view are required
        // and would fail here if absent.
        bindClickEvent();
        mFollowBtn.setOnClickListener(this);
        mFansRankView.setOnClickListener(this);

        initRoomInfo();
        initRankList();
        updateFollowState();
        // Schedules a refresh from the live user list one second later, replacing the
        // summary.people value set in initRoomInfo.
        updateOnlineCount();

        EventBus.getDefault().register(this);
    }

    /**
     * Not every room-info layout contains all of these ids, so each lookup is null-checked and
     * missing views are skipped.
     */
    private void bindClickEvent() {
        int[] clickableIds = new int[]{R.id.btn_program_contribution_rank, R.id.btn_mic_list, R.id.program_hit_area, R.id.singer_info_layout, R.id.singer_avatar};
        View view;
        for (int id : clickableIds) {
            view = mBaseRoomActivity.findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }


        }

    }

    private void initRankList() {
        fansRankAdapter = new SimpleFansRankAdapter();
        rcvFansRank.setLayoutManager(new LinearLayoutManager(mBaseRoomActivity, LinearLayoutManager.HORIZONTAL, false));
        rcvFansRank.setAdapter(fansRankAdapter);

        // Any item in the strip opens the full ranking; the clicked position is not used.
        fansRankAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View view, final int pos) {
                openRankList();
            }

            @Override
            public boolean onLongClick(View view, int pos) {
                return false;
            }


        });


        getRanksList();
    }

    /**
     * Program rooms open the contribution list fragment and other rooms open the fans-rank web
     * page; the strip is then requested again so it is fresh when the user returns.
     */
    private void openRankList() {
        if (AppData.getInstance().getChannelData().isProgramRoom()) {
            showContributionRankList();
        }
        else {
            AppUtils.openWeb("https://web.example/appNew/fansRank/index.php?", mBaseRoomActivity.getString(R.string.more_fans_week_rank), true, true);
        }
        getRanksList();
    }

    /**
     * Does nothing when there is no singer summary yet, which includes leaving the online count
     * unset.
     */
    private void initRoomInfo() {
        SingerSummary summary = AppData.getInstance().getChannelData()
                .getCurrentSingerSummary();
        if (summary != null) {

            // Program rooms hide the fans-rank view and show the program image and contribution
            // value; singer info appears only once the show data marks the singer as initialised.
            if (AppData.getInstance().getChannelData().isProgramRoom()) {
                mFansRankView.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(summary.program_img, mProgramIcon);

                updateContributionValue();

                if (AppData.getInstance().getShowData().isSingerInit) {

                    initSingerInfo();
                }
                else {
                    hideSingerInfoIfNeed();
                }


            }
            else {
                initSingerInfo();
            }

            mOnlineCount.setText(mBaseRoomActivity.getString(
                    R.string.online,
                    summary.people));

        }

    }

    private void initSingerInfo() {
        Singer singer = AppData.getInstance().getShowData()
                .getCurrentSinger();
        if (singer != null) {
            updateSingerInfo();
        }
    }

    /**
     * Reads the singer's fields without a null check, so the current singer must already be set;
     * initSingerInfo checks this, but the 2029 event calls this directly.
     */
    private void updateSingerInfo() {

        if (mSingerInfoLayout != null) {
            mSingerInfoLayout.setVisibility(View.VISIBLE);
        }

        Singer singer = AppData.getInstance().getShowData().getCurrentSinger();

        if (!TextUtils.isEmpty(singer.head_image)) {
            mSingerAvatar.loadAvatar(singer.head_image);

        }

        if (mSingerNick != null) {
            // An empty nickname falls back to the numeric uid as text.
            if (TextUtils.isEmpty(singer.nick)) {
                mSingerNick.setText(String.valueOf(singer.uid));

            }
            else {
                mSingerNick.setText(singer.nick);
            }
        }

        updateFollowCount(singer.fansCount);
        updateFollowState();
    }

    private void hideSingerInfoIfNeed() {
        if (AppData.getInstance().getChannelData().isProgramRoom()) {
            if (mSingerInfoLayout != null) {
                mSingerInfoLayout.setVisibility(View.GONE);
            }
        }

    }

    private void updateFollowCount(int singerFollowsNumber) {
        if (mFollowCount != null) {
            mFollowCount.setText(String.valueOf(singerFollowsNumber));
        }
    }

    /**
     * Builds the query by appending parameters to an empty string, adds the token tail,
     * base64-encodes the whole query and prefixes URL_API.BASE. Program rooms ask for program
     * contribution ranking by program_id, sid and cid. Other rooms ask for fans ranking with
     * listType 0, 15 entries, for the on-mic singer.
     */
    private void getRanksList() {

        boolean isProgramRoom = AppData.getInstance().getChannelData().isProgramRoom();

        String url;

        if (isProgramRoom) {
            SingerSummary summary = AppData.getInstance().getChannelData().getCurrentSingerSummary();
            url = HttpUtil.addParam("", "cmd", "PProgramConRanking");
            url = HttpUtil.addParam(url, "program_id", summary.program_id + "");
            url = HttpUtil.addParam(url, "sid", summary.sid);
            url = HttpUtil.addParam(url, "cid", summary.cid);

        }
        else {
            url = HttpUtil.addParam("", "cmd", "PGetFansRanking");
            url = HttpUtil.addParam(url, "listType", "0");
            url = HttpUtil.addParam(url, "size", "15");
            url = HttpUtil.addParam(url, "uid_onmic", AppData.getInstance().getShowData().getSingerUid() + "");


        }

        url = HttpUtil.base64Encode(HttpUtil
                .addUrlTokenTail(url));

        url = URL_API.BASE + url;


        // task labels: 4134 program contribution ranking, 4120 fans ranking
        HttpJsonTask task = new HttpJsonTask(isProgramRoom ? 4134 : 4120, url);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {

            @Override
            public void onHttpTaskResponse(int label, int gid,
                                           JSONObject result) {
                Response response = new Response(result);
                // The strip is filled and shown only for a successful response whose data.list is
                // non-empty; otherwise it keeps its previous data and visibility.
                if (response.isSuccess()) {

                    List<SimpleRankInfo> rankInfos = null;
                    rankInfos = response.getListFrom(SimpleRankInfo.class, "data.list");
                    if (AppUtils.isNotEmpty(rankInfos)) {

                        fansRankAdapter.setData(rankInfos);

                        fansRankAdapter.notifyDataSetChanged();

                        rcvFansRank.setVisibility(View.VISIBLE);


                    }
                }
            }

        });
        // The task labels 4120 and 4134 let onDestroy cancel whichever request is still queued.
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The follow button is hidden whenever isFollowing is true, including in the user's own room.
     */
    private void updateFollowState() {
        if (isFollowing()) {
            mFollowBtn.setVisibility(View.GONE);

        }
        else {
            mFollowBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The user's own room always counts as followed; without a show plugin the answer is false and
     * the follow button stays visible.
     */
    private boolean isFollowing() {
        if (AppData.getInstance().getChannelData().bIsMyRoom)
            return true;

        ShowPlugin sp = WidgetApp.getInstance().getShowPlugin();
        if (sp == null) {
            LogUtil.c(TAG, "isFollowing,showPlugin == null!!!");
            return false;
        }

        return sp.isFollowSinger();
    }

    /**
     * Only sends the follow request; the button and toast change later, when the 2045 event
     * arrives and calls updateFollowState.
     */
    private void followSinger() {
        int uid = (int) UserInfoManager.getInstance().getMyInfo()
                .getUid();
        int singerUid = AppData.getInstance().getShowData()
                .getSingerUid();
        ShowPlugin sp = WidgetApp.getInstance().getShowPlugin();
        if (sp == null) {
            LogUtil.c(TAG, "followSinger,showPlugin == null!!!");
            return;
        }
        sp.protoApi
                .PFollowSinger(uid, singerUid);
    }


    private void showContributionRankList() {
        SingerSummary summary = AppData.getInstance().getChannelData().getCurrentSingerSummary();

        ContributionListFragment.showContributionListFragment(mBaseRoomActivity, summary.sid, summary.cid, summary.program_id);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_singer_follow:
                followSinger();
                break;
            case R.id.fans_week_rank_layout:

                AppUtils.openWeb("https://web.example/appNew/singerRank/index.php",mBaseRoomActivity.getString(R.string.singer_gift_rank),false,true);
                break;

            case R.id.btn_program_contribution_rank:
                showContributionRankList();
                break;

            case R.id.program_hit_area:
                SingerSummary summary = AppData.getInstance().getChannelData().getCurrentSingerSummary();

                ProgramInfoFragment.show(mBaseRoomActivity, summary.sid, summary.cid, summary.program_id);

                break;

            case R.id.btn_mic_list:
                IntentHelper.showChannelUserListActivity(true);

                break;
            // Opens the singer's user card, passing whether the viewer is not the singer, and
            // registers this controller so report clicks come back to onUserCardEvent.
            case R.id.singer_avatar:
            case R.id.singer_info_layout:

                long singerUid = AppData.getInstance().getShowData().getSingerUid();

                boolean isMyRoom = singerUid == UserInfoManager.getInstance().getMyUid();

                AppUtils.showUserCard(singerUid, 0, !isMyRoom, false).setOnUserCardEventListener(this);
                break;

        }

    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2029:
                // singer info ready
                updateSingerInfo();
                break;
            // Unboxes the Boolean payload and shows the success toast only if the follow succeeded
            // and the plugin now reports the singer as followed.
            case 2045:
                // follow state changed
                Boolean success = (Boolean) event.data;
                updateFollowState();
                if (success && isFollowing()) {

                    TipHelper.showShort(R.string.follow_singer_success, Gravity.CENTER);
                }
                break;

            case 2086:
                // follower count changed
                FollowSingerInfo info = (FollowSingerInfo) event.data;
                updateFollowCount(info.fansNumber);
                break;
            case 2093:
                showViews();
                break;
            case 2094:
                hideViews();
                break;
            // Re-applies the program-room rule that hides singer info.
            case 2127:
                hideSingerInfoIfNeed();
                break;
            case 2128:
                // program contribution updated
                updateContributionValue();
                break;
        }
    }

    private void updateContributionValue() {
        if (mProgramContribution != null) {

            mProgramContribution.setText(mBaseRoomActivity.getString(R.string.contribution_value_str, StringUtils.toDollorFormat(AppData.getInstance().getShowData().getProgramRoomScore())));
        }
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            // user entered / left the room
            case 1005:
            // Enter and leave events do not update the count directly; they go through the
            // one-second debounce in updateOnlineCount.
            case 1006:
                updateOnlineCount();
                break;
        }
    }

    public void onEventMainThread(VoiceRoomEvent event) {
        switch (event.type) {
            case 4:
                updateOnlineCount();
                break;
        }
    }

    /**
     * Coalesces bursts of room events. For example, five enter/leave events within one second
     * queue a single runnable that sets the count once after the delay.
     */
    public void updateOnlineCount() {
        if (mOnlineCountUpdating)
            return;
        mOnlineCountUpdating = true;
        mHandler.postDelayed(mUpdateOnlineCount, 1000);
    }

    /**
     * Slides the overlay off-screen in 150 ms: the top bar moves up by its own height and the
     * fans-rank view moves left by its right edge. The active icon moves screenWidth - left to the
     * right in portrait, or left - screenWidth in landscape. For example, with screenWidth 1080
     * and left 980 that is +100 or -100.
     */
    private void hideViews() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator0 = ObjectAnimator
                .ofFloat(mTopBarView,
                        "translationY",
                        (float) -mTopBarView.getHeight());
        ObjectAnimator animator1 = ObjectAnimator
                .ofFloat(mFansRankView,
                        "translationX",
                        (float) -mFansRankView.getRight());

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mActiveView,
                "translationX",
                isLand() ? mActiveView.getLeft() - Util.screenWidth
                        : Util.screenWidth - mActiveView.getLeft());
        set.playTogether(animator0, animator1, animator2);
        set.setDuration(150);
        set.start();

    }

    /**
     * Animates all three translations back to 0, undoing hideViews from whatever offset they
     * reached.
     */
    private void showViews() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator0 = ObjectAnimator.ofFloat(mTopBarView,
                "translationY",
                0);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mFansRankView,
                "translationX",
                0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mActiveView,
                "translationX",
                0);

        set.playTogether(animator0, animator1, animator2);
        set.setDuration(150);
        set.start();

    }

    @Override
    public void onDestroy() {
        // Unregistered first so no event can reach the views while the rest of the teardown runs.
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacks(mUpdateOnlineCount);
        // Nulling the activity also makes any runnable that still runs return early.
        mBaseRoomActivity = null;
        TaskManager.getInstance().delTask(4120);
        TaskManager.getInstance().delTask(4134);

    }

    /**
     * Only the report click is handled; para is passed to the report dialog as the reported user's
     * id.
     */
    @Override
    public void onUserCardEvent(int event, long para) {
        // 1: report requested from the user card
        if (event == EVENT_REPORT_CLICK) {
            ReportUi.showReportOptionsDialog(para);
        }
    }
}

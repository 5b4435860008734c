/*
 * Plays a short video and shows its details, danmaku comments, follow and thumb-up controls,
 * sharing, a report menu and other videos by the same singer. The activity is launched through
 * start() with a video id, singer id and path. It validates them, starts playback through
 * VideoController and then requests the base info and the singer's other videos. Results arrive by
 * task id in onSuccess/onFaild, which fill the views and hand the duration and danmaku count to
 * DanmakuController. VideoController reports playback position to the DanmakuController so
 * comments follow playback. The activity's lifecycle callbacks are forwarded to both controllers,
 * which are released on destroy.
 */
package rc.letshow.ui.video;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.controller.FollowController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.FlowTextLayout;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.component.FlowLayout;
import rc.letshow.ui.component.OuterView;
import rc.letshow.ui.component.ScrollViewEx;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Response;
import rc.letshow.util.TimeUtil;
import rc.letshow.util.TipHelper;
import rc.letshow.util.UiUtils;
import rc.letshow.util.Util;

public class VideoActivity extends ParentActivity implements View.OnClickListener, DanmakuController.OnInputViewVisibleListener {

    /**
     * Packs the three extras under the same keys that onActivityCreate and onNewIntent read back.
     * Both ids must be positive and the path non-empty, or the receiving activity shows a data
     * error and finishes.
     */
    public static void start(Activity activity, String videoPath, int videoId, int singerId) {
        Bundle args = new Bundle();
        args.putInt("videoId", videoId);
        args.putInt("singerId", singerId);
        args.putString("path", videoPath);
        AppUtils.startActivity(activity, VideoActivity.class, args);
    }

    /**
     * Id of the video being shown. It is replaced in onNewIntent, so requests built later always
     * use the current video.
     */
    private int mVideoId;
    private int mSingerId;
    /**
     * Server response for the current video, null until task 4140 succeeds. Click handlers that
     * read it assume it has arrived.
     */
    private VideoInfo mVideoInfo;

    private FlowTextLayout boxDesc;
    /**
     * Blends the title bar background and icon tints between two end colours as the body scrolls.
     */
    private ArgbEvaluator colorEvaluator;
    private View boxTitle;
    private TextView tvTitle;
    /**
     * Opaque title bar colour reached when the body has scrolled one screen width or more.
     */
    private int titleBgColor;
    private ImageView ivRight;
    private ImageView ivBack;
    private ShareVideoFragment shareFragment;
    private Button btnFollow;
    private DanmakuController dmController;
    private VideoController videoController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setRootView(R.layout.act_video);
        // A missing intent leaves both ids at -1 and the path null, so the check below rejects it.
        addLoginLoadingView();
        Intent intent = getIntent();
        String videoPath = null;
        if (null != intent) {
            mVideoId = intent.getIntExtra("videoId", -1);
            mSingerId = intent.getIntExtra("singerId", -1);
            videoPath = intent.getStringExtra("path");
        }
        if (mVideoId <= 0 || mSingerId <= 0 || AppUtils.isEmpty(videoPath)) {
            TipHelper.showDataErrorTip();
            finish();
            return;
        }
        // Registered before any request is sent so a follow result (ShowEvent 2005) can reach
        // onEventMainThread. It is unregistered in onActivityDestroy.
        EventBus.getDefault().register(this);
        initView();

        dmController = new DanmakuController(this, mVideoId, getTaskTools());
        dmController.setInputViewVisibleListener(this);

        // Playback starts loading at once but only plays after base info arrives and startVideo
        // runs. This lets preparation overlap the network request.
        videoController = new VideoController(this);
        videoController.play(videoPath);
        // The danmaku controller receives playback positions from the video controller, so
        // comments are timed to the video.
        videoController.setVideoPositionListener(dmController);

        loadInfo();
        // Other videos are loaded only on first creation. A reused activity keeps the list it
        // already shows.
        loadOtherVideo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String videoPath = null;
        if (null != intent) {
            mVideoId = intent.getIntExtra("videoId", -1);
            mSingerId = intent.getIntExtra("singerId", -1);
            videoPath = intent.getStringExtra("path");
        }
        if (mVideoId <= 0 || mSingerId <= 0 || AppUtils.isEmpty(videoPath)) {
            TipHelper.showDataErrorTip();
            finish();
            return;
        }
        videoController.play(videoPath);
        videoController.scrollToTop();
        // Old comments are cleared and the new id set before loadInfo. startVideo then
        // reinitialises the danmaku box for the new video.
        dmController.clear();
        dmController.setVideoId(mVideoId);
        // The share fragment was created with the old video's name and singer, so it is removed.
        // The next share tap then builds one for the new video.
        if (shareFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(shareFragment).commitNowAllowingStateLoss();
            shareFragment = null;
        }
        loadInfo();
    }

    private void initView() {
        $(R.id.iv_back, this);
        $(R.id.tv_share, this);
        $(R.id.box_thumb, this);
        $(R.id.btn_send_dm, this);
        $(R.id.iv_title_right, this);
        boxDesc = (FlowTextLayout) $(R.id.box_desc);

        boxTitle = $(R.id.box_title);
        ivBack = (ImageView) $(R.id.iv_back);
        ivRight = (ImageView) $(R.id.iv_title_right);
        tvTitle = (TextView) $(R.id.tv_title_title);
        colorEvaluator = new ArgbEvaluator();
        titleBgColor = Color.parseColor("#fff7f7f4");

        ScrollViewEx viewScroll = (ScrollViewEx) $(R.id.box_scroll_body);
        viewScroll.setOnScrollChangeListener(new ScrollViewEx.OnScrollChangedListener() {
            float lastRatio = 0;

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Maps scroll offset to a ratio clamped to 0..1 over one screen width. With
                // screenWidth 1080 and t 540 the ratio is 0.5, giving a half-blended background,
                // grey icons and a title at alpha 0.5. At t 0 the ratio is 1: transparent bar,
                // white icons, hidden title.
                float ratio = Math.min(1, Math.max(0, 1 - t * 1.0f / Util.screenWidth));
                // Once past one screen width the ratio stays clamped at 0. Further scrolling then
                // repeats the same value, and this check skips the recolouring.
                if (lastRatio == ratio) {
                    return;
                }
                // The player's actions stay visible while the video is partly scrolled away. Only
                // at the very top are they scheduled to hide again.
                if (ratio < 1) {
                    videoController.showAction();
                } else {
                    videoController.delayToHideAction();
                }
                lastRatio = ratio;
                // ArgbEvaluator returns the start colour at fraction 0 and the end colour at 1.
                // Ratio 1 therefore gives colour 0 (fully transparent) and white icons, while
                // ratio 0 gives titleBgColor and black icons.
                boxTitle.setBackgroundColor((Integer) colorEvaluator.evaluate(ratio, titleBgColor, 0));
                ivBack.setColorFilter((Integer) colorEvaluator.evaluate(ratio, 0xFF000000, 0xFFFFFFFF));
                ivRight.setColorFilter((Integer) colorEvaluator.evaluate(ratio, 0xFF000000, 0xFFFFFFFF));
                tvTitle.setAlpha(1 - ratio);
            }
        });
    }

    private void loadOtherVideo() {
        // Asks for at most four videos by the current singer, starting at index 0.
        cmd("PSmallVideoPersonList").addParams("singerUid", mSingerId)
                .addParams("start", 0).addParams("len", 4).taskId(4136).get(this);
    }

    private void loadInfo() {
        // The viewer's own uid is sent with the video id, and the passed uid is cast to int.
        // showLoading and the true flag go to the request builder.
        cmd("PSmallVideoBaseInfo").showLoading().id(mVideoId).uid((int) UserInfoManager.getInstance().getMyInfo().getUid()).taskId(4140)
                .get(true, this);
    }

    @Override
    public void onFaild(int taskId, Response errInfo) {
        switch (taskId) {
            case 4136:
                gone(R.id.tv_other_video);
                gone(R.id.box_video_recom);
                break;
            // Without base info the screen has nothing to show, so the error message is shown and
            // the activity closes.
            case 4140:
                errInfo.showMessage();
                // Only the base info failure ends the screen. A failed recommendation list just
                // hides its section.
                finish();
                break;
            default:
                super.onFaild(taskId, errInfo);
                break;
        }
    }

    @Override
    public void onSuccess(int taskId, Response data) {
        switch (taskId) {
            case 4136:
                addVieo(data.getListFrom(VideoIndexInfo.class, "data.list"));
                break;
            case 4140:
                mVideoInfo = data.getBeanFromData(VideoInfo.class);
                // Views are filled before playback and danmaku start, because startVideo reads the
                // duration and danmaku count from mVideoInfo.
                bindData();
                startVideo();
                break;
        }
    }

    private void addVieo(List<VideoIndexInfo> list) {
        if (AppUtils.isEmpty(list)) {
            gone(R.id.tv_other_video);
            gone(R.id.box_video_recom);
            return;
        }
        FlowLayout layout = (FlowLayout) $(R.id.box_video_recom);
        // Clears any items already in the layout before the new cards are added.
        layout.removeAllViews();
        LayoutInflater lif = LayoutInflater.from(context);
        // Each card is half the screen width minus 4dp, so two fit per row. For example, 1080 px
        // at density 3 gives 540 - 12 = 528 px.
        android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(Util.screenWidth / 2 - Util.dip2px(context, 4), ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayImageOptions options = new DisplayImageOptions.Builder()//
                .showImageForEmptyUri(R.drawable.default_singer)//
                .showImageOnFail(R.drawable.default_singer)//
                .showImageOnLoading(R.drawable.default_singer).cacheInMemory(true)//
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)//
                .build();
        for (VideoIndexInfo videoInfo : list) {
            View view = lif.inflate(R.layout.item_video_idex, layout, false);
            ImageView ivFace = (ImageView) view.findViewById(R.id.iv_face);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration);
            TextView tvPlayNums = (TextView) view.findViewById(R.id.tv_play_nums);
            TextView tvDmNums = (TextView) view.findViewById(R.id.tv_dm_nums);

            ImageLoader.getInstance().displayImage(videoInfo.face, ivFace, options);
            tvName.setText(videoInfo.name);
            tvDmNums.setText(String.valueOf(videoInfo.dmNums));
            tvPlayNums.setText(String.valueOf(videoInfo.playNums));
            tvDuration.setText(TimeUtil.formatTimeMMSS(videoInfo.duration));
            // The item's data is kept on the view so the shared click listener can read it back
            // without capturing the loop variable.
            view.setTag(videoInfo);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoIndexInfo videoIndexInfo = (VideoIndexInfo) v.getTag();
                    // Launches this same activity for the tapped video. If the running instance is
                    // reused, the extras arrive in onNewIntent.
                    VideoActivity.start(context, videoIndexInfo.path, videoIndexInfo.id, videoIndexInfo.uid);
                }
            });
            layout.addView(view, lp);
        }
    }

    private void bindData() {
        // Title, plays, date, description and praise depend on the video block. If the server
        // omits it, those views keep their layout defaults.
        if (null != mVideoInfo.video) {
            updatePraise();
            tvTitle.setText(mVideoInfo.video.name);
            bind(R.id.tv_title, mVideoInfo.video.name);
            bind(R.id.tv_video_plays_and_date, getString(R.string.video_plays_date, mVideoInfo.video.playNums, TimeUtil.getTimePass(mVideoInfo.video.publicTime)));
            boxDesc.setText(mVideoInfo.video.desc);
            // The line count is read right after setText. The expand hint and its click handler
            // are attached only when the text runs past two lines.
            if (boxDesc.getLineCount() <= 2) {
                gone(R.id.tv_desc_more);
            } else {
                boxDesc.setOnClickListener(this);
                show(R.id.tv_desc_more);
            }
        }

        // Each label becomes a checkable text chip 29dp high with 18dp horizontal padding. The
        // colour state list lets the chip's text colour follow its state.
        if (AppUtils.isNotEmpty(mVideoInfo.labels)) {
            FlowLayout layout = (FlowLayout) $(R.id.box_video_tag);
            layout.setVisibility(View.VISIBLE);
            int padding = Util.dip2px(context, 18);
            android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dip2px(context, 29));
            for (VideoInfo.Label label : mVideoInfo.labels) {
                CheckedTextView cTxt = new CheckedTextView(context);
                cTxt.setLayoutParams(lp);
                cTxt.setBackgroundResource(R.drawable.bg_video_tag);
                cTxt.setTextColor(getResources().getColorStateList(R.color.video_tag_color));
                cTxt.setText(label.title);
                cTxt.setGravity(Gravity.CENTER);
                cTxt.setPadding(padding, 0, padding, 0);
                layout.addView(cTxt);
            }
        }

        if (null != mVideoInfo.singerInfo) {
            ((AvatarView) $(R.id.iv_avatar, this)).loadAvatar(mVideoInfo.singerInfo.face);
            bind(R.id.iv_rich_lv, UiUtils.getRichLvId(mVideoInfo.singerInfo.richLevel));
            bind(R.id.iv_vip_lv, UiUtils.getVipLvId(mVideoInfo.singerInfo.vipLevel));
            bind(R.id.tv_name, mVideoInfo.singerInfo.name);
            updateFollowState();
        }
    }

    private void updateFollowState() {
        // Looked up again on each call, with the activity as listener. onClick and
        // onEventMainThread use the stored reference.
        btnFollow = (Button) $(R.id.btn_follow, this);
        // A singer viewing their own video gets no follow button. Otherwise the button is disabled
        // and shows the followed text once isFan is 1.
        if (mSingerId == UserInfoManager.getInstance().getMyInfo().getUid()) {
            btnFollow.setVisibility(View.GONE);
        } else {
            if (mVideoInfo.singerInfo.isFan == 1) {
                btnFollow.setEnabled(false);
                btnFollow.setText(R.string.had_focus);
            } else {
                btnFollow.setEnabled(true);
                btnFollow.setText(getString(R.string.focus));
            }
        }

    }

    /**
     * Type 2005 carries the followed uid as a Long. A match marks the singer as followed, tells
     * the show plugin when present, and refreshes the button. Any other uid re-enables the button
     * that onClick disabled while the request was pending.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2005:
                long uid = (Long) event.data;
                if (uid == mSingerId) {
                    mVideoInfo.singerInfo.isFan = 1;
                    TipHelper.showShort(R.string.follow_singer_success);
                    ShowPlugin plugin = WidgetApp.getInstance().getShowPlugin();
                    if (plugin != null) {
                        plugin.updateFollow(mSingerId, true, false);
                    }
                    updateFollowState();
                } else {
                    btnFollow.setEnabled(true);
                }
                break;
        }
    }

    public void updatePraise() {
        TextView textview = (TextView) $(R.id.tv_thumb);
        TextView tvThumbNums = (TextView) $(R.id.tv_thumb_nums);
        ImageView ivThumb = (ImageView) $(R.id.iv_thumb);
        // The Chinese comment marks the already-thumbed-up branch. It gets a muted brown style
        // while the other state uses the orange accent, and the count text is the same in both.
        if (mVideoInfo.isThumbUp()) { // 已点赞
            ivThumb.setImageResource(R.drawable.ic_thumb_up_normal);
            textview.setTextColor(Color.parseColor("#776E5E"));
            textview.setText(R.string.thumb_uped);
            tvThumbNums.setTextColor(Color.parseColor("#776E5E"));
            tvThumbNums.setText(String.valueOf(mVideoInfo.getThumbUpNums()));
        } else {
            ivThumb.setImageResource(R.drawable.ic_thumb_up_click);
            textview.setTextColor(getResources().getColor(R.color.x_font_orange));
            textview.setText(R.string.thumb_up);
            tvThumbNums.setTextColor(getResources().getColor(R.color.x_font_orange));
            tvThumbNums.setText(String.valueOf(mVideoInfo.getThumbUpNums()));
        }
    }

    /**
     * Plays now if the player is ready. Otherwise it shows the loading state and sets a flag so
     * playback begins once preparation finishes.
     */
    public void startVideo() {
        if (videoController == null) {
            return;
        }
        if (videoController.isPrepared()) {
            videoController.start();
        } else {
            videoController.showLoading(true);
            videoController.setStartWhenPrepared(true);
        }
        // A video with no danmaku count skips the segment loader. Otherwise the box is sized from
        // duration and count and the first segment is fetched.
        if (mVideoInfo == null || mVideoInfo.video == null || mVideoInfo.video.dmNums <= 0) {
            dmController.noneDm();
        } else {
            dmController.initDanmakuBox(mVideoInfo.video.duration, mVideoInfo.video.dmNums);
            dmController.getNextSegmentDmData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.box_desc:
                // Toggles between two lines with the more hint and ten lines without it. This is
                // reachable only when bindData found more than two lines.
                if (boxDesc.getMaxLines() == 2) {
                    gone(R.id.tv_desc_more);
                    boxDesc.setMaxLines(10);
                } else {
                    show(R.id.tv_desc_more);
                    boxDesc.setMaxLines(2);
                }
                break;
            case R.id.box_thumb:
                // The thumb-up is applied locally at once: flag set, count increased and views
                // redrawn, before the request is sent. The isThumbUp guard lets each viewer add at
                // most one.
                if (!mVideoInfo.isThumbUp() && null != mVideoInfo.video) {
                    mVideoInfo.video.is_praise = 1;
                    mVideoInfo.video.praise_count++;
                    updatePraise();
                    cmd("PSmallVideoUpdatePraise").id(mVideoId).addParams("status", 1).addTokenInfo().taskId(4141)
                            .get(null);
                }
                break;
            case R.id.btn_follow:
                // The button is disabled while the follow request runs. A duplicate tap cannot
                // send it twice, and onEventMainThread later settles the final state.
                if (mVideoInfo.singerInfo.isFan == 0) {
                    new FollowController(this).followSinger(mSingerId);
                    btnFollow.setEnabled(false);
                }
                break;
            case R.id.btn_send_dm:
                sendDm();
                break;
            case R.id.iv_avatar:
                IntentHelper.startUserInfoActivity(mSingerId, mVideoInfo.singerInfo.name);
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_title_right:
                showReportMenu();
                break;
            case R.id.tv_share:
                // Sharing needs the singer and video details, so it does nothing until base info
                // has loaded with both blocks present.
                if (mVideoInfo == null || mVideoInfo.singerInfo == null || mVideoInfo.video == null) {
                    return;
                }
                if (shareFragment == null) {
                    // The fragment is created once per video, added hidden over the whole content
                    // area and committed immediately. setOuterView can then be called and
                    // showFragment reveals it.
                    shareFragment = ShareVideoFragment.create(mVideoId, mSingerId, mVideoInfo.singerInfo.face, mVideoInfo.singerInfo.name,
                            mVideoInfo.video.name);
                    getSupportFragmentManager().beginTransaction()//
                            .add(android.R.id.content, shareFragment, null)//
                            .hide(shareFragment)//
                            .commitNowAllowingStateLoss();
                    shareFragment.setOuterView((OuterView) $(R.id.outview));
                }
                shareFragment.showFragment();
                break;
        }
    }

    private void showReportMenu() {
        // A full-screen popup whose half-transparent background dims the page. Tapping anywhere
        // outside the report button dismisses it.
        final PopupWindow dialog = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_video_menu, this.contentView, false);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The success tip is shown right after the request is sent, without waiting for a
                // server reply.
                cmd("PSmallVideoReport").id(mVideoId).addTokenInfo().taskId(4139).get(null);
                TipHelper.showShort(R.string.report_result_success);
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);
        dialog.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.half_transparency)));
        // Focusable and outside-touchable let back presses and outside taps close the popup.
        dialog.setFocusable(true);
        dialog.setOutsideTouchable(true);
        dialog.update();
        dialog.setAnimationStyle(R.style.alpha_animation);
        dialog.showAtLocation((View) $(R.id.outview), Gravity.BOTTOM, 0, 0);
    }

    private void sendDm() {
        String comment = dmController.getInputComment();
        // The video position is in milliseconds and is sent in whole seconds. At 83500 ms the
        // comment is stamped at 83.
        int showTime = videoController.getVideoView().getCurrentPosition() / 1000;
        cmd("PAddSmallVideoComment").id(mVideoId).addParams("show_time", showTime).addParams("content", comment).addTokenInfo()
                .taskId(4143).get(null);
        // The comment is shown locally right away instead of waiting for the server. The input
        // panel is then closed, which through the visibility listener resumes playback.
        dmController.addDm(showTime, comment);
        dmController.hideInputPanel();
    }

    @Override
    public void onInpitViewVisibleChange(boolean visible) {
        if (videoController == null) {
            return;
        }
        if (visible) {
            videoController.pause();
        } else {
            videoController.resume();
        }
    }

    @Override
    protected void onActivityPause() {
        super.onActivityPause();
        // Pause, stop and restart are passed straight through so the player follows the activity's
        // visibility.
        videoController.pause();
    }

    @Override
    protected void onActivityStop() {
        super.onActivityStop();
        videoController.stop();
    }

    @Override
    protected void onActivityRestart() {
        super.onActivityRestart();
        videoController.restart();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (videoController != null) {
            videoController.onUserInteraction();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is offered first to the danmaku input, then to the video controller, then to the
        // share fragment. The first that consumes it stops the chain, and only if none does is the
        // activity closed.
        if (dmController != null && dmController.onBackPress()) {
            return;
        }
        if (videoController != null && videoController.onBackPress()) {
            return;
        }
        if (shareFragment != null && shareFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the audio service is obtained from the application context
        // rather than this activity. The audio service object then does not keep a reference to
        // the activity. All other services resolve normally.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                } else {
                    return super.getSystemService(name);
                }
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        // Each controller is released and then nulled. The null checks in startVideo,
        // onUserInteraction, onBackPressed and the input listener then turn late calls into
        // no-ops.
        EventBus.getDefault().unregister(this);
        if (dmController != null) {
            dmController.gc();
            dmController = null;
        }
        if (null != videoController) {
            videoController.gc();
            videoController = null;
        }
        super.onActivityDestroy();
    }
}

/*
 * Drives the danmaku overlay of a video page: it shows comments as playback crosses each second,
 * loads them from the server in 60-second ranges, and runs the input box where the user types new
 * ones. Fetched comments go through onSuccess into a DanmakuBox. onVideoPositionChanged pulls the
 * current second's entries from it, marks them sent and adds views to the DanmakuView. It then
 * decides whether to fetch another range, using nextNeedRqTimeStart and the ranges in
 * loadedSegments. Nothing is shown until the box exists, created by initDanmakuBox, noneDm, addDm
 * or the first reply.
 */
package rc.letshow.ui.video;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.DanmakuView;
import rc.letshow.ui.im.controller.EmojiController;
import rc.letshow.ui.im.utils.TextUtils;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Response;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TaskTools;
import rc.letshow.util.Util;

public class DanmakuController implements View.OnClickListener, VideoController.OnVideoPositionListener, TaskTools.OnResponseHandler {
    private final static String TAG = DanmakuController.class.getSimpleName();
    /**
     * Length in seconds of each comment range requested from the server.
     */
    public static final int GET_DM_TIME_GAP = 60;
    private DanmakuView danmakuView;
    private BaseActivity context;
    private View boxInput;
    private View boxEmoji;
    private EmojiController emojiCtr;
    /**
     * Second last handled by onVideoPositionChanged; -1 means none since the last reset.
     */
    private int lastShowTime = -1;
    private DanmakuBox dmDatas;
    private int faceW = Util.dip2px(AppApplication.getContext(), 24);
    private int faceH = Util.dip2px(AppApplication.getContext(), 20);
    private TaskTools mTaskTools;
    /**
     * Half-open second ranges [startTime, endTime) already requested, kept ascending by start. A
     * range is recorded when its request is sent.
     */
    private List<DmLoadedSegment> loadedSegments = new ArrayList<>();
    private int mVideoId = 0;
    /**
     * Start second of the next range getNextSegmentDmData will request.
     */
    private int nextNeedRqTimeStart = 0;
    private int myUid;
    private OnInputViewVisibleListener inputViewListener;

    public DanmakuController(BaseActivity context, int videoId, TaskTools taskTools) {
        this.context = context;
        this.mTaskTools = taskTools;
        this.mVideoId = videoId;
        myUid = (int) UserInfoManager.getInstance().getMyInfo().getUid();

        initInputView();
        initDmView();
    }

    private void initDmView() {
        context.$(R.id.btn_dm, this);
        danmakuView = (DanmakuView) context.$(R.id.dv_message);
        danmakuView.setRowHeightNeedUpdate(false);
    }

    private void initInputView() {
        context.$(R.id.btn_input, this);
        boxInput = context.$(R.id.box_input, this);
        boxEmoji = boxInput.findViewById(R.id.emoji_layout);
        emojiCtr = new EmojiController(context, boxInput, boxEmoji) {
            @Override
            public void onSoftKeyboardClosed() {
                // Closing the keyboard without switching to the emoji panel hides the whole input
                // box, as a back press does.
                if (!emojiCtr.mShouldShowEmojiView) {
                    boxInput.setVisibility(View.GONE);
                    boxEmoji.setVisibility(View.INVISIBLE);
                    if (inputViewListener != null) {
                        inputViewListener.onInpitViewVisibleChange(false);
                        danmakuView.resume();
                    }
                } else {
                    super.onSoftKeyboardClosed();
                }
            }
        };
        final Button btnSendDm = (Button) context.$(R.id.btn_send_dm);
        final EditText inputEdit = emojiCtr.getInputEdit();
        inputEdit.setMaxLines(1);
        inputEdit.addTextChangedListener(new BaseTextWatcher() {

            int befoteStart;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.befoteStart = start;
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if (!btnSendDm.isEnabled()) {
                        btnSendDm.setEnabled(true);
                    }
                    // Length is measured after StringUtils.cutSmile. Over 30, everything from the
                    // edit start to the end is deleted: 28 characters plus 5 pasted at the end
                    // gives 33, so the 5 are removed.
                    if (StringUtils.cutSmile(s.toString()).length() > 30) {
                        s.delete(befoteStart, s.length());
                    }
                } else {
                    btnSendDm.setEnabled(false);
                }
            }
        });
    }

    /**
     * Returns the typed text and empties the field, so each comment is taken once.
     */
    public String getInputComment() {
        String ret = emojiCtr.getInputEdit().getText().toString();
        emojiCtr.getInputEdit().setText("");
        return ret;
    }

    /**
     * For a video without comments: an empty list store is created if none exists, and everything
     * below Integer.MAX_VALUE is marked loaded. hasLoaded then holds for every non-negative
     * second, so playback never triggers a fetch.
     */
    public void noneDm() {
        initDanmakuBox(0, 0);
        nextNeedRqTimeStart = Integer.MAX_VALUE;
        DmLoadedSegment segment = new DmLoadedSegment();
        segment.startTime = 0;
        segment.endTime = Integer.MAX_VALUE;
        loadedSegments.clear();
        loadedSegments.add(segment);
    }

    public void getAllDmData(int videoSeconds) {
        // Rounds up to the smallest multiple of 60 above videoSeconds + 1. For 100 seconds, 161 /
        // 60 = 2, giving 120; 59 also gives 120, while 58 gives 60. The first request covers [0,
        // that value), and that range becomes the only loaded one.
        nextNeedRqTimeStart = (((videoSeconds + 1) + GET_DM_TIME_GAP) / GET_DM_TIME_GAP) * GET_DM_TIME_GAP;
        mTaskTools.cmd("PGetSmallVideoCommentList")
                .id(mVideoId)
                .addParams("start_show_time", 0)
                .addParams("end_show_time", nextNeedRqTimeStart)
                .taskId(4142)
                .get(this);
        DmLoadedSegment segment = new DmLoadedSegment();
        segment.startTime = 0;
        segment.endTime = nextNeedRqTimeStart;
        loadedSegments.clear();
        loadedSegments.add(segment);
    }

    /**
     * Requests [nextNeedRqTimeStart, +60) with up to three retries and advances the pointer. A
     * range ending at the new start is extended in place; otherwise a new one is inserted and the
     * list re-sorted. Ranges are not merged with a following one, which hasLoaded tolerates
     * because it checks each.
     */
    public void getNextSegmentDmData() {
        int startTime = nextNeedRqTimeStart;
        int endTime = nextNeedRqTimeStart + GET_DM_TIME_GAP;
        LogUtil.d(TAG, "getNextSegmentDmData start: %d, end: %d", startTime, endTime);
        mTaskTools.cmd("PGetSmallVideoCommentList")
                .id(mVideoId)
                .addParams("start_show_time", startTime)
                .addParams("end_show_time", endTime)
                .taskId(4142)
                .retry(3)
                .get(this);
        nextNeedRqTimeStart = endTime;

        boolean find = false;
        for (DmLoadedSegment segment : loadedSegments) {
            if (startTime == segment.endTime) {
                find = true;
                segment.endTime = endTime;
                break;
            }
        }

        if (!find) {
            DmLoadedSegment segment = new DmLoadedSegment();
            segment.startTime = startTime;
            segment.endTime = endTime;
            loadedSegments.add(segment);
            Collections.sort(loadedSegments);
        }
    }

    /**
     * Only the first call builds the box, so its store type is fixed by the sizes first seen.
     * Later calls, including those after clear, keep it.
     */
    public void initDanmakuBox(int videoSeconds, int totalCount) {
        if (dmDatas == null) {
            dmDatas = new DanmakuBox(videoSeconds, totalCount);
        }
    }

    /**
     * Negative seconds count as loaded, so they never cause a fetch.
     */
    public boolean hasLoaded(int time) {
        if (time < 0)
            return true;

        for (DmLoadedSegment segment : loadedSegments) {
            // 假设时间点处于 startTime(含) ~ endTime(不含)之间都已加载
            if (time >= segment.startTime && time < segment.endTime) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onSuccess(int taskId, Response json) {
        // A reply that arrives while no box exists creates one with secondCount 0, which picks the
        // list store.
        List<DanmakuInfo> dms = json.getListFrom(DanmakuInfo.class, "data.list");
        if (dmDatas == null) {
            initDanmakuBox(0, dms.size());
        }

        if (AppUtils.isNotEmpty(dms)) {
            for (DanmakuInfo dm : dms) {
                dmDatas.addDm(dm);
            }
            // Re-sorting after each batch keeps the list store valid for its binary search.
            dmDatas.sort();
        }
    }

    @Override
    public void onFaild(int taskId, Response json) {

    }

    public void addDm(int showTime, String text) {
        if (dmDatas == null) {
            initDanmakuBox(0, 0);
        }
        // The user's own comment is shown at once and stored already marked sent, so it is not
        // shown again when playback reaches that second.
        DanmakuInfo dm = new DanmakuInfo();
        dm.content = text;
        dm.show_time = showTime;
        dm.uid = myUid;
        dm.isSended = true;
        dm.create_at = System.currentTimeMillis() / 1000;
        danmakuView.addText(createDmItem(dm.content, true));
        dmDatas.addDm(dm);
        dmDatas.sort();
        LogUtil.d(TAG, "addDm time: %d, text: %s", showTime, text);
    }

    @Override
    public void onVideoPositionChanged(int progress, int currMillis, int totalMillis) {
        if (dmDatas == null || danmakuView == null || danmakuView.isClose()) {
            return;
        }
        if (progress < 0 || progress > 100) {
            return;
        }
        int showTime = currMillis / 1000;
        boolean needRequest = false;
        // Each second is handled once. A lastShowTime of 0 is not matched here, but the isSended
        // flags keep second 0's comments from repeating.
        if (lastShowTime > 0 && showTime == lastShowTime) {
            return;
        } else if (showTime < lastShowTime - 10 || showTime > lastShowTime + 10) {
            // seek: a jump of more than 10 seconds
            int segment1 = showTime / GET_DM_TIME_GAP * GET_DM_TIME_GAP;
            int segment2 = lastShowTime / GET_DM_TIME_GAP * GET_DM_TIME_GAP;
            LogUtil.i(TAG, "ForwardOrBackward segment1: %d, segment2: %d", segment1, segment2);
            // A jump needs a fetch only when it crosses into another 60-second segment. From 30 to
            // 95 gives segments 0 and 60, so it does; from 65 to 80 both are 60, so it does not.
            // After a reset, lastShowTime -1 makes any second above 9 a jump, compared against
            // segment 0.
            if (segment1 != segment2) {
                needRequest = true;
            }
            // Seeking backwards clears every sent flag so comments already passed show again.
            if (showTime < lastShowTime) {
                reset();
            }
        }

        List<DanmakuInfo> dms = dmDatas.getDmInfos(showTime);
        lastShowTime = showTime;
        if (AppUtils.isNotEmpty(dms)) {
            // Entries are marked sent as they are added to the view; the loop stops at the first
            // one already marked.
            for (DanmakuInfo dm : dms) {
                if (dm.isSended) {
                    break;
                }
                dm.isSended = true;
                danmakuView.addText(createDmItem(dm.content, dm.uid == myUid));
            }
        }

        if (needRequest) {
            LogUtil.i(TAG, "ForwardOrBackward time: %d", showTime);
            // The range is checked at its midpoint. For second 95 the segment is 60 and second 90
            // is tested: if it is unloaded, [60, 120) is requested; otherwise the pointer moves
            // past it to 120.
            int segment = showTime / GET_DM_TIME_GAP * GET_DM_TIME_GAP;
            int nextSegment = segment + GET_DM_TIME_GAP;
            nextNeedRqTimeStart = segment;
            if (!hasLoaded(segment + GET_DM_TIME_GAP / 2)) {
                LogUtil.i(TAG, "showTime1: %d", showTime);
                getNextSegmentDmData();
            } else {
                nextNeedRqTimeStart = nextSegment;
            }
        } else if (showTime >= nextNeedRqTimeStart - GET_DM_TIME_GAP / 2) {
            // Prefetch starts 30 seconds before the pointer and checks one segment ahead. With the
            // pointer at 120, second 90 tests 150 and requests [120, 180) if that is unloaded;
            // otherwise the pointer moves on by 60 without a request.
            if (!hasLoaded(showTime + GET_DM_TIME_GAP)) {
                LogUtil.i(TAG, "showTime2: %d", showTime);
                getNextSegmentDmData();
            } else {
                nextNeedRqTimeStart += GET_DM_TIME_GAP;
            }
        }
        // Reaching the exact end resets the sent flags so a replay shows the comments again.
        if (currMillis == totalMillis) {
            reset();
        }
    }

    /**
     * Row height is faceH, and emoji in the text render at faceW by faceH; the user's own comments
     * get a distinct background.
     */
    private View createDmItem(String text, boolean isMyDm) {
        TextView dmView = new TextView(context);
        dmView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, faceH));
        dmView.setText(TextUtils.getInstance().translate(text, faceW, faceH, true));
        dmView.setTextSize(16);
        dmView.setGravity(Gravity.CENTER_VERTICAL);
        dmView.setTextColor(Color.WHITE);
        dmView.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        dmView.setTypeface(Typeface.DEFAULT_BOLD);
        if (isMyDm) {
            dmView.setBackgroundResource(R.drawable.bg_dm_me);
        }
        return dmView;
    }

    public void reset() {
        LogUtil.d(TAG, "reset");
        lastShowTime = -1;
        if (dmDatas == null) {
            return;
        }
        dmDatas.resetSendState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dm:
                CheckedTextView chk = (CheckedTextView) v;
                chk.setChecked(!chk.isChecked());
                if (chk.isChecked()) {
                    danmakuView.open();
                } else {
                    danmakuView.close();
                }
                break;
            case R.id.box_input:
                emojiCtr.hideInputPanel();
                boxInput.setVisibility(View.GONE);
                boxEmoji.setVisibility(View.INVISIBLE);
                if (inputViewListener != null) {
                    inputViewListener.onInpitViewVisibleChange(false);
                    danmakuView.resume();
                }
                break;
            case R.id.btn_input: {
                boxInput.setVisibility(View.VISIBLE);
                emojiCtr.showInputPanel();
                // The danmaku view is paused while input is open and resumed when it closes, but
                // only when a listener is set.
                if (inputViewListener != null) {
                    inputViewListener.onInpitViewVisibleChange(true);
                    danmakuView.pause();
                }
            }
            break;
        }
    }


    public void hideInputPanel() {
        this.onBackPress();
    }

    /**
     * Returns true when it closed an open input box, so the caller can consume the back press.
     */
    public boolean onBackPress() {
        if (emojiCtr != null && boxInput.getVisibility() != View.GONE) {
            emojiCtr.hideInputPanel();
            boxInput.setVisibility(View.GONE);
            boxEmoji.setVisibility(View.INVISIBLE);
            if (inputViewListener != null) {
                inputViewListener.onInpitViewVisibleChange(false);
                danmakuView.resume();
            }
            return true;
        }
        return false;
    }

    /**
     * Releases the emoji controller and view; with danmakuView null, onVideoPositionChanged
     * returns early from then on.
     */
    public void gc() {
        if (emojiCtr != null) {
            emojiCtr.gc();
            emojiCtr = null;
        }
        if (danmakuView != null) {
            danmakuView.gc();
            danmakuView = null;
        }
        if (dmDatas != null) {
            dmDatas.clear();
        }
    }

    public void setVideoId(int videoId) {
        mVideoId = videoId;
    }

    /**
     * Empties the stored comments and loaded ranges and restarts requests from second 0. The box
     * object and its store type are kept.
     */
    public void clear() {
        nextNeedRqTimeStart = 0;
        if (dmDatas != null) {
            dmDatas.clear();
        }
        loadedSegments.clear();
        danmakuView.clear();
    }

    public DanmakuController setInputViewVisibleListener(OnInputViewVisibleListener listener) {
        this.inputViewListener = listener;
        return this;
    }

    public class DmLoadedSegment implements Comparable<DmLoadedSegment> {
        int startTime;
        int endTime;

        @Override
        public int compareTo(@NonNull DmLoadedSegment o) {
            return startTime - o.startTime;
        }

        @Override
        public String toString() {
            return startTime + " ~ " + endTime;
        }
    }

    /**
     * Told true when the input box opens and false when it closes.
     */
    public interface OnInputViewVisibleListener {
        void onInpitViewVisibleChange(boolean visible);
    }
}

/*
 * Drives the live-room activity entry icon. On create it requests the activity entries for the
 * current on-mic singer. A nested helper then loads each entry's image, keeps a carousel list and,
 * when there is more than one entry, flips the icon to the next entry every five seconds with a
 * half-turn rotation. Ranks arrive on the event bus, either as a full array (type 2105) or as
 * single changes (type 2106). They are kept in activeRankList and drawn onto the image of any
 * entry with a positive id. The outer class and the helper share activeInfoList, activeRankList
 * and the icon's tag. onDestroy unregisters from the bus and nulls mBaseRoomActivity, which the
 * callbacks check before doing any work.
 */
package rc.letshow.ui.liveroom.base;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.ImageUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TagImageLoadingListener;
import rc.letshow.util.UiUtils;
import rc.letshow.util.Util;

/**
 * 直播间活动入口控制逻辑
 */
public class ActivityViewController extends SimpleBaseRoomHandler implements View.OnClickListener {

    private static final String TAG = "ActivityViewController";
    /**
     * The icon's tag holds the ActiveInfo currently shown. onClick, the flip animation and
     * refreshRank all read it.
     */
    private ImageView mActiveView;

    /**
     * Entries from the last successful response, cleared and refilled on each success. An id above
     * 0 marks an activity that shows a rank; other entries show their plain image.
     */
    private List<ActiveInfo> activeInfoList = new ArrayList<>();
    /**
     * Known ranks, one per id. Because ActiveRank.equals compares only id, indexOf finds the
     * stored entry whatever its rank value.
     */
    private List<ActiveRank> activeRankList = new ArrayList<>();
    /**
     * Created only when a response yields at least one entry and stays null otherwise, so the
     * lifecycle methods and the rank handlers check it first.
     */
    private ActivityViewController.RefreshActiveHelper mRefreshActiveHelper;

    @Override
    public void onCreate(BaseRoomActivity baseRoomActivity) {
        super.onCreate(baseRoomActivity);
        mBaseRoomActivity = baseRoomActivity;
        mActiveView = (ImageView) mBaseRoomActivity.$(R.id.iv_active);
        mActiveView.setOnClickListener(this);
        // Registering is what lets onEventMainThread receive rank events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        tryToGetActivitiesInfos();
    }

    /**
     * Parameters are appended to a query string, the token tail is added, and the whole query is
     * base64 encoded before being appended to the base URL. Task id 4100 is reused in onDestroy to
     * delete the task.
     */
    private void tryToGetActivitiesInfos() {
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetActEnterInfo");
        param = HttpUtil.addParam(param, "uid_onmic", String.valueOf(AppData.getInstance().getShowData().getSingerUid()));
        param = HttpUtil.addUrlTokenTail(param);
        param = HttpUtil.base64Encode(param);
        String url = URL_API.BASE + param;
        HttpJsonTask task = new HttpJsonTask(4100, url);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int result, JSONObject json) {
                // mBaseRoomActivity is nulled in onDestroy, so a response that arrives after
                // destruction is ignored.
                if (mBaseRoomActivity == null) {
                    return;
                }
                Response response = new Response(json);
                LogUtil.d(TAG, "PGetActEnterInfo_response: %s", response.result);
                if (response.isSuccess()) {
                    activeInfoList.clear();
                    // Prefers the "data.list" array. If that is missing or empty, it falls back to
                    // the single "data.info" object, so either response shape yields entries.
                    List<ActiveInfo> tempList = response.getListFrom(ActiveInfo.class, "data.list");
                    if (tempList != null && tempList.size() > 0) {
                        activeInfoList.addAll(tempList);
                    } else {
                        ActiveInfo info = response.getBeanFrom(ActiveInfo.class, "data.info");
                        if (info != null) {
                            activeInfoList.add(info);
                        }
                    }

                    if (activeInfoList.size() > 0) {
                        // The helper's constructor starts loading every entry's image right away,
                        // so the list must be filled before this line.
                        mRefreshActiveHelper = new RefreshActiveHelper();
                    }

                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onResume() {
        if (mRefreshActiveHelper != null) {
            // Restarts the delayed switch only when there is more than one entry; see isLoop.
            mRefreshActiveHelper.resume();
        }
    }

    @Override
    public void onPause() {
        if (mRefreshActiveHelper != null) {
            mRefreshActiveHelper.pause();
        }
    }

    @Override
    public void onDestroy() {
        activeInfoList.clear();
        if (mRefreshActiveHelper != null) {
            // Removes pending switch messages and ends the flip animation. Image retries still
            // queued do nothing afterwards, because loadImage returns once mBaseRoomActivity is
            // null.
            mRefreshActiveHelper.gc();
        }
        TaskManager.getInstance().delTask(4100);
        EventBus.getDefault().unregister(this);
        mBaseRoomActivity = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_active: {
                // The helper sets the tag only after an image has loaded and been shown. Until
                // then a click does nothing. A needToken of 1 asks openWeb to attach the token.
                if (v.getTag() != null && v.getTag() instanceof ActiveInfo) {
                    ActiveInfo info = (ActiveInfo) v.getTag();
                    AppUtils.openWeb(info.url, null, info.needToken == 1, true);
                }
            }
            break;
        }
    }

    /**
     * EventBus calls this on the main thread because of the method's name. The casts expect a
     * JSONArray for type 2105 and a JSONObject for type 2106.
     */
    public void onEventMainThread(ShowEvent showEvent) {
        switch (showEvent.type) {
            case 2105: {
                JSONArray array = (JSONArray) showEvent.data;
                activeRanksInit(array);
            }
            break;
            case 2106: {
                JSONObject json = (JSONObject) showEvent.data;
                activeRankChange(json);
            }
            break;
            default:
                break;
        }
    }

    private void activeRanksInit(JSONArray array) {
        if (array == null) {
            return;
        }
        try {
            int size = array.length();

            // Merges each item into activeRankList. If an item fails to parse, the exception ends
            // the loop, and the items already merged are kept.
            for (int i = 0; i < size; i++) {
                JSONObject json = array.getJSONObject(i);
                ActiveRank rank = new ActiveRank();
                rank.id = json.optInt("id", 0);
                rank.rank = json.optInt("rank", 0);
                int index = activeRankList.indexOf(rank);
                if (index != -1) {
                    activeRankList.get(index).rank = rank.rank;
                } else {
                    activeRankList.add(rank);
                }
                if (mRefreshActiveHelper != null) {
                    // A newly ranked activity whose image has already loaded joins the carousel
                    // here.
                    mRefreshActiveHelper.addRankLoopIfNeed(rank);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void activeRankChange(JSONObject json) {
        if (json == null) {
            return;
        }
        ActiveRank rank = new ActiveRank();
        rank.id = json.optInt("id", 0);
        rank.rank = json.optInt("rank", 0);
        // 活动排名查找
        int index = activeRankList.indexOf(rank);
        if (index != -1) {
            ActiveRank temp = activeRankList.get(index);
            // A notice is posted only when a known positive rank improves. Stored 5 and new 3
            // posts EventData 2107 with the id and formatted text. Stored 0, or stored 5 and new
            // 7, posts nothing. The stored rank is updated in every case.
            if (temp.rank > 0 && rank.rank < temp.rank) {
                String title = json.optString("title", "");
                // onDestroy unregisters before it nulls mBaseRoomActivity, so events stop arriving
                // before the reference is cleared.
                String content = mBaseRoomActivity.getString(R.string.active_rank_msg, title, Integer.valueOf(rank.rank));
                EventData data = new EventData(2107, Integer.valueOf(rank.id), content);
                EventBus.getDefault().post(data);
            }
            temp.rank = rank.rank;
        } else {
            // 新添加进来的活动
            activeRankList.add(rank);
        }

        // 刷新view
        if (mRefreshActiveHelper != null) {
            // Redraws the icon if it shows this activity, and adds the activity to the carousel if
            // needed.
            mRefreshActiveHelper.refreshRank(rank);
        }
    }

    /**
     * For an unknown id it returns a fresh rank of 0 rather than null, so callers can read .rank
     * directly. A rank of 0 renders as "--".
     */
    private ActiveRank findActiveRankById(int id) {
        for (ActiveRank rank : activeRankList) {
            if (rank.id == id) {
                return rank;
            }
        }
        return new ActiveRank();
    }

    private ActiveInfo findActiveInfoById(int id) {
        // Ids of 0 or less never match, so the result is null for plain entries.
        if (id > 0) {
            for (ActiveInfo info : activeInfoList) {
                if (info.id == id) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public void onExitRoom() {
    }

    /**
     * left, top, right and bottom give the text area in the source image's pixels. textRect is
     * that area scaled to the icon size, and bitmap is the scaled image; both are filled once the
     * image loads.
     */
    public static class ActiveInfo {
        public int id;
        public String img;
        public String url;
        public int needToken;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public Rect textRect;
        public Bitmap bitmap;

        public ActiveInfo() {
            id = 0;
        }
    }

    /**
     * Equality uses id only, which List.indexOf relies on for lookups and merges.
     */
    private static class ActiveRank {
        public int id;
        public int rank;

        public ActiveRank() {
            id = 0;
            rank = 0;
        }

        @Override
        public boolean equals(Object o) {
            if ((o != null) && (o instanceof ActiveRank)) {
                return (((ActiveRank) o).id == id);
            }
            return false;
        }

    }

    /**
     * Owns the carousel: which loaded entries rotate (loopList), the five-second switch timer and
     * the flip animation.
     */
    private class RefreshActiveHelper implements ValueAnimator.AnimatorUpdateListener {

        private static final int EVENT_LOAD_IMAGE = 1;
        private static final int EVENT_SHOW_NEXT = 2;
        private static final int REFRESH_ACTIVE_DELAY = 5000;

        /**
         * Index in loopList of the entry to show on the next flip.
         */
        private int curActiveIndex = 0;
        private List<ActiveInfo> loopList = new ArrayList<>();
        /**
         * true once the current flip has swapped the image. showNext sets it to false, and the
         * next flip's second half sets it back after the swap.
         */
        private boolean consumeFlag = true;
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RefreshActiveHelper.EVENT_LOAD_IMAGE: {
                        ActiveInfo info = (ActiveInfo) msg.obj;
                        loadImage(info);
                    }
                    break;
                    case RefreshActiveHelper.EVENT_SHOW_NEXT: {
                        showNext();
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        private ImageSize targetSize;
        private ValueAnimator refreshAnim;
        private DisplayImageOptions options;
        private String rankFormat;

        public RefreshActiveHelper() {
            rankFormat = mBaseRoomActivity.getString(R.string.active_rank);
            // Images are scaled to a 42 dp square. The text rectangle is mapped into the same
            // square.
            int size = Util.dip2px(mBaseRoomActivity, 42.0F);
            targetSize = new ImageSize(size, size);
            options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
            if (activeInfoList != null && activeInfoList.size() > 1) {
                // The animator exists only with more than one entry. showNext starts it only when
                // loopList has more than one item.
                refreshAnim = ValueAnimator.ofFloat(0f, 180f);
                refreshAnim.setTarget(mActiveView);
                refreshAnim.addUpdateListener(this);
                refreshAnim.setDuration(500);
            }

            if (activeInfoList != null) {
                for (ActiveInfo info : activeInfoList) {
                    loadImage(info);
                }
            }
        }

        public void gc() {
            handler.removeMessages(EVENT_SHOW_NEXT);
            if (refreshAnim != null) {
                refreshAnim.end();
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            // The animation runs from 0 to 180 over 500 ms. The first half turns the old image
            // from 0 to 90 degrees; the second half sets value minus 180, from -90 back to 0, so
            // the new image turns in. consumeFlag limits the swap to the first frame at or past
            // 90.
            if (value >= 90f) {
                mActiveView.setRotationY(value - 180f);
                if (!consumeFlag) {
                    // 更換活動圖片
                    ActiveInfo info = (ActiveInfo) mActiveView.getTag();
                    ActiveInfo temp = loopList.get(curActiveIndex);
                    // Skips ahead if the entry at curActiveIndex is already shown, matched by img
                    // and url. For example, with three items and index 1 already on screen, the
                    // index moves to 2.
                    if (info != null && info.img.equals(temp.img) && info.url.equals(temp.url)) {
                        curActiveIndex = (curActiveIndex + 1) % loopList.size();
                        temp = loopList.get(curActiveIndex);
                    }
                    LogUtil.d(TAG, "onAnimationUpdate:" + curActiveIndex + ",info:" + temp.url);
                    info = temp;
                    mActiveView.setTag(info);


                    // Activities get their image redrawn with the rank text; other entries show
                    // the plain scaled bitmap.
                    if (info.id > 0) { // 对于活动需要判断显示排名
                        ActiveRank rank = findActiveRankById(info.id);
                        mActiveView.setImageBitmap(getActiveRankBitmap(info, rank));
                    } else {
                        mActiveView.setImageBitmap(info.bitmap);
                    }
                    consumeFlag = true;
                }
            } else {
                mActiveView.setRotationY(value);
            }
        }

        private void showNext() {
            if (loopList.size() > 1) {
                //如果上个动画已经切换过图片，则刷新 index，否则不刷新
                curActiveIndex = consumeFlag ? (curActiveIndex + 1) % loopList.size() : curActiveIndex;
                LogUtil.d(TAG, "showNext:" + curActiveIndex);
                consumeFlag = false;
                refreshAnim.start();
            }
            // Reschedules on every tick, so the timer keeps running while activeInfoList has more
            // than one entry, even if loopList has fewer.
            loop();
        }

        /**
         * 刷新排名
         */
        public void refreshRank(ActiveRank rank) {
            ActiveInfo info = (ActiveInfo) mActiveView.getTag();
            // Redraws only when the shown entry is this activity.
            if ((info != null) && (info.id > 0) && (info.id == rank.id)) {
                mActiveView.setImageBitmap(getActiveRankBitmap(info, rank));
            }
            addRankLoopIfNeed(rank);
        }


        /**
         * 活动图片已加载且不在轮播中时加入轮播列表
         */
        public void addRankLoopIfNeed(ActiveRank rank) {
            // Only activities are added here, and only once their image has loaded. If the image
            // is not loaded yet, onLoadingComplete adds the activity later, provided its rank is
            // positive by then.
            if (rank.id > 0) {
                ActiveInfo info = getActiveInfoInLoop(rank.id);
                if (info == null) {
                    info = findActiveInfoById(rank.id);
                    if (info != null && info.bitmap != null) {
                        loopList.add(info);
                        // The first item is shown at once. The second starts the switch timer,
                        // since one item has nothing to flip to.
                        if (loopList.size() == 1) {
                            mActiveView.setVisibility(View.VISIBLE);
                            mActiveView.setImageBitmap(getActiveRankBitmap(info, rank));
                            mActiveView.setTag(info);
                        }
                        if (loopList.size() == 2) {
                            handler.sendEmptyMessageDelayed(EVENT_SHOW_NEXT, REFRESH_ACTIVE_DELAY);
                        }
                    }

                }
            }
        }

        private ActiveInfo getActiveInfoInLoop(int id) {
            for (ActiveInfo info : loopList) {
                if (info.id == id) {
                    return info;
                }
            }
            return null;
        }

        private Bitmap getActiveRankBitmap(ActiveInfo info, ActiveRank rank) {
            String rankText;
            // A rank of 0 or less shows "--", above 999 shows "999+", and anything else shows the
            // number.
            if (rank.rank <= 0) {
                rankText = "--";
            } else if (rank.rank > 999) {
                rankText = "999+";
            } else {
                rankText = String.valueOf(rank.rank);
            }
            // rankFormat is the active_rank string, with the rank text filled in as its single
            // argument.
            rankText = String.format(rankFormat, rankText);
            return UiUtils.createActiveBitmap(info.bitmap, info.textRect, rankText);
        }


        public void resume() {
            loop();
        }

        public void pause() {
            if (isLoop()) {
                handler.removeMessages(EVENT_SHOW_NEXT);
            }
        }

        private void loop(){
            if (isLoop()) {
                // Removing first leaves at most one pending switch message.
                handler.removeMessages(EVENT_SHOW_NEXT);
                handler.sendEmptyMessageDelayed(EVENT_SHOW_NEXT, REFRESH_ACTIVE_DELAY);
            }
        }
        private boolean isLoop() {
            // Based on activeInfoList rather than loopList, so the timer runs as soon as more than
            // one entry is known.
            return (activeInfoList != null) && (activeInfoList.size() > 1);
        }

        private void loadImage(ActiveInfo info) {
            if (mBaseRoomActivity == null) {
                return;
            }
            ImageLoader.getInstance().loadImage(info.img, options, new TagImageLoadingListener<ActiveInfo>(info) {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    if (mBaseRoomActivity == null) {
                        return;
                    }
                    ActiveInfo info = getTag();
                    // 对于活动，计算图片中文字部分的相对位置
                    if (info.id > 0) {
                        // Maps the text box from source pixels to the target square. For example,
                        // a 200-pixel-wide image with left = 100 and a 126-pixel target gives
                        // textRect.left = 63.
                        float picWidth = bitmap.getWidth();
                        float picHeight = bitmap.getHeight();
                        Rect textRect = new Rect();
                        textRect.left = (int) (info.left / picWidth * targetSize.getWidth());
                        textRect.top = (int) (info.top / picHeight * targetSize.getHeight());
                        textRect.right = (int) (info.right / picWidth * targetSize.getWidth());
                        textRect.bottom = (int) (info.bottom / picHeight * targetSize.getHeight());
                        info.textRect = textRect;

                    }
                    // The scaled image replaces the loaded one and is stored on the entry, so
                    // addRankLoopIfNeed can see that it has loaded.
                    bitmap = ImageUtil.getScaleBitmap(bitmap, targetSize.getWidth(), targetSize.getHeight());
                    info.bitmap = bitmap;

                    boolean flag = false;
                    // 对于需要显示活动排行的控件显示过滤
                    if (info.id > 0) {
                        // An activity joins the carousel only once it has a positive rank.
                        // Otherwise it waits for a rank event to pass it through
                        // addRankLoopIfNeed.
                        ActiveRank rank = findActiveRankById(info.id);
                        if (rank.rank > 0) {
                            flag = true;
                            loopList.add(info);
                        }
                    } else {
                        flag = true;
                        loopList.add(info);
                    }

                    // The first item to join is shown at once. If more than one entry is known,
                    // the first switch is scheduled.
                    if (flag && loopList.size() == 1) {
                        mActiveView.setTag(info);
                        if (info.id > 0) { // 对于活动需要判断显示排名
                            ActiveRank rank = findActiveRankById(info.id);
                            mActiveView.setImageBitmap(getActiveRankBitmap(info, rank));
                        } else {
                            mActiveView.setImageBitmap(info.bitmap);
                        }
                        if (isLoop()) {
                            handler.sendEmptyMessageDelayed(EVENT_SHOW_NEXT, REFRESH_ACTIVE_DELAY);
                        }
                    }

                    if (loopList.size() > 0) {
                        if (mActiveView.getVisibility() != View.VISIBLE) {
                            mActiveView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    tryLater();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    tryLater();
                }

                private void tryLater() {
                    if (mBaseRoomActivity == null) {
                        return;
                    }
                    // Retries the same entry after five seconds through EVENT_LOAD_IMAGE. It keeps
                    // retrying while the activity is alive.
                    handler.sendMessageDelayed(handler.obtainMessage(EVENT_LOAD_IMAGE, getTag()), REFRESH_ACTIVE_DELAY);
                }
            });


        }

    }

}

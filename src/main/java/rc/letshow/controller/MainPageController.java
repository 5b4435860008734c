/*
 * Runs the home page's startup work and shows ad popups one at a time. init subscribes to the
 * event bus and, when an API core exists but is not logged in, posts a reconnect event and asks
 * LoginController to restore the session. initHomePageData reports device info and requests an ad
 * popup. A popup is shown only after its image has loaded into a bitmap. While a dialog is up,
 * further requests wait in two parallel lists, and the dismiss listener shows the next one after a
 * short delay. gc unsubscribes, cancels the stats and popup tasks, and then reports the recorded
 * show counts.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseIntArray;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.dialog.AdDialogFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.Util;
import rc.letshow.api.services.LoginApi;

/**
 * 主页控制器
 */
public class MainPageController extends BaseController {
    public static final String TAG = "MainPageController";

    /**
     * 未初始化
     */
    private static final int STATE_NONE = 0;
    /**
     * 正在初始化数据
     */
    private static final int STATE_INITING = 1;
    /**
     * 已经初始化了数据
     */
    private static final int STATE_INITED = 2;
    /**
     * 初始化状态
     */
    private int _state = STATE_NONE;

    /**
     * Allows one dialog on screen at a time. It is set before a dialog is shown and cleared on
     * dismiss, or when no FragmentActivity is available to host the dialog.
     */
    private volatile boolean mHasDialogShow = false;
    /**
     * These two lists form one queue: index i in each describes the same pending dialog. They must
     * always be added to and removed from together, or types and payloads will be paired wrongly.
     */
    private List<Integer> mLeftDialogList = new ArrayList<>();
    private List<Object> mLeftObjectList = new ArrayList<>();

    /**
     * Type code that showFragmentDialog turns into an AdDialogFragment.
     */
    private static final int SHOW_AD_DIALOG = 4099;
    private Handler mHandler = new Handler();
    /**
     * Counts per key, reported in gc. Only pairs with a positive key and a positive value are sent
     * (see getAdShowTimesParams).
     */
    private SparseIntArray mAdShowStat = new SparseIntArray();
    private DialogInterface.OnDismissListener mDialogListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            LogUtil.d(TAG, "onDismiss, mLeftDialogList:%s", Arrays.toString(mLeftDialogList.toArray()));
            // The flag is cleared right away, so a request made during the 350 ms delay is shown
            // directly instead of waiting.
            mHasDialogShow = false;
            if (mLeftDialogList.isEmpty()) return;
            // 稍后显示下一个排队中的对话框
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the queue is read 350 ms after the dismissal, not at
                    // the moment it happened.
                    if (mLeftDialogList.isEmpty()) return;
                    // Taking index 0 from both lists keeps the order first in, first out and keeps
                    // each type paired with its payload. If another dialog has started in the
                    // meantime, showFragmentDialog queues the entry again at the end.
                    int type = mLeftDialogList.remove(0);
                    Object obj = mLeftObjectList.remove(0);
                    showFragmentDialog(type, obj);
                }
            }, 350L);
        }
    };

    public void init() {
        LifeCycle.Track(TAG, this);
        // Resetting to STATE_NONE makes the next B_LOGIN_RECONNECTED event start initHomePageData.
        _state = STATE_NONE;
        EventBus.getDefault().register(this);
        ApiCore apiCore = WidgetApp.getInstance().getApiCore();
        if (apiCore == null) {
            LogUtil.c(TAG, "no apicore,wait for connected");
        } else {
            int state = apiCore.getLoginApi().getLoginState();
            if (state != LoginApi.STATE_LOGINED) {
                LogUtil.c(TAG, "login state:%d,try restore", state);
                // The data value -1 makes MiniTipUI show the login_try_connect_1 text instead of
                // login_try_connect.
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_LOGIN_TRY_RECONNECT, -1));
                LoginController.getInstance().restoreLogin();
            }
        }
    }

    public void gc() {
        _state = STATE_NONE;
        EventBus.getDefault().unregister(this);
        // 4076 is the stats task and 4102 is the ad popup task, both created below.
        TaskManager.getInstance().delTask(4076);
        TaskManager.getInstance().delTask(4102);
        // This runs after delTask(4076), so the stats task it queues under that same id is not the
        // one cancelled.
        sendAdShowTimesToServer();
        LifeCycle.UnTrack(this);
    }

    /**
     * 上报设备信息
     */
    private void sendDeviceInfoToServer() {
        String p = "";
        p = HttpUtil.addParam(p, "cmd", "PSendDeviceInfo");
        p = HttpUtil.addParam(p, "extra_info", AppUtils.getDeviceInfo());
        // The token tail is appended before encoding, so the whole query, token included, is
        // base64-encoded and appended to URL_API.BASE.
        p = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(p));

        // No response handler is set, so nothing here reads the reply.
        HttpJsonTask task = new HttpJsonTask(4101, URL_API.BASE + p);
        TaskManager.getInstance().addTask(task);
    }

    private void showFragmentDialog(int type, Object object) {
        // A busy screen queues the request instead of dropping it. The dismiss listener replays it
        // later.
        if (mHasDialogShow) {
            mLeftDialogList.add(type);
            mLeftObjectList.add(object);
            return;
        }
        mHasDialogShow = true;
        if (type == SHOW_AD_DIALOG) {
            AdDialogFragment dialogFragment = AdDialogFragment.createdIns((AdDialogFragment.AdInfo) object);
            // The listener must be attached before the commit, because it is what clears
            // mHasDialogShow and drains the queue.
            dialogFragment.setOnDismissListener(mDialogListener);
            FragmentActivity activity = getCurrentTopActivity();
            // Without a host activity the flag is reset and this request is dropped rather than
            // queued.
            if (activity == null) {
                mHasDialogShow = false;
                return;
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialogFragment, "adDialogFragment");
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, where commit would throw IllegalStateException.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns null when there is no top activity or it is not a FragmentActivity. Callers treat
     * null as "show no UI".
     */
    private FragmentActivity getCurrentTopActivity() {
        Activity activity = ActivityManager.getInstance().getActualTopActivity();
        if (activity == null || !(activity instanceof FragmentActivity)) {
            return null;
        }

        return (FragmentActivity) activity;
    }

    /**
     * 初始化首页数据
     */
    public void initHomePageData() {
        sendDeviceInfoToServer();
        getAdDialogInfo();
        // Leaving STATE_NONE stops onEventMainThread from restarting these requests on later
        // reconnects until init or gc resets the state.
        _state = STATE_INITING;
    }


    /**
     * The EventBus calls methods named onEventMainThread on the main thread, so the UI work that
     * follows runs there.
     */
    public void onEventMainThread(ClientEvent event) {
        LogUtil.d(TAG, "onEventMainThread,%d", event.type);
        // Only acts on reconnects while the state is still STATE_NONE, for example when init found
        // no API core or no login.
        if (event.type == ClientEvent.B_LOGIN_RECONNECTED && _state == STATE_NONE) {
            LogUtil.d(TAG, "B_LOGIN_RECONNECTED,should refresh again");
            initHomePageData();
        }
    }

    private void getAdDialogInfo() {
        String p = "";
        p = HttpUtil.addParam(p, "cmd", "PGetAdPopup");
        p = HttpUtil.addParam(p, "uid", AppData.getInstance().getClientData().getTokenInfo().uid + "");
        p = HttpUtil.base64Encode(p);
        HttpJsonTask task = new HttpJsonTask(4102, URL_API.BASE + p);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int responseCode, JSONObject jsonObject) {
                   // If no activity could host the dialog, the response is ignored.
                   if (getCurrentTopActivity() == null) return;

                    Response response = new Response(jsonObject);
                    LogUtil.d(TAG, "getAdDialogInfo:%s", response.result);
                    if (!response.isSuccess()) return;

                    final AdDialogFragment.AdInfo adInfo = response.getBeanFromData(AdDialogFragment.AdInfo.class);
                    if (adInfo == null) return;

                    // Caching in memory and on disk lets the same popup image be served without
                    // downloading it again.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();

                    // The target size is 296 x 355 dp, converted to pixels for the current top
                    // activity.
                    ImageLoader.getInstance().loadImage(adInfo.img, new ImageSize(Util.dip2px(getCurrentTopActivity(), 296), Util.dip2px(getCurrentTopActivity(), 355)), options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Image loading is asynchronous, so the top activity is checked again.
                            // A null bitmap also means no dialog.
                            if (bitmap != null && null != getCurrentTopActivity()) {
                                showFragmentDialog(SHOW_AD_DIALOG, adInfo);
                            }
                        }
                    });
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Turns the show counts into a JSON object keyed by the counter key as a string. For example,
     * entries {3→2, 0→5, 7→0} give {"3":2}, because non-positive keys or values are skipped.
     */
    private JSONObject getAdShowTimesParams() {
        JSONObject result = new JSONObject();
        int size = mAdShowStat.size();
        try {
            for (int index = 0; index < size; index ++) {
                int key = mAdShowStat.keyAt(index);
                int value = mAdShowStat.valueAt(index);
                if (key <= 0 || value <= 0) continue;

                result.put(String.valueOf(key), value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    private void sendAdShowTimesToServer() {
        JSONObject jsonObject = getAdShowTimesParams();
        // With nothing to report, no request is made.
        if (jsonObject.length() <= 0) return;

        LogUtil.d(TAG, "SendShowTimesToServer:%s", jsonObject.toString());
        String p = "";
        p = HttpUtil.addParam(p, "stat", jsonObject.toString());
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        // The uid parameter is added only when a token exists. The stat parameter is sent either
        // way.
        p = tokenInfo != null ? HttpUtil.addParam(p, "uid", "" + tokenInfo.uid) : p;
        // Unlike the other requests, this query goes to a separate stats endpoint and is not
        // base64-encoded. It is passed through addUrlEncodeVersionInfo.
        p = HttpUtil.addUrlEncodeVersionInfo("https://stats.example/ad_for_app/stat.php?" + p);
        HttpJsonTask task = new HttpJsonTask(4076, p);
        TaskManager.getInstance().addTask(task);
    }

}

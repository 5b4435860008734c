/*
 * Runs the home screen: it loads home page data, shows pop-up dialogs one at a time, fills and
 * counts the ad banner, and reacts to login and room-entry events. init registers with EventBus
 * and, when an ApiCore exists but is not logged in, starts a login restore. initHomePageData then
 * queues several HTTP tasks whose responses drive the dialogs and the banner flipper. While one
 * dialog is showing, later dialog requests wait in two parallel lists and are replayed 350 ms
 * after the shared dismiss listener fires. gc undoes init: it nulls the activity so pending
 * callbacks return early, unregisters, cancels tasks and sends the banner impression counts.
 */
package rc.letshow.controller;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.RewardGift;
import rc.letshow.api.model.RewardGiftInfo;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AdViewFlipper;
import rc.letshow.ui.component.ViewFlipperIndicator;
import rc.letshow.ui.dialog.AdDialogFragment;
import rc.letshow.ui.fragments.GiftDialogFragment;
import rc.letshow.ui.fragments.SignInDialogFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.SignInInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.letshow.api.services.LoginApi;

/**
 * Implements the flipper's page-change listener so that onPageSelected can count banner
 * impressions; _clientApi, used to join and leave channels, comes from BaseController.
 */
public class HomeActivityController extends BaseController implements AdViewFlipper.OnPageChangeListener {
    public static final String TAG = "HomeActivityController";
    private HomeActivity _mainActivity;
    /**
     * Reset to STATE_NONE by init and gc and moved to STATE_INITING by initHomePageData; a
     * B_LOGIN_RECONNECTED event reloads the page only while the state is still STATE_NONE, so a
     * load that has already started is not repeated.
     */
    private int _state = STATE_NONE;
    private static final int STATE_NONE = 0;
    private static final int STATE_INITING = 1;
    private static final int STATE_INITED = 2;

    static final String TIMING_ENTER_LIVING_ROOM = "HomeActivityControllerTIMING_ENTER_LIVING_ROOM";
    static final String TimingName = TAG+"initHomePageData";

    /**
     * Dialog ids used as switch keys in showFragmentDialog and stored in mLeftDialogList while
     * another dialog is up.
     */
    private static final int SHOW_CHECKIN_DIALOG = 4097;
    private static final int SHOW_AD_DIALOG = 4099;

    private SignInDialogFragment mCheckInFragment;
    private GiftDialogFragment mGiftFragment;
    /**
     * True from the moment showFragmentDialog starts a dialog until mDialogListener sees it
     * dismissed; while true, new dialog requests are queued instead of shown.
     */
    private volatile boolean mHasDialogShow = false;
    /**
     * Parallel FIFO queues: a dialog id and its payload are appended together and removed together
     * at index 0, so the same position always pairs an id with its own data.
     */
    private List<Integer> mLeftDialogList = new ArrayList<>();
    private List<Object> mLeftObjectList = new ArrayList<Object>();
    /**
     * Used only to delay the replay of a queued dialog by 350 ms; a no-argument Handler binds to
     * the looper of the thread that builds this controller.
     */
    private Handler mHandler = new Handler();
    private AdViewFlipper mAdViewFlipper;
    /**
     * Set by onResume and cleared by onPause, so banner pages selected while the screen is in the
     * background are not counted.
     */
    private boolean mIsAdVisible = false;
    private SignInController signInController;

    /**
     * Must run before the other methods because it fetches mAdViewFlipper from the activity's
     * layout. Registering here lets both onEventMainThread overloads receive events. When the
     * ApiCore is missing, the method only logs and relies on a later connect event.
     */
    public void init(HomeActivity mainActivity) {
        LifeCycle.Track(TAG, this);
        _state = STATE_NONE;
        _mainActivity = mainActivity;

        mAdViewFlipper = (AdViewFlipper)_mainActivity.findViewById(R.id.ad_banner_flipper);
        EventBus.getDefault().register(this);
        ApiCore api = WidgetApp.getInstance().getApiCore();
        if (api == null) {
            LogUtil.c(TAG, "no apicore,wait for connected");
        } else {
            int loginState = api.getLoginApi().getLoginState();
            if (loginState != LoginApi.STATE_LOGINED) {
                LogUtil.c(TAG, "login state:%d,try restore", loginState);
                // The -1 payload is what the ClientEvent handler checks to choose the
                // login_try_connect_1 tip for this first attempt.
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_LOGIN_TRY_RECONNECT, -1));
                LoginController.getInstance().restoreLogin();
            }
        }
    }

    public void onResume() {
        mIsAdVisible = true;
    }

    public void onPause() {
        mIsAdVisible = false;
    }

    /**
     * Call only after init, since mAdViewFlipper is read here. Nulling _mainActivity first makes
     * the HTTP and image callbacks in this class return without touching the destroyed screen.
     */
    public void gc() {
        _state = STATE_NONE;
        _mainActivity = null;
        EventBus.getDefault().unregister(this);
        // 4076 is the id of the impression-stat task and 4102 the id of the ad pop-up task; both
        // are created in this class.
        TaskManager.getInstance().delTask(4076);
        TaskManager.getInstance().delTask(4102);
        // Queued after the delTask calls above, so this new task with id 4076 is not removed by
        // them.
        sendAdShowTimesToServer();
        mAdViewFlipper.release();
        if (signInController != null) {
            signInController.cancelSign();
        }
        LifeCycle.UnTrack(this);
    }

    /**
     * 进直播间
     * @param sSummary
     */
    public void joinChannel(SingerSummary sSummary) {
        // Stores the summary before joining, so the channel data already describes the target room
        // when the join starts.
        AppData.getInstance().getChannelData().setCurrentSingerSummary(sSummary);
        PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        // False when there is no logged-in user info; otherwise true only when that user's uid
        // equals the room's uid.
        boolean bIsMyRoom = myInfo == null ? false : (myInfo.getUid() == sSummary.uid) ? true : false;
        // A user who opens their own room while it is not broadcasting is treated as a visitor.
        AppData.getInstance().getChannelData().bIsMyRoom = bIsMyRoom && sSummary.isBroadcast;

        _clientApi.PJoinChannel(sSummary.sid, sSummary.cid, true);
    }

    public void leaveChannel() {
        _clientApi.PLeaveChannel();
    }

    /**
     * Fetches the daily activity packet as task 4040 and, when the result code is 0, builds a
     * RewardGift from the title, subTitle, description and gifts fields and shows the gift dialog.
     */
    private void hasGetGift() {
        requestData("PGetActivityDailyPacket", 4040, new HttpJsonTask.HttpResponseHandler(){
            @Override
            public void onHttpTaskResponse(int taskId, int resId, JSONObject jsonObj) {
                // Also returns true when the activity has been released by gc, so no dialog is
                // built for a dead screen.
                if (checkSignDataInvalid(jsonObj)) {
                    return;
                }
                JSONObject data = jsonObj.optJSONObject("data");
                RewardGift rewardGift = new RewardGift();
                rewardGift.title = data.optString("title");
                rewardGift.subTitle = data.optString("subTitle");
                rewardGift.description = data.optString("description");
                rewardGift.mInfos = new ArrayList<>();
                JSONArray gifts = data.optJSONArray("gifts");
                for (int i = 0; i < gifts.length(); i++) {
                    RewardGiftInfo info = new RewardGiftInfo();
                    info.setData(gifts.optJSONObject(i));
                    rewardGift.mInfos.add(info);
                }
                // The gift dialog is added directly and does not go through the showFragmentDialog
                // queue.
                showGiftDialogIfInNead(_mainActivity, rewardGift);
            }
        });
    }

    /**
     * Reuses one SignInController across calls, but the listener is replaced on each call, so only
     * the latest listener gets results.
     */
    public void sign() {
        if (signInController == null) {
            signInController = new SignInController();
        }
        signInController.setListener(new SignInController.SignInListener() {
            @Override
            public void onGetSignInInfo(boolean suc, SignInInfo info) {
                // The check-in dialog is queued only when the fetch succeeded and the user has not
                // signed in today.
                if (suc && !signInController.isSignedToday(info)) {
                    showFragmentDialog(SHOW_CHECKIN_DIALOG, info);
                }
            }

            @Override
            public void onUserSignIn(boolean suc, boolean hasSign, int contDay, int addExp, int totExp) {

            }
        });
        signInController.getSignInInfo();
    }

    /**
     * Fire-and-forget report: no handler is set, so the response is ignored.
     */
    private void sendDeviceInfoToServer() {
        String urlParams = "";
        urlParams = HttpUtil.addParam(urlParams, "cmd", "PSendDeviceInfo");
        urlParams = HttpUtil.addParam(urlParams, "extra_info", AppUtils.getDeviceInfo());
        // The token tail is appended before the Base64 step, so the token travels inside the
        // encoded string rather than as a plain query parameter.
        String urlbase64Str = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(urlParams));
        HttpJsonTask task = new HttpJsonTask(4101, URL_API.BASE+urlbase64Str);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Shared request builder: the query "cmd=<cmd>" gets the token tail, the whole string is
     * Base64 encoded and appended to URL_API.BASE, and cb receives the parsed JSON on the given
     * task id.
     */
    private void requestData(String cmd, int taskId, HttpJsonTask.HttpResponseHandler cb) {
        String urlParams = "";
        urlParams = HttpUtil.addParam(urlParams, "cmd", cmd);
        urlParams = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(urlParams));
        HttpJsonTask task = new HttpJsonTask(taskId, URL_API.BASE+urlParams);
        //回调通知
        task.setHandler(cb);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Returns true (stop) for a null response, a released activity or any result other than 0; a
     * missing result field reads as -1 and so counts as invalid. For example, {"result":0} returns
     * false and processing continues.
     */
    private boolean checkSignDataInvalid(JSONObject jsonObj) {
        if (jsonObj == null || _mainActivity == null) {
            return true;
        } else {
            int signInStstus = jsonObj.optInt("result", -1);
            LogUtil.d(TAG, "sign status:" + signInStstus);
            return signInStstus != 0;
        }
    }

    /**
     * Shows at most one queued-kind dialog at a time. If one is already up, the id and payload are
     * appended to the queues, and mDialogListener replays them later in arrival order.
     */
    private void showFragmentDialog(int dialogIndex, Object obj) {
        if (mHasDialogShow) {
            mLeftDialogList.add(dialogIndex);
            mLeftObjectList.add(obj);
            return;
        }
        mHasDialogShow = true;
        HomeActivity mActivity = _mainActivity;
        if (mActivity == null) {
            return;
        }
        switch (dialogIndex) {
            case SHOW_CHECKIN_DIALOG: {

                // Passes the shared dismiss listener so that closing the check-in dialog releases
                // the next queued dialog.
                signInController.showCheckInDialog(mActivity, mDialogListener, (SignInInfo) obj);
            }
            break;
            case SHOW_AD_DIALOG: {
                final AdDialogFragment adDialogFragment = AdDialogFragment.createdIns((AdDialogFragment.AdInfo) obj);
                adDialogFragment.setOnDismissListener(mDialogListener);
                FragmentTransaction fragmentTransaction = _mainActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(adDialogFragment, "adDialogFragment");
                // commitAllowingStateLoss lets the transaction commit even after the activity has
                // saved its state, where commit would throw IllegalStateException; the price is
                // that the fragment may not be restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
            break;
        }
    }

    /**
     * The first call builds the fragment from rewardGift. Later calls remove and re-add that same
     * instance in one transaction, so it keeps the data it was created with.
     */
    private void showGiftDialogIfInNead(FragmentActivity activity ,RewardGift rewardGift) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        if (mGiftFragment == null) {
            mGiftFragment = GiftDialogFragment.createGiftDialogFragment(rewardGift);
            mGiftFragment.setOnDismissListener(mDialogListener);
            fragmentTransaction.add(mGiftFragment, "giftDialog");
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.remove(mGiftFragment);
            fragmentTransaction.add(mGiftFragment, "giftDialog");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Clears the showing flag, then, if anything is queued, replays the oldest entry after 350 ms.
     */
    private DialogInterface.OnDismissListener mDialogListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            LogUtil.d(TAG, "onDismiss, mLeftDialogList:%s", Arrays.toString(mLeftDialogList.toArray()));
            mHasDialogShow = false;
            if (mLeftDialogList.isEmpty()) {
                return;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the delayed run because several dismissals can post
                    // runnables while only one entry remains; the later runnables find the queue
                    // empty.
                    if (mLeftDialogList.isEmpty()) {
                        return;
                    }
                    // Goes back through showFragmentDialog, so if another dialog started during
                    // the delay, this entry is queued again rather than shown on top.
                    showFragmentDialog(mLeftDialogList.remove(0), mLeftObjectList.remove(0));
                }
            }, 350);
        }
    };

    /**
     * Queues the device report, sign-in, gift, ad pop-up and banner requests. The state is set
     * before refreshBanner so that a reconnect event arriving meanwhile does not start a second
     * load.
     */
    public void initHomePageData() {
        sendDeviceInfoToServer();
        sign();
        hasGetGift();
        getAdDialogInfo();
        _state = STATE_INITING;
        refreshBanner();
    }

    /**
     * 显示广告内容
     * @param bannerInfo
     */
    public void showBanner(final AdViewFlipper.BannerInfo bannerInfo) {
        // A banner that carries singer info opens the room and sends both tracking actions.
        // Otherwise a non-empty url opens in the web view, but only for a logged-in user, who gets
        // a tip instead when not logged in. A banner with neither does nothing.
        if (bannerInfo == null || _mainActivity == null) {
            return;
        }
        if (bannerInfo.singerInfo != null) {
            enterShowRoom(bannerInfo.singerInfo);
            UserActionTracker.sendAction("進直播間", "首页_Banner");
            NewUserTracker.sendAction("進直播間", "首页_Banner");
        } else if (bannerInfo.url != null && !bannerInfo.url.isEmpty()) {
            if (!AppApplication.getContext().isLogined()) {
                TipHelper.showShort(R.string.exception_tip);
            } else {
                AppUtils.openWeb(bannerInfo.url, bannerInfo.title, bannerInfo.isNeedToken);
            }
        }
    }

    /**
     * 刷新首页广告
     */
    public void refreshBanner() {
        LogUtil.d(TAG, "refreshBanner");
        //如果已经有广告，就不需要刷新啦
        if (mAdViewFlipper.getVisibility() != View.GONE && mAdViewFlipper.getChildCount() > 0) {
            return;
        }

        String urlParams = "";
        urlParams = HttpUtil.addParam(urlParams, "cmd", "PGetBanner");
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        // Unlike requestData, the token is added as a plain parameter when present, and the token
        // tail is not used.
        if (tokenInfo != null) {
            urlParams = HttpUtil.addParam(urlParams, "token", tokenInfo.token + "");
        }
        // rand可以防止缓存
        urlParams = HttpUtil.addParam(urlParams, "r", Math.random() + "");
        // The whole query, including the random value, is Base64 encoded and appended to
        // URL_API.BASE.
        String urlbase64Str = HttpUtil.base64Encode(urlParams);

        HttpJsonTask task = new HttpJsonTask(4039, URL_API.BASE + urlbase64Str);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int resId, JSONObject jsonObj) {
                if (_mainActivity == null) {
                    return;
                }
                ViewFlipperIndicator bannerIndicator = (ViewFlipperIndicator) _mainActivity.findViewById(R.id.view_flipper_indicator);
                View layout = _mainActivity.findViewById(R.id.ad_layout);
                // A failed request hides the whole banner area.
                if (jsonObj == null) {
                    layout.setVisibility(View.GONE);
                    return;
                }
                try {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    JSONArray bannerArray = dataObj.getJSONArray("banner");
                    if (bannerArray.length() > 0) {
                        int length = bannerArray.length();
                        layout.setVisibility(View.VISIBLE);
                        // Clears the old banners before rebuilding so that repeated refreshes do
                        // not duplicate them.
                        mAdViewFlipper.removeAllViews();
                        JSONObject bannerobj;
                        for (int i = 0; i < length; i++) {
                            bannerobj = bannerArray.getJSONObject(i);
                            generateOneBanner(bannerobj, mAdViewFlipper);
                        }
                        // Auto-flipping starts only with two or more banners; a single banner
                        // stays still.
                        if (mAdViewFlipper.getChildCount() > 1) {
                            mAdViewFlipper.setAutoStart(true);
                            mAdViewFlipper.startFlipping();
                        }
                        // The indicator follows the flipper's page changes, and this controller
                        // registers on the indicator so that onPageSelected can count impressions.
                        mAdViewFlipper.setOnPageChangeListener(bannerIndicator);
                        bannerIndicator.createIndicators(mAdViewFlipper);
                        bannerIndicator.setOnPageChangeListener(HomeActivityController.this);
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Loading, failed and empty-URI images all show default_banner, and images are cached on disk
     * only, not in memory.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_banner)
            .showImageOnFail(R.drawable.default_banner)
            .showImageForEmptyUri(R.drawable.default_banner)
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build();
    /**
     * url, img and title are required: getString throws JSONException when one is missing, which
     * aborts the caller's loop. id defaults to 0 and duration to 3000. The BannerInfo is stored as
     * the view's tag, where the click handler and onPageSelected read it back.
     */
    private void generateOneBanner(JSONObject bannerobj, ViewFlipper vf) throws JSONException{
        AdViewFlipper.BannerInfo newInfo = new AdViewFlipper.BannerInfo();
        newInfo.id = bannerobj.optInt("id");
        newInfo.url = bannerobj.getString("url");
        newInfo.img = bannerobj.getString("img");
        newInfo.title = bannerobj.getString("title");
        newInfo.duration = bannerobj.optInt("duration", 3000);
        newInfo.isNeedToken = bannerobj.optBoolean("needToken", false);
        ImageView imageView = new ImageView(_mainActivity);
        imageView.setImageResource(R.drawable.default_banner);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setTag((AdViewFlipper.BannerInfo) newInfo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdViewFlipper.BannerInfo bInfo = (AdViewFlipper.BannerInfo) v.getTag();
                showBanner(bInfo);
            }
        });
        vf.addView(imageView);
        imageView.setVisibility(View.VISIBLE);
        // Starts the load asynchronously; default_banner set above stays visible until the image
        // arrives.
        ImageLoader.getInstance().displayImage(newInfo.img, imageView, options);
    }

    /**
     * 事件处理
     * @param event
     */
    public void onEventMainThread(ClientEvent event) {
        LogUtil.d(TAG, "onEventMainThread,%d", event.type);
        if (event.type == ClientEvent.B_LOGIN_BROKEN) {
            String toastText = _mainActivity.getString(R.string.login_broken);
            // The runnable passed with the broken-login tip restores the login and then shows the
            // try-connect tip.
            _mainActivity.showMiniTopTip(toastText, new Runnable() {
                @Override
                public void run() {
                    LoginController.getInstance().restoreLogin();
                    String toastText = _mainActivity.getString(R.string.login_try_connect);
                    _mainActivity.showMiniTopTip(toastText, null);
                }
            });
        } else if (event.type == ClientEvent.B_LOGIN_TRY_RECONNECT) {
            // The payload is an Integer retry count; -1 comes from init and selects the
            // first-attempt text.
            int times = (Integer) event.data;
            String errTip =  times == -1 ? _mainActivity.getString(R.string.login_try_connect_1) : _mainActivity.getString(R.string.login_try_connect);
            _mainActivity.showMiniTopTip(errTip, null);
        } else if (event.type == ClientEvent.B_LOGIN_RECONNECTED) {
            _mainActivity.hideMiniTopTips();
            if (_state == STATE_NONE) {
                LogUtil.d(TAG, "B_LOGIN_RECONNECTED,should refresh again");
                initHomePageData();
            }
        } else if (event.type == 1028) {
            UpdateDownloader.UpdateInfo updateInfo = (UpdateDownloader.UpdateInfo) event.data;
            _mainActivity.showNewVersionNotify(updateInfo);
        }
    }

    /**
     * Requests the ad pop-up for the current uid as task 4102. On success, it preloads the image
     * and only then queues the ad dialog, so the dialog opens with its picture already loaded.
     */
    private void getAdDialogInfo() {
        String urlParams = "";
        urlParams = HttpUtil.addParam(urlParams, "cmd", "PGetAdPopup");
        urlParams = HttpUtil.addParam(urlParams, "uid", AppData.getInstance().getClientData().getTokenInfo().uid+"");
        urlParams = HttpUtil.base64Encode(urlParams);
        HttpJsonTask task = new HttpJsonTask(4102, URL_API.BASE+urlParams);
        task.setHandler(new HttpJsonTask.HttpResponseHandler(){
            @Override
            public void onHttpTaskResponse(int taskId, int resId, JSONObject jsonObj) {
                if (_mainActivity == null) {
                    return;
                }
                // The Response helper decides success from the parsed JSON and maps its data to an
                // AdInfo bean; a null bean means there is no pop-up to show.
                Response response = new Response(jsonObj);
                LogUtil.d(TAG, "getAdDialogInfo:%s", response.result);
                if (response.isSuccess()) {
                    final AdDialogFragment.AdInfo adInfo = response.getBeanFromData(AdDialogFragment.AdInfo.class);
                    if (adInfo == null) {
                        return;
                    }

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
                    // The target size is 296 by 355 dp converted to pixels for this screen, and
                    // the image is cached in memory and on disk for the dialog to reuse.
                    ImageLoader.getInstance().loadImage(adInfo.img, new ImageSize(Util.dip2px(_mainActivity, 296.0F), Util.dip2px(_mainActivity, 355.0F)), options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // A failed load gives no bitmap, and in that case no ad dialog is
                            // queued.
                            if (loadedImage == null) {
                                return;
                            }
                            // The image load can outlive the screen, so the activity is checked
                            // again before the dialog is queued.
                            if (_mainActivity == null) {
                                return;
                            }
                            showFragmentDialog(SHOW_AD_DIALOG, adInfo);
                        }
                    });
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Type 2040 carries a SingerSummary to enter. Type 1007 offers a retry or a return to the
     * previous room. Type 1003 clears the remembered previous room.
     */
    public void onEventMainThread(EventData event) {
        if (event.type == 2040) {
            enterShowRoom((SingerSummary) event.data);
        } else if (event.type == 1003 || event.type == 1007) {
            if (event.type == 1007) {
                tryReturnLastLivingRoom();
            } else {
                 AppData.getInstance().getChannelData().singerSummaryLast = null;
            }
        }
    }

    /**
     * Needs both the room just attempted and the previous room; if either is missing, no choice
     * dialog is shown.
     */
    private void tryReturnLastLivingRoom() {
        final SingerSummary current = AppData.getInstance().getChannelData().getCurrentSingerSummary();
        final SingerSummary last = AppData.getInstance().getChannelData().singerSummaryLast;
        if (current == null || last == null) {
            return;
        }

        new Alert.Builder(_mainActivity)
                .autoDismiss(true)
                .leftBtnText(R.string.retry)
                .rightBtnText(R.string.back)
                .content(R.string.forward_livingroom_fail_tip)
                .leftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry targets the room that was just attempted.
                        enterShowRoom(current);
                        UserActionTracker.sendAction("進直播間", "重试");
                        NewUserTracker.sendAction("進直播間", "重试");
                    }
                })
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back returns to the room the user was in before.
                        enterShowRoom(last);
                        UserActionTracker.sendAction("進直播間", "返回");
                        NewUserTracker.sendAction("進直播間", "返回");
                    }
                }).showDialog();
    }

    /**
     * The loading dialog is shown before the request starts, and enterShowRoomCallback closes it
     * with true on success or false on error.
     */
    private void enterShowRoom(SingerSummary summary) {
        showEnteringShowRoom();
        SessionEntryManager.getInstance().enterShowRoom(summary, enterShowRoomCallback);
    }

    private RcCallback<NResponse> enterShowRoomCallback = new RcCallback<NResponse>() {

        @Override
        public void onSuccess(NResponse nResponse) {
            dismissLoadingDialog(true);
        }

        @Override
        public void onError(RcException e) {
            dismissLoadingDialog(false);
        }
    };

    private void showEnteringShowRoom() {
        _mainActivity.showLoadingDialog();
    }

    /**
     * Forwards reveal to the activity: true after a successful entry, false after an error.
     */
    public void dismissLoadingDialog(boolean reveal) {
        _mainActivity.dismissLoadingDialog(reveal);
    }

    /**
     * Adds one to the count for the banner id whenever a page is selected while the screen is
     * resumed. For example, banner id 7 selected three times stores 7 to 3.
     */
    @Override
    public void onPageSelected(int index) {
        //统计广告显示次数
        if (mIsAdVisible) {
            // The index is the child position in the flipper, and its tag is the BannerInfo set in
            // generateOneBanner; a child without a tag is skipped.
            View view = mAdViewFlipper.getChildAt(index);
            if (view != null && view.getTag() != null) {
                AdViewFlipper.BannerInfo data = (AdViewFlipper.BannerInfo) view.getTag();
                int currTimes = mAdShowStat.get(data.id, 0) + 1;
                mAdShowStat.put(data.id, currTimes);
            }
        }
    }

    /**
     * 记录首页每个广告显示次数
     * id:times (每个id显示的次数)
     *
     */
    private SparseIntArray mAdShowStat = new SparseIntArray();
    /**
     * Builds an id-to-count JSON object from mAdShowStat, keeping only positive ids and counts.
     * For example, {7:3, 0:2, 9:0} becomes {"7":3}, so banners that got the default id 0 are never
     * reported.
     */
    private JSONObject getAdShowTimesParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            int size = mAdShowStat.size();
            for (int i = 0; i < size; i++) {
                int id = mAdShowStat.keyAt(i);
                int times = mAdShowStat.valueAt(i);
                if (id > 0 && times > 0) {
                    jsonObject.put(String.valueOf(id), times);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    //从记录中扣减给定的显示次数，最低为0
    private void cutdownAdShowTimes(JSONObject jsonObject) {
        // A null or empty object leaves the counts unchanged.
        if (jsonObject == null || jsonObject.length() <= 0) {
            return;
        }
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String idStr = iterator.next();
                // optInt returns 0 for a value that is not numeric, so such an entry subtracts
                // nothing.
                int times = jsonObject.optInt(idStr);
                // A key that is not numeric throws NumberFormatException; the catch below then
                // skips the remaining keys.
                int id = Integer.parseInt(idStr);
                int oldTimes = mAdShowStat.get(id, 0);
                // For example, a stored count of 5 minus 3 leaves 2, while a stored 2 minus 3 is
                // clamped to 0.
                int newTimes = oldTimes - times;
                if (newTimes < 0) {
                    newTimes = 0;
                }
                mAdShowStat.put(id, newTimes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the collected counts once, from gc; when no entry passes the filter, no request is
     * made.
     */
    private void sendAdShowTimesToServer() {
        JSONObject jsonObject = getAdShowTimesParams();

        // An empty object means no positive id had a positive count.
        if (jsonObject.length() <= 0) {
            return;
        }
        LogUtil.d(TAG, "SendShowTimesToServer:%s", jsonObject.toString());
        // The counts go as one JSON string in the stat parameter, and uid is added only when token
        // info exists.
        String urlParams = HttpUtil.addParam("", "stat", jsonObject.toString());
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        if (tokenInfo != null) {
            urlParams = HttpUtil.addParam(urlParams, "uid", tokenInfo.uid + "");
        }
        // Unlike the other requests, this query is not Base64 encoded and goes to a separate stat
        // endpoint.
        urlParams = "https://ads.example/ad_for_app/stat.php?" + urlParams;
        String url = HttpUtil.addUrlEncodeVersionInfo(urlParams);
        // No handler is set, so the server's reply is not read.
        HttpJsonTask task = new HttpJsonTask(4076, url);
        TaskManager.getInstance().addTask(task);
    }
}

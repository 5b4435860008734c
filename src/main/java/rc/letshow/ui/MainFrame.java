/*
 * Hosts the main screen as a TabHost of five embedded activities, and five radio buttons select
 * tabs 0 to 4 when they become checked. onCreate first checks whether the app's service has
 * started. If it has not, it restarts the app with any saved SingerSummary, sets isNeedToReboot so
 * later lifecycle methods skip their normal work, and finishes. Otherwise it registers sticky on
 * the EventBus, loads home data and chat records, builds the tabs, and handles the launching
 * intent: a singer room, a chat, or a push-notification click. The intent and isDealIntent fields
 * hold that intent until dealIntent consumes it, either at once when logged in or later on a
 * ClientEvent of type 1051.
 */
package rc.letshow.ui;

import android.Manifest;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.AccountUnavailable;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.controller.MainPageController;
import rc.letshow.http.URL_API;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.im.ImFriendsActivity;
import rc.letshow.ui.im.ImMessageActivity;
import rc.letshow.ui.im.VoiceRoomEntryActivity;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.liveroom.fragments.CameraPreviewFragment;
import rc.letshow.util.ActLifecycleHandler;
import rc.letshow.util.AppUtils;
import rc.letshow.util.AppVersionUi;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.letshow.api.services.LoginApi;

/**
 * Tab host for the main screen. Five radio buttons map one-to-one onto tabs 0 to 4, and it listens
 * on the EventBus for login, connection and unread-message events.
 */
public class MainFrame extends TabActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String CONTENT_ACTIVITY_TOP   = "contentActivity1";
    private static final String CONTENT_ACTIVITY_FIND  = "contentActivity2";
    private static final String CONTENT_ACTIVITY_MINE  = "contentActivity3";
    private static final String CONTENT_ACTIVITY_SETTING = "contentActivity4";
    private static final String CONTENT_ACTIVITY_HOME = "contentActivity0";
    
    public static final String TAG = "MainFrame";
    private static final String USERINFO_KEY = "MainFrameUSERINFO";

    private MainPageController mainPageController;

    private ViewGroup container;

    private LocalActivityManager localActivityManager;
    Boolean g_firstLoad = true;
    
    public static boolean GET_RECOM = false;
    /** 新消息提示 */
    private View mNewPrompt;

    /**
     * Set only when onCreate found the service not started and began a restart. onResume,
     * onSaveInstanceState and onDestroy then skip their normal work, because the EventBus
     * registration and activity-stack push never happened for this instance.
     */
    private boolean isNeedToReboot;

    private AppVersionUi appVersionUi;
    /**
     * Intent still waiting for dealIntent; set in onCreate and onNewIntent, and cleared to null by
     * dealIntent.
     */
    private Intent intent;
    /**
     * True once the pending intent has been handled by a chat or by dealIntent itself; dealIntent
     * then skips the push-notification launch.
     */
    private boolean isDealIntent = false;
    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the camera, microphone and phone-state request made before broadcast
     * preview; onRequestPermissionsResult passes every other code to the current tab's activity.
     */
    private  static final int PERMISSION_REQUEST_BROADCAST = 7575;

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes an instance already on top receive onNewIntent instead of a
     * new instance being created.
     */
    private Intent initIntent(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The index must match the order in which onCreate adds tabs: 0 home, 1 voice room entry, 2
     * messages, 3 friends, 4 mine.
     */
    protected void setContainerView(int index) {
        getTabHost().setCurrentTab(index);
    }

    /**
     * Only the go-live button's id leads anywhere; it enters the broadcast-preview path through
     * the permission check.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_go_live) enterMyBroadcastRoom();
    }

    @Override
    public void onContentChanged() {
        LogUtil.d(TAG, "onContentChanged");
        super.onContentChanged();
    }


    /**
     * Makes this activity the checked-change listener of all five tab buttons, then looks up the
     * unread-message marker that checkNewMsg toggles.
     */
    protected void initRadioBtns() {
        initRadioBtn(R.id.radio_home);
        initRadioBtn(R.id.radio_voice_room);
        initRadioBtn(R.id.radio_message);
        initRadioBtn(R.id.radio_im_friends);
        initRadioBtn(R.id.radio_mine);
        mNewPrompt = findViewById(R.id.im_new_prompt_icon);
        // Tapping the loading overlay hides it and leaves the current show room; the same overlay
        // is shown or hidden by a ClientEvent of type 1029.
        View loading = findViewById(R.id.mainframe_loading);
        if (loading != null) {
            loading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    SessionEntryManager.getInstance().leaveShowRoom();
                }
            });
        }
    }

    protected void initRadioBtn(int resid) {
        // The cast has no null check, so every id passed here must exist in the main_frame layout.
        RadioButton rbMark = (RadioButton) findViewById(resid);
        rbMark.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LifeCycle.Track(TAG, this);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            // Without the started service this activity does not set up at all: it hands any saved
            // SingerSummary to restart, clears the activity stack and finishes, and the return
            // skips all setup below.
            if(!AppApplication.getContext().isServiceStart()){
                // Passing null means no saved state is restored into an activity that is about to
                // finish.
                super.onCreate(null);
                String key_singer = SingerSummary.class.getSimpleName();
                SingerSummary summary = null;
                if (savedInstanceState != null) {
                    if (savedInstanceState.containsKey(key_singer)) {
                        summary = savedInstanceState.getParcelable(key_singer);
                    }
                }
                LogUtil.c(TAG, "onCreate restart : RCShowService do not start yet!");
                isNeedToReboot = true;
                ActivityManager.getInstance().popAllActivity();
                AppApplication.getContext().restart(this, summary);
                finish();
                return;
            }

        super.onCreate(savedInstanceState);

        // Sticky registration delivers the latest sticky event of each subscribed type at once, so
        // a login or account event posted before this activity existed is still handled.
        EventBus.getDefault().registerSticky(this);

        intent = getIntent();
        // The "singer" extra names the room to open at launch; it is null when there is none.
        SingerSummary summary = intent.getParcelableExtra("singer");

        LogUtil.c(TAG, "oncreate,summary:%s,savedInstanceState:%s",
                summary==null?"null":summary.nick,
                savedInstanceState==null?"null":savedInstanceState.toString());

        setContentView(R.layout.main_frame);
        ActivityManager.getInstance().pushActivity(this);

        mainPageController = new MainPageController();
        mainPageController.init();

        mainPageController.initHomePageData();
        // When the records finish loading, the unread marker is refreshed. checkNewMsg returns
        // early if initRadioBtns has not yet found the marker view.
        ChatMsgManager.ins()
                .init()
                .loadRecordList(new ChatMsgManager.OnLoadRecord() {
                    @Override
                    public void onLoaded(List<RecordListInfo> list) {
                        checkNewMsg();
                    }
                });

        initRadioBtns();

        LogUtil.d(TAG, "onCreate,with SingerSummary:%s", summary==null?"null":summary.nick);
        // Tries to enter the singer room before the tabs exist. The result is true only when the
        // user is logged in and LoginController reports that it went to the room.
        isDealIntent = gotoSingerRoom(summary);			

        Resources r = getResources();

        // Tabs must be added in this order, because onCheckedChanged selects them by index 0 to 4.
        createActivityTabSpec(r.getString(R.string.tab_home), R.drawable.tab_radio_home, HomeActivity.class);
        createActivityTabSpec(r.getString(R.string.voice_session), R.drawable.tab_radio_voice_groups, VoiceRoomEntryActivity.class);
        createActivityTabSpec(r.getString(R.string.message), R.drawable.tab_radio_messages, ImMessageActivity.class);
        createActivityTabSpec(r.getString(R.string.friends), R.drawable.tab_radio_friends, ImFriendsActivity.class);
        createActivityTabSpec(r.getString(R.string.tab_me), R.drawable.tab_radio_mine, MineActivity.class);

        // Checking home fires onCheckedChanged, which selects tab 0 and sends a tracking action.
        RadioButton btn = (RadioButton)findViewById(R.id.radio_home);
        btn.setChecked(true);

        // This result replaces the singer-room result. When the intent asks for a chat with a
        // positive uid, the messages tab is selected, a chat is opened and the result is true;
        // otherwise it is false.
        isDealIntent = doChatIfInNeed(intent);

        // When the user is not yet logged in, the pending intent waits for the ClientEvent of type
        // 1051, whose handler calls dealIntent.
        if(AppApplication.getContext().isLogined()){
            dealIntent();
        }

          getLaunchAdInfo();
    }

    /**
     * Builds the query cmd=PGetAdInfo plus the token tail, Base64-encodes it, appends it to
     * URL_API.BASE, and queues it as HttpJsonTask 4114. The response's data.info object is stored
     * in Configure as the last ad info, or an empty string when info is absent. Its img is loaded
     * into the disk cache only, with memory caching off, stretched to the screen size.
     */
    private void getLaunchAdInfo() {
        String param = HttpUtil.addParam("", "cmd", "PGetAdInfo");
        param = ClientApi.addUrlTokenTail(param);
        String base64 = HttpUtil.base64Encode(param);
        final String url = URL_API.BASE + base64;
        HttpJsonTask task = new HttpJsonTask(4114, url);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {

            @Override
            public void onHttpTaskResponse(int taskId, int statusCode, JSONObject data) {
                LogUtil.d(TAG, "HttpResponse_PGetAdInfo: " + data);
                // Any failure is swallowed, including a missing data object, which makes
                // getJSONObject throw; the stored ad info is then left unchanged.
                try {
                    JSONObject mData = data.getJSONObject("data");
                    if (mData != null) {
                        JSONObject mJson = mData.optJSONObject("info");
                        if (mJson == null) Configure.ins().setLastADInfo("");
                        else {
                            Configure.ins().setLastADInfo(mJson.toString());
                            DisplayImageOptions options =
                                    new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
                                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                                            .build();
                            // The target size comes from Util.screenWidth and Util.screenHeight,
                            // which onResume measures when they are not yet positive.
                            ImageLoader.getInstance().loadImage(mJson.getString("img"), new ImageSize(Util.screenWidth, Util.screenHeight), options, null);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        this.intent = intent;
        SingerSummary summary = intent.getParcelableExtra("singer");
        EventBus.getDefault().post(new UIEvent(5001, null));

        //从后台回到前端的处理
        isDealIntent = false;
        isDealIntent = gotoSingerRoom(summary);
        // As in onCreate, only the chat result is kept. Unlike onCreate, dealIntent then runs
        // whatever the login state.
        isDealIntent = doChatIfInNeed(intent);

        dealIntent();
    }

    /**
     * Consumes the pending intent at most once. If the intent was not already handled and carries
     * FCM_NOTIFY_TYPE, its extras go to PushClickActionActivity. Either way the intent is dropped
     * and isDealIntent is set, so a second call, for example from the 1051 event, does nothing.
     */
    private void dealIntent(){
        if(intent != null && !isDealIntent) {
            if(intent.hasExtra("FCM_NOTIFY_TYPE")) {
                AppUtils.startActivity(this, PushClickActionActivity.class, intent.getExtras());
            }
        }
        intent = null;
        isDealIntent = true;
    }

    private void enterMyBroadcastRoom(){
        gotoBroadcastPreview();
    }


    /**
     * show CameraPreviewFragment in FragmentHolderActivity
     */
    public void showBroadcastPreview(){
        // Sets up the phone-state listener, then opens FragmentHolderActivity with the
        // CameraPreviewFragment class and ACTION_BAR_VISIBLE false as extras.
        AppApplication.getContext().initPhoneStateListener();
        Intent intent = new Intent();
        intent.setClass(this, FragmentHolderActivity.class);
        intent.putExtra("ACTION_BAR_VISIBLE", false);
        intent.putExtra("FRAGMENT", CameraPreviewFragment.class);
        startActivity(intent);
    }

    /**
     * Opens the preview only when all three permissions are already held. Otherwise it requests
     * them, and onRequestPermissionsResult opens the preview once PermissionUtils accepts the
     * grant results.
     */
    private void gotoBroadcastPreview(){
        if(!PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_BROADCAST);
        }else{
            showBroadcastPreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_BROADCAST:
                if(PermissionUtils.verifyPermissions(grantResults)){
                    LogUtil.e(TAG, "PERMISSION_REQUEST_BROADCAST:SUCC");
                    showBroadcastPreview();
                }else{
                    LogUtil.e(TAG, "PERMISSION_REQUEST_BROADCAST:error");
                    // When any permission is refused, a long tip is shown and no preview opens.
                    TipHelper.showLong(R.string.permission_broadcast_denied);
                }
                break;
            default:
                // Other request codes go to the current tab's activity; the cast requires that
                // activity to be a FragmentActivity.
                FragmentActivity ft = (FragmentActivity) getCurrentActivity();
                if(ft != null) ft.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true only when the intent has isChat true and a positive uid. In that case it
     * selects the messages tab, clears all notifications if a NotificationListener instance
     * exists, and opens a chat with that uid and name. For example, isChat true with uid 0 returns
     * false and changes nothing.
     */
    private boolean doChatIfInNeed(Intent intent) {
        boolean needtoChat = intent.getBooleanExtra("isChat", false);
        String talkToNickName = intent.getStringExtra("name");
        LogUtil.d(TAG, "ischat: %s"+ needtoChat, talkToNickName);
        if (needtoChat) {
            int talkToUid = intent.getIntExtra("uid", 0);
            if (talkToUid <= 0) return false;
            RadioButton btn = (RadioButton)findViewById(R.id.radio_message);
            btn.setChecked(true);
            String nick = intent.getStringExtra("name");

            NotificationListener listener = NotificationListener.getInstance();
            if (listener != null) listener.clearAll();
            IntentHelper.startChatActivity(talkToUid, nick);
            return true;
        }
        return false;
    }

    /**
     * Adds one tab whose content is an embedded activity of class cls. The title string also
     * serves as the tab tag, and tabs get their indexes in call order.
     */
    private void createActivityTabSpec(String id, int resId, Class<?> cls){
        Resources r = getResources();
        TabHost tabHost = getTabHost();
        Intent intent = new Intent();
        intent.setClass(this, cls);
        tabHost.addTab(tabHost.newTabSpec(id)
                .setIndicator(id, r.getDrawable(resId))
                .setContent(intent)
        );
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Unregistering, popping and untracking happen only when onCreate ran to completion. The
        // null guards below cover the restart path, where onCreate returned before creating
        // mainPageController.
        if (!isNeedToReboot) {
            EventBus.getDefault().unregister(this);
            ActivityManager.getInstance().popActivity(this);
            LifeCycle.UnTrack(this);
        }
        if (appVersionUi != null) {
            appVersionUi.onDestroy();
        }
        if (mainPageController != null){
        	mainPageController.gc();
        }
    }

    /**
     * A non-null summary is stored in LoginController together with the has-summary flag, even
     * when the user is not logged in. Only when an ApiCore exists and the login state is
     * STATE_LOGINED does it ask LoginController to go to the room and return that result.
     */
    private boolean gotoSingerRoom(SingerSummary summary) {
        if (summary != null) {
            LoginController.getInstance().setSingerSummary(summary);
            LoginController.getInstance().setHasSummary(true);
        }
        ApiCore core = WidgetApp.getInstance().getApiCore();
        if(core != null && core.getLoginApi().getLoginState() == LoginApi.STATE_LOGINED) {
            return LoginController.getInstance().gotoSingerRoom();
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Skipped on the restart path. The screen size is measured only while Util holds a
        // non-positive width or height, and it stays in Util for other code such as the ad image
        // preload.
        if (!isNeedToReboot) {
            LogUtil.d(TAG, "onResume");
            /**如果没有获取宽高等信息，则重新获取下*/
            if (Util.screenWidth <= 0 || Util.screenHeight <= 0) {
                /**获取宽高等信息*/
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Util.screenWidth = metrics.widthPixels;
                Util.screenHeight = metrics.heightPixels;
            }
            checkNewMsg();
        }
        super.onResume();

        // The update check runs only on the first resume of this instance, because appVersionUi is
        // then kept until onDestroy.
        if(appVersionUi == null) {
			appVersionUi = new AppVersionUi();
			appVersionUi.checkUpdate();
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!isNeedToReboot) {
	        // Saves the current user's info under the same string as USERINFO_KEY.
	        outState.putParcelable("MainFrameUSERINFO", UserInfoManager.getInstance().getMyInfo());
            LogUtil.d(TAG, "onSaveInstanceState,outState:%s", outState==null?"null":outState.toString());
        }
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStart() {
        LogUtil.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogUtil.d(TAG, "onRestart");
        super.onRestart();
    }

    protected ViewGroup getContainer() {
        return (ViewGroup) findViewById(R.id.container);
    }

    /**
     * Reacts only when a button becomes checked, so a button losing its check changes nothing.
     * Each id selects the tab at its creation index and sends a tracking action; other ids are
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.radio_home:
                    setContainerView(0);
                    UserActionTracker.sendAction(TAG,"首页");
                    break;
                case R.id.radio_voice_room:
                    setContainerView(1);
                    UserActionTracker.sendAction(TAG,"语言群");
                    break;
                case R.id.radio_message:
                    setContainerView(2);
                    UserActionTracker.sendAction(TAG,"消息");
                    break;
                case R.id.radio_im_friends:
                    setContainerView(3);
                    UserActionTracker.sendAction(TAG,"好友");
                    break;
                case R.id.radio_mine:
                    setContainerView(4);
                    UserActionTracker.sendAction(TAG,"我");
                    break;
            }
        }
    }

    public void onEventMainThread(ShowEvent ev) {
        switch (ev.type) {
            // Friend-request and chat-list changes both refresh the unread marker.
            case ShowEvent.B_FRIEND_REQUEST_CHANGE:
                checkNewMsg();
                break;
            case ShowEvent.B_CHAT_LIST_CHANGED:
                checkNewMsg();
                break;
            case ShowEvent.APP_LANGUAGE_CHANGED: // the language changed: the tabs are made again in it
                recreate();
                break;
        }
    }

    /**
     * Shows the marker when ChatMsgManager reports any unread message and hides it otherwise; it
     * does nothing before initRadioBtns has found the view.
     */
    public void checkNewMsg() {
        if (mNewPrompt == null) {
            return;
        }
        if (ChatMsgManager.ins().hasUnRead()) {
            mNewPrompt.setVisibility(View.VISIBLE);
        } else {
            mNewPrompt.setVisibility(View.GONE);
        }
    }

    /**
     * The work is handed to ActLifecycleHandler.runOnForeground. When it runs, it removes the
     * sticky AccountUnavailable event, so a later sticky registration does not receive it again,
     * and then shows the dialog for this event.
     */
    public void onEventMainThread(final AccountUnavailable ev) {
        ActLifecycleHandler.runOnForeground(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().removeStickyEvent(AccountUnavailable.class);
                LoginController.getInstance().showAccountUnavailableDialog(ev);
            }
        });
    }

    public void onEventMainThread(ClientEvent ev) {
        LogUtil.d(TAG, "onEventMainThread,type:%d", ev.type);
        switch (ev.type) {
            case ClientEvent.R_LOGIN_SUCESS:
                LogUtil.d(TAG, "R_LOGIN_SUCESS");
                // A successful login is re-posted as B_LOGIN_RECONNECTED for other subscribers.
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_LOGIN_RECONNECTED, null));
                break;
           case 1001:
             // ev.data must be a result code in string form, or parseInt throws. Login is retried
             // unless LoginController classes that code as an unavailable account; the break runs
             // in both cases.
             int resultCode = Integer.parseInt(ev.data.toString());
             if(!LoginController.isAccountUnavailable(resultCode))
                tryRestoreLogin();
                break;
            case 1029:
                // ev.data is a Boolean: true shows the loading overlay and false hides it.
                boolean connected = (Boolean)ev.data;
                View loading = findViewById(R.id.mainframe_loading);
                if (loading != null) loading.setVisibility(connected ? View.VISIBLE : View.GONE);
                break;
            case ClientEvent.B_SERVICES_CONNECTED:
                // Login is restored only when the services report connected; a disconnect here
                // does nothing.
                boolean servicesConnected = (boolean)ev.data;
                LogUtil.d(TAG, "onEventMainThread,B_SERVICES_CONNECTED:%b", servicesConnected);
                if(servicesConnected){
                    tryRestoreLogin();
                }
                break;
            case 1051:
                // Registers the push token and delivers any pending intent. Removal of the sticky
                // ClientEvent is then scheduled through runOnUiThreadDelay with zero delay rather
                // than done inline; once removed, later sticky registrations no longer receive it.
                Util.addFCMToken(this);
                dealIntent();
                AppApplication.getContext().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().removeStickyEvent(ClientEvent.class);
                    }
                }, 0);
                break;
        }
    }

    /**
     * Posts B_LOGIN_TRY_RECONNECT with data 0, then asks LoginController to restore the login.
     */
    protected void tryRestoreLogin() {
        LogUtil.d(TAG, "tryRestoreLogin");
        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_LOGIN_TRY_RECONNECT, 0));
        LoginController.getInstance().restoreLogin();
    }

	public FrameLayout getOuterFrameLayout() {
		return ((FrameLayout)findViewById(R.id.mainframe_outer_content));
	}
}

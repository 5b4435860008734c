/*
 * Coordinates sign-in for the app as a lazily created singleton: it starts account, token, guest
 * and Facebook logins through the client API and reacts to their outcomes, which arrive as
 * EventBus events on the main thread. The Facebook callback registered in the constructor turns an
 * SDK token into either a login event or a bind event, depending on isFbLogin_. The FB_LOGIN
 * handler exchanges that token over HTTP for a uid and token, which onFbLogin then hands to the
 * client API. All paths share the _bLogining flag: a login start sets it, success and failure
 * handling check it, and cancelLogin clears it so late responses are dropped. It also shows the
 * kick-off and account-unavailable dialogs, restores a session from saved data, and clears state
 * on logout or an account switch.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.AccountUnavailable;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.LoginApi;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.AlbumPhotoManager;
import rc.letshow.http.URL_API;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.BindRcActivity;
import rc.letshow.ui.LoginActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.RegisterActivity;
import rc.letshow.ui.Splash;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.util.ActLifecycleHandler;
import rc.letshow.util.Alert;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

/**
 * Create this class only through getInstance, so that exactly one instance is registered on the
 * EventBus; gc unregisters it and drops the static reference, and the next getInstance builds a
 * fresh one.
 */
public class LoginController extends BaseController {

    public static final String TAG = "LoginController";
    /**
     * Key shared by timingBegin and timingEnd, so one login attempt is timed as a pair. The login
     * entry points begin it, and the success and failure handlers end it.
     */
    static final String LoginTimingName = "LC_login";

    /**
     * Created on the first getInstance call without any locking, so it is expected to be used from
     * the main thread; gc resets it to null.
     */
    private static LoginController instance;
    /**
     * Read by the Facebook callback to choose between posting FB_LOGIN and BIND_FB. fbLogin,
     * newFBLogin and loginRestoreByLastFbAccessToken set it true and fbBind sets it false, so it
     * must be set before the SDK login screen is launched.
     */
    private boolean isFbLogin_;//帐号登入方式，true fb, false rc
    /**
     * Receives the results of the Facebook login screen. The hosting activity must forward them
     * through onActivityResult, or the registered callback never fires.
     */
    private CallbackManager callbackManager_;

    /**
     * Seeded from the last saved credentials when the singleton is built, and overwritten only by
     * login and loginRestoreByAccount. saveAccount persists whatever these fields hold after any
     * successful login.
     */
    private String _account = Configure.ins().getLastAccount();
    private String _password = Configure.ins().getLastPassword();
    /**
     * _token and _uid are filled by loginByToken or by the server reply in onFbLogin; fbBindRc
     * later sends _uid.
     */
    private String _token;
    private int _uid;
    /**
     * Separate from ClientApi.isLogining. R_LOGIN_SUCESS and R_LOGIN_FAILED are acted on only
     * while this flag is true, and the Facebook HTTP response is discarded once it turns false.
     */
    private boolean _bLogining;//是否正在登入中
    /**
     * Set when the Facebook login reply marks the account as temporary. It decides whether
     * isFbTempLogin, isFbOrGuestLogin and checkFbOrGuestLogin treat a Facebook session as needing
     * a bind; fbLogout clears it.
     */
    private boolean _isTemp = false;
    /**
     * Pending room target, consumed at most once by gotoSingerRoom.
     */
    private SingerSummary _summary;
    /**
     * Only stored and returned here; it is independent of whether _summary is non-null.
     */
    private boolean hasSummary;
    /**
     * Holds whichever bind prompt checkFbOrGuestLogin showed last, so that its buttons can dismiss
     * it and clear the reference.
     */
    private AlertDialog alertDialog = null;
    private AlertLoadingDialog loadingDialog = null;
    /**
     * One-shot bundle that startMainActivity attaches to the next MainFrame intent and then
     * clears.
     */
    private Bundle extras = null;

    public static LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }

    public void setSingerSummary(SingerSummary sum) {
        _summary = sum;
    }

    public void setHasSummary(boolean hasSummary) {
        this.hasSummary = hasSummary;
    }

    public boolean hasSummary() {
        return hasSummary;
    }

    /**
     * Hands the pending SingerSummary to the room-entry flow after 500 ms, using a Handler bound
     * to the calling thread's Looper, so call it from a Looper thread such as the main thread.
     * _summary is copied to a local and cleared first, so any second call returns false and the
     * target is posted only once. Returns true only when a target was pending.
     */
    public boolean gotoSingerRoom() {
        LogUtil.d(TAG, "gotoSingerRoom, _summary=" + _summary);
        if (_summary != null) {
            final SingerSummary tmp = _summary;
            _summary = null;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "gotoSingerRoom,sid:%d,cid:%d", tmp.sid, tmp.cid);
                    // Event 2040 carries the summary. The two tracker calls record whether the
                    // entry came from a fan call (FROM_CALL_FANS) or from elsewhere.
                    EventBus.getDefault().post(new EventData(2040, tmp));
                    UserActionTracker.sendAction("進直播間", tmp.from_type == SingerSummary.FROM_CALL_FANS ? "主播召喚" : "其他");
                    NewUserTracker.sendAction("進直播間", tmp.from_type == SingerSummary.FROM_CALL_FANS ? "主播召喚" : "其他");
                }
            }, 500);
            return true;
        }
        return false;
    }

    /**
     * Private so that only getInstance can build it. It registers on the EventBus so both
     * onEventMainThread methods receive events, and it installs one Facebook callback that lives
     * as long as this controller.
     */
    private LoginController() {
        EventBus.getDefault().register(this);
        LifeCycle.Track(TAG, this);

        callbackManager_ = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager_, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Login and binding share one SDK flow. In login mode the token is stored in
                // client data and posted as FB_LOGIN, which starts the server exchange below; in
                // bind mode it is posted as BIND_FB instead.
                String fbToken = loginResult.getAccessToken().getToken();
                if (isFbLogin_) {
                    AppData.getInstance().getClientData().fbToken = fbToken;
                    EventBus.getDefault().post(new EventData(ShowEvent.FB_LOGIN, fbToken));
                } else {
                    EventBus.getDefault().post(new EventData(ShowEvent.BIND_FB, fbToken));
                }
            }

            @Override
            public void onCancel() {
                // Cancel and error are reported only in bind mode. During a login attempt nothing
                // is posted, so _bLogining and the loading view keep their current state.
                if (!isFbLogin_) EventBus.getDefault().post(new EventData(ShowEvent.FB_CANCEL));
            }

            @Override
            public void onError(FacebookException error) {
                ExceptionLogUtil.logException(error);
                if (!isFbLogin_) EventBus.getDefault().post(new EventData(ShowEvent.FB_CANCEL));
            }
        });
    }

    /**
     * Skips the Facebook UI when the SDK still holds an unexpired access token and a saved
     * TokenInfo with a positive uid exists. In that case it copies the info into client data, sets
     * the current uid and starts the token exchange with the given retry count. Returns false and
     * changes nothing when either piece is missing.
     */
    public boolean tryFBLoginFromCache(int retry) {
        AccessToken Token = AccessToken.getCurrentAccessToken();
        if (Token != null && !Token.isExpired()) {
            TokenInfo info = Configure.ins().getLastTokenInfo();
            if (info != null && info.uid > 0) {
                AppData.getInstance().getClientData().getTokenInfo().copyFrom(info);
                UserInfoManager.getInstance().setMyUid(info.uid);
                LoginController.getInstance().loginRestoreByLastFbAccessToken(Token, retry);
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the cached session when possible. Otherwise it opens the Facebook login from the
     * current top activity, asking for public_profile; the result reaches the constructor's
     * callback only if onActivityResult is forwarded.
     */
    public void fbLogin() {
        if (tryFBLoginFromCache(0))
            return;
        isFbLogin_ = true;
        Activity activity = ActivityManager.getInstance().currentActivity();
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /**
     * Same as fbLogin, but always opens the Facebook login screen and ignores any cached token or
     * saved TokenInfo.
     */
    public void newFBLogin() {
        isFbLogin_ = true;
        Activity activity = ActivityManager.getInstance().currentActivity();
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /**
     * Switches to bind mode before launching, so a success posts BIND_FB instead of logging in.
     * With a null activity the mode still changes, but no screen opens.
     */
    public void fbBind(Activity activity) {
        isFbLogin_ = false;
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        }
    }

    /**
     * Logs out of the Facebook SDK and drops the temporary-account mark, so the temporary-account
     * checks return false afterwards.
     */
    public void fbLogout() {
        LoginManager.getInstance().logOut();
        _isTemp = false;
    }

    public void showRegisterView() {
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra("ACTION", "REGISTER");
        activity.startActivity(intent);
    }

    /**
     * Returns to the login flow by restarting Splash with CLEAR_TOP, and with AUTO_LOGIN and
     * SHOW_SPLASH both false. When the top activity already has LoginActivity's simple name,
     * nothing happens, so a failed login on that screen stays where it is.
     */
    public void gotoLoginView() {
        Activity currentActivity = ActivityManager.getInstance().currentActivity();
        if (!LoginActivity.class.getSimpleName().equals(currentActivity.getClass().getSimpleName())) {
            Intent loadingActivity = new Intent(currentActivity, Splash.class);
            loadingActivity.putExtra("AUTO_LOGIN", false);
            loadingActivity.putExtra("SHOW_SPLASH", false);
            loadingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(loadingActivity);
        }
    }

    /**
     * LOGIN_TYPE is 2 for the phone view and 0 otherwise, the same codes getCurLoginTypeString
     * maps to phone and RC.
     */
    public void showLoginActivity(boolean startInPhoneView) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LOGIN_TYPE", startInPhoneView ? 2 : 0);
        activity.startActivity(intent);
    }

    public void showLoginViewByVisitor(boolean flag) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("ACTION", "LOGIN");
        activity.startActivity(intent);
    }

    /**
     * Delegates with needCheck set to true, which selects the checked account login.
     */
    public void login(String account, String password, int type) {
        login(account, password, type, true);
    }

    /**
     * Remembers the credentials for saveAccount, marks a login as in progress, starts the timing
     * and shows the loading view, then asks the client API to log in. The outcome comes back
     * asynchronously as a ClientEvent. needCheck chooses loginByAccount or loginByAccountUnCheck.
     * AccountManager caches the attempt with uid 0 because the uid is not known yet.
     */
    public void login(String account, String password, int type, boolean needCheck) {
        LogUtil.d(TAG, "login,%s", account);
        _account = account;
        _password = password;
        _bLogining = true;
        FirebaseAnalyticsManager.getInstance().timingBegin(LoginTimingName);
        showLoading(true);

        if (needCheck) {
            WidgetApp.getInstance().getClientApi().loginByAccount(account, password, type);
        } else {
            WidgetApp.getInstance().getClientApi().loginByAccountUnCheck(account, password, type);
        }
        AccountManager.ins().cacheWhenLogining(account, password, type, 0);
    }

    /**
     * Token variant of login: it caches no credentials, so a later saveAccount writes back
     * whatever account and password the fields already held.
     */
    public void loginByToken(int uid, String token, int type) {
        LogUtil.d(TAG, "loginByToken,%d,%d", uid, type);
        _uid = uid;
        _token = token;
        _bLogining = true;
        showLoading(true);
        FirebaseAnalyticsManager.getInstance().timingBegin(LoginTimingName);
        WidgetApp.getInstance().getClientApi().loginByToken(uid, token, type);
    }

    /**
     * Silent restore: unlike login, it neither shows the loading view nor begins the login timing.
     * It still sets _bLogining, so the success handler runs when the restore succeeds.
     */
    public void loginRestoreByAccount(String account, String password, int type) {
        LogUtil.d(TAG, "loginRestoreByAccount,%s", account);
        _account = account;
        _password = password;
        _bLogining = true;
        WidgetApp.getInstance().getClientApi().loginRestoreByAccount(account, password, type);
        AccountManager.ins().cacheWhenLogining(account, password, type, 0);
    }

    /**
     * Starts the token exchange without any SDK UI. It stores the token, forces Facebook mode and
     * posts event 2055, whose tag is the retry count, or null when retry is 0 or less. In the
     * FB_LOGIN handler, a null tag means a one-shot attempt with an error toast, and a number
     * means silent retries.
     */
    public void loginRestoreByLastFbAccessToken(AccessToken token, int retry) {
        String fbToken = token.getToken();
        AppData.getInstance().getClientData().fbToken = fbToken;
        isFbLogin_ = true;
        _bLogining = true;
        EventBus.getDefault().post(new EventData(2055, fbToken, retry > 0 ? retry : null));
    }

    /**
     * Retry entry point used by restoreLogin, by the 403 handling and by the HTTP retry loop. It
     * re-reads the SDK token each time; when the token is missing or expired it only logs, which
     * ends that retry chain.
     */
    private void loginRestoreByLastFbAccessToken(int retry) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean error = accessToken == null || accessToken.isExpired();
        if (error) {
            LogUtil.d(TAG, "loginRestoreByLastFbAccessToken,accessToken.isExpired");
        } else {
            loginRestoreByLastFbAccessToken(accessToken, retry);
        }
    }

    /**
     * Rebuilds a session from persisted data on the UI thread, and does nothing while the client
     * API reports a login in progress. With a saved uid it restores the uid and token info, then,
     * unless the login API is already restoring or logged in, restores by account for types 0 and
     * 2 or by Facebook token for type 1. Missing credentials, an unusable Facebook token or no
     * saved uid restart the app instead. Any other type, or a null ApiCore, leaves things as they
     * are.
     */
    public void restoreLogin() {
        if (isLogining()) {
            return;
        }
        AppApplication.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TokenInfo info = Configure.ins().getLastTokenInfo();
                if (info != null && info.uid > 0) {
                    UserInfoManager.getInstance().setMyUid(info.uid);
                    AppData.getInstance().getClientData().getTokenInfo().copyFrom(info);
                    ApiCore apiCore = WidgetApp.getInstance().getApiCore();
                    if (apiCore != null) {
                        LoginApi loginApi = apiCore.getLoginApi();
                        if (loginApi.getLoginState() != LoginApi.STATE_LOGIN_RESTORING && loginApi.getLoginState() != LoginApi.STATE_LOGINED) {
                            int type = Configure.ins().getLastLoginType();
                            if (type == 0 || type == 2) {
                                String account = Configure.ins().getLastAccount();
                                String password = Configure.ins().getLastPassword();
                                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                                    AppApplication.getContext().restart(null, null, false, false);
                                    return;
                                }
                                loginRestoreByAccount(account, password, type);
                            } else if (type == 1) {
                                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                if (accessToken == null || accessToken.isExpired()) {
                                    AppApplication.getContext().restart(null, null, false, false);
                                    return;
                                }
                                // 30 is the retry budget. Each failed HTTP exchange reduces it by
                                // one before trying again.
                                loginRestoreByLastFbAccessToken(30);
                            }
                        }
                    }
                    return;
                } else {
                    AppApplication.getContext().restart(null, null, false, false);
                }
            }
        });
    }

    /**
     * Marks a login as in progress only when the client API accepts the restore. A refused restore
     * leaves _bLogining false, so later success or failure events are ignored.
     */
    public boolean tryRestoreLogin() {
        boolean ret = WidgetApp.getInstance().getClientApi().tryRestoreLogin();
        if (ret)
            _bLogining = true;
        return ret;
    }

    /**
     * Tears down in order: it stops album requests, clears the DAO session and the IM messages,
     * logs out of the client API and drops the token, then cancelLogin clears the flag and hides
     * the loading view. The credentials saved in Configure are kept; clearLoginInfo and
     * quitAccount handle those.
     */
    public void logout() {
        AlbumPhotoManager.ins().cancelAll();
        DaoManager.ins().getDaoSession().clear();
        IMMsgManager.getInstance().clear();
        WidgetApp.getInstance().getClientApi().logout();
        AppData.getInstance().getClientData().clearToken();
        cancelLogin();
    }

    /**
     * With no top activity it starts from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK; otherwise it starts from that activity. In both cases CLEAR_TASK
     * replaces the task with MainFrame. Pending extras are attached once and then cleared, so they
     * are not delivered again.
     */
    public void startMainActivity() {
        Context context;
        int flag;

        Activity topActivity = ActivityManager.getInstance().currentActivity();
        if (topActivity == null) {
            context = AppApplication.getContext();
            flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        } else {
            context = topActivity;
            flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }

        Intent intent = new Intent(context, MainFrame.class);
        intent.setFlags(flag);
        if (extras != null) {
            intent.putExtras(extras);
            extras = null;
        }
        context.startActivity(intent);
    }

    /**
     * Kept until the next startMainActivity; a second call before then replaces the earlier
     * bundle.
     */
    public void setExtrasWhenStartMain(Bundle bundle) {
        extras = bundle;
    }

    /**
     * Non-null while the kick-off dialog is showing, which keeps repeated kick-off events from
     * stacking dialogs; both buttons set it back to null.
     */
    private AlertDialog mKickoffDialog = null;
    /**
     * Same single-dialog guard for the account-unavailable dialog; only its OK handler sets it
     * back to null.
     */
    private AlertDialog mAccountUnavailableDialog = null;

    /**
     * Shows a non-cancelable dialog on the actual top activity, with the current time as HH:mm in
     * the message. With no top activity nothing is shown and the field stays null, so a later
     * kick-off event can try again.
     */
    public void showKickOffDialog() {
        LogUtil.e(TAG, "showKickOffDialog 00");
        if (mKickoffDialog == null) {
            Activity topAty = ActivityManager.getInstance().getActualTopActivity();
            LogUtil.e(TAG, "showKickOffDialog 0");
            if (topAty != null) {
                LogUtil.e(TAG, "showKickOffDialog 1");
                mKickoffDialog = Alert.show(topAty, "",
                        topAty.getString(R.string.account_kick_off, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())),
                        topAty.getString(R.string.relogin), topAty.getString(R.string.logout),
                        /*** YES Handle ***/
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Relogin clears the field before restoreLogin, so a new kick-off
                                // can show the dialog again, then posts ClientEvent 1026 with -1
                                // and ClientEvent 1049.
                                mKickoffDialog.dismissAllowingStateLoss();
                                mKickoffDialog = null;
                                restoreLogin();
                                EventBus.getDefault().post(new ClientEvent(1026, -1));
                                EventBus.getDefault().post(new ClientEvent(1049));
                            }
                        },
                        /*** NO Handle ***/
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // clearLoginInfo runs first, while the login API still reports the
                                // session's type, so it forgets the right kind of login (account
                                // password or Facebook session). After that the IM messages are
                                // cleared, every activity is popped and the app restarts.
                                clearLoginInfo();
                                mKickoffDialog.dismissAllowingStateLoss();
                                mKickoffDialog = null;
                                IMMsgManager.getInstance().clear();
                                ActivityManager.getInstance().popAllActivity();
                                AppApplication.getContext().restart(null, null, false, false);
                            }
                        },
                        /*** Cancelable ***/false);
            }
        }
    }

    /**
     * Uses the same single-dialog guard as the kick-off dialog, with the result code from the
     * exception formatted into the message. OK forgets the saved login, logs out, closes every
     * activity and restarts the app; the dialog cannot be cancelled any other way.
     */
    public void showAccountUnavailableDialog(AccountUnavailable exception) {
        if (mAccountUnavailableDialog == null) {
            Activity topAty = ActivityManager.getInstance().getActualTopActivity();
            LogUtil.e(TAG, "showAccountUnavailableDialog 0");
            if (topAty != null) {
                LogUtil.e(TAG, "showAccountUnavailableDialog 1");
                mAccountUnavailableDialog = Alert.show(topAty, "",
                        topAty.getString(R.string.tip_account_unavailable, exception.getResult()),
                        topAty.getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearLoginInfo();
                                logout();
                                if (mAccountUnavailableDialog != null) {
                                    mAccountUnavailableDialog.dismissAllowingStateLoss();
                                    mAccountUnavailableDialog = null;
                                }
                                ActivityManager.getInstance().popAllActivity();
                                AppApplication.getContext().restart(null, null, false, false);
                            }
                        },
                        /*** Cancelable ***/false);
            }
        }
    }

    /**
     * Reports the client API's own state, or false when no client API exists yet. This can differ
     * from _bLogining, which tracks only the attempts started here.
     */
    public boolean isLogining() {
        ClientApi clientApi = (ClientApi) WidgetApp.getInstance().getClientApi();
        if (clientApi == null) {
            return false;
        }
        return clientApi.isLogining();
    }

    /**
     * Does not abort a request already sent. It only clears the flag and hides the loading view,
     * so a later R_LOGIN_SUCESS or R_LOGIN_FAILED and any pending Facebook HTTP response are
     * ignored.
     */
    public void cancelLogin() {
        _bLogining = false;
        showLoading(false);
    }

    /**
     * A success is handled once per attempt because _bLogining is cleared first. The handler ends
     * the timing, records analytics, shows a tip, saves the account, hides the loading view unless
     * an account change is running, and removes any sticky AccountUnavailable. If MainFrame is not
     * running, it opens MainFrame and then the pending room.
     */
    public void onEventMainThread(ClientEvent event) {
        if (ClientEvent.R_LOGIN_SUCESS == event.type) {
            LogUtil.d(TAG, "onEventMainThread,R_LOGIN_SUCESS,close splash,start mainActivity");
            if (_bLogining) {
                _bLogining = false;
                FirebaseAnalyticsManager.getInstance().timingEnd(LoginTimingName, "登录", "成功", getCurLoginTypeString());
                NewUserTracker.sendAction("登录", "成功_" + getCurLoginTypeString());
                UserActionTracker.sendAction("登录", "成功_" + getCurLoginTypeString());
                // Here event.data must print as an integer; a non-numeric value throws
                // NumberFormatException.
                TipHelper.showLoginTip(Integer.parseInt(event.data.toString()));
                saveAccount();
                if (!AccountChangeController.ins().isStarted()) {
                    showLoading(false);
                }
                EventBus.getDefault().removeStickyEvent(AccountUnavailable.class);
                if (!ActivityManager.isMainRuning()) {
                    // The room event is posted 500 ms after MainFrame has been started, through
                    // gotoSingerRoom's delay.
                    startMainActivity();
                    gotoSingerRoom();
                }
            }
        } else if (1027 == event.type) {
            // For Facebook logins, the current token goes to
            // FacebookController.refreshAccessToken, and an async refresh is requested when that
            // call returns true.
            _bLogining = false;
            int loginType = Configure.ins().getLastLoginType();
            if (loginType == 1) {
                boolean isExpired = FacebookController.refreshAccessToken(AccessToken.getCurrentAccessToken());
                if (isExpired) {
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
            }
            if (!AccountChangeController.ins().isStarted()) {
                showLoading(false);
            }
            // before MainFrame runs, its onCreate takes the room target (login state 5)
            if (ActivityManager.isMainRuning()) {
                gotoSingerRoom();
            }
        } else if (ClientEvent.B_KICKOFF == event.type) {
            LogUtil.e(TAG, "ClientEvent.B_KICKOFF");
            ActLifecycleHandler.runOnForeground(new Runnable() {
                @Override
                public void run() {
                    showKickOffDialog();
                }
            });
        } else if (1052 == event.type) {
            // Event 1052 carries an Integer code. For a Facebook login with code 403 and a still
            // valid SDK token, the session is rebuilt with 30 retries instead of reporting the
            // account as unusable. Every other case posts a sticky AccountUnavailable, which stays
            // on the bus until a successful login removes it.
            Integer code = (Integer) event.data;
            if (code.intValue() == 403) {
                int loginType = Configure.ins().getLastLoginType();
                if (loginType == 1) {
                    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if (accessToken != null && !accessToken.isExpired()) {
                        loginRestoreByLastFbAccessToken(30);
                        return;
                    }
                }
            }
            LogUtil.d(TAG, "postSticky AccountUnavailable:%d", code);
            EventBus.getDefault().postSticky(new AccountUnavailable(code));
        }
    }

    public void onEventMainThread(EventData event) {
        LogUtil.d(TAG, "onEventMainThread,type:%d", event.type);
        // login failure; type 1001 only counts while a login is in progress
        if (ShowEvent.FB_LOGIN_FAIL == event.type || (ClientEvent.R_LOGIN_FAILED == event.type && _bLogining)) {
            // The failure path resets any account change in progress, ends the timing, records
            // analytics, hides the loading view and returns to the login view. A tip is shown only
            // when the event carries a code.
            _bLogining = false;
            AccountChangeController.ins().reset();
            FirebaseAnalyticsManager.getInstance().timingEnd(LoginTimingName, "登录", "失败", getCurLoginTypeString());
            NewUserTracker.sendAction("登录", "失败_" + getCurLoginTypeString());
            UserActionTracker.sendAction("登录", "失败_" + getCurLoginTypeString());
            showLoading(false);
            gotoLoginView();
            if (event.data != null)
                TipHelper.showLoginTip(Integer.parseInt(event.data.toString()));
        } else if (ShowEvent.FB_LOGIN == event.type) {
            // A non-null tag is the remaining retry count of a restore; in that case the timing
            // and the loading view are skipped, so the restore stays silent. For example,
            // restoreLogin passes 30, so its first request carries tag 30.
            final boolean needRetry = event.tag != null;
            _bLogining = true;
            LogUtil.d(TAG, "isRestoreLogin " + needRetry);
            if (!needRetry) {
                FirebaseAnalyticsManager.getInstance().timingBegin(LoginTimingName);
                showLoading(true);
            }

            // The parameters are appended into one string and then base64-encoded as the POST
            // body. The random r value makes every request body differ.
            String params = "";
            params = HttpUtil.addParam(params, "cmd", "PBindPlatformLogin");
            params = HttpUtil.addParam(params, "fbToken", event.data.toString());
            params = HttpUtil.addParam(params, "platform", "fb");
            params = HttpUtil.addParam(params, "r", "" + Math.random());
            params = HttpUtil.base64Encode(params);

            HttpJsonTask task = new HttpJsonTask(4020, URL_API.BASE, "POST", params);
            // The tag travels with the handler, so each response knows the retry count of the
            // request that produced it.
            task.setHandler(new HttpJsonTask.TagHttpResponseHandler<Integer>(event.tag == null ? null : (Integer) event.tag) {
                @Override
                public void onHttpTaskResponse(int id, int ret, JSONObject jsonData) {
                    // cancelLogin or an earlier failure clears _bLogining, so a response that
                    // arrives after that is discarded.
                    if (!_bLogining) {
                        LogUtil.d(TAG, "onHttpTaskResponse,Login canceled by user.");
                        return;
                    }
                    LogUtil.d(TAG, "onHttpTaskResponse,GET_FB_LOGIN,ret:%d,data:%s", ret, jsonData == null ? "null" : jsonData.toString());
                    Integer retry = getTag();
                    // A 200 status with a JSON body goes to onFbLogin even when the server result
                    // inside it is an error.
                    if (ret == 200 && jsonData != null) {
                        onFbLogin(jsonData, retry != null);
                    } else {
                        // Without a retry count, a failure ends the attempt with a server-error
                        // toast. With one, the count drops by one: a response tagged 1 reaches 0
                        // and posts FB_LOGIN_FAIL, which the failure branch above handles, while a
                        // response tagged 30 calls loginRestoreByLastFbAccessToken with 29.
                        if (retry == null) {
                            _bLogining = false;
                            showLoading(false);
                            TipHelper.showShort(R.string.server_error);
                        } else {
                            retry--;
                            if (retry <= 0) {
                                LogUtil.d(TAG, "onHttpTaskResponse,Login GET_FB_LOGIN fail,retry end!");
                                EventBus.getDefault().post(new EventData(ShowEvent.FB_LOGIN_FAIL));
                            } else {
                                LogUtil.d(TAG, "onHttpTaskResponse,Login GET_FB_LOGIN fail,retry:%d", retry);
                                loginRestoreByLastFbAccessToken(retry);
                            }
                        }
                    }
                }
            });
            TaskManager.getInstance().addTask(task);
            LogUtil.d(TAG, "got facebook token,begin login to rc...");

        } else if (2034 == event.type && event.data instanceof Integer && (Integer) event.data == 1) {
            _bLogining = true;
        }
    }

    /**
     * Maps the login API's type to an analytics label: 2 is phone, 0 is RC, and anything else,
     * including 1, is FB.
     */
    private String getCurLoginTypeString() {
        String type = "FB";
        int lastType = WidgetApp.getInstance().getApiCore().getLoginApi().getLoginType();
        if (lastType == 2) {
            type = "phone";
        } else if (lastType == 0) {
            type = "RC";
        }
        return type;
    }

    /**
     * Removes the saved account entry for the last uid. For account or phone logins it keeps the
     * account name but blanks the password, so restoreLogin then restarts the app instead of
     * logging in; for any other type it logs out of Facebook.
     */
    private void clearLoginInfo() {
        TokenInfo info = Configure.ins().getLastTokenInfo();
        if (info != null && info.uid > 0) {
            AccountManager.ins().remove(info.uid);
        }

        int lastLoginType = WidgetApp.getInstance().getApiCore().getLoginApi().getLoginType();
        if (lastLoginType == 2 || lastLoginType == 0) {
            String account = Configure.ins().getLastAccount();
            Configure.ins().saveLastAccount(account, "");
        } else {
            fbLogout();
        }
    }

    /**
     * Reads the server reply. Result 0 with data gives the token and uid, caches the attempt under
     * that uid with type 1, resets the login state and logs in by token, using the restore call
     * when this was a retry. A positive result shows the mapped error and posts FB_LOGIN_FAIL. A
     * negative result, or 0 without data, does nothing further. Any JSON exception also posts
     * FB_LOGIN_FAIL.
     */
    private void onFbLogin(JSONObject json, boolean isRetry) {
        try {
            int ret = json.getInt("result");
            if (ret == 0 && json.has("data")) {
                TipHelper.showShort(R.string.login_fb_success);
                json = json.getJSONObject("data");
                _token = json.getString("token");
                _uid = json.getInt("uid");
                AccountManager.ins().cacheWhenLogining("", "", 1, _uid);
                // An isTemp value of 1 sets the mark and a missing field clears it; any other
                // value keeps the previous mark.
                if (json.has("isTemp")) {
                    if (json.getInt("isTemp") == 1) {
                        _isTemp = true;
                    }
                } else {
                    _isTemp = false;
                }
                WidgetApp.getInstance().getApiCore().getLoginApi().resetLoginState();//重置login状态
                if (isRetry) {
                    WidgetApp.getInstance().getClientApi().loginRestoreByToken(_uid, _token, 1);
                } else {
                    WidgetApp.getInstance().getClientApi().loginByToken(_uid, _token, 1);
                }
            } else if (ret > 0) {
                TipHelper.showShort(HttpUtil.getErrorByCode(ret));
                EventBus.getDefault().post(new EventData(ShowEvent.FB_LOGIN_FAIL));
            }
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
            EventBus.getDefault().post(new EventData(ShowEvent.FB_LOGIN_FAIL));
        }
    }

    /**
     * Persists whatever _account and _password hold. After a token or Facebook login these are the
     * values from the last account login, or from the saved configuration.
     */
    private void saveAccount() {
        LogUtil.d(TAG, "saveAccount:%s", _account);
        Configure.ins().saveLastAccount(_account, _password);
    }

    /**
     * Calls the client API without setting _bLogining, so the success handling above does not run
     * for this login unless something else sets the flag.
     */
    public void startGuestLogin() {
        WidgetApp.getInstance().getClientApi().loginByGuest();
    }

    /**
     * After this call the object no longer receives EventBus events; the next getInstance builds
     * and registers a new controller.
     */
    public void gc() {
        instance = null;

        EventBus.getDefault().unregister(this);
        LifeCycle.UnTrack(this);
    }

    /**
     * Must be called from the activity that launched the Facebook login; otherwise the SDK result
     * never reaches the callback registered in the constructor.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager_.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toggles the login_loading view of the current top activity when it has one; screens without
     * that view are unaffected. INVISIBLE keeps the view's layout space.
     */
    public void showLoading(boolean bshow) {
        Activity topActivity = ActivityManager.getInstance().currentActivity();
        if (topActivity != null) {
            View v = topActivity.findViewById(R.id.login_loading);
            if (v != null) {
                v.setVisibility(bshow ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Saves only when both account and password are non-empty; null or empty input leaves the
     * stored credentials unchanged.
     */
    public void setBindAccount(String account, String password) {
        if (account != null && account.length() > 0 && password != null && password.length() > 0) {
            Configure.ins().saveLastAccount(account, password);
        }
    }

    /**
     * Asks the login API rather than reading isFbLogin_, so the answer reflects the live session
     * and not the last SDK request.
     */
    public boolean isFbLogin() {
        return WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode();
    }

    public boolean isFbTempLogin() {
        return WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode() && _isTemp;
    }

    /**
     * True for any guest session, or for a Facebook session whose account the server marked as
     * temporary.
     */
    public boolean isFbOrGuestLogin() {
        boolean ret = WidgetApp.getInstance().getApiCore().getLoginApi().isGuestMode();
        if (ret)
            return ret;
        ret = WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode() && _isTemp;
        return ret;
    }

    //call this bool method before call binding operation
    public boolean checkFbOrGuestLogin(boolean bShowDialog, final Context ctx) {
        // Returns true for a guest session or a temporary Facebook account, and shows a prompt
        // first when bShowDialog is set. For guests the bind button calls quitAccount; for
        // temporary Facebook accounts it opens BindRcActivity. Returns false without a dialog when
        // ApiCore or its login API is missing, and dialog exceptions are printed so the result is
        // still returned.
        ApiCore core = WidgetApp.getInstance().getApiCore();
        if (core == null || WidgetApp.getInstance().getApiCore().getLoginApi() == null) {
            return false;
        }
        boolean ret = WidgetApp.getInstance().getApiCore().getLoginApi().isGuestMode();
        if (ret && bShowDialog) {
            try {
                alertDialog = Alert.show(ctx, ctx.getString(R.string.generate_visitor_alert_title),
                        ctx.getString(R.string.generate_visitor_alert_tips),
                        ctx.getString(R.string.to_bind_rc),
                        ctx.getString(R.string.ignore),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                                quitAccount(ctx);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ret) {
            return ret;
        }
        ret = WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode();
        if (ret && _isTemp && bShowDialog) {
            try {
                alertDialog = Alert.show(ctx, ctx.getString(R.string.generate_fbtoken_alert_title),
                        ctx.getString(R.string.generate_fbtoken_alert_tips),
                        ctx.getString(R.string.to_bind_rc),
                        ctx.getString(R.string.ignore),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                                startBindRcActivity(ctx);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret && _isTemp;
    }

    public void quitAccount(final Context ctx) {
        // Full account switch: it clears all saved configuration, the caches, the IM messages and
        // the open activities, resets the account flag and the phone number, logs out and drops
        // the token, then relaunches the package's launch intent with CLEAR_TOP.
        Configure.ins().clear();
        AlbumPhotoManager.ins().cancelAll();
        DaoManager.ins().getDaoSession().clear();
        IMMsgManager.getInstance().clear();
        ActivityManager.getInstance().popAllActivity();
        AppData.getInstance().getClientData().bGetAccount = false;
        UserInfoManager.getInstance().getMyInfo().setMobileNum("");
        WidgetApp.getInstance().getClientApi().logout();
        AppData.getInstance().getClientData().clearToken();
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(i);
    }

    //fb gen temp account bind rc
    public void fbBindRc(String rcAccount, String rcPassword) {
        // Sends the current Facebook token, _uid, the session token, type and kind, together with
        // the chosen RC account and password, as a base64 body. The reply, which may be null, is
        // posted as event 2034. _uid comes from the last onFbLogin or loginByToken, and client
        // data must hold a token info.
        TokenInfo info = AppData.getInstance().getClientData().getTokenInfo();
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PFBBindRcAccount");
        params = HttpUtil.addParam(params, "platform", "fb");
        params = HttpUtil.addParam(params, "fbToken", AppData.getInstance().getClientData().fbToken);
        params = HttpUtil.addParam(params, "uid", "" + _uid);
        params = HttpUtil.addParam(params, "token", info.token);
        params = HttpUtil.addParam(params, "type", "" + info.type);
        params = HttpUtil.addParam(params, "kind", "" + info.kind);
        params = HttpUtil.addParam(params, "rcaccount", rcAccount);
        params = HttpUtil.addParam(params, "password", "" + rcPassword);
        params = HttpUtil.addParam(params, "r", "" + Math.random());

        params = HttpUtil.base64Encode(params);
        HttpJsonTask task = new HttpJsonTask(4047, URL_API.BASE, "POST", params);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int id, int ret, JSONObject jsonData) {
                // The check matches the id given to this task when it was created.
                if (id == 4047) {
                    EventBus.getDefault().post(new EventData(2034, jsonData));
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    public void startBindRcActivity(Context ctx) {
        Intent bindRcIntent = new Intent(ctx, BindRcActivity.class);
        ctx.startActivity(bindRcIntent);
    }

    public void reloginByAccount(Context ctx, String account, String password) {
        // Like quitAccount, but it keeps the caches and the token. setBindAccount runs after
        // Configure.clear, so the given account and password are stored as the last account
        // instead of being wiped before the relaunch.
        Configure.ins().clear();
        ActivityManager.getInstance().popAllActivity();
        AppData.getInstance().getClientData().bGetAccount = false;
        UserInfoManager.getInstance().getMyInfo().setMobileNum("");
        WidgetApp.getInstance().getClientApi().logout();
        setBindAccount(account, password);
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(i);
    }

    public static boolean isAccountUnavailable(int code) {
        // Result codes treated here as an unusable account. 403 is also the code that the 1052
        // handler first retries for Facebook logins before posting AccountUnavailable.
        return (code == 510 || code == 511
                || code == 403
                || code == 404);
    }
}

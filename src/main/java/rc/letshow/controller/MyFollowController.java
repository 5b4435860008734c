/*
 * Connects MyFollowActivity to the follow list and to unfollow requests. The constructor
 * subscribes to the event bus and makes this object the FollowListGetter listener, so refresh
 * results are forwarded to the activity, and a failed refresh arrives as null. Unfollowing asks
 * for confirmation first, then sends a PCancelFocus request whose response goes to the client API.
 * An R_UNFOLLOW_SINGER event is passed to the activity. gc must be called once the activity is
 * done: it unsubscribes, releases the activity, stops the getter, cancels tasks and closes the
 * loading dialog.
 */
package rc.letshow.controller;

import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.FollowListGetter;
import rc.letshow.ui.MyFollowActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.AlertLoadingDialog;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

/**
 * 我的关注列表控制器
 */
public class MyFollowController extends BaseController implements FollowListGetter.OnFollowListRefreshListener {

    public static final String TAG = "MyFollowController";
    /**
     * Holds the loading dialog while it is shown and is null otherwise. dismissLoadingDialog
     * relies on this.
     */
    private AlertLoadingDialog dialog;

    private MyFollowActivity followActivity;
    /**
     * Kept in a field so the button listeners, which are created before Alert.show returns, can
     * dismiss it.
     */
    private AlertDialog unfollowDialog;
    private FollowListGetter mFollowListGetter;

    public MyFollowController(MyFollowActivity activity) {
        followActivity = activity;
        EventBus.getDefault().register(this);

        LifeCycle.Track(TAG, this);

        mFollowListGetter = new FollowListGetter();
        mFollowListGetter.setListener(this);
    }

    /**
     * 拉取并显示关注列表
     */
    public void fetchFollowsInfos() {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        // Without a token the list is not requested and only a retry tip is shown.
        if (tokenInfo == null) {
            TipHelper.showShort(R.string.app_error_and_retry);
            return;
        }
        mFollowListGetter.refresh(tokenInfo);
    }

    public void forwardToRoom(FollowInfo followInfo) {
    }

    public void unFollowSomeone(final FollowInfo info) {
        // Bad input is logged with both values and the call does nothing else.
        if (info == null || followActivity == null) {
            ExceptionLogUtil.log("在關注列表中取消對指定主播關注出錯：\nfollowInfo: " + info + "\nfollowActivity: " + followActivity);
            return;
        }

        unfollowDialog = Alert.show(followActivity, "", followActivity.getString(R.string.cancel_follow_tips), followActivity.getString(R.string.unfollow_confirm), followActivity.getString(R.string.unfollow_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first listener only closes the dialog and sends nothing.
                        unfollowDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The unfollow listener is the second one passed to Alert.show. It closes
                        // the dialog before the request, so a missing token only shows a tip.
                        unfollowDialog.dismiss();
                        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
                        if (tokenInfo == null) {
                            TipHelper.showShort(R.string.app_error_and_retry);
                            return;
                        }

                        String p = "";
                        // Identifies the target by info.uid and the caller by all four token
                        // fields. The query is then base64-encoded and sent as the POST body.
                        p = HttpUtil.addParam(p, "cmd", "PCancelFocus");
                        p = HttpUtil.addParam(p, "singerUid", String.valueOf(info.uid));
                        p = HttpUtil.addParam(p, "token", tokenInfo.token + "");
                        p = HttpUtil.addParam(p, "uid", tokenInfo.uid + "");
                        p = HttpUtil.addParam(p, "type", tokenInfo.type + "");
                        p = HttpUtil.addParam(p, "kind", tokenInfo.kind + "");
                        p = HttpUtil.base64Encode(p);

                        // Task id 4022 is the one gc cancels.
                        HttpJsonTask task = new HttpJsonTask(4022, URL_API.BASE, "POST", p);
                        // The reply goes to the client API's handler, not to this controller.
                        task.setHandler(WidgetApp.getInstance().getClientApi());
                        TaskManager.getInstance().addTask(task);
                    }
                });

    }

    public void onEventMainThread(ShowEvent event) {
        LogUtil.e(TAG, "onEventMainThread");
        if (event.type == ShowEvent.R_UNFOLLOW_SINGER) {
            // event.data must be a Long, or this cast throws.
            followActivity.unfollowResult((Long)event.data);
        }
    }

    public void gc() {
        LifeCycle.UnTrack(this);
        // Unsubscribing comes before followActivity is cleared, so no event handler runs against a
        // null activity.
        EventBus.getDefault().unregister(this);
        followActivity = null;
        mFollowListGetter.gc();
        // Task 4021 is cancelled here as well as the unfollow task 4022.
        TaskManager.getInstance().delTask(4021);
        TaskManager.getInstance().delTask(4022);

        dismissLoadingDialog();
    }

    private void showLoadingDialog() {
        dialog = Alert.showLoading(followActivity, followActivity.getString(R.string.enter_channel_text), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the loading dialog leaves the channel through the client API from
                // BaseController and closes the dialog.
                _clientApi.PLeaveChannel();
                dismissLoadingDialog();
            }
        });
    }

    private void dismissLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onFollowListRefreshError() {
        // Null tells the activity that the refresh failed.
        followActivity.onFollowListRefresh(null);
    }

    @Override
    public void onFollowListRefresh(ArrayList<FollowInfo> followInfos) {
        followActivity.onFollowListRefresh(followInfos);
    }
}

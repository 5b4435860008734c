/*
 * Follows or unfollows a singer. The code builds a parameter string holding the command name, the
 * singer uid in two fields and the current token info. It then Base64-encodes the string and
 * queues an HTTP POST task whose handler is the client API. Unfollowing first shows a confirmation
 * dialog, and the optional follow button stays disabled while the dialog is open. isFollow asks
 * the show plugin instead of the network.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.util.Alert;
import rc.letshow.util.HttpUtil;

public class FollowController extends BaseController {

    private Activity context;
    private AlertDialog unfollowDialog;
    public FollowController(Activity context){
        this.context = context;
    }
    public FollowController(Fragment fragment){
        this.context = fragment.getActivity();
    }




    public Boolean isFollow() {
        return WidgetApp.getInstance().getShowPlugin().isFollowSinger();
    }



    private void followSinger(long uid,boolean follow) {
        TokenInfo tkinfo = AppData.getInstance().getClientData().getTokenInfo();
        String param="";
        param = HttpUtil.addParam(param,"cmd", follow?"PFollowSinger":"PCancelFocus");
        param = HttpUtil.addParam(param,"uid_onmic",String.valueOf(uid));
        param = HttpUtil.addParam(param,"singerUid",String.valueOf(uid));
        param = HttpUtil.addParam(param,"token",""+tkinfo.token);
        param = HttpUtil.addParam(param,"uid",""+tkinfo.uid);
        param = HttpUtil.addParam(param,"type",""+tkinfo.type);
        param = HttpUtil.addParam(param,"kind", "" + tkinfo.kind);

        param = HttpUtil.base64Encode(param);
        // The task code differs per action: 4038 for follow and 4022 for cancel.
        int cmd = follow? 4038:4022;
        HttpJsonTask task = new HttpJsonTask(cmd, URL_API.BASE, "POST", param);
        task.setHandler(WidgetApp.getInstance().getClientApi());
        TaskManager.getInstance().addTask(task);
    }

    public void followSinger(long uid) {
        followSinger(uid, true);
    }

    public void unFollowSinger(long uid) {
       unFollowSinger(uid, null);
    }

    public void unFollowSinger(final long uid, final View btn_follow) {
        if(btn_follow!=null) {
            btn_follow.setEnabled(false);
        }
        // The first listener only dismisses the dialog and re-enables the button. The second sends
        // the unfollow request and dismisses, leaving the button disabled.
        unfollowDialog = Alert.show(context, "", context.getString(R.string.cancel_follow_tips),
                context.getString(R.string.unfollow_confirm), context.getString(R.string.unfollow_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unfollowDialog.dismiss();
                        if(btn_follow!=null) {
                            btn_follow.setEnabled(true);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followSinger(uid, false);
                        unfollowDialog.dismiss();
                    }
                });
    }


}

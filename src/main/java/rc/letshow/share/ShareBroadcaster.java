/*
 * The share broadcaster: after a share made
 * in a live room, tells the server (PFbShareRoomBroadcast), which tells the room that the user
 * shared it and where to (BFbShareRoomBroadcast, share_type = the RcShare target code).
 */
package rc.letshow.share;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;

public final class ShareBroadcaster {
    private ShareBroadcaster() {
    }

    /** Does nothing outside a live room. */
    public static void sendShareBroadcast(int whereShare) {
        // A sid of zero or less means no room has been entered, so nothing is sent.
        ChannelDataInfo channel = AppData.getInstance().getChannelData();
        if (channel.sid <= 0) {
            return;
        }
        // Query parameters are appended in turn to an empty string: the command, the room's sid
        // and cid, the singer's uid and the share target.
        String param = HttpUtil.addParam("", "cmd", URL_API.PFbShareRoomBroadcast);
        param = HttpUtil.addParam(param, "sid", channel.sid);
        param = HttpUtil.addParam(param, "cid", channel.cid);
        param = HttpUtil.addParam(param, "singerUid", AppData.getInstance().getShowData().getSingerUid());
        param = HttpUtil.addParam(param, "share_type", whereShare);
        HttpJsonTask task = new HttpJsonTask();
        // ClientApi.addUrlTokenTail extends the query. The whole string is then base64-encoded and
        // put after URL_API.BASE.
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        // No handler is set on the task, so the server's reply is not read here. TaskManager runs
        // the request.
        TaskManager.getInstance().addTask(task);
    }
}

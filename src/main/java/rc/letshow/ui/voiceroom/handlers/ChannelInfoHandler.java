/*
 * Keeps the channel name and user count labels current and checks whether the current channel is
 * linked to a show room. Counts and names are refreshed from shared channel data when EventBus
 * delivers events. A PGetRtmpInfo HTTP request is sent at start when the cid is non-zero, and
 * again when a 1056 event reports status 200 for a new cid. If the response still matches the
 * current sid and cid and carries a program room or content, a dialog appears whose confirm button
 * moves the user on through ChannelInfoShowRoomListener.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.ui.voiceroom.fragments.ChannelListFragment;
import rc.letshow.ui.voiceroom.fragments.ChannelUserListFragment;
import rc.letshow.util.Alert;
import rc.letshow.util.HttpUtil;

public class ChannelInfoHandler extends SimpleBaseRoomHandler implements View.OnClickListener {

    private static final String TAG = "ChannelInfoHandler";
    private TextView mTvChannelName;
    private TextView mTvChannelUserCount;
    private ChannelDataInfo mChannelDataInfo;

    /**
     * The cid the last live-room check was started for; it keeps a repeated 1056 event for the
     * same channel from sending the request again.
     */
    private long mCurCid;
    /**
     * Set in onDestroy and read by the HTTP callback, so a late response does nothing after
     * teardown.
     */
    private boolean isDestroyed = false;

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);
        mTvChannelName = (TextView) activity.$(R.id.voice_room_channel_name, this);
        mTvChannelUserCount = (TextView) activity.$(R.id.voice_room_channel_user_count, this);
        mChannelDataInfo = AppData.getInstance().getChannelData();
        mCurCid = mChannelDataInfo.cid;
        updateChannelName();
        updateChannelUserCount();
        // With cid 0 no check is sent at start; one follows only when a 1056 event brings a
        // different cid.
        if (mCurCid != 0) {
            checkIfLiveRoom();
        }
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(VoiceRoomEvent event) {
        // Type 4 refreshes only the count and type 41 only the name; other types are ignored.
        if (event.type == 4) {
            updateChannelUserCount();
        } else if (event.type == 41) {
            updateChannelName();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1005:
            case 1006:
                updateChannelUserCount();
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventData eventData) {
        switch (eventData.type) {
            case 1056:
                // The casts expect data to be an Integer and tag a Long for this event type; only
                // a status of 200 triggers any update.
                if ((Integer) eventData.data == 200) {
                    updateChannelName();
                    Long cid = (Long) eventData.tag;
                    // The Long tag is unboxed for the comparison, so the check runs once per
                    // change of cid.
                    if(mCurCid != cid) {
                        mCurCid = cid;
                        checkIfLiveRoom();
                    }
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_room_channel_name:
                ChannelListFragment.show();
                break;
            case R.id.voice_room_channel_user_count:
                // 弹出频道用户列表
                ChannelUserListFragment.show();
                break;
        }
    }

    private void updateChannelUserCount() {
        mTvChannelUserCount.setText(String.valueOf(mChannelDataInfo.getUserListSize()));
    }

    private void updateChannelName() {
        ChannelInfo channelInfo = mChannelDataInfo.getChannelInfo();
        String name;
        if (channelInfo != null) {
            // cid 1 always shows the hall label whatever its stored name; an empty name or missing
            // channel info falls back to the same label.
            if (channelInfo.getCid() == 1) {
                name = mBaseRoomActivity.getString(R.string.voice_room_hall);
            } else {
                name = channelInfo.getName();
                if (TextUtils.isEmpty(name)) {
                    name = mBaseRoomActivity.getString(R.string.voice_room_hall);
                }
            }
        } else {
            name = mBaseRoomActivity.getString(R.string.voice_room_hall);
        }
        mTvChannelName.setText(name);
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    /**
     * Reads sid and cid from the channel data at call time rather than from mCurCid, and the
     * handler captures them so the response can be matched to the channel it was requested for.
     */
    private void checkIfLiveRoom() {
        final long  sid = mChannelDataInfo.sid;
        final long cid = mChannelDataInfo.cid;
        LogUtil.e(TAG, "checkIfLiveRoom,sid:%d,cid:%d", sid, cid);
        // The task with the same id 4119 that the new request uses is removed before the new one
        // is added, so a channel change does not leave an earlier request queued beside it.
        TaskManager.getInstance().delTask(4119);
        
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetRtmpInfo");
        param = HttpUtil.addParam(param, "sid", String.valueOf(sid));
        param = HttpUtil.addParam(param, "cid", String.valueOf(cid));
        param = HttpUtil.addParam(param, "region", String.valueOf(AppData.getInstance().getClientData().region));
        param = HttpUtil.addParam(param, "getProgram", "1");
        // The token tail is appended before encoding, so it becomes part of the base64 payload
        // that is appended to URL_API.BASE.
        param = HttpUtil.addUrlTokenTail(param);

        String url = URL_API.BASE;
        param = HttpUtil.base64Encode(param);
        url += param;

        HttpJsonTask getRtmpInfoTask = new HttpJsonTask(4119, url);
        getRtmpInfoTask.setHandler(new HttpJsonTask.Tag2HttpResponseHandler<Long, Long>(sid, cid) {
            @Override
            public void onHttpTaskResponse(int id, int responseCode, JSONObject response) {
                if(isDestroyed) {
                    return;
                }
                if (responseCode == 200 && response != null) {
                    LogUtil.e(TAG, "getRtmpInfo:%s", response.toString());
                    // If the user has moved to another sid or cid since the request was made, the
                    // answer is stale and is dropped.
                    if(AppData.getInstance().getChannelData().sid != getTag().longValue() ||
                            AppData.getInstance().getChannelData().cid != getTag2().longValue()){
                        return;
                    }
                    try {
                        // A missing code reads as -1 and is rejected along with any other non-zero
                        // code; data.status must also be 200.
                        int code = response.optInt("code", -1);
                        if (code != 0)
                            return;
                        // getJSONObject throws when "data" is absent, which lands in the catch
                        // below and only prints the stack trace.
                        JSONObject data = response.getJSONObject("data");
                        if (data != null) {
                            int dataStatus = data.optInt("status");
                            if (dataStatus != 200) {
                                return;
                            }
                            SingerSummary summary = new SingerSummary();
                            JSONObject programRoom = data.optJSONObject("programRoom");
                            if (programRoom != null) {
                                summary.program_id = programRoom.optInt("program_id", 0);
                                summary.program_img = programRoom.optString("program_img");
                                // isCate is true exactly when the program id is positive; a
                                // missing program_id reads as 0.
                                summary.isCate = summary.program_id > 0;
                            }
                            // optJSONObject returns null when "content" is absent, so a program
                            // room alone still shows the dialog.
                            JSONObject content = data.optJSONObject("content");

                            if (content != null || summary.program_id > 0) {
                                showGotoShowRoomDialog(summary);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        TaskManager.getInstance().addTask(getRtmpInfoTask);
  }

    /**
     * Only the right button gets a listener here; it keeps this handler and the summary so the
     * later callback can finish the activity.
     */
    private void showGotoShowRoomDialog(SingerSummary summary) {
        new Alert.Builder(mBaseRoomActivity)
                .title(R.string.alert_title_text)
                .content(R.string.goto_show_room_tips)
                .leftBtnText(R.string.cancel)
                .rightBtnText(R.string.confirm)
                .rightListener(new ChannelInfoShowRoomListener(this, summary))
                .showDialog();
    }
}

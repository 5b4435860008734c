/*
 * Holds the current session and its tree of channels for the voice room. handleChannelListSync
 * sets the channel list from a synced JSON array. When the list is empty, getChannelList rebuilds
 * it lazily from a cached copy keyed by the current sid. addChannel, removeChannel and
 * updateChannel edit the tree in place and send voice room event 33 on a change, which is the same
 * event a sync sends when asked to; they do nothing until a list exists. Lookups cover top-level
 * channels and one level of sub-channels only.
 */
package rc.letshow.api.model.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.KeyValueManager;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.JSONUtil;

public class SessionDataInfo {
    private static final String TAG = "SessionDataInfo";
    private SessionInfo mCurSessionInfo;
    private List<ChannelInfo> mChannelList;

    public SessionInfo getSessionInfo() {
        return mCurSessionInfo;
    }

    public void setSessionInfo(SessionInfo mCurSessionInfo) {
        this.mCurSessionInfo = mCurSessionInfo;
    }

    public void setChannelList(List<ChannelInfo> mChannelList) {
        this.mChannelList = mChannelList;
    }

    public List<ChannelInfo> getChannelList() {
        // An unset or empty list triggers a reload from the key-value cache under
        // KEY_SESSION_CHANNEL_LIST plus the current sid, with no event sent. If no JSON array
        // comes back, the returned list stays null or empty.
        if (mChannelList == null || mChannelList.size() <= 0) {
            long sid = AppData.getInstance().getChannelData().sid;
            String channelListStr = KeyValueManager.getInstance().get(KeyValueManager.KEY_SESSION_CHANNEL_LIST + sid, null);
            JSONArray channelListJsonArray = JSONUtil.str2JsonArray(channelListStr);
            if (channelListJsonArray != null) {
                handleChannelListSync(channelListJsonArray, false);
            }
        }
        return mChannelList;
    }

    public ChannelInfo findChannelInfoByCid(long cid) {
        if (mChannelList != null && mChannelList.size() > 0) {
            for (ChannelInfo channelInfo : mChannelList) {
                // Each top-level cid is checked first, then that channel's direct sub-channels.
                // For a top-level channel 10 with subs 11 and 12, cid 12 is returned from the
                // inner loop. A cid nested two levels down is never found.
                if (cid == channelInfo.getCid()) {
                    return channelInfo;
                } else {
                    List<ChannelInfo> subChannelList = channelInfo.getSubChannels();
                    if (subChannelList != null) {
                        for (ChannelInfo subChannelInfo : subChannelList) {
                            if (cid == subChannelInfo.getCid()) {
                                return subChannelInfo;
                            }
                        }
                    }
                }
            }
        }
        // Reached when there is no list or no match, so callers must handle a null result.
        LogUtil.e(TAG, "findChannelInfoByCid:%d, return null", cid);
        return null;
    }

    public void handleChannelListSync(JSONArray jarrayChanList, boolean isSendEvent) {
        int count = jarrayChanList.length();
        // Entries for which ChannelInfo.fromJson gives null are skipped. For example, a three-item
        // array with one rejected item yields a list of two.
        List<ChannelInfo> channelInfik = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject json = jarrayChanList.optJSONObject(i);
            ChannelInfo channelInfo = ChannelInfo.fromJson(json);
            if (channelInfo != null) {
                channelInfik.add(channelInfo);
            }
        }
        if (channelInfik.size() > 0) {
            // The parsed list is put in ChannelInfo's natural order, then replaces the old list as
            // a whole rather than being merged into it.
            Collections.sort(channelInfik);
        }
        setChannelList(channelInfik);
        // getChannelList passes false, so a reload from the cache stays silent.
        if (isSendEvent) {
            VoiceRoomEvent.notify(33);
        }
    }

    public void addChannel(long cid, String name, int type, long parentId) {
        ChannelInfo channelInfo = new ChannelInfo(cid, name, type);
        if (mChannelList != null) {
            // A positive parentId nests the new channel under that parent. If the parent is not
            // found, the channel is dropped and no event is sent. Top-level additions are appended
            // without re-sorting, so they can sit out of the order a sync would give.
            if (parentId > 0) {
                ChannelInfo info = findChannelInfoByCid(parentId);
                if (info != null) {
                    info.addSubChannel(channelInfo);
                    VoiceRoomEvent.notify(33);
                }
            } else {
                mChannelList.add(channelInfo);
                VoiceRoomEvent.notify(33);
            }
        }
    }

    public void removeChannel(long id) {
        if (mChannelList != null && mChannelList.size() > 0) {
            // The probe carries only the cid; List.remove and removeSubChannel find their match by
            // comparing stored channels with it through ChannelInfo.equals.
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setCid(id);
            boolean handleSuccess = mChannelList.remove(channelInfo);
            if (handleSuccess) {
                VoiceRoomEvent.notify(33);
                return;
            }

            // A miss at the top level falls back to each channel's sub-channels and stops at the
            // first removal. An unknown id changes nothing and sends no event.
            for (ChannelInfo temp : mChannelList) {
                boolean bSuccess = temp.removeSubChannel(channelInfo);
                if (bSuccess) {
                    VoiceRoomEvent.notify(33);
                    return;
                }
            }
        }
    }

    public ChannelInfo updateChannel(long id, String name, int type) {
        if (mChannelList != null) {
            // Returns the updated channel, or null when there is no list or no match; no event is
            // sent in the null case.
            ChannelInfo temp = findChannelInfoByCid(id);
            if (temp != null) {
                temp.setName(name);
                temp.setType(type);
                VoiceRoomEvent.notify(33);
                return temp;
            }
        }
        return null;
    }
}

/*
 * Caches the signed-in user's joined and favourite voice-room session lists, plus per-session user
 * info, from events delivered through EventBus. Requests go out through ClientApi: sync, add or
 * remove a favourite, and fetch user session info. Replies come back as VoiceRoomEvent objects,
 * and onEventBackgroundThread routes each one by type to a handler. The handlers replace or fill
 * the caches, save data and post more VoiceRoomEvent notifications for the UI. A successful
 * favourite change does not edit the lists locally; it starts a new sync, so callers see the
 * change only after that sync reply is handled.
 */
package rc.letshow.ui.voiceroom;

import android.util.LongSparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.api.model.channel.UserSessionInfo;
import rc.letshow.manager.KeyValueManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.db.SessionInfoDao;
import rc.letshow.util.TipHelper;

public class VoiceRoomManager {

    /**
     * Set once by getInstance; nothing in this class unregisters it from EventBus, so it keeps
     * receiving events for as long as it exists.
     */
    private static VoiceRoomManager INSTANCE;

    /**
     * Volatile because handleSessionSyncEvent swaps in whole new lists on an EventBus background
     * thread while the getters may be called from other threads; this class never changes a list
     * after publishing it.
     */
    private volatile List<SessionInfo> mSessionJoinedList;
    private volatile List<SessionInfo> mSessionFavorList;

    // key: sid
    private LongSparseArray<UserSessionInfo> mUserSessionInfoMap;

    private VoiceRoomManager() {
        mSessionJoinedList = new ArrayList<>();
        mSessionFavorList = new ArrayList<>();
        mUserSessionInfoMap = new LongSparseArray<>();

        // Registration in the constructor means sync replies are handled as soon as the singleton
        // exists, on an EventBus background thread rather than the caller's thread.
        EventBus.getDefault().register(this);
    }

    public static VoiceRoomManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VoiceRoomManager();
        }
        return INSTANCE;
    }

    /**
     * Returns the current list, replaced by a newly built list on every session sync, so callers
     * should not cache it across sync events.
     */
    public List<SessionInfo> getSessionJoinedList() {
        return mSessionJoinedList;
    }

    /**
     * Same replacement rule as the joined list; isFavor reads this list.
     */
    public List<SessionInfo> getSessionFavorList() {
        return mSessionFavorList;
    }

    /**
     * Only sends the request. The result arrives later as event type 34 (remove) or 35 (add) and
     * is handled by handleFavorFunctionResult.
     */
    public void removeFavor(long sid) {
        ClientApi.getInstance().removeFavor(sid);
    }

    public void addFavor(long sid) {
        ClientApi.getInstance().addFavor(sid);
    }

    /**
     * Builds a probe holding only the sid, so the answer depends on how SessionInfo.equals
     * compares. It reflects the last synced favourite list, not requests still pending.
     */
    public boolean isFavor(long sid) {
        SessionInfo target = new SessionInfo();
        target.setSid(sid);
        return mSessionFavorList.contains(target);
    }

    public void syncSessionList() {
        ClientApi.getInstance().syncSessList();
    }

    /**
     * Fire-and-forget: the reply arrives as a type-8 event and fills the map that
     * getUserSessionInfo reads.
     */
    public void getUserSessInfo(long uid) {
        ClientApi.getInstance().getUserSessInfo(uid);
    }

    /**
     * Returns null for a sid not received yet. Entries are only added or overwritten, never
     * removed, so a sid from an earlier reply stays here.
     */
    public UserSessionInfo getUserSessionInfo(long sid) {
        return mUserSessionInfoMap.get(sid);
    }

    /**
     * Other event types are ignored. Each cast assumes the payload type that goes with that event
     * type; a mismatch throws ClassCastException on the EventBus thread.
     */
    public void onEventBackgroundThread(VoiceRoomEvent event) {

        switch (event.type) {
            case 2:
                handleChannelSyncEvent((JSONArray) event.data);
                break;

            case 1:
                handleSessionSyncEvent((JSONObject) event.data);
                break;

            case 35:
                handleFavorFunctionResult((Integer) event.data, true);
                break;

            case 34:
                handleFavorFunctionResult((Integer) event.data, false);
                break;

            case 3:
                handleUpdateSessionInfo((SessionInfo) event.data);
                break;

            case 8:
                handleGetUserSessionInfo((JSONObject) event.data);
                break;
        }

    }

    /**
     * Each key is merged on its own and gets its own notification whenever its array is present,
     * even an empty one. All three keys share one sid-keyed map, so a sid listed under several
     * keys keeps the entry from the key processed last, in the order joined, recent, collection.
     */
    private void handleGetUserSessionInfo(JSONObject data) {
        if (data != null) {

            if (putUserSessionsInfoToMap(data, "joined", mUserSessionInfoMap)) {
                VoiceRoomEvent.notify(38);
            }

            if (putUserSessionsInfoToMap(data, "recent", mUserSessionInfoMap)) {
                VoiceRoomEvent.notify(39);
            }

            if (putUserSessionsInfoToMap(data, "collection", mUserSessionInfoMap)) {
                VoiceRoomEvent.notify(40);
            }
        }
    }

    /**
     * Only a result of 200 counts as success. On success the lists are refreshed by a new sync, so
     * isFavor changes only once that sync reply is handled.
     */
    private void handleFavorFunctionResult(int result, boolean isAdd) {
        if (result == 200) {
            TipHelper.showShort(isAdd ? R.string.voice_room_add_favor_success : R.string.voice_room_remove_favor_success);
            syncSessionList();
        } else {
            TipHelper.showShort(isAdd ? R.string.voice_room_add_favor_fail : R.string.voice_room_remove_favor_fail);
        }
    }

    /**
     * Does nothing while in a live room. Otherwise it stamps the session with the current time and
     * stores it in the DAO for the signed-in uid, replacing a row with the same key, then posts
     * notification 31.
     */
    private void handleUpdateSessionInfo(SessionInfo info) {
        if (AppData.getInstance().getChannelData().isLiveRoom()) {
            return;
        }
        SessionInfoDao sessionInfoDao = DaoManager.ins().getDaoSession().getSessionInfoDao(UserInfoManager.getInstance().getMyUid());
        info.setTimestamp(System.currentTimeMillis());
        sessionInfoDao.insertOrReplace(info);
        VoiceRoomEvent.notify(31);
    }

    /**
     * The raw channel JSON is cached under a key suffixed with the current channel sid only
     * outside live rooms. It is passed to the session data handler in every case, and a null array
     * fails at toString when outside a live room.
     */
    private void handleChannelSyncEvent(final JSONArray channelsData) {
        if (!AppData.getInstance().getChannelData().isLiveRoom()) {
            final long sid = AppData.getInstance().getChannelData().sid;
            KeyValueManager.getInstance().put(KeyValueManager.KEY_SESSION_CHANNEL_LIST + sid, channelsData.toString());
        }
        AppData.getInstance().getSessionDataInfo().handleChannelListSync(channelsData, true);
    }

    private void handleSessionSyncEvent(JSONObject data) {

        // Both lists are rebuilt from scratch before being published, so a null payload or
        // missing key leaves them empty rather than stale.
        List<SessionInfo> joinedList = new ArrayList<>();
        List<SessionInfo> favorList = new ArrayList<>();

        addSessionsToList(data, "joined", joinedList);
        addSessionsToList(data, "collection", favorList);

        // Publishing the locals only after both are filled means readers never see a half-built
        // list.
        mSessionJoinedList = joinedList;
        mSessionFavorList = favorList;

        // Both notifications fire on every sync, even when nothing changed.
        VoiceRoomEvent.notify(30);
        VoiceRoomEvent.notify(32);
    }

    /**
     * A null data object or a missing key adds nothing. Array slots for which fromJson returns
     * null are skipped, so the list can be shorter than the array.
     */
    private void addSessionsToList(JSONObject data, String key, List<SessionInfo> sessionList) {
        if (data != null) {
            JSONArray joinedArray = data.optJSONArray(key);
            if (joinedArray != null) {
                int count = joinedArray.length();
                for (int i = 0; i < count; i++) {
                    SessionInfo session = SessionInfo.fromJson(joinedArray.optJSONObject(i));
                    if (session != null) {
                        sessionList.add(session);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the key holds an array, even an empty one, and the per-key
     * notifications depend on that result. Entries are put by sid, overwriting earlier ones.
     */
    private boolean putUserSessionsInfoToMap(JSONObject data, String key, LongSparseArray<UserSessionInfo> userSessionMap) {
        if (data != null) {
            JSONArray sessionsArray = data.optJSONArray(key);
            if (sessionsArray != null) {
                int count = sessionsArray.length();
                UserSessionInfo usi;
                for (int i = 0; i < count; i++) {
                    usi = UserSessionInfo.fromJson(sessionsArray.optJSONObject(i));
                    if (usi != null) {
                        userSessionMap.put(usi.getSid(), usi);
                    }
                }
                return true;
            }
        }
        return false;
    }

}

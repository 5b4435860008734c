/*
 * Stand-in for the room part of the app's server behind librcshow-jni (the server can't be had):
 * joining a session's room and its channels, the channel's users, text chat, talking and voice
 * data, the mic queue, text/voice bans, permission checks, managers, members, member cards and
 * kick-offs. Sessions (channels, owner, managers, members) come from Server.data() and are changed
 * there; what only the room server keeps (mic style, queue, bans, text limits) is held per channel
 * here. Server.uid is the acting user and the only client in a room; the other users present in
 * a channel, and the queue it starts with, are seeded on the channel ("present", "queue"), and the
 * commands act on them too; while a show is online ("shows"), its singer is present in its channel
 * and, unless the client is that singer (who takes the mic itself), first on the mic. Every answer goes to Server.roomListener from the loop thread, in the
 * argument order RoomEventListener reads.
 */
package stub.rcshow;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.protocol.RoomListener;

public final class Room {
    /** Result codes (ChannelInfo.ERROR_*, LoginApiImpl.RES_*). */
    static final int OK = 200;
    static final int EPASSWORD = 4;
    static final int EPERM = 403;
    static final int ENONEXIST = 404;
    static final int EBLACK_LIST = 761;

    /** Roles as rc.letshow.api.model.Roler ranks them. */
    static final int NORMAL = 25;
    static final int MEMBER = 100;
    static final int CMANAGER = 150;
    static final int MANAGER = 200;
    static final int OWNER = 255;

    /** Mic styles (ChannelInfo.MIC_STYLE_*) and channel types (ChannelInfo.TYPE_*). */
    static final int STYLE_MANAGER = 1;
    static final int STYLE_QUEUE = 2;
    static final int TYPE_PASSWORD = 1;
    static final int TYPE_LIMIT = 2;
    static final int TYPE_DISABLE = 3;

    /** Queue events (QueueEvent.QE_*). */
    static final int QE_JOIN = 1;
    static final int QE_TURN = 2;
    static final int QE_MUTE = 3;
    static final int QE_UNMUTE = 4;
    static final int QE_DISABLE = 5;
    static final int QE_ENABLE = 6;
    static final int QE_CLEAR = 7;
    static final int QE_LEAVE = 9;
    static final int QE_KICK_OFF = 10;
    static final int QE_DOUBLE_TIME = 11;
    static final int QE_MOVE_UP = 12;
    static final int QE_MOVE_DOWN = 13;
    static final int QE_MOVE_TO_TOP = 15;

    /** Text limit flags (RCNative.TFL_*). */
    static final int TFL_VISLIMIT = 2;
    static final int TFL_ONLYMANAGER = 4;

    /** Seconds a mic turn lasts; doubleTimeQueue adds one more. */
    static final int TURN_SECONDS = 300;
    /** Voice format handed to the client: 16 kHz mono, 20 ms frames times framesPerPacket. */
    static final int SAMPLE_RATE = 16000;
    static final int FRAME_SAMPLES = 320;
    static final int VOICE_FRAMES = 50;

    /** What the room server keeps for one channel. */
    private static final class Channel {
        int style = STYLE_QUEUE;
        boolean muted;
        boolean disabled;
        final List<Long> queue = new ArrayList<>();
        /** End of the first's turn, and the seconds left while the queue is muted (time stands). */
        long turnEnd;
        long left;
        final Set<Long> textBans = new HashSet<>();
        final Set<Long> voiceBans = new HashSet<>();
        /** interval, initial wait, max length, TFL_* flags, as onUpdateTextLimit reports them. */
        int[] textLimit = new int[4];
    }

    private interface Pieces {
        void send(RoomListener l, int all, int index, String piece);
    }

    private static final Map<Long, Channel> channels = new HashMap<>();
    /** Voice talked in the room: (speaker uid, frame); getVoiceData hands the speakers' frames on. */
    private static final ArrayDeque<SimpleEntry<Long, byte[]>> voice = new ArrayDeque<>();
    private static final Map<Integer, Integer> voiceParams = new HashMap<>();
    private static boolean[] voiceProcessors = new boolean[3];
    /** The room (session) and channel the user is in; 0 when in none. */
    private static long sid;
    private static long cid;
    private static boolean talking;

    private Room() {
    }

    public static void setRoomListener(RoomListener l) {
        Server.roomListener = l;
    }

    /** Callers pass (sid, cid); cid 0 picks the session's first channel. */
    public static synchronized void joinShowRoom(long targetUid, long sessionId) {
        leave();
        JSONObject s = Server.session(targetUid);
        long c = sessionId != 0 || s == null ? sessionId : firstChannel(s);
        int result = Server.uid == 0 ? EPERM : s == null ? ENONEXIST
                : kickedUntil(s, Server.uid) > Server.nowSeconds() ? EBLACK_LIST : enterResult(s, c, null);
        if (result != OK) {
            post(l -> l.onJoinRoom(result, targetUid));
            return;
        }
        sid = targetUid;
        cid = c;
        long asid = s.optLong("asid");
        long owner = s.optLong("owner");
        String name = s.optString("name");
        post(l -> l.onJoinRoom(OK, targetUid));
        post(l -> l.onUpdateSessInfo(targetUid, asid, name, owner));
        send(channelList(s).toString(), (l, all, i, piece) -> l.onChannelList(all, i, piece));
        entered(s);
    }

    /** A show plug-in broadcast that the HTTP server sends to channel (roomSid, roomCid). */
    public static synchronized void broadcast(long roomSid, long roomCid, String json) {
        if (sid != 0 && sid == roomSid && cid == roomCid) {
            post(l -> l.onPluginResponse(6, json));
        }
    }

    /** The uids of the users present in channel (roomSid, roomCid), as its user list holds them. */
    public static synchronized List<Long> present(long roomSid, long roomCid) {
        List<Long> uids = new ArrayList<>();
        JSONArray users = sid != 0 && sid == roomSid && cid == roomCid ? users(Server.session(sid)) : new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            uids.add(users.optJSONObject(i).optLong("uid"));
        }
        return uids;
    }

    /** A client's own leave is answered as any user's leave of the channel (onLeaveRoom reads as a lost room). */
    public static synchronized void leaveShowRoom() {
        long me = Server.uid;
        long c = cid;
        boolean in = sid != 0;
        leave();
        if (in) {
            post(l -> l.onUserLeaveChannel(me, c));
        }
    }

    /** Moves to another channel of the room; a password channel needs its password (managers don't). */
    public static synchronized void enterChannel(long roomid, String password) {
        JSONObject s = Server.session(sid);
        int result = s == null ? ENONEXIST : enterResult(s, roomid, password);
        if (result != OK) {
            post(l -> l.onEnterChannel(result, roomid));
            return;
        }
        long old = cid;
        long me = Server.uid;
        cid = roomid;
        drop(channel(old));
        voice.clear();
        post(l -> l.onUserLeaveChannel(me, old));
        post(RoomListener::onVoiceStop);
        entered(s);
    }

    public static synchronized void startTalking() {
        if (sid == 0 || talking) {
            return;
        }
        int perm = checkVoicePerm(cid);
        if (perm == 1) {
            post(RoomListener::onGetDisableVoice);
        } else if (perm == 0) {
            talking = true;
            long me = Server.uid;
            post(l -> l.onUpdateUserVoiceState(me, true));
        }
    }

    public static synchronized void stopTalking() {
        if (talking) {
            talking = false;
            long me = Server.uid;
            post(l -> l.onUpdateUserVoiceState(me, false));
        }
    }

    public static synchronized void putVoiceData(byte[] data, int length) {
        if (talking && data != null) {
            voice.add(new SimpleEntry<>(Server.uid, Arrays.copyOf(data, Math.max(0, Math.min(length, data.length)))));
            while (voice.size() > VOICE_FRAMES) {
                voice.poll();
            }
        }
    }

    /** Fills data with the next frame a speaker talked in the channel; false when there is none. */
    public static synchronized boolean getVoiceData(byte[] data, int length) {
        SimpleEntry<Long, byte[]> frame = voice.poll();
        if (frame == null) {
            return false;
        }
        int size = Math.min(length, data.length);
        int n = Math.min(size, frame.getValue().length);
        System.arraycopy(frame.getValue(), 0, data, 0, n);
        Arrays.fill(data, n, size, (byte) 0);
        return true;
    }

    public static synchronized void muteQueue(boolean isMute) {
        Channel ch = managed();
        if (ch != null) {
            setRemaining(ch, remaining(ch));
            ch.muted = isMute;
            long me = Server.uid;
            post(l -> l.onMuteQueue(isMute));
            post(l -> l.onQueueEvent(isMute ? QE_MUTE : QE_UNMUTE, 0, me));
        }
    }

    public static synchronized void disableQueue(boolean isMute) {
        Channel ch = managed();
        if (ch != null) {
            ch.disabled = isMute;
            long me = Server.uid;
            post(l -> l.onDisableQueue(isMute));
            post(l -> l.onQueueEvent(isMute ? QE_DISABLE : QE_ENABLE, 0, me));
        }
    }

    public static synchronized void joinQueue() {
        Channel ch = current();
        if (ch != null && checkJoinQueuePerm(cid) == 0) {
            long first = first(ch);
            ch.queue.add(Server.uid);
            queueChanged(ch, first, QE_JOIN, Server.uid, 0);
        }
    }

    public static synchronized void leaveQueue() {
        drop(current());
    }

    public static synchronized void syncQueue() {
        Channel ch = current();
        if (ch != null) {
            long[] list = list(ch);
            long left = remaining(ch);
            post(l -> l.onUpdateQueue(list));
            if (list.length > 0) {
                post(l -> l.onUpdateQueueTime(left));
            }
        }
    }

    public static synchronized void topQueue(long mediaId) {
        move(mediaId, 0, QE_MOVE_TO_TOP);
    }

    /** move2Top moves mediaId one place toward the head of the queue, otherwise one place back. */
    public static synchronized void moveQueue(long mediaId, boolean move2Top) {
        Channel ch = current();
        int at = ch == null ? -1 : ch.queue.indexOf(mediaId);
        move(mediaId, move2Top ? at - 1 : at + 1, move2Top ? QE_MOVE_UP : QE_MOVE_DOWN);
    }

    public static synchronized void clearQueue() {
        Channel ch = managed();
        if (ch != null) {
            long first = first(ch);
            ch.queue.clear();
            queueChanged(ch, first, QE_CLEAR, 0, Server.uid);
        }
    }

    public static synchronized void doubleTimeQueue() {
        Channel ch = managed();
        if (ch != null && !ch.queue.isEmpty()) {
            setRemaining(ch, remaining(ch) + TURN_SECONDS);
            long left = remaining(ch);
            long first = first(ch);
            long me = Server.uid;
            post(l -> l.onUpdateQueueTime(left));
            post(l -> l.onQueueEvent(QE_DOUBLE_TIME, first, me));
        }
    }

    public static synchronized void kickOffQueue(long mediaId) {
        Channel ch = managed();
        if (ch != null && ch.queue.contains(mediaId)) {
            long first = first(ch);
            ch.queue.remove(mediaId);
            queueChanged(ch, first, QE_KICK_OFF, mediaId, Server.uid);
        }
    }

    /** Callers pass the channel id; the answer is a ChannelPermissions.JoinQueuePerm ordinal. */
    public static synchronized int checkJoinQueuePerm(long mediaId) {
        Channel ch = channel(mediaId);
        if (ch.voiceBans.contains(Server.uid)) {
            return 1;
        }
        if (ch.style != STYLE_QUEUE) {
            return 2;
        }
        if (ch.disabled && myRole() < CMANAGER) {
            return 4;
        }
        return ch.queue.contains(Server.uid) ? 5 : 0;
    }

    /** RCConnector.sendText passes the text as extra; the room hears it with the server's time. */
    public static synchronized void text(long serverTime, String message, long targetUid, long priavteId, String extra, long privilege) {
        if (sid == 0) {
            return;
        }
        int perm = checkTextPerm(cid);
        if (perm == 1) {
            post(RoomListener::onGetDisableText);
        } else if (perm == 0) {
            long me = Server.uid;
            long room = sid;
            long now = Server.nowSeconds();
            String nick = user(me).optString("nick");
            post(l -> l.onTextChat(me, room, nick, targetUid, priavteId, extra, now));
        }
    }

    /* The bans' second argument is the channel id (callers pass ChannelDataInfo.cid). */

    public static synchronized void enableVoice(long targetUid, long seconds) {
        ban(targetUid, seconds, false, false);
    }

    public static synchronized void disableVoice(long targetUid, long seconds) {
        ban(targetUid, seconds, false, true);
    }

    public static synchronized boolean isDisableVoice(long targetUid, long seconds) {
        return channel(seconds).voiceBans.contains(targetUid);
    }

    public static synchronized void enableText(long targetUid, long seconds) {
        ban(targetUid, seconds, true, false);
    }

    public static synchronized void disableText(long targetUid, long seconds) {
        ban(targetUid, seconds, true, true);
    }

    public static synchronized boolean isDisableText(long targetUid, long seconds) {
        return channel(seconds).textBans.contains(targetUid);
    }

    /* The check*Perm argument is the channel id; the answers are ChannelPermissions ordinals. */

    public static synchronized int checkVoicePerm(long targetUid) {
        Channel ch = channel(targetUid);
        boolean manager = myRole() >= CMANAGER;
        if (ch.voiceBans.contains(Server.uid)) {
            return 1;
        }
        if (ch.style == STYLE_MANAGER && !manager) {
            return 2;
        }
        if (ch.style == STYLE_QUEUE && ch.muted && !manager) {
            return 3;
        }
        return ch.style == STYLE_QUEUE && first(ch) != Server.uid ? 4 : 0;
    }

    public static synchronized int checkTextPerm(long targetUid) {
        Channel ch = channel(targetUid);
        int flags = ch.textLimit[3];
        if (ch.textBans.contains(Server.uid)) {
            return 1;
        }
        if ((flags & TFL_VISLIMIT) != 0 && myRole() < MEMBER) {
            return 2;
        }
        return (flags & TFL_ONLYMANAGER) != 0 && myRole() < CMANAGER ? 3 : 0;
    }

    public static synchronized int checkJoinChannelPerm(long targetUid) {
        return joinChannelPerm(Server.session(sid), targetUid);
    }

    public static synchronized void requestMember(String reason) {
        JSONObject s = Server.session(sid);
        if (s != null) {
            long me = Server.uid;
            int result = role(s, me) >= MEMBER ? EPERM : OK;
            if (result == OK) {
                pending(s, "requests", me, 0, reason);
            }
            post(l -> l.onInviteMemberRes(result));
        }
    }

    public static synchronized void inviteMember(long targetUid, String reason) {
        JSONObject s = Server.session(sid);
        if (s != null) {
            int result = Server.user(targetUid) == null ? ENONEXIST
                    : myRole() < CMANAGER || role(s, targetUid) >= MEMBER ? EPERM : OK;
            if (result == OK) {
                pending(s, "invites", targetUid, Server.uid, reason);
            }
            post(l -> l.onInviteMemberRes(result));
        }
    }

    public static synchronized void removeMember() {
        JSONObject s = Server.session(sid);
        if (s != null) {
            long me = Server.uid;
            int role = role(s, me);
            removeMember(s, me, role < MEMBER ? ENONEXIST : role == OWNER ? EPERM : OK);
        }
    }

    public static synchronized void removeMemberByUid(long targetUid) {
        JSONObject s = Server.session(sid);
        if (s != null) {
            int role = role(s, targetUid);
            removeMember(s, targetUid, role < MEMBER ? ENONEXIST : myRole() >= MANAGER && myRole() > role ? OK : EPERM);
        }
    }

    /** Callers pass the session id the invite is for. */
    public static synchronized void accepteInviteMember(long ticket) {
        settle(Server.session(ticket), "invites", Server.uid, true, true);
    }

    public static synchronized void rejectInviteMember(long ticket) {
        settle(Server.session(ticket), "invites", Server.uid, false, true);
    }

    /** The ticket is the uid that asked to become a member. */
    public static synchronized void accepteRequestMember(long ticket) {
        settle(Server.session(sid), "requests", ticket, true, myRole() >= CMANAGER);
    }

    public static synchronized void rejectRequestMember(long ticket) {
        settle(Server.session(sid), "requests", ticket, false, myRole() >= CMANAGER);
    }

    public static synchronized void changeStyle(int style) {
        Channel ch = managed();
        if (ch != null && style >= 0 && style <= STYLE_QUEUE) {
            ch.style = style;
            if (style != STYLE_QUEUE) {
                ch.queue.clear();
            }
            post(l -> l.onUpdateStyle(style));
        }
    }

    /** The second argument is the role to give: 150 (channel manager) up to 200 (manager). */
    public static synchronized void addManager(long targetUid, int sessionId) {
        JSONObject s = Server.session(sid);
        int mine = myRole();
        if (s != null && Server.user(targetUid) != null && sessionId >= CMANAGER && sessionId <= MANAGER
                && mine >= MANAGER && mine > sessionId && mine > role(s, targetUid)) {
            add(array(s, "members"), targetUid);
            add(array(s, "managers"), targetUid);
            put(object(s, "roles"), String.valueOf(targetUid), sessionId);
            long me = Server.uid;
            post(l -> l.onAddManager(targetUid, sessionId, me));
        }
    }

    public static synchronized void removeManager(long targetUid) {
        JSONObject s = Server.session(sid);
        if (s != null && Server.contains(s.optJSONArray("managers"), targetUid)
                && myRole() >= MANAGER && myRole() > role(s, targetUid)) {
            remove(s.optJSONArray("managers"), targetUid);
            object(s, "roles").remove(String.valueOf(targetUid));
            long me = Server.uid;
            post(l -> l.onRemoveManager(targetUid, me));
        }
    }

    /** The kicked user is out of the room and can't join it again for banTime seconds. */
    public static synchronized void kickOff(long targetUid, String reason, long banTime) {
        JSONObject s = Server.session(sid);
        if (s != null && outranks(s, targetUid)) {
            put(object(s, "kicked"), String.valueOf(targetUid), Server.nowSeconds() + banTime);
            long me = Server.uid;
            post(l -> l.onUserKickOff(me, targetUid, banTime, reason));
            JSONArray all = s.optJSONArray("channels");
            for (int i = 0; all != null && i < all.length(); i++) {
                long c = all.optJSONObject(i).optLong("cid");
                JSONArray here = all.optJSONObject(i).optJSONArray("present");
                if (Server.contains(here, targetUid)) {
                    remove(here, targetUid);
                    post(l -> l.onUserLeaveChannel(targetUid, c));
                }
                Channel ch = channel(c);
                if (ch.queue.contains(targetUid)) {
                    long first = first(ch);
                    ch.queue.remove(targetUid);
                    queueChanged(ch, first, QE_LEAVE, targetUid, 0);
                }
            }
        }
    }

    public static synchronized void setVoiceProcessorParams(int type, int value) {
        voiceParams.put(type, value);
    }

    public static synchronized void enableVoiceProcessor(boolean agc, boolean aec, boolean ns) {
        voiceProcessors = new boolean[] {agc, aec, ns};
    }

    /**
     * sessionId is the channel the limits are for. They come back as onUpdateTextLimit(cid,
     * interval, initial wait, max length, flags): textLevel is the interval, textTime the initial
     * wait, textNum the length and textFlag the TFL_* flags.
     */
    public static synchronized void setTextLimit(long sessionId, int textFlag, int textLevel, int textNum, int textTime) {
        if (myRole() >= CMANAGER && channelOf(Server.session(sid), sessionId) != null) {
            channel(sessionId).textLimit = new int[] {textLevel, textTime, textNum, textFlag};
            post(l -> l.onUpdateTextLimit(sessionId, textLevel, textTime, textNum, textFlag));
        }
    }

    public static synchronized void updateMemberCard(long targetUid, String image) {
        JSONObject s = Server.session(sid);
        if (s != null) {
            long me = Server.uid;
            int result = Server.user(targetUid) == null ? ENONEXIST
                    : targetUid == me || outranks(s, targetUid) ? OK : EPERM;
            if (result == OK) {
                put(object(s, "cards"), String.valueOf(targetUid), image);
            }
            post(l -> l.onUpdateMemberCard(result, targetUid, image, me));
        }
    }

    /** Everything a client hears on coming into the current channel. */
    private static void entered(JSONObject s) {
        long c = cid;
        long me = Server.uid;
        int role = role(s, me);
        Channel ch = channel(c);
        int style = ch.style;
        boolean muted = ch.muted;
        boolean disabled = ch.disabled;
        int[] limit = ch.textLimit.clone();
        post(l -> l.onEnterChannel(OK, c));
        post(l -> l.onUpdateVoiceQuality(SAMPLE_RATE, 1, FRAME_SAMPLES * Math.max(1, Server.framesPerPacket)));
        post(RoomListener::onVoiceStart);
        send(users(s).toString(), (l, all, i, piece) -> l.onChannelUserList(all, i, piece));
        post(l -> l.onUserJoinChannel(me, c, role));
        post(l -> l.onUpdateStyle(style));
        post(l -> l.onMuteQueue(muted));
        post(l -> l.onDisableQueue(disabled));
        post(l -> l.onUpdateTextLimit(c, limit[0], limit[1], limit[2], limit[3]));
        syncQueue();
    }

    /** Takes the user out of the room; the channel's queue loses them too, unless seeded present there (they stay). */
    private static void leave() {
        Channel ch = Server.contains(present(cid), Server.uid) ? null : current();
        sid = 0;
        cid = 0;
        drop(ch);
        voice.clear();
    }

    /** The user stops talking and leaves ch's queue (telling the room if it is the current one). */
    private static void drop(Channel ch) {
        talking = false;
        if (ch != null && ch.queue.contains(Server.uid)) {
            long first = first(ch);
            ch.queue.remove(Server.uid);
            queueChanged(ch, first, QE_LEAVE, Server.uid, 0);
        }
    }

    private static void move(long uid, int to, int event) {
        Channel ch = managed();
        if (ch != null && ch.queue.contains(uid) && to >= 0 && to < ch.queue.size()) {
            long first = first(ch);
            ch.queue.remove(uid);
            ch.queue.add(to, uid);
            queueChanged(ch, first, event, uid, Server.uid);
        }
    }

    /** Sends the new queue and the event, and a new turn when the head of the queue changed. */
    private static void queueChanged(Channel ch, long oldFirst, int event, long uid, long admin) {
        long first = first(ch);
        if (first != oldFirst) {
            setRemaining(ch, TURN_SECONDS);
        }
        if (ch != current()) {
            return;
        }
        long[] list = list(ch);
        post(l -> l.onUpdateQueue(list));
        post(l -> l.onQueueEvent(event, uid, admin));
        if (first != 0 && first != oldFirst) {
            post(l -> l.onTurnQueue(first, TURN_SECONDS));
            post(l -> l.onQueueEvent(QE_TURN, first, 0));
        }
    }

    private static void ban(long target, long c, boolean text, boolean on) {
        JSONObject s = Server.session(sid);
        if (s == null || channelOf(s, c) == null || !outranks(s, target)) {
            return;
        }
        Set<Long> bans = text ? channel(c).textBans : channel(c).voiceBans;
        if (on ? bans.add(target) : bans.remove(target)) {
            long me = Server.uid;
            post(l -> {
                if (text && on) {
                    l.onDisableText(me, target);
                } else if (text) {
                    l.onEnableText(me, target);
                } else if (on) {
                    l.onDisableVoice(me, target);
                } else {
                    l.onEnableVoice(me, target);
                }
            });
        }
    }

    private static void removeMember(JSONObject s, long uid, int result) {
        if (result == OK) {
            remove(s.optJSONArray("members"), uid);
            remove(s.optJSONArray("managers"), uid);
            object(s, "roles").remove(String.valueOf(uid));
        }
        long me = Server.uid;
        post(l -> l.onRemoveMemberRes(result));
        if (result == OK) {
            post(l -> l.onRemoveMember(uid, me));
        }
    }

    /** Records uid's membership request or invite (from the inviter) in s[key], replacing an older one. */
    private static void pending(JSONObject s, String key, long uid, long from, String reason) {
        JSONArray list = array(s, key);
        removeEntry(list, uid);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("uid", uid);
        entry.put("from", from);
        entry.put("reason", reason);
        entry.put("addtime", Server.nowSeconds());
        list.put(new JSONObject(entry));
    }

    /** Accepts or rejects uid's pending s[key] if allowed; an accepted one makes uid a member. */
    private static void settle(JSONObject s, String key, long uid, boolean accept, boolean allowed) {
        JSONObject entry = s == null || !allowed ? null : Server.find(s.optJSONArray(key), "uid", uid);
        int result = !allowed ? EPERM : entry == null ? ENONEXIST : OK;
        post(l -> l.onSetInviteMemberRes(result));
        if (entry != null) {
            removeEntry(s.optJSONArray(key), uid);
            if (accept) {
                add(array(s, "members"), uid);
                long admin = "invites".equals(key) ? entry.optLong("from") : Server.uid;
                if (s.optLong("sid") == sid) {
                    post(l -> l.onAddMember(uid, admin));
                }
            }
        }
    }

    private static int enterResult(JSONObject s, long c, String password) {
        switch (joinChannelPerm(s, c)) {
            case 0:
                return OK;
            case 1:
                return ENONEXIST;
            case 2:
                return password != null && password.equals(channelOf(s, c).optString("password")) ? OK : EPASSWORD;
            default:
                return EPERM;
        }
    }

    /** ChannelPermissions.JoinChannelPerm ordinal for the acting user and channel c of session s. */
    private static int joinChannelPerm(JSONObject s, long c) {
        JSONObject channel = channelOf(s, c);
        if (channel == null) {
            return 1;
        }
        int type = channel.optInt("type");
        int role = role(s, Server.uid);
        if (type == TYPE_DISABLE) {
            return 4;
        }
        if (type == TYPE_PASSWORD && role < CMANAGER) {
            return 2;
        }
        return type == TYPE_LIMIT && role < MEMBER ? 3 : 0;
    }

    /** The channel list as ChannelInfo.fromJson reads it. */
    private static JSONArray channelList(JSONObject s) {
        JSONArray list = new JSONArray();
        JSONArray all = s.optJSONArray("channels");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject channel = all.optJSONObject(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("cid", channel.optLong("cid"));
            m.put("name", channel.optString("name"));
            m.put("type", channel.optInt("type"));
            int others = present(channel.optLong("cid")).length();
            m.put("user_count", channel.optLong("cid") == cid ? others + 1 : others);
            m.put("order", i);
            list.put(new JSONObject(m));
        }
        return list;
    }

    /** The current channel's users (the acting user and those present) as ChannelUser.fromJson reads them. */
    private static JSONArray users(JSONObject s) {
        JSONArray list = new JSONArray().put(channelUser(s, Server.uid));
        JSONArray others = present(cid);
        for (int i = 0; i < others.length(); i++) {
            if (others.optLong(i) != Server.uid) {
                list.put(channelUser(s, others.optLong(i)));
            }
        }
        return list;
    }

    private static JSONObject channelUser(JSONObject s, long uid) {
        JSONObject u = user(uid);
        JSONObject cards = s.optJSONObject("cards");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", uid);
        m.put("nick", u.optString("nick"));
        m.put("name", cards == null ? "" : cards.optString(String.valueOf(uid)));
        m.put("sex", u.optInt("sex"));
        m.put("grade", u.optInt("level"));
        m.put("face", u.optString("face"));
        m.put("role", role(s, uid));
        return new JSONObject(m);
    }

    /** The other users present in channel c (its seeded "present"), besides the client; a live show's singer first. */
    private static JSONArray present(long c) {
        JSONObject channel = seeded(c);
        JSONArray list = channel == null ? null : channel.optJSONArray("present");
        JSONArray all = new JSONArray();
        long singer = singer(c);
        if (singer != 0) {
            all.put(singer);
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optLong(i) != singer) {
                all.put(list.optLong(i));
            }
        }
        return all;
    }

    /** The singer whose show in channel c is online; 0 when none is. */
    private static long singer(long c) {
        JSONObject show = Server.find(Server.data().optJSONArray("shows"), "cid", c);
        return show != null && show.optBoolean("online") ? show.optLong("uid") : 0;
    }

    /** Channel c's record in the seed, in whichever session holds it. */
    private static JSONObject seeded(long c) {
        JSONArray sessions = Server.data().optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject channel = channelOf(sessions.optJSONObject(i), c);
            if (channel != null) {
                return channel;
            }
        }
        return null;
    }

    /** uid's role in session s: owner, managers (150 unless "roles" says otherwise), members, others. */
    private static int role(JSONObject s, long uid) {
        if (s == null || uid == 0) {
            return NORMAL;
        }
        if (s.optLong("owner") == uid) {
            return OWNER;
        }
        if (Server.contains(s.optJSONArray("managers"), uid)) {
            JSONObject roles = s.optJSONObject("roles");
            return roles == null ? CMANAGER : roles.optInt(String.valueOf(uid), CMANAGER);
        }
        return Server.contains(s.optJSONArray("members"), uid) ? MEMBER : NORMAL;
    }

    private static int myRole() {
        return role(Server.session(sid), Server.uid);
    }

    /** Whether the acting user may manage target: a manager ranked above an existing user. */
    private static boolean outranks(JSONObject s, long target) {
        int mine = role(s, Server.uid);
        return Server.user(target) != null && mine >= CMANAGER && mine > role(s, target);
    }

    private static long kickedUntil(JSONObject s, long uid) {
        JSONObject kicked = s.optJSONObject("kicked");
        return kicked == null ? 0 : kicked.optLong(String.valueOf(uid));
    }

    private static JSONObject channelOf(JSONObject s, long c) {
        return s == null ? null : Server.find(s.optJSONArray("channels"), "cid", c);
    }

    private static long firstChannel(JSONObject s) {
        JSONArray all = s.optJSONArray("channels");
        return all == null || all.length() == 0 ? 0 : all.optJSONObject(0).optLong("cid");
    }

    /** What the room server keeps for channel c; its queue starts as the seed's "queue", another's live show's singer first. */
    private static Channel channel(long c) {
        Channel held = channels.computeIfAbsent(c, k -> {
            Channel ch = new Channel();
            JSONObject channel = seeded(c);
            JSONArray queue = channel == null ? null : channel.optJSONArray("queue");
            for (int i = 0; queue != null && i < queue.length(); i++) {
                ch.queue.add(queue.optLong(i));
            }
            setRemaining(ch, TURN_SECONDS);
            return ch;
        });
        long singer = singer(c);
        if (singer != 0 && singer != Server.uid && first(held) != singer) {
            held.queue.remove(singer);
            held.queue.add(0, singer);
        }
        return held;
    }

    private static Channel current() {
        return sid == 0 ? null : channel(cid);
    }

    /** The current channel when the acting user manages it. */
    private static Channel managed() {
        return myRole() >= CMANAGER ? current() : null;
    }

    private static long first(Channel ch) {
        return ch.queue.isEmpty() ? 0 : ch.queue.get(0);
    }

    private static long[] list(Channel ch) {
        return ch.queue.stream().mapToLong(Long::longValue).toArray();
    }

    private static long remaining(Channel ch) {
        return ch.muted ? ch.left : Math.max(0, ch.turnEnd - Server.nowSeconds());
    }

    private static void setRemaining(Channel ch, long seconds) {
        ch.left = seconds;
        ch.turnEnd = Server.nowSeconds() + seconds;
    }

    private static JSONObject user(long uid) {
        JSONObject u = Server.user(uid);
        return u != null ? u : new JSONObject();
    }

    private static JSONArray array(JSONObject o, String key) {
        if (o.optJSONArray(key) == null) {
            put(o, key, new JSONArray());
        }
        return o.optJSONArray(key);
    }

    private static JSONObject object(JSONObject o, String key) {
        if (o.optJSONObject(key) == null) {
            put(o, key, new JSONObject());
        }
        return o.optJSONObject(key);
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(JSONArray list, long value) {
        if (!Server.contains(list, value)) {
            list.put(value);
        }
    }

    private static void remove(JSONArray list, long value) {
        int i = Server.indexOf(list, value);
        if (i >= 0) {
            list.remove(i);
        }
    }

    private static void removeEntry(JSONArray list, long uid) {
        for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optLong("uid") == uid) {
                list.remove(i);
            }
        }
    }

    /** Sends json in pieces as SegmentedTypeParser joins them (0-based index of all). */
    private static void send(String json, Pieces to) {
        int all = Math.max(1, (json.length() + Server.SEGMENT - 1) / Server.SEGMENT);
        for (int i = 0; i < all; i++) {
            int index = i;
            String piece = json.substring(i * Server.SEGMENT, Math.min(json.length(), (i + 1) * Server.SEGMENT));
            post(l -> to.send(l, all, index, piece));
        }
    }

    /** Answers on the loop thread to whichever room listener is set then. */
    private static void post(Consumer<RoomListener> answer) {
        Server.post(() -> {
            RoomListener l = Server.roomListener;
            if (l != null) {
                answer.accept(l);
            }
        });
    }
}

/*
 * Stand-in for the IM side of the app's own server (see Server): the IM session, one-to-one text
 * messages (Server.data() "messages", in the fields MsgPullResultInfo reads), friends and friend
 * requests ("friendRequests"), the black list, and each user's remarks and contact groups (kept on
 * the user's record as "remarks" and "groups"). There is no second client, so a user who is asked
 * to be a friend answers at once: a refusal if either has the other on the black list, else consent.
 */
package stub.rcshow;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.protocol.ImListener;

public final class Im {
    /** onSyncTextMessageStatus states, numbered as ChatInfo numbers them. */
    static final int READ = 0;
    static final int SENT = 1;
    /** Pull directions and types, RCNative's MD_* and MT_*. */
    static final int MD_SEND = 0;
    static final int MD_RECV = 1;
    static final int MT_ANY = 0;
    static final int MT_READ = 2;
    /** onFriendRequestReply results (IMMsgManager: 1 agreed, anything else refused). */
    static final int AGREE = 1;
    static final int REFUSE = 0;
    /** The friend request text the app composes (IMMsgManager.ADD_FRIEND_XML), fields in Base64. */
    static final String REQUEST_XML = "<result><item><nick>%s</nick><extra>%s</extra><type>0</type><account>%s</account>"
            + "<nickto>%s</nickto><accountto>%s</accountto></item></result>";

    /** Send sequence numbers: sendTextMessage returns one and its callbacks carry it. */
    private static final AtomicLong seq = new AtomicLong();
    /** The IM session's uid; 0 without one. */
    private static volatile long me;

    private interface Reply {
        void to(ImListener l, JSONObject user) throws JSONException;
    }

    private Im() {
    }

    /** Only the uid logged in through Login gets a session; others get no answer (the app times out). */
    public static void imlogin(long uid, ImListener l) {
        Server.post(() -> {
            boolean ok = uid != 0 && uid == Server.uid && Server.user(uid) != null && l != null;
            me = ok ? uid : 0;
            Server.imListener = ok ? l : null;
        });
        answer(Im::connected);
    }

    /** Ends the session at once (answers still queued are dropped) and again after a queued login. */
    public static void imlogout() {
        Runnable end = () -> {
            me = 0;
            Server.imListener = null;
        };
        end.run();
        Server.post(end);
    }

    public static void imrelogin(long uid, ImListener l) {
        imlogin(uid, l);
    }

    /**
     * The app passes its nick as message and the text as extra (ChatMsgHelper.doSend). Returns the
     * send's sequence number (0 without a session); the message id is allocated when it is stored.
     */
    public static long sendTextMessage(long targetUid, String message, String extra) {
        if (me == 0) {
            return 0;
        }
        long s = seq.incrementAndGet();
        answer((l, user) -> {
            JSONObject to = Server.user(targetUid);
            if (to == null || Server.contains(to.optJSONArray("blacklist"), me)) {
                l.onTextMessageFailed(targetUid, s);
                return;
            }
            JSONArray messages = list(Server.data(), "messages");
            long id = 1;
            for (int i = 0; i < messages.length(); i++) {
                id = Math.max(id, messages.getJSONObject(i).optLong("id") + 1);
            }
            long time = Server.nowSeconds();
            messages.put(new JSONObject().put("id", id).put("timestamp", time).put("from", me).put("to", targetUid)
                    .put("read", false).put("data", extra == null ? "" : extra));
            l.onTextMessageSent(targetUid, s, id, time);
            l.onTextMessageDelivered(targetUid, s);
        });
        return s;
    }

    /**
     * For each id of the user's messages its state (onSyncTextMessageStatus), then the read ones
     * with their reader as the segmented JSON list MsgStatusResultInfo reads (onSyncStatusResult).
     */
    public static void syncTextMessageStatus(long[] idList) {
        answer((l, user) -> {
            JSONArray read = new JSONArray();
            JSONArray messages = list(Server.data(), "messages");
            for (int i = 0; idList != null && i < idList.length; i++) {
                JSONObject m = Server.find(messages, "id", idList[i]);
                if (m != null && (m.optLong("from") == me || m.optLong("to") == me)) {
                    boolean r = m.optBoolean("read");
                    l.onSyncTextMessageStatus(idList[i], r ? READ : SENT);
                    if (r) {
                        read.put(new JSONObject().put("id", idList[i]).put("user", m.optLong("to")));
                    }
                }
            }
            Server.sendInPieces(read.toString(), l::onSyncStatusResult);
        });
    }

    /**
     * The app passes (peer, message id, time in seconds or 0) (ImApiImpl.readTextMessage): the
     * peer's messages to the user up to that id or time become read. The read receipt is the
     * sender's, not the reader's: it names the last one, and goes to the session only if that is
     * the sender's (the sender's next session learns it from syncTextMessageStatus).
     */
    public static void readTextMessage(long peer, long msgId, long time) {
        answer((l, user) -> {
            long last = 0;
            JSONArray messages = list(Server.data(), "messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.optLong("from") == peer && m.optLong("to") == me && !m.optBoolean("read")
                        && (m.optLong("id") <= msgId || time > 0 && m.optLong("timestamp") <= time)) {
                    m.put("read", true);
                    last = Math.max(last, m.optLong("id"));
                }
            }
            if (last > 0 && peer == me) {
                l.onTextMessageRead(me, last);
            }
        });
    }

    public static void removeFriend(long targetUid) {
        answer((l, user) -> {
            if (Server.contains(user.optJSONArray("friends"), targetUid)) {
                unfriend(user, targetUid);
                l.onFriendRemove(targetUid);
            }
        });
    }

    /** The app passes (uid, remark, group, text) (NewFriendSettingActivity); needs a pending request. */
    public static void acceptFriendRequest(long targetUid, String remark, String group, String content) {
        answer((l, user) -> {
            JSONArray requests = list(Server.data(), "friendRequests");
            JSONObject asker = Server.user(targetUid);
            int index = request(requests, targetUid, me);
            if (index < 0 || asker == null) {
                return;
            }
            requests.remove(index);
            befriend(asker, "", "", user);
            befriend(user, remark, group, asker);
            l.onFriendAdd(targetUid, remark, group);
        });
    }

    public static void refuseFriendRequest(long targetUid, String content) {
        answer((l, user) -> {
            JSONArray requests = list(Server.data(), "friendRequests");
            int index = request(requests, targetUid, me);
            if (index >= 0) {
                requests.remove(index);
            }
        });
    }

    /**
     * The app passes (uid, remark, group, request text) (ValidateFriends). The target answers at
     * once (see above; an unknown uid refuses); on consent it becomes a friend with that remark in
     * that group, and a request it had sent is settled.
     */
    public static void addFriend(long targetUid, String remark, String group, String text) {
        answer((l, user) -> {
            JSONObject target = Server.user(targetUid);
            if (target == null || targetUid == me || Server.contains(target.optJSONArray("blacklist"), me)
                    || Server.contains(user.optJSONArray("blacklist"), targetUid)) {
                l.onFriendRequestReply(targetUid, REFUSE);
                return;
            }
            JSONArray requests = list(Server.data(), "friendRequests");
            int index = request(requests, targetUid, me);
            if (index >= 0) {
                requests.remove(index);
            }
            boolean added = !Server.contains(user.optJSONArray("friends"), targetUid);
            if (added) {
                befriend(target, "", "", user);
                befriend(user, remark, group, target);
            }
            l.onFriendRequestReply(targetUid, AGREE);
            if (added) {
                l.onFriendAdd(targetUid, remark, group);
            }
        });
    }

    /** Answers with the user's own nick and sign, which IMMsgManager sets (the remark shows over the nick). */
    public static void setRemark(long friendUid, String name) {
        answer((l, user) -> {
            JSONObject friend = Server.user(friendUid);
            if (friend != null) {
                remark(user, friendUid, name);
                l.onFriendInfoChanged(friendUid, friend.optString("nick"), friend.optString("sign"));
            }
        });
    }

    /** The app passes a friend's uid and a group name, "" for the default friends group. */
    public static void setGroup(long friendUid, String name) {
        answer((l, user) -> {
            if (Server.contains(user.optJSONArray("friends"), friendUid)) {
                moveToGroup(user, friendUid, name);
            }
        });
    }

    /** The user has seen these users' requests: they are no longer handed out at login. */
    public static void askToBeFriendAck(long[] uids) {
        answer((l, user) -> {
            JSONArray requests = list(Server.data(), "friendRequests");
            for (int i = 0; uids != null && i < uids.length; i++) {
                int index = request(requests, uids[i], me);
                if (index >= 0) {
                    requests.getJSONObject(index).put("acked", true);
                }
            }
        });
    }

    public static void removeFromBlackList(long targetUid) {
        answer((l, user) -> {
            JSONArray blacklist = list(user, "blacklist");
            int index = Server.indexOf(blacklist, targetUid);
            if (index >= 0) {
                blacklist.remove(index);
                l.onBlackListRemove(targetUid);
            }
        });
    }

    /** The app passes the user's nick; it comes back with onBlackListAdd. Ends a friendship. */
    public static void moveIntoBlackList(long targetUid, String nick) {
        answer((l, user) -> {
            JSONObject target = Server.user(targetUid);
            JSONArray blacklist = list(user, "blacklist");
            if (target != null && targetUid != me && !Server.contains(blacklist, targetUid)) {
                unfriend(user, targetUid);
                blacklist.put(targetUid);
                l.onBlackListAdd(targetUid, nick);
            }
        });
    }

    /**
     * RCNative's parameter names don't fit what the app passes (IMMsgManager.onContected through
     * ImApi): direction (MD_*), type (MT_*), peer (0: all), first id, last id (0: none), count (0:
     * all). Answers the oldest matches first.
     */
    public static void pullTextMessageById(int direction, int type, long peer, long from, long to, long count) {
        pull("id", direction, type, peer, from, to, count);
    }

    /** As pullTextMessageById with first and last time in seconds. */
    public static void pullTextMessageByTime(int direction, int type, long peer, long from, long to, long count) {
        pull("timestamp", direction, type, peer, from, to, count);
    }

    public static void addGroup(String groupName) {
        answer((l, user) -> {
            if (groupName != null && !groupName.isEmpty() && group(user, groupName) == null) {
                list(user, "groups").put(new JSONObject().put("name", groupName).put("members", new JSONArray()));
            }
        });
    }

    /** idList holds the group's members as the app shows them; friends among them join the group. */
    public static void renameGroup(String groupName, String newGroupName, long[] idList) {
        answer((l, user) -> {
            if (newGroupName == null || newGroupName.isEmpty() || group(user, newGroupName) != null) {
                return;
            }
            JSONObject g = group(user, groupName);
            if (g != null) {
                g.put("name", newGroupName);
            }
            for (int i = 0; idList != null && i < idList.length; i++) {
                if (Server.contains(user.optJSONArray("friends"), idList[i])) {
                    moveToGroup(user, idList[i], newGroupName);
                }
            }
        });
    }

    /** The members (idList) fall back to the default friends group, as the app shows them. */
    public static void removeGroup(String groupName, long[] idList) {
        answer((l, user) -> {
            JSONArray groups = list(user, "groups");
            for (int i = groups.length() - 1; i >= 0; i--) {
                if (groups.getJSONObject(i).optString("name").equals(groupName)) {
                    groups.remove(i);
                }
            }
        });
    }

    /** Runs reply on the loop thread for the session's user; without a session it is dropped. */
    private static void answer(Reply reply) {
        Server.post(() -> {
            ImListener l = Server.imListener;
            JSONObject user = Server.user(me);
            if (l != null && user != null) {
                try {
                    reply.to(l, user);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Connected, then the contact list, the friends' presence and the requests not yet acknowledged. */
    private static void connected(ImListener l, JSONObject user) throws JSONException {
        l.onContected();
        Server.sendInPieces(contacts(user).toString(), (all, index, json) -> l.onContactList(me, all, index, json));
        JSONArray friends = list(user, "friends");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject show = Server.find(Server.data().optJSONArray("shows"), "uid", friends.getLong(i));
            l.onFriendPresence(friends.getLong(i),
                    show != null && show.optBoolean("online") ? ImListener.PT_ONLINE : ImListener.PT_OFFLINE);
        }
        JSONArray requests = list(Server.data(), "friendRequests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            JSONObject from = Server.user(r.optLong("from"));
            if (r.optLong("to") == me && !r.optBoolean("acked") && from != null) {
                l.onFriendRequest(r.optLong("from"), String.format(REQUEST_XML, base64(from.optString("nick")),
                        base64(r.optString("message")), base64(from.optString("account")),
                        base64(user.optString("nick")), base64(user.optString("account"))));
            }
        }
    }

    /** As ContactListManager reads it: myfriends, groups (name, members) and blacklist of {uid, remark}. */
    private static JSONObject contacts(JSONObject user) throws JSONException {
        JSONArray friends = list(user, "friends");
        JSONArray mine = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int i = 0; i < friends.length(); i++) {
            if (groupOf(user, friends.getLong(i)) == null) {
                mine.put(entry(user, friends.getLong(i)));
            }
        }
        JSONArray own = list(user, "groups");
        for (int i = 0; i < own.length(); i++) {
            JSONArray members = new JSONArray();
            JSONArray uids = own.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < uids.length(); j++) {
                members.put(entry(user, uids.getLong(j)));
            }
            groups.put(new JSONObject().put("name", own.getJSONObject(i).optString("name")).put("members", members));
        }
        JSONArray blacklist = new JSONArray();
        JSONArray black = list(user, "blacklist");
        for (int i = 0; i < black.length(); i++) {
            blacklist.put(entry(user, black.getLong(i)));
        }
        return new JSONObject().put("myfriends", mine).put("groups", groups).put("blacklist", blacklist);
    }

    private static JSONObject entry(JSONObject user, long uid) throws JSONException {
        return new JSONObject().put("uid", uid).put("remark", remarks(user).optString(String.valueOf(uid)));
    }

    private static void pull(String key, int direction, int type, long peer, long from, long to, long count) {
        answer((l, user) -> {
            JSONArray found = new JSONArray();
            JSONArray messages = list(Server.data(), "messages");
            for (int i = 0; i < messages.length() && (count <= 0 || found.length() < count); i++) {
                JSONObject m = messages.getJSONObject(i);
                boolean sent = m.optLong("from") == me;
                boolean received = m.optLong("to") == me;
                boolean read = m.optBoolean("read");
                long value = m.optLong(key);
                if ((direction == MD_SEND ? sent : direction == MD_RECV ? received : sent || received)
                        && (peer == 0 || m.optLong(sent ? "to" : "from") == peer)
                        && (type == MT_ANY || read == (type == MT_READ))
                        && value >= from && (to <= 0 || value <= to)) {
                    found.put(m);
                }
            }
            Server.sendInPieces(found.toString(), l::onPullResult);
        });
    }

    /** Makes friend a friend of user, with user's remark for it and in user's group ("" for none). */
    private static void befriend(JSONObject user, String remark, String group, JSONObject friend) throws JSONException {
        long uid = friend.optLong("uid");
        JSONArray friends = list(user, "friends");
        if (!Server.contains(friends, uid)) {
            friends.put(uid);
        }
        remark(user, uid, remark);
        moveToGroup(user, uid, group);
    }

    private static void unfriend(JSONObject user, long uid) {
        drop(user, uid);
        JSONObject other = Server.user(uid);
        if (other != null) {
            drop(other, user.optLong("uid"));
        }
    }

    private static void drop(JSONObject user, long uid) {
        JSONArray friends = list(user, "friends");
        int index = Server.indexOf(friends, uid);
        if (index >= 0) {
            friends.remove(index);
        }
        leaveGroup(user, uid);
    }

    private static void remark(JSONObject user, long uid, String name) throws JSONException {
        JSONObject remarks = remarks(user);
        if (name == null || name.isEmpty()) {
            remarks.remove(String.valueOf(uid));
        } else {
            remarks.put(String.valueOf(uid), name);
        }
    }

    /** Moves uid out of its group and into the named one, made if missing ("" leaves it in none). */
    private static void moveToGroup(JSONObject user, long uid, String name) throws JSONException {
        leaveGroup(user, uid);
        if (name != null && !name.isEmpty()) {
            JSONObject g = group(user, name);
            if (g == null) {
                g = new JSONObject().put("name", name).put("members", new JSONArray());
                list(user, "groups").put(g);
            }
            g.getJSONArray("members").put(uid);
        }
    }

    private static void leaveGroup(JSONObject user, long uid) {
        JSONObject g = groupOf(user, uid);
        if (g != null) {
            JSONArray members = g.optJSONArray("members");
            members.remove(Server.indexOf(members, uid));
        }
    }

    private static JSONObject group(JSONObject user, String name) {
        JSONArray groups = list(user, "groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.optJSONObject(i).optString("name").equals(name)) {
                return groups.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject groupOf(JSONObject user, long uid) {
        JSONArray groups = list(user, "groups");
        for (int i = 0; i < groups.length(); i++) {
            if (Server.contains(groups.optJSONObject(i).optJSONArray("members"), uid)) {
                return groups.optJSONObject(i);
            }
        }
        return null;
    }

    /** Index of the request from asker to target, or -1. */
    private static int request(JSONArray requests, long asker, long target) {
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.optJSONObject(i);
            if (r.optLong("from") == asker && r.optLong("to") == target) {
                return i;
            }
        }
        return -1;
    }

    /** The array under key, put there if missing. */
    private static JSONArray list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try {
                o.put(key, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    private static JSONObject remarks(JSONObject user) {
        JSONObject remarks = user.optJSONObject("remarks");
        if (remarks == null) {
            remarks = new JSONObject();
            try {
                user.put("remarks", remarks);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return remarks;
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}

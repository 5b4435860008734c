/*
 * Stand-in for the HTTP server's family, follow-list, own-room and avatar commands (the server
 * can't be had): the families to apply to (a page of them, or those a search key finds),
 * applications to a family, leaving it and the caller's family status (state keys
 * "families": the sessions that take members, and "familyMembers": one entry a user, status 1
 * applying or 2 joined), the singers the caller follows, the room the caller broadcasts in and the
 * avatar upload (its bytes kept in "chatImages", as Lists keeps chat pictures, and served),
 * answered from the state of HttpStandIn.data().
 */
package stub.http;

import static stub.http.Accounts.caller;
import static stub.http.Accounts.contains;
import static stub.http.Accounts.number;
import static stub.http.Accounts.pick;
import static stub.http.HttpStandIn.find;
import static stub.http.HttpStandIn.list;
import static stub.http.HttpStandIn.now;
import static stub.http.HttpStandIn.ok;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.http.HttpStandIn.Failure;

final class Families {
    private static final int APPLYING = 1;
    private static final int JOINED = 2;

    private Families() {
    }

    static void register(Map<String, HttpStandIn.Command> commands) {
        commands.put("PBindChannelApply", Families::apply);
        commands.put("PCancelFamilyBind", Families::leave);
        commands.put("PUserFamilyStatusInfo", Families::status);
        commands.put("PGetFamilyApplyList", Families::applyList);
        commands.put("PSearchFamily", Families::search);
        commands.put("PGetFocusList", Families::follows);
        commands.put("POpenShowLive", Families::openShowLive);
        commands.put("PUpdateHeadPhoto", Families::headPhoto);
    }

    /**
     * Files the caller's application to family sid for period months (0, 3, 6 or 12), replacing a
     * pending one; refused for the caller's own family, the family applied to or joined already,
     * and while the caller is in another family.
     */
    static JSONObject apply(Map<String, String> p) throws Exception {
        long uid = caller(p).optLong("uid");
        long sid = number(p.get("sid"));
        long period = number(p.get("period"));
        JSONObject session = find("sessions", "sid", sid);
        if (period != 0 && period != 3 && period != 6 && period != 12) {
            throw new Failure(1001, "wrong period");
        }
        if (find("families", "sid", sid) == null || session == null || session.optLong("owner") == uid) {
            throw new Failure(1003, "can't apply to this family");
        }
        JSONObject m = find("familyMembers", "uid", uid);
        if (m != null && m.optLong("sid") == sid) {
            throw new Failure(1004, "same family");
        }
        if (m != null && m.optInt("status") == JOINED) {
            throw new Failure(1005, "in another family");
        }
        if (m == null) {
            list("familyMembers").put(m = new JSONObject().put("uid", uid));
        }
        m.put("sid", sid).put("status", APPLYING).put("apply_time", now()).put("period", period);
        return ok(null);
    }

    /**
     * Withdraws an application or leaves the family; while the bind period runs (now before
     * last_safe_time) only a leave request is recorded, once, and its time returned as last_apply.
     */
    static JSONObject leave(Map<String, String> p) throws Exception {
        long uid = caller(p).optLong("uid");
        JSONObject m = find("familyMembers", "uid", uid);
        if (m == null) {
            throw new Failure(1003, "not in a family");
        }
        if (m.optInt("status") == JOINED && now() < m.optLong("last_safe_time")) {
            if (m.has("last_apply")) {
                throw new Failure(1004, "leave already requested");
            }
            m.put("last_apply", now());
            return ok(pick(m, "last_apply"));
        }
        JSONArray all = list("familyMembers");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.optJSONObject(i) == m) {
                all.remove(i);
            }
        }
        return ok(null);
    }

    /** data.result: 0 no family, 1 applying, 2 joined; safe_status 1 while the bind period runs. */
    static JSONObject status(Map<String, String> p) throws Exception {
        JSONObject m = find("familyMembers", "uid", caller(p).optLong("uid"));
        JSONObject data = new JSONObject().put("result", m == null ? 0 : m.optInt("status"));
        if (m != null) {
            long safe = m.optLong("last_safe_time");
            data.put("familyInfo", family(m.optLong("sid"))).put("apply_time", m.optLong("apply_time"))
                    .put("last_safe_time", safe).put("safe_status", now() < safe ? 1 : 0);
        }
        return ok(data);
    }

    /** Page page (from 1) of size families (20 when not given) the caller can apply to, as data.list. */
    static JSONObject applyList(Map<String, String> p) throws Exception {
        JSONArray all = families(caller(p).optLong("uid"), null);
        long size = p.containsKey("size") ? number(p.get("size")) : 20;
        JSONArray page = new JSONArray();
        long from = (Math.max(number(p.get("page")), 1) - 1) * size;
        for (long i = from; i < all.length() && i < from + size; i++) {
            page.put(all.get((int) i));
        }
        return ok(new JSONObject().put("list", page));
    }

    /** The families the caller can apply to whose sid or asid is key or whose name holds it (data.list). */
    static JSONObject search(Map<String, String> p) throws Exception {
        String key = p.get("key") == null ? "" : p.get("key").trim().toLowerCase();
        return ok(new JSONObject().put("list", families(caller(p).optLong("uid"), key)));
    }

    /** The families that key (null: any) finds, but the one uid owns. */
    private static JSONArray families(long uid, String key) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = list("families");
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = family(all.getJSONObject(i).optLong("sid"));
            if (f != null && f.optLong("owner") != uid && (key == null || key.equals(f.optString("sid"))
                    || key.equals(f.optString("asid")) || f.optString("name").toLowerCase().contains(key))) {
                out.put(f);
            }
        }
        return out;
    }

    /** FamilyInfo's fields of family sid: its session's name, photo, owner and member count. */
    private static JSONObject family(long sid) throws JSONException {
        JSONObject s = find("sessions", "sid", sid);
        JSONObject f = find("families", "sid", sid);
        if (s == null || f == null) {
            return null;
        }
        JSONObject owner = find("users", "uid", s.optLong("owner"));
        JSONArray members = list("familyMembers");
        int singers = 0;
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            singers += m.optLong("sid") == sid && m.optInt("status") == JOINED ? 1 : 0;
        }
        JSONArray sessionMembers = s.optJSONArray("members");
        return new JSONObject().put("sid", String.valueOf(sid)).put("asid", f.optString("asid"))
                .put("name", s.optString("name")).put("photo", s.optString("face"))
                .put("owner", String.valueOf(s.optLong("owner"))).put("owner_nick", owner == null ? "" : owner.optString("nick"))
                .put("amount", sessionMembers == null ? 0 : sessionMembers.length())
                .put("singerAmount", String.valueOf(singers)).put("familyTypeName", f.optString("typeName"));
    }

    /** The singers the caller follows (plugins.users[].follows), with the room each is live in. */
    static JSONObject follows(Map<String, String> p) throws Exception {
        long uid = caller(p).optLong("uid");
        JSONObject plugins = HttpStandIn.data().optJSONObject("plugins");
        JSONArray records = plugins == null ? null : plugins.optJSONArray("users");
        JSONArray follows = null;
        for (int i = 0; records != null && i < records.length(); i++) {
            follows = records.getJSONObject(i).optLong("uid") == uid ? records.getJSONObject(i).optJSONArray("follows") : follows;
        }
        JSONArray out = new JSONArray();
        for (int i = 0; follows != null && i < follows.length(); i++) {
            JSONObject singer = find("users", "uid", follows.optLong(i));
            if (singer != null) {
                JSONObject show = find("shows", "uid", follows.optLong(i));
                JSONObject o = pick(singer, "uid", "nick", "face").put("live", show != null && show.optBoolean("online") ? 1 : 0);
                out.put(show == null ? o : o.put("sid", show.optLong("sid")).put("cid", show.optLong("cid")));
            }
        }
        return ok(new JSONObject().put("list", out));
    }

    /**
     * The room a singer broadcasts in: its show's session and channel, with the singer made a
     * manager there; a singer without a show gets a new session with one channel.
     */
    static JSONObject openShowLive(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        long uid = u.optLong("uid");
        if (!u.optBoolean("singer")) {
            throw new Failure(1005, "not a singer");
        }
        JSONObject show = find("shows", "uid", uid);
        if (show == null) {
            long sid = 0;
            long cid = 0;
            JSONArray sessions = list("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                sid = Math.max(sid, sessions.getJSONObject(i).optLong("sid"));
                JSONArray channels = sessions.getJSONObject(i).optJSONArray("channels");
                for (int j = 0; channels != null && j < channels.length(); j++) {
                    cid = Math.max(cid, channels.getJSONObject(j).optLong("cid"));
                }
            }
            String name = u.optString("nick");
            sessions.put(new JSONObject().put("sid", ++sid).put("name", name).put("owner", uid).put("face", u.optString("face"))
                    .put("type", 1).put("managers", new JSONArray()).put("members", new JSONArray().put(uid))
                    .put("channels", new JSONArray().put(new JSONObject().put("cid", ++cid).put("name", name))));
            list("shows").put(show = new JSONObject().put("uid", uid).put("sid", sid).put("cid", cid).put("title", "").put("online", false));
        }
        JSONObject session = find("sessions", "sid", show.optLong("sid"));
        if (session == null) {
            throw new Failure(1002, "no such session");
        }
        JSONArray managers = session.optJSONArray("managers");
        if (managers == null) {
            session.put("managers", managers = new JSONArray());
        }
        if (!contains(managers, uid)) {
            managers.put(uid);
        }
        return ok(pick(show, "sid", "cid"));
    }

    /** PUpdateHeadPhoto: the uploaded image becomes the caller's face, under a new address; refused without one. */
    static JSONObject headPhoto(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (HttpStandIn.upload == null) {
            throw new Failure(1004, "no file");
        }
        u.put("face", Lists.keepImage("/avatar/" + u.optLong("uid") + "-" + now() + ".png", HttpStandIn.upload));
        return ok(new JSONObject().put("img", u.optString("face")));
    }
}

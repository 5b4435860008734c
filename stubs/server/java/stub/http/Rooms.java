/*
 * Stand-in for the HTTP server's live room side commands (the server can't be had): the weekly
 * sign-in and its packages (state key "signIn": the week's days and packages with their gifts;
 * "signIns": each user's signed days and packages of the week), a singer's daily tasks ("singerTasks";
 * "taskRecords": each singer's day start charm, flowers and fans and the rewards claimed), the
 * singer's live area (chosen from "areas"), user reports ("reports"), the daily gift packet
 * ("dailyPacket", once a day per user) and the activity entries of a live room ("activities": each
 * with the scores of the singers taking part), answered from the state of HttpStandIn.data().
 * Gifts won go into the user's packet of the plug-in state (plugins.users[].packet).
 */
package stub.http;

import static stub.http.Accounts.caller;
import static stub.http.Accounts.contains;
import static stub.http.Accounts.number;
import static stub.http.Accounts.pick;
import static stub.http.HttpStandIn.data;
import static stub.http.HttpStandIn.find;
import static stub.http.HttpStandIn.list;
import static stub.http.HttpStandIn.now;
import static stub.http.HttpStandIn.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.http.HttpStandIn.Failure;

final class Rooms {
    private static final int DAY_FUTURE = 0;
    private static final int DAY_TO_SIGN = 1;
    private static final int DAY_SIGNED = 2;
    private static final int DAY_MISSED = 3;

    private Rooms() {
    }

    static void register(Map<String, HttpStandIn.Command> commands) {
        commands.put("PGetSignInInfo", Rooms::signInInfo);
        commands.put("PUserSignIn", Rooms::signIn);
        commands.put("PGetTaskInfo", Rooms::tasks);
        commands.put("PGetTaskReward", Rooms::taskReward);
        commands.put("PGetAreaSelection", p -> ok(list("areas")));
        commands.put("PSingerAreaSetting", Rooms::liveArea);
        commands.put("PSendReport", Rooms::report);
        commands.put("PGetActivityDailyPacket", Rooms::dailyPacket);
        commands.put("PGetActEnterInfo", Rooms::activities);
    }

    /** data.list: the running activities (state key "activities") that singer uid_onmic takes part in (has a score). */
    static JSONObject activities(Map<String, String> p) throws Exception {
        caller(p);
        JSONArray all = list("activities");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.optLong("startTime") <= now() && now() < a.optLong("endTime")
                    && a.optJSONObject("scores") != null && a.getJSONObject("scores").has(String.valueOf(number(p.get("uid_onmic"))))) {
                out.put(pick(a, "id", "img", "url", "needToken", "left", "top", "right", "bottom"));
            }
        }
        return ok(new JSONObject().put("list", out));
    }

    /** Days since 1970-01-01 (UTC), and the day of the week, Monday 1 to Sunday 7. */
    private static long today() {
        return now() / 86400;
    }

    private static int weekDay(long day) {
        return (int) ((day + 3) % 7) + 1;
    }

    /** The caller's sign-ins of this week, started afresh on Monday. */
    private static JSONObject week(long uid) throws JSONException {
        long monday = today() - weekDay(today()) + 1;
        JSONObject r = find("signIns", "uid", uid);
        if (r == null) {
            list("signIns").put(r = new JSONObject().put("uid", uid));
        }
        if (r.optLong("week", -1) != monday) {
            r.put("week", monday).put("days", new JSONArray()).put("packets", new JSONArray());
        }
        return r;
    }

    /** data.info: the cost of making up a day, each day's status and gifts, each package's. */
    static JSONObject signInInfo(Map<String, String> p) throws Exception {
        JSONObject week = week(caller(p).optLong("uid"));
        JSONObject config = HttpStandIn.data().optJSONObject("signIn");
        JSONArray days = new JSONArray();
        JSONArray packets = new JSONArray();
        int today = weekDay(today());
        for (int i = 0; config != null && i < config.getJSONArray("days").length(); i++) {
            JSONObject d = config.getJSONArray("days").getJSONObject(i);
            int index = d.getInt("dayIndex");
            int status = contains(week.getJSONArray("days"), index) ? DAY_SIGNED
                    : index == today ? DAY_TO_SIGN : index < today ? DAY_MISSED : DAY_FUTURE;
            days.put(new JSONObject(d.toString()).put("status", status));
        }
        for (int i = 0; config != null && i < config.getJSONArray("packets").length(); i++) {
            JSONObject k = config.getJSONArray("packets").getJSONObject(i);
            packets.put(new JSONObject(k.toString()).put("status", contains(week.getJSONArray("packets"), k.getInt("targetDays")) ? 1 : 0));
        }
        int cost = config == null ? 0 : config.optInt("repSignInCost");
        return ok(new JSONObject().put("info", new JSONObject().put("repSingInCost", cost).put("list", days).put("packets", packets)));
    }

    /**
     * Signs day dayIndex of this week (today without one): today is free, a missed day costs
     * repSignInCost coins, a day to come can't be signed. The day's gifts go to the packet, and
     * the packages whose day count the signed days now reach; packetIndex is the last package won.
     */
    static JSONObject signIn(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        JSONObject config = HttpStandIn.data().optJSONObject("signIn");
        JSONObject week = week(u.optLong("uid"));
        int today = weekDay(today());
        int index = p.containsKey("dayIndex") ? (int) number(p.get("dayIndex")) : today;
        JSONObject day = config == null ? null : in(config.getJSONArray("days"), "dayIndex", index);
        if (day == null || index > today) {
            throw new Failure(1062, "can't sign this day");
        }
        int cost = index < today ? config.optInt("repSignInCost") : 0;
        if (contains(week.getJSONArray("days"), index)) {
            throw new Failure(1061, "signed already");
        }
        if (u.optInt("coins") < cost) {
            throw new Failure(1060, "not enough coins");
        }
        u.put("coins", u.optInt("coins") - cost);
        week.getJSONArray("days").put(index);
        award(u.optLong("uid"), day.optJSONArray("gifts"));
        int won = 0;
        JSONArray packets = config.getJSONArray("packets");
        for (int i = 0; i < packets.length(); i++) {
            int target = packets.getJSONObject(i).getInt("targetDays");
            if (target <= week.getJSONArray("days").length() && !contains(week.getJSONArray("packets"), target)) {
                week.getJSONArray("packets").put(target);
                award(u.optLong("uid"), packets.getJSONObject(i).optJSONArray("list"));
                won = target;
            }
        }
        return ok(new JSONObject().put("dayIndex", index).put("packetIndex", won)
                .put("repSingInCost", config.optInt("repSignInCost")));
    }

    /** The day's packet, the first time the caller asks that day: its gifts go to the packet. */
    static JSONObject dailyPacket(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        JSONObject packet = HttpStandIn.data().optJSONObject("dailyPacket");
        if (packet == null || u.optLong("dailyPacketDay", -1) == today()) {
            throw new Failure(1061, "no packet today");
        }
        u.put("dailyPacketDay", today());
        award(u.optLong("uid"), packet.getJSONArray("gifts"));
        JSONArray gifts = new JSONArray();
        for (int i = 0; i < packet.getJSONArray("gifts").length(); i++) {
            JSONObject g = packet.getJSONArray("gifts").getJSONObject(i);
            gifts.put(new JSONObject().put("id", g.getInt("giftId")).put("name", g.optString("name"))
                    .put("url", g.optString("img")).put("qty", g.getInt("giftQty")));
        }
        return ok(pick(packet, "title", "subTitle", "description").put("gifts", gifts));
    }

    /** Puts the gifts (type 1) of a sign-in reward into the user's packet. */
    private static void award(long uid, JSONArray gifts) throws JSONException {
        JSONObject plugins = HttpStandIn.data().optJSONObject("plugins");
        if (plugins == null || gifts == null) {
            return;
        }
        JSONArray users = plugins.has("users") ? plugins.getJSONArray("users") : new JSONArray();
        plugins.put("users", users);
        JSONObject mine = in(users, "uid", uid);
        if (mine == null) {
            users.put(mine = new JSONObject().put("uid", uid));
        }
        JSONArray packet = mine.has("packet") ? mine.getJSONArray("packet") : new JSONArray();
        mine.put("packet", packet);
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            if (g.optInt("type", 1) == 1) {
                JSONObject own = in(packet, "id", g.getInt("giftId"));
                if (own == null) {
                    packet.put(own = new JSONObject().put("id", g.getInt("giftId")).put("num", 0));
                }
                own.put("num", own.optInt("num") + g.optInt("giftQty"));
            }
        }
    }

    /**
     * Today's record of singer uid: the charm, flowers and fans the day started with (taken at the
     * first look of the day) and the tasks claimed.
     */
    private static JSONObject taskDay(long uid) throws JSONException {
        JSONObject r = find("taskRecords", "uid", uid);
        if (r == null) {
            list("taskRecords").put(r = new JSONObject().put("uid", uid));
        }
        if (r.optLong("day", -1) != today()) {
            r.put("day", today()).put("base", stats(uid)).put("claimed", new JSONArray());
        }
        return r;
    }

    /** A singer's counts by task type: 1 charm, 2 flowers, 3 fans (plug-in state). */
    private static JSONObject stats(long uid) throws JSONException {
        JSONObject plugins = HttpStandIn.data().optJSONObject("plugins");
        JSONObject singer = plugins == null ? null : in(plugins.optJSONArray("singers"), "uid", uid);
        JSONArray users = plugins == null ? null : plugins.optJSONArray("users");
        int fans = 0;
        for (int i = 0; users != null && i < users.length(); i++) {
            fans += contains(users.getJSONObject(i).optJSONArray("follows"), uid) ? 1 : 0;
        }
        return new JSONObject().put("1", singer == null ? 0 : singer.optInt("charm"))
                .put("2", singer == null ? 0 : singer.optInt("flower")).put("3", fans);
    }

    private static JSONObject singer(Map<String, String> p) throws Exception {
        JSONObject singer = find("users", "uid", number(p.get("uid_onmic")));
        if (singer == null || !singer.optBoolean("singer")) {
            throw new Failure(1004, "not a singer");
        }
        return singer;
    }

    /** data.singerInfo.taskInfo: each task with what the singer gained of it today. */
    static JSONObject tasks(Map<String, String> p) throws Exception {
        caller(p);
        long uid = singer(p).optLong("uid");
        JSONObject day = taskDay(uid);
        JSONObject now = stats(uid);
        JSONArray tasks = list("singerTasks");
        JSONArray out = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            String type = String.valueOf(t.getInt("type"));
            int progress = now.optInt(type) - day.getJSONObject("base").optInt(type);
            boolean claimed = contains(day.getJSONArray("claimed"), t.getLong("id"));
            out.put(new JSONObject(t.toString()).put("progress", progress)
                    .put("rewardStatus", !claimed && progress >= t.getInt("target") ? 1 : 0));
        }
        return ok(new JSONObject().put("singerInfo", new JSONObject().put("taskInfo", out)));
    }

    /**
     * The singer claims task id at level: 1057 not done yet, 1058 claimed already, 1059 no such
     * task; the reward is paid in coins.
     */
    static JSONObject taskReward(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (singer(p) != u) {
            throw new Failure(1003, "only the singer claims");
        }
        JSONObject task = find("singerTasks", "id", number(p.get("id")));
        if (task == null || task.optInt("level") != number(p.get("level"))) {
            throw new Failure(1059, "no such task");
        }
        JSONObject day = taskDay(u.optLong("uid"));
        String type = String.valueOf(task.getInt("type"));
        if (contains(day.getJSONArray("claimed"), task.getLong("id"))) {
            throw new Failure(1058, "claimed already");
        }
        if (stats(u.optLong("uid")).optInt(type) - day.getJSONObject("base").optInt(type) < task.getInt("target")) {
            throw new Failure(1057, "not done yet");
        }
        day.getJSONArray("claimed").put(task.getLong("id"));
        u.put("coins", u.optInt("coins") + task.optInt("reward"));
        return ok(new JSONObject().put("coin", u.optInt("coins")));
    }

    /** A singer's live area: the id of one of the areas ("areas"), whose name is answered. */
    static JSONObject liveArea(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        JSONObject area = find("areas", "area_id", p.get("area_id"));
        if (area == null) {
            throw new Failure(1004, "params illegal");
        }
        if (!u.optBoolean("singer")) {
            throw new Failure(1003, "not a singer");
        }
        u.put("area_id", area.getString("area_id")).put("area_name", area.getString("area_name"));
        return ok(pick(u, "area_id", "area_name"));
    }

    /** Files the caller's report on user singerUid; data.result 0 when taken. */
    static JSONObject report(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        long reported = number(p.get("singerUid"));
        String content = p.get("content");
        if (find("users", "uid", reported) == null || content == null || content.trim().isEmpty()) {
            throw new Failure(1004, "params illegal");
        }
        list("reports").put(new JSONObject().put("uid", u.optLong("uid")).put("singerUid", reported)
                .put("content", content).putOpt("img", p.get("img")).put("time", now()));
        return ok(new JSONObject().put("result", 0));
    }

    /** The first object of list whose key holds value, or null. */
    private static JSONObject in(JSONArray list, String key, long value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optLong(key, Long.MIN_VALUE) == value) {
                return o;
            }
        }
        return null;
    }

    /**
     * get_sess_sorts.php, the hot voice groups: the sessions with the most members first, a page
     * of {@code size} from {@code page} (1-based), as {"code":0,"data":[{"sid":"..."}]}.
     */
    static JSONObject hotSessions(Map<String, String> form) throws JSONException {
        List<JSONObject> sessions = new ArrayList<JSONObject>();
        JSONArray all = data().optJSONArray("sessions");
        for (int i = 0; all != null && i < all.length(); i++) {
            sessions.add(all.getJSONObject(i));
        }
        sessions.sort((a, b) -> memberCount(b) - memberCount(a));
        int size = Math.max(1, parse(form.get("size"), 10));
        int from = (Math.max(1, parse(form.get("page"), 1)) - 1) * size;
        JSONArray list = new JSONArray();
        for (int i = from; i < sessions.size() && i < from + size; i++) {
            list.put(new JSONObject().put("sid", String.valueOf(sessions.get(i).optLong("sid"))));
        }
        return new JSONObject().put("code", 0).put("data", list);
    }

    private static int memberCount(JSONObject session) {
        JSONArray members = session.optJSONArray("members");
        return members == null ? 0 : members.length();
    }

    private static int parse(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}

/*
 * Stand-in for the server side of the room plug-ins that RCNative.forwardToPlugin reaches (the
 * server can't be had): flower plug-in 2, gift/show plug-in 6 and video plug-in 7. Each JSON
 * command is answered through RoomListener.onPluginResponse with its R* reply and the B* room
 * broadcasts, computed from the request and from the state: users (coins), gifts and shows of the
 * seed, and its "plugins" record (flower and fan-call rules, singer levels, mounts, gift boxes,
 * egg types, and per-user packets, follows, mounts, flowers and eggs, per-singer charm, flowers,
 * experience, guards, guard applies and the coins each fan gave), and the seed's "activities", whose
 * singers' scores grow by the gifts they get and whose ranks (RGetSingerInfo, BActivityRankChange) follow.
 */
package stub.rcshow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.protocol.RoomListener;

public final class Plugins {
    private static final int FLOWER = 2;
    private static final int SHOW = 6;
    private static final int VIDEO = 7;

    private Plugins() {
    }

    public static void forwardToPlugin(int pluginId, String message) {
        Server.post(() -> {
            JSONObject me = Server.user(Server.uid);
            try {
                JSONObject req = new JSONObject(message);
                if (me != null) {
                    handle(pluginId, req.optString("cmd"), req, me);
                }
            } catch (JSONException e) {
                // malformed commands are dropped, as the app drops malformed replies
            }
        });
    }

    private static void handle(int plugin, String cmd, JSONObject req, JSONObject me) throws JSONException {
        long uid = me.getLong("uid");
        JSONObject mine = record("users", uid);
        JSONObject singer = Server.user(req.optLong("uid_onmic"));
        if (singer != null && !singer.optBoolean("singer")) {
            singer = null;
        }
        long now = Server.nowSeconds();
        if (plugin == FLOWER) {
            if ("PHandshake".equals(cmd)) {
                send(FLOWER, obj("cmd", "RHandshake", "timer", cfg().getInt("flowerTimer"),
                        "maxflower", cfg().getInt("maxFlower")));
            } else if ("PGetFlowers".equals(cmd)) {
                send(FLOWER, flowers(mine, "RGetFlowers"));
            } else if ("PSendFlower".equals(cmd)) {
                sendFlower(me, mine, Server.user(req.optLong("singerUid")));
            }
        } else if (plugin == SHOW) {
            switch (cmd) {
                case "PInitEnv":
                    JSONObject env = obj("cmd", "RInitEnv", "result", 0);
                    send(SHOW, singer == null ? env : env.put("SingerInfo", singerInfo(singer)));
                    break;
                case "PInitUser":
                    send(SHOW, obj("cmd", "RInitUser", "result", 0, "GiftPacket", packet(mine),
                            "UserInfo", userInfo(me, mine), "EggInfo", eggInfo(mine, now),
                            "follow", singer != null && Server.contains(list(mine, "follows"), singer.getLong("uid"))));
                    break;
                case "PGetUserInfo":
                    send(SHOW, userInfo(me, mine).put("cmd", "RGetUserInfo"));
                    break;
                case "PLogActiveUser":
                    send(SHOW, obj("cmd", "RLogActiveUser", "result", 0));
                    break;
                case "PGetSingerInfo":
                    if (singer != null) {
                        send(SHOW, singerInfo(singer).put("cmd", "RGetSingerInfo"));
                    }
                    break;
                case "PEnterChannel":
                    send(SHOW, userJson(me, mine).put("cmd", "BIntoLiveRoom"));
                    break;
                case "PCanCallFans":
                    send(SHOW, obj("cmd", "RCanCallFans", "result", callFans(uid, mine, false)));
                    break;
                case "PCallFans":
                    send(SHOW, obj("cmd", "RCallFans", "result", callFans(uid, mine, true)));
                    break;
                case "PSendGift":
                    sendGift(req, me, mine, singer);
                    break;
                case "PFollowSinger":
                    long s = req.optLong("singerUid");
                    JSONObject su = Server.user(s);
                    JSONArray follows = list(mine, "follows");
                    boolean ok = su != null && su.optBoolean("singer") && s != uid && !Server.contains(follows, s);
                    if (ok) {
                        follows.put(s);
                    }
                    send(SHOW, obj("cmd", "RFollowSinger", "result", ok ? 0 : 1, "singerUid", s));
                    if (ok) {
                        send(SHOW, obj("cmd", "BFollowSinger", "uid", uid, "nick", me.optString("nick"),
                                "share_type", 0, "isFollow", 1, "singerUid", String.valueOf(s), "fansNumber", fans(s)));
                    }
                    break;
                case "PInitMount":
                    send(SHOW, mounts(mine, req.optInt("mountVersion"), now));
                    break;
                case "PChooseMount":
                    int id = req.optInt("id");
                    JSONObject owned = Server.find(list(mine, "mounts"), "id", id);
                    boolean usable = owned != null && owned.optLong("expire") > now;
                    if (usable) {
                        mine.put("mount", id);
                    }
                    send(SHOW, obj("cmd", "RChooseMount", "result", usable ? 0 : 1, "id", id, "status", 0));
                    break;
                case "PBuyMount":
                    buyMount(req.optInt("id"), req.optInt("month"), me, mine, now);
                    break;
                case "POpenGiftBoxNew":
                    JSONObject box = Server.find(list(cfg(), "boxes"), "boxIndex", req.optLong("boxIndex"));
                    JSONArray rewards = box == null ? new JSONArray() : list(box, "rewards");
                    JSONObject opened = obj("cmd", "ROpenGiftBoxNew", "result", rewards.length() > 0 ? 0 : 1);
                    if (rewards.length() > 0) {
                        JSONObject reward = (JSONObject) rewards.remove(0);
                        if ("coin".equals(reward.optString("type"))) {
                            me.put("coins", me.optInt("coins") + reward.getInt("qty"));
                        } else {
                            addToPacket(mine, reward.getInt("id"), reward.getInt("qty"));
                        }
                        opened.put("reward", reward);
                    }
                    send(SHOW, opened);
                    break;
                case "PGetSingerGuard":
                    send(SHOW, obj("cmd", "RGetSingerGuard", "list", guards(singer, now)));
                    break;
                case "PApplySingerGuard":
                    applyGuard(req.optInt("duration"), me, singer, now);
                    break;
                case "PGetGuardApplyInfo":
                    send(SHOW, obj("cmd", "RGetGuardApplyInfo", "list", guardApplies(uid, false)));
                    break;
                case "PGetGuardApplyList":
                    send(SHOW, obj("cmd", "RGetGuardApplyList", "list", guardApplies(uid, true)));
                    break;
                case "PAcceptGuardApply":
                    acceptGuard(req.optLong("id"), me, now);
                    break;
                case "PGetEggInfo":
                    send(SHOW, eggInfo(mine, now).put("cmd", "RGetEggInfo"));
                    break;
                case "PRefreshEgg":
                    // force 1 buys a full set of eggs; without it the reply is the eggs held
                    int cost = cfg().getJSONObject("eggs").getInt("refreshCost");
                    int refreshed = req.optInt("force") == 0 ? 0 : me.optInt("coins") < cost ? 128 : 0;
                    if (req.optInt("force") != 0 && refreshed == 0) {
                        me.put("coins", me.optInt("coins") - cost);
                        eggs(mine, now, true);
                    }
                    send(SHOW, eggInfo(mine, now).put("cmd", "RRefreshEgg").put("result", refreshed)
                            .put("coinBalance", me.optInt("coins")));
                    break;
                case "PSmashEgg":
                    // ShowPlugin.PSmashEgg(eggId, greeting) sends them as "uid" and "egg": the
                    // smashing user's uid and the egg's type
                    smashEgg(req.optString("egg"), me, mine, now);
                    break;
                default:
                    break;
            }
        } else if (plugin == VIDEO) {
            video(cmd, req, uid, now);
        }
    }

    private static void sendGift(JSONObject req, JSONObject me, JSONObject mine, JSONObject singer)
            throws JSONException {
        int id = req.optInt("id");
        int num = req.optInt("num");
        int buy = req.optInt("buy");
        JSONObject gift = Server.find(Server.data().optJSONArray("gifts"), "id", id);
        int value = gift == null ? 0 : gift.optInt("price") * num;
        JSONObject own = Server.find(list(mine, "packet"), "id", id);
        int result;
        if (gift == null || num <= 0) {
            result = 103;
        } else if (singer == null || singer == me) {
            result = 106;
        } else if (buy != 0 && me.optInt("coins") < value) {
            result = 101;
        } else if (buy == 0 && (own == null || own.optInt("num") < num)) {
            result = 102;
        } else {
            result = 0;
        }
        JSONObject reply = obj("cmd", "RSendGift", "result", result, "id", id, "num", num, "buy", buy);
        if (result != 0) {
            send(SHOW, reply);
            return;
        }
        if (buy != 0) {
            me.put("coins", me.optInt("coins") - value);
        } else {
            // for a packet gift the reply's num is what is left in the packet
            own.put("num", own.getInt("num") - num);
            reply.put("num", own.getInt("num"));
        }
        JSONObject stats = record("singers", singer.getLong("uid"));
        stats.put("charm", stats.optInt("charm") + value).put("experience", stats.optInt("experience") + value);
        String fan = String.valueOf(me.getLong("uid"));
        JSONObject given = stats.has("given") ? stats.getJSONObject("given") : new JSONObject();
        stats.put("given", given.put(fan, given.optLong(fan) + value));
        JSONArray activities = list(Server.data(), "activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.getJSONObject(i);
            JSONObject scores = a.optJSONObject("scores");
            String key = String.valueOf(singer.getLong("uid"));
            if (scores != null && scores.has(key)) {
                int before = rank(scores, key);
                scores.put(key, scores.getLong(key) + value);
                if (rank(scores, key) != before) {
                    send(SHOW, obj("cmd", "BActivityRankChange", "id", a.getInt("id"), "rank", rank(scores, key),
                            "title", a.optString("title")));
                }
            }
        }
        send(SHOW, reply.put("coinBalance", me.optInt("coins")));
        send(SHOW, obj("cmd", "BSendGift", "users", new JSONArray().put(userJson(me, mine)),
                "list", new JSONArray().put(obj("id", id, "num", num, "uid", me.getLong("uid"),
                        "type", gift.optInt("type"), "giftValue", value, "charmValue", value,
                        "receiverPoints", value, "isNew", 0))));
        JSONObject box = Server.find(list(cfg(), "boxes"), "boxIndex", gift.optLong("box"));
        if (box != null) {
            // a gift marked with a box starts the box's red-pack rain in the singer's room
            send(SHOW, obj("cmd", "BGiftBoxNew", "uid", singer.getLong("uid"), "nick", singer.optString("nick"),
                    "box", obj("boxIndex", box.getInt("boxIndex"), "duration", box.getInt("duration"),
                            "balloonQty", box.getInt("balloonQty"))));
        }
        JSONObject show = Server.find(Server.data().optJSONArray("shows"), "uid", singer.getLong("uid"));
        if (gift.has("broadcast") && show != null) {
            send(SHOW, obj("cmd", "BBroadcast", "gift", obj("t", gift.getString("broadcast"),
                    "id", id, "num", num, "sid", show.getLong("sid"), "cid", show.getLong("cid"),
                    "receiver", singer.getLong("uid"), "receiverNick", singer.optString("nick"),
                    "senderNick", me.optString("nick"))));
        }
    }

    /** The guards of the singer whose term runs (plugins.singers[].guards), as GuardInfo reads them. */
    private static JSONArray guards(JSONObject singer, long now) throws JSONException {
        JSONArray all = singer == null ? new JSONArray() : list(record("singers", singer.getLong("uid")), "guards");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            JSONObject u = Server.user(g.optLong("uid"));
            if (u != null && g.optLong("endTime") > now) {
                out.put(new JSONObject(g.toString()).put("nick", u.optString("nick")).put("richManLevel", u.optInt("level"))
                        .put("dayLeft", (g.getLong("endTime") - now + 86399) / 86400));
            }
        }
        return out;
    }

    /** A fan asks to guard the singer on the mic for duration months; the singer accepts or not (PAcceptGuardApply). */
    private static void applyGuard(int months, JSONObject me, JSONObject singer, long now) throws JSONException {
        boolean ok = singer != null && singer != me && months > 0;
        JSONObject reply = obj("cmd", "RApplySingerGuard", "result", ok ? 0 : 1);
        if (ok) {
            long id = cfg().optLong("guardApplyId") + 1;
            cfg().put("guardApplyId", id);
            list(record("singers", singer.getLong("uid")), "guardApplies")
                    .put(obj("id", id, "uid", me.getLong("uid"), "duration", months, "time", now));
            reply.put("id", id);
        }
        send(SHOW, reply);
    }

    /** The applies made to the user as a singer (toMe), or the user's own applies to singers. */
    private static JSONArray guardApplies(long uid, boolean toMe) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray singers = list(cfg(), "singers");
        for (int i = 0; i < singers.length(); i++) {
            JSONObject singer = singers.getJSONObject(i);
            JSONArray applies = list(singer, "guardApplies");
            for (int j = 0; j < applies.length(); j++) {
                JSONObject a = applies.getJSONObject(j);
                if (toMe ? singer.getLong("uid") == uid : a.getLong("uid") == uid) {
                    JSONObject fan = Server.user(a.getLong("uid"));
                    out.put(new JSONObject(a.toString()).put("singerUid", singer.getLong("uid"))
                            .put("nick", fan == null ? "" : fan.optString("nick")));
                }
            }
        }
        return out;
    }

    /** The singer accepts apply id: the fan guards them duration months more, and the room hears of it. */
    private static void acceptGuard(long id, JSONObject me, long now) throws JSONException {
        JSONArray applies = list(record("singers", me.getLong("uid")), "guardApplies");
        JSONObject a = null;
        for (int i = 0; i < applies.length() && a == null; i++) {
            a = applies.getJSONObject(i).getLong("id") == id ? (JSONObject) applies.remove(i) : null;
        }
        JSONObject fan = a == null ? null : Server.user(a.getLong("uid"));
        send(SHOW, obj("cmd", "RAcceptGuardApply", "result", fan == null ? 1 : 0, "id", id));
        if (fan == null) {
            return;
        }
        JSONArray guards = list(record("singers", me.getLong("uid")), "guards");
        JSONObject g = Server.find(guards, "uid", fan.getLong("uid"));
        if (g == null) {
            g = obj("uid", fan.getLong("uid"), "closeLevel", 1, "closeValue", 0, "authTime", now);
            guards.put(g);
        }
        long end = Math.max(now, g.optLong("endTime")) + a.getInt("duration") * 30L * 86400;
        g.put("endTime", end);
        long days = (end - now + 86399) / 86400;
        send(SHOW, obj("cmd", "BAcceptGuardApply", "uid", fan.getLong("uid"), "nick", fan.optString("nick"),
                "dayLeft", days, "monthLeft", days / 30, "singerUid", me.getLong("uid"), "singerNick", me.optString("nick")));
    }

    /**
     * The types of the user's eggs left. A new round (one egg of every type of plugins.eggs) starts
     * when none is left, to be smashed refreshDuration minutes on; renew refills the round.
     */
    private static JSONArray eggs(JSONObject mine, long now, boolean renew) throws JSONException {
        JSONObject cfg = cfg().getJSONObject("eggs");
        if (renew || list(mine, "eggs").length() == 0) {
            JSONArray types = cfg.getJSONArray("types");
            JSONArray all = new JSONArray();
            for (int i = 0; i < types.length(); i++) {
                all.put(types.getJSONObject(i).getString("type"));
            }
            mine.put("eggs", all);
            if (!renew) {
                mine.put("eggsOpen", now + cfg.getLong("refreshDuration") * 60);
            }
        }
        return mine.getJSONArray("eggs");
    }

    /** EggInfo: the refresh cost and minutes, and the user's eggs, each with the value of its best prize. */
    private static JSONObject eggInfo(JSONObject mine, long now) throws JSONException {
        JSONObject cfg = cfg().getJSONObject("eggs");
        JSONArray own = eggs(mine, now, false);
        JSONArray out = new JSONArray();
        for (int i = 0; i < own.length(); i++) {
            JSONObject t = eggType(own.getString(i));
            JSONArray prizes = list(t, "prizes");
            int best = 0;
            for (int j = 0; j < prizes.length(); j++) {
                best = Math.max(best, prizeValue(prizes.getJSONObject(j)));
            }
            out.put(obj("type", t.getString("type"), "price", t.optInt("price"), "priceType", t.optInt("priceType"),
                    "bestBonus", best));
        }
        return obj("refreshDuration", cfg.getInt("refreshDuration"), "refreshCost", cfg.getInt("refreshCost"), "eggs", out);
    }

    /**
     * 126: no egg of this type left, 130: not open yet (durationTime: seconds to wait), 128: too
     * few coins; else the price is paid, the egg goes and the type's prizes, in turn, one goes to
     * the packet.
     */
    private static void smashEgg(String type, JSONObject me, JSONObject mine, long now) throws JSONException {
        JSONArray own = eggs(mine, now, false);
        int at = -1;
        for (int i = 0; i < own.length(); i++) {
            at = type.equals(own.getString(i)) ? i : at;
        }
        JSONObject t = eggType(type);
        int price = t == null ? 0 : t.optInt("price");
        long wait = mine.optLong("eggsOpen") - now;
        int result = at < 0 || t == null ? 126 : wait > 0 ? 130 : me.optInt("coins") < price ? 128 : 0;
        JSONObject reply = obj("cmd", "RSmashEgg", "result", result, "durationTime", Math.max(0, wait));
        if (result == 0) {
            JSONArray prizes = t.getJSONArray("prizes");
            int n = mine.optInt("smashed");
            JSONObject prize = prizes.getJSONObject(n % prizes.length());
            JSONObject gift = Server.find(Server.data().optJSONArray("gifts"), "id", prize.getLong("gift"));
            me.put("coins", me.optInt("coins") - price);
            mine.put("smashed", n + 1);
            own.remove(at);
            addToPacket(mine, prize.getInt("gift"), prize.getInt("amount"));
            reply.put("gift", prize.getInt("gift")).put("amount", prize.getInt("amount")).put("giftName", gift.optString("name"))
                    .put("value", prizeValue(prize)).put("eggs", eggInfo(mine, now).get("eggs"));
        }
        send(SHOW, reply.put("coinBalance", me.optInt("coins")));
    }

    private static JSONObject eggType(String type) throws JSONException {
        JSONArray types = cfg().getJSONObject("eggs").getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("type").equals(type)) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    private static int prizeValue(JSONObject prize) throws JSONException {
        JSONObject gift = Server.find(Server.data().optJSONArray("gifts"), "id", prize.getLong("gift"));
        return gift == null ? 0 : gift.optInt("price") * prize.getInt("amount");
    }

    /** One flower grows every flowerTimer seconds while fewer than maxFlower are held. */
    private static JSONObject flowers(JSONObject mine, String cmd) throws JSONException {
        int timer = cfg().getInt("flowerTimer");
        int max = cfg().getInt("maxFlower");
        long now = Server.nowSeconds();
        long since = mine.optLong("flowerTime", now);
        int held = mine.optInt("flowers");
        if (held < max) {
            long grown = (now - since) / timer;
            held = (int) Math.min(max, held + grown);
            since += grown * timer;
        }
        if (held >= max) {
            since = now;
        }
        mine.put("flowers", held).put("flowerTime", since);
        return obj("cmd", cmd, "number", held, "remain_second", held >= max ? 0 : timer - (now - since));
    }

    private static void sendFlower(JSONObject me, JSONObject mine, JSONObject singer) throws JSONException {
        int held = flowers(mine, "RSendFlower").getInt("number");
        if (singer == null || !singer.optBoolean("singer") || singer == me || held <= 0) {
            send(FLOWER, obj("cmd", "RSendFlower", "result", held <= 0 ? 1 : 2));
            return;
        }
        mine.put("flowers", held - 1);
        JSONObject stats = record("singers", singer.getLong("uid"));
        stats.put("flower", stats.optInt("flower") + 1);
        send(FLOWER, flowers(mine, "RSendFlower").put("result", 0));
        send(SHOW, obj("cmd", "BFlower", "receiver", singer.getLong("uid"), "receiverNick", singer.optString("nick"),
                "list", new JSONArray().put(obj("sender", me.getLong("uid"), "senderNick", me.optString("nick"),
                        "richManLevel", me.optInt("level"), "vip", me.optInt("vip")))));
    }

    /** 0: the show's singer may call; 1: no show of one's own; 139: called too recently; 140: no fans. */
    private static int callFans(long uid, JSONObject mine, boolean call) throws JSONException {
        long now = Server.nowSeconds();
        int result;
        if (Server.find(Server.data().optJSONArray("shows"), "uid", uid) == null) {
            result = 1;
        } else if (now - mine.optLong("fansCalled") < cfg().getLong("fansCallSeconds")) {
            result = 139;
        } else {
            result = fans(uid) == 0 ? 140 : 0;
        }
        if (call && result == 0) {
            mine.put("fansCalled", now);
        }
        return result;
    }

    /** My mounts: status 0 is the one in use, 2 owned and not in use, 1 expired. */
    private static JSONObject mounts(JSONObject mine, int version, long now) throws JSONException {
        JSONArray shop = list(cfg(), "mounts");
        JSONArray own = list(mine, "mounts");
        JSONArray my = new JSONArray();
        for (int i = 0; i < own.length(); i++) {
            JSONObject o = own.getJSONObject(i);
            JSONObject m = Server.find(shop, "id", o.getLong("id"));
            if (m != null) {
                long expire = o.getLong("expire");
                int status = expire <= now ? 1 : o.getInt("id") == mine.optInt("mount") ? 0 : 2;
                my.put(new JSONObject(m.toString()).put("expire", expire).put("status", status)
                        .put("leftDay", Math.max(0, (expire - now + 86399) / 86400)));
            }
        }
        int current = cfg().getInt("mountVersion");
        JSONObject reply = obj("cmd", "RInitMount", "result", 0, "mountVersion", current, "myMount", my);
        return version == current ? reply : reply.put("mountList", shop);
    }

    private static void buyMount(int id, int month, JSONObject me, JSONObject mine, long now) throws JSONException {
        JSONObject m = Server.find(list(cfg(), "mounts"), "id", id);
        int cost = m == null ? 0 : m.optInt("price") * month;
        int result = m == null || month <= 0 ? 1 : me.optInt("coins") < cost ? 168 : 0;
        if (result == 0) {
            me.put("coins", me.optInt("coins") - cost);
            JSONObject o = Server.find(list(mine, "mounts"), "id", id);
            if (o == null) {
                o = obj("id", id);
                list(mine, "mounts").put(o);
            }
            o.put("expire", Math.max(now, o.optLong("expire")) + month * 30L * 86400);
        }
        send(SHOW, obj("cmd", "RBuyMount", "result", result, "id", id, "coinBalance", me.optInt("coins")));
    }

    private static void video(String cmd, JSONObject req, long uid, long now) throws JSONException {
        JSONArray shows = Server.data().optJSONArray("shows");
        JSONObject own = Server.find(shows, "uid", uid);
        if ("PCreateStream".equals(cmd)) {
            if (own == null) {
                send(VIDEO, obj("cmd", "RCreateStream", "result", 6));
                return;
            }
            own.put("online", true).put("token", uid + "-" + now);
            if (!req.optString("title").isEmpty()) {
                own.put("title", req.getString("title"));
            }
            send(VIDEO, stream(own).put("cmd", "RCreateStream").put("result", 0));
            send(VIDEO, stream(own).put("cmd", "BStreamBegin").put("uid", uid));
        } else if ("PDeleteStream".equals(cmd)) {
            if (own != null) {
                own.put("online", false).remove("token");
            }
            send(VIDEO, obj("cmd", "RDeleteStream", "result", own == null ? 1 : 0));
            if (own != null) {
                send(VIDEO, obj("cmd", "BStreamEnd", "sid", own.getLong("sid"), "cid", own.getLong("cid")));
            }
        } else if ("PPlayStream".equals(cmd)) {
            JSONObject show = Server.find(shows, "uid", req.optLong("uid_onmic"));
            JSONArray protocols = req.optJSONArray("protocols");
            boolean rtmp = false;
            for (int i = 0; protocols != null && i < protocols.length(); i++) {
                rtmp |= "rtmp".equals(protocols.optString(i));
            }
            int result = !rtmp ? 2 : show == null || !show.optBoolean("online") ? 1 : 0;
            send(VIDEO, (result == 0 ? stream(show) : new JSONObject()).put("cmd", "RPlayStream").put("result", result));
        }
    }

    private static JSONObject stream(JSONObject show) throws JSONException {
        String stream = show.getLong("sid") + ":" + show.getLong("cid");
        return obj("url", cfg().getString("rtmpUrl"), "stream", stream, "token", show.optString("token", stream),
                "sid", show.getLong("sid"), "cid", show.getLong("cid"));
    }

    private static JSONObject singerInfo(JSONObject singer) throws JSONException {
        long uid = singer.getLong("uid");
        JSONObject stats = record("singers", uid);
        int experience = stats.optInt("experience");
        JSONArray levels = cfg().getJSONArray("singerLevels");
        int level = 0;
        while (level < levels.length() && levels.getInt(level) <= experience) {
            level++;
        }
        int reached = level > 0 ? levels.getInt(level - 1) : 0;
        JSONArray ranks = new JSONArray();
        JSONArray activities = list(Server.data(), "activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject scores = activities.getJSONObject(i).optJSONObject("scores");
            if (scores != null && scores.has(String.valueOf(uid))) {
                ranks.put(obj("id", activities.getJSONObject(i).getInt("id"), "rank", rank(scores, String.valueOf(uid))));
            }
        }
        return obj("ranks", ranks, "uid", uid, "nick", singer.optString("nick"), "head_image", singer.optString("face"),
                "singerLevel", level, "titleLevel", stats.optInt("titleLevel"), "charm", stats.optInt("charm"),
                "flower", stats.optInt("flower"), "fansNum", fans(uid), "experience", experience,
                "currentLevelExperience", reached,
                "experienceLevelUp", level < levels.length() ? levels.getInt(level) : reached);
    }

    /** The singer's place in an activity: 1 and the number of the others scoring more. */
    private static int rank(JSONObject scores, String singer) throws JSONException {
        int rank = 1;
        for (java.util.Iterator<String> it = scores.keys(); it.hasNext(); ) {
            rank += scores.getLong(it.next()) > scores.getLong(singer) ? 1 : 0;
        }
        return rank;
    }

    /** The user as the room shows them (sender of a gift, newcomer), with the mount in use. */
    private static JSONObject userJson(JSONObject user, JSONObject mine) throws JSONException {
        JSONObject owned = Server.find(list(mine, "mounts"), "id", mine.optInt("mount"));
        JSONObject mount = owned == null || owned.optLong("expire") <= Server.nowSeconds() ? null
                : Server.find(list(cfg(), "mounts"), "id", owned.getLong("id"));
        return obj("uid", user.getLong("uid"), "nick", user.optString("nick"), "sex", user.optInt("sex"),
                "face", user.optString("face"), "richLevel", user.optInt("level"), "richStart", 0,
                "vip", user.optInt("vip"), "vipLevel", user.optInt("vipLevel"), "closeLevel", 0,
                "chooseMount", mount == null ? 0 : 1, "mountImg", mount == null ? "" : mount.optString("image"));
    }

    private static JSONObject userInfo(JSONObject user, JSONObject mine) throws JSONException {
        return userJson(user, mine).put("coinBalance", user.optInt("coins")).put("follows", list(mine, "follows"));
    }

    private static JSONObject packet(JSONObject mine) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray own = list(mine, "packet");
        for (int i = 0; i < own.length(); i++) {
            JSONObject p = own.getJSONObject(i);
            JSONObject gift = Server.find(Server.data().optJSONArray("gifts"), "id", p.getLong("id"));
            if (gift != null && p.getInt("num") > 0) {
                items.put(obj("id", p.getInt("id"), "num", p.getInt("num"), "canUse", 1, "name", gift.optString("name"),
                        "price", gift.optInt("price"), "type", gift.optInt("type"),
                        "imageUrl", gift.optString("imageUrl"), "resource", gift.optString("resource")));
            }
        }
        return obj("list", items);
    }

    private static void addToPacket(JSONObject mine, int id, int num) throws JSONException {
        JSONObject p = Server.find(list(mine, "packet"), "id", id);
        if (p == null) {
            list(mine, "packet").put(obj("id", id, "num", num));
        } else {
            p.put("num", p.optInt("num") + num);
        }
    }

    private static int fans(long singer) throws JSONException {
        JSONArray users = list(cfg(), "users");
        int fans = 0;
        for (int i = 0; i < users.length(); i++) {
            fans += Server.contains(users.getJSONObject(i).optJSONArray("follows"), singer) ? 1 : 0;
        }
        return fans;
    }

    private static JSONObject cfg() throws JSONException {
        return Server.data().getJSONObject("plugins");
    }

    /** The record of uid in the plug-in list name ("users", "singers"), made when missing. */
    private static JSONObject record(String name, long uid) throws JSONException {
        JSONObject r = Server.find(list(cfg(), name), "uid", uid);
        if (r == null) {
            r = obj("uid", uid);
            list(cfg(), name).put(r);
        }
        return r;
    }

    private static JSONArray list(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static void send(int plugin, JSONObject reply) {
        RoomListener l = Server.roomListener;
        if (l != null) {
            l.onPluginResponse(plugin, reply.toString());
        }
    }
}

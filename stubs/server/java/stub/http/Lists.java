/*
 * Stand-in for the HTTP server's list and content commands (the server can't be had): the home
 * page's singer lists and banners, singer and program room search and recommendations, program
 * rooms (info and contributors), follows over HTTP, the gift list, a room's viewers (the users
 * present, as stub.rcshow.Room keeps them), fans ranking and stream, contacts, system notices, the
 * coin balance, the singer recruitment steps, small videos (classes, pages, details, praise,
 * comments, reports, pins, deletion) and chat image uploads (kept in "chatImages" and served), answered from the state of
 * HttpStandIn.data(): users, sessions (members count a show's people), shows, gifts,
 * familyMembers, the plug-in state's follows and singers' "given" (coins by fan), and the keys
 * "banners", "giftClasses", "giftImageHost", "notices", "recommendMv", "videoClasses",
 * "smallVideos", "videoEvents" and "programs".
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

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.http.HttpStandIn.Failure;
import stub.rcshow.Room;

final class Lists {
    private static final String DOMAIN = "@accounts.example";
    private static final Comparator<JSONObject> NEWEST = Comparator.comparing(v -> -v.optLong("create_time"));
    private static final SecureRandom random = new SecureRandom();

    private Lists() {
    }

    static void register(Map<String, HttpStandIn.Command> commands) {
        Map<String, HttpStandIn.Command> c = new HashMap<String, HttpStandIn.Command>();
        c.put("PLoadMoreData", Lists::singers);
        c.put("PGetRegRecommendSinger", p -> ok(page(shows(), 0, Integer.MAX_VALUE)));
        c.put("PSearchSinger", Lists::search);
        c.put("PFollowSinger", p -> follow(p, true));
        c.put("PCancelFocus", p -> follow(p, false));
        c.put("PFollowSingerBatch", Lists::followAll);
        c.put("PGetBanner", Lists::banners);
        c.put("PGetGiftList", Lists::gifts);
        c.put("PGetFansRanking", Lists::fansRanking);
        c.put("PGetViewerList", Lists::viewers);
        c.put("PGetRtmpInfo", Lists::stream);
        c.put("PProgramInfo", Lists::programInfo);
        c.put("PProgramConRanking", p -> ok(new JSONObject().put("list", ranking(program(p)))));
        c.put("PGetUsersInfo", Lists::usersInfo);
        c.put("PGetRcNotify", Lists::notices);
        c.put("PGetBaseInfoByAccount", Lists::byAccount);
        c.put("PBuyShowCard", Lists::coins);
        c.put("PCheckApplyForApp", Lists::recruit);
        c.put("PGetPhoneVerifyCodeByUser", Lists::recruitCode);
        c.put("PApplyForApp", p -> apply(p, "authStatus"));
        c.put("PApplyMvForApp", p -> apply(p, "mvStatus"));
        c.put("PGetSmallVideoClassify", p -> ok(new JSONObject().put("list", list("videoClasses"))));
        c.put("PSmallVideoLoadPageData", Lists::videos);
        c.put("PSmallVideoLoadEventPageData", Lists::eventVideos);
        c.put("PSmallVideoPersonList", p -> videoPage(v -> v.optLong("uid") == number(p.get("singerUid")),
                Comparator.comparing((JSONObject v) -> -v.optInt("is_top")).thenComparing(NEWEST), p));
        c.put("PSmallVideoBaseInfo", Lists::videoInfo);
        c.put("PSmallVideoUpdatePraise", p -> mark(p, "praises"));
        c.put("PSmallVideoReport", p -> mark(p, "reports"));
        c.put("PAddSmallVideoComment", Lists::comment);
        c.put("PGetSmallVideoCommentList", Lists::comments);
        c.put("PDelSmallVideo", p -> own(p, true));
        c.put("PUpdateTopSmallVideo", p -> own(p, false));
        // TaskTools appends "&nstat{...}" (no '=') to whichever value it sends last: cut it off
        c.forEach((name, command) -> commands.put(name, p -> {
            p.replaceAll((k, v) -> v.replaceFirst("&nstat\\{.*", ""));
            return command.run(p);
        }));
    }

    /** The first object of list whose key holds value, or null. */
    private static JSONObject at(JSONArray list, String key, long value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optLong(key, Long.MIN_VALUE) == value) {
                return o;
            }
        }
        return null;
    }

    private static JSONArray array(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    /** uid's follows in the plug-in state (plugins.users[].follows); made when create, else maybe null. */
    private static JSONArray follows(long uid, boolean create) throws JSONException {
        JSONObject plugins = data().getJSONObject("plugins");
        JSONObject r = at(plugins.optJSONArray("users"), "uid", uid);
        if (r == null && create) {
            array(plugins, "users").put(r = new JSONObject().put("uid", uid));
        }
        return r == null ? null : create ? array(r, "follows") : r.optJSONArray("follows");
    }

    private static boolean isSinger(long uid) throws JSONException {
        JSONObject u = find("users", "uid", uid);
        return u != null && u.optBoolean("singer");
    }

    private static int people(JSONObject show) {
        JSONObject s = at(data().optJSONArray("sessions"), "sid", show.optLong("sid"));
        return s == null || s.optJSONArray("members") == null ? 0 : s.optJSONArray("members").length();
    }

    /** The shows of known users, the live ones first, then by viewers (their session's members). */
    private static List<JSONObject> shows() throws JSONException {
        List<JSONObject> shows = new ArrayList<JSONObject>();
        JSONArray all = list("shows");
        for (int i = 0; i < all.length(); i++) {
            if (find("users", "uid", all.getJSONObject(i).optLong("uid")) != null) {
                shows.add(all.getJSONObject(i));
            }
        }
        shows.sort(Comparator.comparing((JSONObject s) -> !s.optBoolean("online")).thenComparing(s -> -people(s)));
        return shows;
    }

    /** len shows from start, in SingerSummary's (and SearchSingerInfo's) fields. */
    private static JSONArray page(List<JSONObject> shows, long start, long len) throws JSONException {
        JSONArray out = new JSONArray();
        for (long i = Math.max(0, start); i < shows.size() && i < start + len; i++) {
            JSONObject show = shows.get((int) i);
            JSONObject u = find("users", "uid", show.optLong("uid"));
            out.put(pick(u, "uid", "nick", "account", "area_name").put("img", u.optString("face"))
                    .put("headPhoto", u.optString("face")).put("area_type", u.has("area_name") ? 1 : 0)
                    .put("sid", String.valueOf(show.optLong("sid"))).put("cid", String.valueOf(show.optLong("cid")))
                    .put("title", show.optString("title")).put("live", show.optBoolean("online") ? 1 : 0)
                    .put("people", String.valueOf(people(show))).put("device_type", 1));
        }
        return out;
    }

    /**
     * PLoadMoreData: len singers from start, of those followed (focus), live (hot) or all
     * (recommend). Only the follow list sends a token, whose tail's "type" replaces "focus".
     */
    static JSONObject singers(Map<String, String> p) throws Exception {
        String type = p.containsKey("token") ? "focus" : String.valueOf(p.get("type"));
        List<JSONObject> shows = shows();
        if ("focus".equals(type)) {
            JSONArray f = follows(caller(p).optLong("uid"), false);
            shows.removeIf(s -> !contains(f, s.optLong("uid")));
        } else if ("hot".equals(type)) {
            shows.removeIf(s -> !s.optBoolean("online"));
        } else if (!"recommend".equals(type)) {
            throw new Failure(1004, "no such list");
        }
        return ok(new JSONObject().put("list", page(shows, number(p.get("start")), number(p.get("len")))));
    }

    /** Singers whose nick holds the word or whose uid it is (match), and those of session sid = word. */
    static JSONObject search(Map<String, String> p) throws Exception {
        String word = URLDecoder.decode(String.valueOf(p.get("search")), "UTF-8").trim().toLowerCase();
        List<JSONObject> match = shows();
        List<JSONObject> session = new ArrayList<JSONObject>(match);
        match.removeIf(s -> {
            JSONObject u = at(data().optJSONArray("users"), "uid", s.optLong("uid"));
            return word.isEmpty() || !u.optString("nick").toLowerCase().contains(word) && !word.equals(u.optString("uid"));
        });
        session.removeIf(s -> !word.equals(String.valueOf(s.optLong("sid"))));
        JSONArray programs = new JSONArray();
        for (int i = 0; i < list("programs").length(); i++) {
            JSONObject r = list("programs").getJSONObject(i);
            if (!word.isEmpty() && r.optString("title").toLowerCase().contains(word)) {
                programs.put(pick(r, "program_id", "program_img", "sid", "cid").put("program_title", r.optString("title"))
                        .put("live", running(r) ? 1 : 0).put("cate", 1));
            }
        }
        return ok(new JSONObject().put("match", page(match, 0, match.size()))
                .put("session", page(session, 0, session.size())).put("programRoom", programs));
    }

    private static boolean running(JSONObject program) {
        return program.optLong("startTime") <= now() && now() < program.optLong("endTime");
    }

    /** The program room program_id in channel sid/cid ("programs"). */
    private static JSONObject program(Map<String, String> p) throws Exception {
        JSONObject r = find("programs", "program_id", number(p.get("program_id")));
        if (r == null || r.optLong("sid") != number(p.get("sid")) || r.optLong("cid") != number(p.get("cid"))) {
            throw new Failure(1004, "no such program");
        }
        return r;
    }

    /** The program's contributors (its "given": coins by user), most first, as ShowContributor reads them. */
    private static JSONArray ranking(JSONObject program) throws JSONException {
        JSONObject given = program.optJSONObject("given") == null ? new JSONObject() : program.getJSONObject("given");
        List<JSONObject> fans = new ArrayList<JSONObject>();
        for (Iterator<String> it = given.keys(); it.hasNext(); ) {
            String fan = it.next();
            JSONObject u = find("users", "uid", fan);
            if (u != null) {
                fans.add(pick(u, "uid", "face").put("name", u.optString("nick")).put("richLevel", u.optInt("level"))
                        .put("score", given.optLong(fan)));
            }
        }
        fans.sort(Comparator.comparing(f -> -f.optLong("score")));
        for (int i = 0; i < fans.size(); i++) {
            fans.get(i).put("rank", i + 1);
        }
        return new JSONArray(fans);
    }

    /** PProgramInfo: the program's room, title, announcement, top three contributors and its singers. */
    static JSONObject programInfo(Map<String, String> p) throws Exception {
        JSONObject r = program(p);
        JSONArray f = follows(caller(p).optLong("uid"), false);
        JSONArray top = ranking(r);
        while (top.length() > 3) {
            top.remove(3);
        }
        JSONArray singers = new JSONArray();
        JSONArray on = r.optJSONArray("singers");
        for (int i = 0; on != null && i < on.length(); i++) {
            JSONObject u = find("users", "uid", on.getJSONObject(i).optLong("uid"));
            if (u != null) {
                singers.put(pick(u, "uid", "nick", "sign", "face").put("start_time", on.getJSONObject(i).optLong("start_time"))
                        .put("isFan", contains(f, u.optLong("uid"))));
            }
        }
        JSONObject session = find("sessions", "sid", r.optLong("sid"));
        return ok(pick(r, "program_img", "title", "content").put("asid", session == null ? r.optLong("sid") : session.optLong("asid", r.optLong("sid")))
                .put("conRanking", top).put("programList", singers));
    }

    /** Follows (on) or leaves singerUid; data.singerUid names the singer. */
    static JSONObject follow(Map<String, String> p, boolean on) throws Exception {
        long uid = caller(p).optLong("uid");
        long singer = number(p.get("singerUid"));
        JSONArray f = follows(uid, true);
        int i = 0;
        while (i < f.length() && f.optLong(i) != singer) {
            i++;
        }
        if (on ? i < f.length() || singer == uid || !isSinger(singer) : i == f.length()) {
            throw new Failure(1004, on ? "can't follow" : "not followed");
        }
        if (on) {
            f.put(singer);
        } else {
            f.remove(i);
        }
        return ok(new JSONObject().put("singerUid", singer));
    }

    /** Follows each singer of the JSON array singer_uids that is not followed yet. */
    static JSONObject followAll(Map<String, String> p) throws Exception {
        long uid = caller(p).optLong("uid");
        JSONArray singers;
        try {
            singers = new JSONArray(p.get("singer_uids"));
        } catch (Exception e) {
            throw new Failure(1004, "params illegal");
        }
        JSONArray f = follows(uid, true);
        for (int i = 0; i < singers.length(); i++) {
            if (singers.optLong(i) != uid && isSinger(singers.optLong(i)) && !contains(f, singers.optLong(i))) {
                f.put(singers.optLong(i));
            }
        }
        return ok(null);
    }

    /** data.banner: the banners running now. */
    static JSONObject banners(Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = list("banners");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.optLong("startTime") <= now() && now() < b.optLong("endTime")) {
                out.put(pick(b, "id", "url", "img", "title", "duration", "needToken"));
            }
        }
        return ok(new JSONObject().put("banner", out));
    }

    /** The gift classes, each with its gifts (gifts[].class is the class's type), all usable. */
    static JSONObject gifts(Map<String, String> p) throws JSONException {
        JSONArray classes = list("giftClasses");
        JSONArray gifts = list("gifts");
        JSONArray out = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            JSONArray in = new JSONArray();
            for (int j = 0; j < gifts.length(); j++) {
                JSONObject g = gifts.getJSONObject(j);
                if (g.optInt("class") == c.optInt("type")) {
                    in.put(pick(g, "id", "name", "des", "price", "type", "imageUrl", "resource").put("canUse", 1));
                }
            }
            out.put(pick(c, "name", "type").put("list", in));
        }
        return ok(new JSONObject().put("imageHost", data().optString("giftImageHost")).put("list", out));
    }

    /** The size fans of singer uid_onmic who gave most (plugins.singers[].given), with their score. */
    static JSONObject fansRanking(Map<String, String> p) throws JSONException {
        JSONObject singer = at(data().getJSONObject("plugins").optJSONArray("singers"), "uid", number(p.get("uid_onmic")));
        JSONObject given = singer == null || !singer.has("given") ? new JSONObject() : singer.getJSONObject("given");
        List<JSONObject> fans = new ArrayList<JSONObject>();
        for (Iterator<String> it = given.keys(); it.hasNext(); ) {
            String fan = it.next();
            JSONObject u = find("users", "uid", fan);
            if (u != null) {
                fans.add(pick(u, "uid", "face").put("score", given.optLong(fan)));
            }
        }
        fans.sort(Comparator.comparing(f -> -f.optLong("score")));
        long size = Math.min(fans.size(), number(p.get("size")));
        return ok(new JSONObject().put("list", new JSONArray(fans.subList(0, (int) size))));
    }

    /** data: size viewers of channel sid/cid (its present users, stub.rcshow.Room) from start, in ChannelUser's fields. */
    static JSONObject viewers(Map<String, String> p) throws JSONException {
        List<Long> present = Room.present(number(p.get("sid")), number(p.get("cid")));
        JSONArray out = new JSONArray();
        long start = number(p.get("start"));
        for (long i = start; i < present.size() && i < start + number(p.get("size")); i++) {
            JSONObject u = find("users", "uid", present.get((int) i));
            if (u != null) {
                out.put(pick(u, "uid", "nick", "face", "sex").put("richLevel", u.optInt("level")));
            }
        }
        return ok(out);
    }

    /**
     * PGetRtmpInfo: {code 0, data: status 200 and the stream of the show live in sid/cid, else 404}; a
     * program room running there is live with it, and comes as programRoom.
     */
    static JSONObject stream(Map<String, String> p) throws JSONException {
        JSONObject d = new JSONObject().put("status", 404);
        JSONArray programs = list("programs");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject r = programs.getJSONObject(i);
            if (running(r) && r.optLong("sid") == number(p.get("sid")) && r.optLong("cid") == number(p.get("cid"))) {
                d.put("status", 200).put("programRoom", pick(r, "program_id", "program_img"))
                        .put("content", new JSONObject().put("token", r.optLong("sid") + ":" + r.optLong("cid"))
                                .put("url", data().getJSONObject("plugins").optString("rtmpUrl")));
            }
        }
        JSONArray shows = list("shows");
        for (int i = 0; i < shows.length(); i++) {
            JSONObject s = shows.getJSONObject(i);
            String stream = s.optLong("sid") + ":" + s.optLong("cid");
            if (s.optBoolean("online") && stream.equals(number(p.get("sid")) + ":" + number(p.get("cid")))) {
                d.put("status", 200).put("content", new JSONObject().put("token", s.optString("token", stream))
                        .put("url", data().getJSONObject("plugins").optString("rtmpUrl")));
            }
        }
        return new JSONObject().put("code", 0).put("data", d);
    }

    /** data: the users of the comma list uids, as the contact list reads them. */
    static JSONObject usersInfo(Map<String, String> p) throws Exception {
        caller(p);
        JSONArray out = new JSONArray();
        for (String id : String.valueOf(p.get("uids")).split(",")) {
            JSONObject u = find("users", "uid", number(id));
            if (u != null) {
                out.put(pick(u, "uid", "nick", "sign").put("image", u.optString("face")).put("richLv", u.optInt("level"))
                        .put("singerLv", u.optBoolean("singer") ? u.optInt("level") : 0));
            }
        }
        return ok(out);
    }

    /** data.list: the system notices newer than notifyLastId, newest first. */
    static JSONObject notices(Map<String, String> p) throws Exception {
        caller(p);
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = list("notices");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("id") > number(p.get("notifyLastId"))) {
                out.add(all.getJSONObject(i));
            }
        }
        out.sort(Comparator.comparing(n -> -n.optLong("id")));
        return ok(new JSONObject().put("list", new JSONArray(out)));
    }

    /** The user of account friendAccount, given with or without the domain. */
    static JSONObject byAccount(Map<String, String> p) throws Exception {
        caller(p);
        String account = URLDecoder.decode(String.valueOf(p.get("friendAccount")), "UTF-8").trim();
        JSONObject u = find("users", "account", account.contains("@") ? account : account + DOMAIN);
        if (u == null) {
            throw new Failure(1004, "no such account");
        }
        return ok(pick(u, "uid", "nick", "account"));
    }

    /** PBuyShowCard with time 0 (RcPayController.queryMyCoins): the caller's coinBalance; none are sold. */
    static JSONObject coins(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (number(p.get("time")) != 0) {
            throw new Failure(1004, "no show cards");
        }
        return new JSONObject().put("result", 0).put("coinBalance", u.optLong("coins"));
    }

    /** The caller's identity and video applications (0 none, 2 under review) and family status. */
    static JSONObject recruit(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        JSONObject m = find("familyMembers", "uid", u.optLong("uid"));
        return ok(new JSONObject().put("auth_status", u.optInt("authStatus")).put("mv_status", u.optInt("mvStatus"))
                .put("family_status", m == null ? 0 : m.optInt("status")).putOpt("recommend_mv", data().opt("recommendMv")));
    }

    /** A code for the caller's bound phone (kept as recruitCode, no SMS); validate is the hash the app checks. */
    static JSONObject recruitCode(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (u.optString("phone").isEmpty()) {
            throw new Failure(1019, "phone not bound");
        }
        u.put("recruitCode", String.format("%06d", random.nextInt(1000000)));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(("verifycode!@#$+" + u.getString("recruitCode")).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return new JSONObject().put("result", 0).put("validate", hex.toString());
    }

    /**
     * PApplyForApp (name, id_number and the uploaded photo, refused without one) puts the identity,
     * PApplyMvForApp (a video, once the identity is sent) the video under review.
     */
    static JSONObject apply(Map<String, String> p, String key) throws Exception {
        JSONObject u = caller(p);
        boolean identity = "authStatus".equals(key);
        if (identity ? String.valueOf(p.get("name")).trim().isEmpty() || String.valueOf(p.get("id_number")).trim().isEmpty()
                || HttpStandIn.upload == null : u.optInt("authStatus") == 0) {
            throw new Failure(1004, identity ? "params illegal" : "identity first");
        }
        u.put(key, 2);
        return ok(null);
    }

    private static JSONObject video(Map<String, String> p) throws Exception {
        JSONObject v = find("smallVideos", "id", number(p.get("id")));
        if (v == null) {
            throw new Failure(1004, "no such video");
        }
        return v;
    }

    /** VideoIndexInfo's fields of v, is_praise as user viewer sees it. */
    private static JSONObject index(JSONObject v, long viewer) throws JSONException {
        return pick(v, "id", "uid", "title", "create_time", "play_count", "cover_img", "path", "duration", "desc",
                "classify_id", "is_top").put("praise_count", array(v, "praises").length())
                .put("is_praise", contains(v.getJSONArray("praises"), viewer) ? 1 : 0)
                .put("comment_count", array(v, "comments").length());
    }

    /** data.list: len of the videos which selects, in order, from start. */
    private static JSONObject videoPage(Predicate<JSONObject> which, Comparator<JSONObject> order, Map<String, String> p)
            throws JSONException {
        List<JSONObject> videos = new ArrayList<JSONObject>();
        JSONArray all = list("smallVideos");
        for (int i = 0; i < all.length(); i++) {
            if (which.test(all.getJSONObject(i))) {
                videos.add(all.getJSONObject(i));
            }
        }
        videos.sort(order);
        JSONArray out = new JSONArray();
        long start = number(p.get("start"));
        for (long i = start; i < videos.size() && i < start + number(p.get("len")); i++) {
            out.put(index(videos.get((int) i), number(p.get("uid"))));
        }
        return ok(new JSONObject().put("list", out));
    }

    /**
     * Newest first: all (cate 0, classify_id 1), the followed singers' (cate 0, 2) or a class's (cate 1).
     * The first page of all starts with the video events ("videoEvents"), as VideoIndexInfo's event fields.
     */
    static JSONObject videos(Map<String, String> p) throws Exception {
        long id = number(p.get("classify_id"));
        long cate = number(p.get("cate"));
        JSONArray f = cate == 0 && id == 2 ? follows(caller(p).optLong("uid"), false) : null;
        JSONObject page = videoPage(v -> cate == 1 ? v.optLong("classify_id") == id
                : cate == 0 && (id == 1 || contains(f, v.optLong("uid"))), NEWEST, p);
        JSONArray events = list("videoEvents");
        JSONArray videos = page.getJSONObject("data").getJSONArray("list");
        JSONArray out = new JSONArray();
        for (int i = 0; cate == 0 && id == 1 && number(p.get("start")) == 0 && i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            out.put(new JSONObject().put("event", 1).put("event_id", e.optLong("id"))
                    .put("event_title", e.optString("title")).put("event_img", e.optString("img")));
        }
        for (int i = 0; i < videos.length(); i++) {
            out.put(videos.get(i));
        }
        page.getJSONObject("data").put("list", out);
        return page;
    }

    /** Newest first: the videos of event event_id ("videoEvents": each with the ids of its videos). */
    static JSONObject eventVideos(Map<String, String> p) throws Exception {
        JSONObject e = find("videoEvents", "id", number(p.get("event_id")));
        if (e == null) {
            throw new Failure(1004, "no such event");
        }
        return videoPage(v -> contains(e.optJSONArray("videos"), v.optLong("id")), NEWEST, p);
    }

    /** Video id seen once more by uid: the video, its class as label and its singer. */
    static JSONObject videoInfo(Map<String, String> p) throws Exception {
        JSONObject v = video(p);
        long viewer = number(p.get("uid"));
        v.put("play_count", v.optInt("play_count") + 1);
        JSONArray labels = new JSONArray();
        JSONArray classes = list("videoClasses");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            if (c.optInt("cate") == 1 && c.optLong("id") == v.optLong("classify_id")) {
                labels.put(new JSONObject().put("label_id", c.optLong("id")).put("title", c.optString("title")));
            }
        }
        JSONObject u = find("users", "uid", v.optLong("uid"));
        JSONObject singer = u == null ? null : pick(u, "uid", "face", "vipLevel").put("name", u.optString("nick"))
                .put("richLevel", u.optInt("level")).put("singerLevel", u.optBoolean("singer") ? u.optInt("level") : 0)
                .put("isFan", contains(follows(viewer, false), u.optLong("uid")) ? 1 : 0);
        return ok(new JSONObject().put("video", index(v, viewer)).put("labels", labels).putOpt("singerInfo", singer));
    }

    /** The caller praises or reports video id (once: key is "praises" or "reports"). */
    static JSONObject mark(Map<String, String> p, String key) throws Exception {
        long uid = caller(p).optLong("uid");
        JSONArray marks = array(video(p), key);
        if (!contains(marks, uid)) {
            marks.put(uid);
        }
        return ok(null);
    }

    /** A comment of the caller on video id at show_time (seconds into the video). */
    static JSONObject comment(Map<String, String> p) throws Exception {
        long uid = caller(p).optLong("uid");
        JSONArray comments = array(video(p), "comments");
        String content = String.valueOf(p.get("content")).trim();
        if (content.isEmpty()) {
            throw new Failure(1004, "empty comment");
        }
        long id = 1;
        for (int i = 0; i < comments.length(); i++) {
            id = Math.max(id, comments.getJSONObject(i).optLong("id") + 1);
        }
        comments.put(new JSONObject().put("id", id).put("uid", uid).put("content", content)
                .put("show_time", number(p.get("show_time"))).put("create_at", now()));
        return ok(null);
    }

    /** data.list: the comments of video id shown from start_show_time up to (not at) end_show_time. */
    static JSONObject comments(Map<String, String> p) throws Exception {
        JSONArray comments = array(video(p), "comments");
        JSONArray out = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            long at = comments.getJSONObject(i).optLong("show_time");
            if (number(p.get("start_show_time")) <= at && at < number(p.get("end_show_time"))) {
                out.put(comments.get(i));
            }
        }
        return ok(new JSONObject().put("list", out));
    }

    /** The owner deletes video id, or pins it (is_top) over the owner's others. */
    static JSONObject own(Map<String, String> p, boolean delete) throws Exception {
        long uid = caller(p).optLong("uid");
        JSONObject v = video(p);
        if (v.optLong("uid") != uid) {
            throw new Failure(1003, "not the owner");
        }
        JSONArray all = list("smallVideos");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject o = all.getJSONObject(i);
            if (delete && o == v) {
                all.remove(i);
            } else if (!delete && o.optLong("uid") == uid) {
                o.put("is_top", o == v ? 1 : 0);
            }
        }
        return ok(null);
    }

    /**
     * uploadchatimg.php (the image PUT by the sender uid with its session key as param): the
     * address of the image by the md5 it is named with; retcode 403 for a wrong key. The bytes
     * are kept ("chatImages") and served at that address.
     */
    static JSONObject chatImage(Map<String, String> q, byte[] body) throws JSONException {
        JSONObject u = find("users", "uid", number(q.get("uid")));
        if (u == null || !u.optString("sessKey", "-").equals(q.get("param"))) {
            return new JSONObject().put("retcode", 403);
        }
        String url = keepImage("/chat/" + q.get("md5") + ".jpg", body);
        return new JSONObject().put("retcode", 200).put("data", new JSONObject().put("url", url));
    }

    /** Keeps uploaded picture bytes ("chatImages"), served at path; returns the address. */
    static String keepImage(String path, byte[] bytes) throws JSONException {
        list("chatImages").put(new JSONObject().put("path", path).put("bytes", Base64.getEncoder().encodeToString(bytes)));
        return "http://127.0.0.1" + path;
    }

    /** The bytes of a chat picture uploaded to that path, or null. */
    static byte[] chatImageFile(String path) throws JSONException {
        JSONObject image = find("chatImages", "path", path);
        return image == null ? null : Base64.getDecoder().decode(image.getString("bytes"));
    }
}

/*
 * Stand-in for the HTTP server's start-up and account commands (the server can't be had): region,
 * device info, ads, app version, base info, registration, Facebook login and binding, guest login,
 * phone verify codes and password reset, and log uploads ("logUploads"), answered from the state of
 * HttpStandIn.data(). A user's own base info carries the newest system notice ("notices"); anyone's
 * carries the user's "medals".
 */
package stub.http;

import static stub.http.HttpStandIn.find;
import static stub.http.HttpStandIn.list;
import static stub.http.HttpStandIn.now;
import static stub.http.HttpStandIn.ok;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.http.HttpStandIn.Failure;

final class Accounts {
    private static final String ACCOUNT = "[A-Za-z0-9_.]{5,20}";
    /** Account names are kept with this domain; the app may leave it off (as stub.rcshow.Login). */
    private static final String DOMAIN = "@accounts.example";
    private static final String PASSWORD = "[\\x21-\\x7e]{6,20}";
    private static final SecureRandom random = new SecureRandom();

    private Accounts() {
    }

    /** get_region.php: the caller's country (cmd=getAreaInfo) or region number, by its address. */
    static JSONObject region(Map<String, String> q, String ip) throws JSONException {
        JSONObject r = null;
        JSONArray regions = list("regions");
        for (int i = 0; r == null && i < regions.length(); i++) {
            if (ip.startsWith(regions.getJSONObject(i).optString("ip", "-"))) {
                r = regions.getJSONObject(i);
            }
        }
        if ("getAreaInfo".equals(q.get("cmd"))) {
            return r == null ? new JSONObject().put("code", 1) : new JSONObject().put("code", 0).put("data", pick(r, "country_id"));
        }
        return new JSONObject().put("region", r == null ? 0 : r.optInt("region"));
    }

    static JSONObject sendDeviceInfo(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (p.get("extra_info") == null) {
            throw new Failure(1004, "params illegal");
        }
        u.put("device", p.get("extra_info"));
        return ok(null);
    }

    /** The first running popup ad that this uid has not been shown yet; each is shown once. */
    static JSONObject adPopup(Map<String, String> p) throws JSONException {
        long uid = number(p.get("uid"));
        JSONArray ads = list("popupAds");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            JSONArray seen = ad.optJSONArray("seen");
            if (seen == null) {
                ad.put("seen", seen = new JSONArray());
            }
            if (ad.optLong("startTime") <= now() && now() < ad.optLong("endTime") && !contains(seen, uid)) {
                seen.put(uid);
                return ok(pick(ad, "img", "url", "needToken"));
            }
        }
        return ok(null);
    }

    /** The first launch ad that has not ended; data without "info" when there is none. */
    static JSONObject launchAd(Map<String, String> p) throws Exception {
        caller(p);
        JSONObject data = new JSONObject();
        JSONArray ads = list("launchAds");
        for (int i = 0; i < ads.length() && !data.has("info"); i++) {
            if (now() < ads.getJSONObject(i).optLong("endTime")) {
                data.put("info", pick(ads.getJSONObject(i), "img", "url", "startTime", "endTime", "needToken"));
            }
        }
        return ok(data);
    }

    /** The newest release, with the notes of every release newer than "ver" as updateDes. */
    static JSONObject appVersion(Map<String, String> p) throws Exception {
        long ver = number(p.get("ver"));
        JSONObject newest = null;
        StringBuilder notes = new StringBuilder();
        JSONArray releases = list("releases");
        for (int i = 0; i < releases.length(); i++) {
            JSONObject r = releases.getJSONObject(i);
            if (newest == null || r.optLong("versionCode") > newest.optLong("versionCode")) {
                newest = r;
            }
            if (r.optLong("versionCode") > ver) {
                notes.append(r.optString("version")).append(": ").append(r.optString("desc")).append('\n');
            }
        }
        if (newest == null) {
            throw new Failure(1, "no release");
        }
        return ok(pick(newest, "version", "versionCode", "minVersion", "title", "desc", "url")
                .put("updateDes", notes.toString().trim()));
    }

    /** With a token: singerUid's info, or the caller's own without it; without a token: uid's. */
    static JSONObject baseInfo(Map<String, String> p) throws Exception {
        JSONObject viewer = p.containsKey("token") ? caller(p) : null;
        JSONObject u = find("users", "uid", number(p.containsKey("singerUid") ? p.get("singerUid") : p.get("uid")));
        if (u == null) {
            throw new Failure(1004, "no such user");
        }
        return ok(info(u, viewer));
    }

    static JSONObject setBaseInfo(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        String nick = p.get("nick");
        String sign = p.get("sign");
        String sex = p.get("sex");
        if (nick == null && sign == null && sex == null
                || nick != null && (nick.trim().isEmpty() || nick.length() > 20)
                || sign != null && sign.length() > 60
                || sex != null && !sex.matches("[012]")) {
            throw new Failure(1004, "params illegal");
        }
        u.putOpt("nick", nick).putOpt("sign", sign);
        if (sex != null) {
            u.put("sex", Integer.parseInt(sex));
        }
        return ok(info(u, u));
    }

    /** PRcAccountRegister: a new account from account, password and email. */
    static JSONObject register(Map<String, String> p) throws Exception {
        String account = p.get("account");
        String password = p.get("password");
        String email = p.get("email");
        if (account == null || !account.matches(ACCOUNT)) {
            throw new Failure(1073, "wrong account format");
        }
        if (find("users", "account", account + DOMAIN) != null) {
            throw new Failure(1021, "account already exists");
        }
        if (password == null || !password.matches(PASSWORD)) {
            throw new Failure(1016, "wrong password format");
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(1004, "wrong email");
        }
        JSONObject u = newUser(account + DOMAIN).put("password", password).put("email", email);
        try {
            u.put("area", new JSONObject(p.get("nstat")).optString("area"));
        } catch (Exception e) {
            // no version stamp, no area
        }
        return ok(pick(u, "uid", "account"));
    }

    /** Facebook login: the account bound to fbToken, or a new temporary one; a new token. */
    static JSONObject platformLogin(Map<String, String> p) throws Exception {
        String fbToken = fbToken(p);
        JSONObject u = find("users", "fbToken", fbToken);
        if (u == null) {
            u = newUser(null).put("isTemp", 1).put("fbToken", fbToken);
        }
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        return ok(pick(u, "uid", "token").put("isTemp", u.optInt("isTemp")));
    }

    /** PGetAutoRegister: the device's guest account (a new temporary one for a new or empty imei), a new token. */
    static JSONObject autoRegister(Map<String, String> p) throws Exception {
        String imei = p.get("imei") == null ? "" : p.get("imei");
        JSONObject u = imei.isEmpty() ? null : find("users", "imei", imei);
        if (u == null) {
            u = newUser(null).put("isTemp", 1).put("imei", imei);
            u.put("account", "guest_" + u.optLong("uid") + DOMAIN).put("nick", "guest_" + u.optLong("uid"));
        }
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        return ok(pick(u, "uid", "token"));
    }

    /** PPlatformBind with platform fb: fbToken's Facebook account becomes the caller's, if no other holds it. */
    static JSONObject bindFacebook(Map<String, String> p) throws Exception {
        String fbToken = fbToken(p);
        JSONObject u = caller(p);
        JSONObject owner = find("users", "fbToken", fbToken);
        if (owner != null && owner != u) {
            throw new Failure(1034, "facebook account already bound");
        }
        u.put("fbToken", fbToken);
        return ok(null);
    }

    /** The caller's bindings: Facebook (1 or 0), phone, and whether a temporary account is Facebook's or a guest's. */
    static JSONObject platformBindInfo(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        int temp = u.optInt("isTemp");
        return ok(new JSONObject().put("fb", u.has("fbToken") ? 1 : 0).put("mobileNum", u.optString("phone"))
                .put("isTemp", new JSONObject().put("fb", u.has("fbToken") ? temp : 0).put("guest", u.has("imei") ? temp : 0)));
    }

    /** PUploadException: a runtime log, crash or feedback, kept with the device's fields. */
    static JSONObject uploadLog(Map<String, String> p) throws Exception {
        if (p.get("logType") == null || p.get("logContent") == null) {
            throw new Failure(1004, "params illegal");
        }
        JSONObject log = new JSONObject(p);
        log.remove("cmd");
        log.remove("r");
        list("logUploads").put(log);
        return ok(null);
    }

    /**
     * Binds the caller's Facebook account to an account: a free account name becomes the caller's
     * own; an existing one (right password) takes over the Facebook binding, and a temporary caller
     * is dropped.
     */
    static JSONObject bindRcAccount(Map<String, String> p) throws Exception {
        String fbToken = fbToken(p);
        JSONObject u = caller(p);
        if (!fbToken.equals(u.optString("fbToken"))) {
            throw new Failure(1005, "no facebook binding");
        }
        String account = p.get("rcaccount");
        String password = p.get("password");
        account = account == null || account.contains("@") ? account : account + DOMAIN;
        JSONObject rc = account == null ? null : find("users", "account", account);
        if (rc == null) {
            if (account == null || !account.matches(ACCOUNT + DOMAIN) || password == null || !password.matches(PASSWORD)) {
                throw new Failure(1004, "params illegal");
            }
            rc = u.put("account", account).put("password", password).put("isTemp", 0);
        } else if (!rc.optString("password").equals(password)) {
            throw new Failure(1007, "password check failed");
        } else if (rc != u) {
            rc.put("fbToken", fbToken);
            u.remove("fbToken");
            JSONArray users = list("users");
            for (int i = users.length() - 1; u.optInt("isTemp") == 1 && i >= 0; i--) {
                if (users.optJSONObject(i) == u) {
                    users.remove(i);
                }
            }
        }
        return ok(pick(rc, "uid", "account"));
    }

    /**
     * A six-digit code for the phone, returned as "validate" (no SMS here), good for ten minutes.
     * purpose: "register" (phone must be free), "bind" (token, phone must be free) or "password"
     * (phone must be bound). One code a minute per phone.
     */
    static JSONObject verifyCode(Map<String, String> p, String purpose) throws Exception {
        if ("bind".equals(purpose)) {
            caller(p);
        }
        String phone = p.get("phoneNum");
        String area = strip(p.get("areaCode"));
        if (!HttpStandIn.md5(phone + "_" + p.get("r")).equalsIgnoreCase(String.valueOf(p.get("auth")))) {
            throw new Failure(1004, "auth check failed");
        }
        if (!phone.matches("\\d{5,15}") || !area.matches("\\d{1,4}")) {
            throw new Failure(1015, "wrong phone number");
        }
        JSONObject owner = byPhone(area, phone);
        if ("register".equals(purpose) && owner != null) {
            throw new Failure(1021, "phone already registered");
        }
        if ("bind".equals(purpose) && owner != null) {
            throw new Failure(1034, "phone already bound");
        }
        if ("password".equals(purpose) && owner == null) {
            throw new Failure(1019, "phone not bound");
        }
        JSONObject codes = codes();
        JSONObject last = codes.optJSONObject(area + "-" + phone);
        if (last != null && now() - last.optLong("sent") < 60) {
            throw new Failure(1020, "too fast");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(area + "-" + phone, new JSONObject().put("code", code).put("purpose", purpose).put("sent", now()));
        return new JSONObject().put("result", 0).put("validate", code);
    }

    /** PGetPassword: a new password for the phone's account; both fields are encrypted with the code. */
    static JSONObject resetPassword(Map<String, String> p) throws Exception {
        String key = strip(p.get("areaCode")) + "-" + p.get("phoneNum");
        JSONObject entry = codes().optJSONObject(key);
        if (entry == null || !"password".equals(entry.optString("purpose"))) {
            throw new Failure(1048, "no verify code");
        }
        if (now() - entry.optLong("sent") > 600) {
            throw new Failure(1049, "verify code expired");
        }
        String code = entry.optString("code");
        if (!code.equals(authDecode(p.get("verifyCode"), code))) {
            throw new Failure(1054, "wrong verify code");
        }
        JSONObject owner = byPhone(strip(p.get("areaCode")), p.get("phoneNum"));
        if (owner == null) {
            throw new Failure(1051, "phone not bound");
        }
        String password = authDecode(p.get("password"), code);
        if (password.isEmpty()) {
            throw new Failure(1047, "empty password");
        }
        if (!password.matches(PASSWORD)) {
            throw new Failure(1050, "wrong password format");
        }
        owner.put("password", password);
        codes().remove(key);
        return ok(null);
    }

    /** The user that the request's uid names, if token is the one its last login got; else 1003. */
    static JSONObject caller(Map<String, String> p) throws Exception {
        JSONObject u = find("users", "uid", number(p.get("uid")));
        if (u == null || !u.optString("token", "-").equals(p.get("token"))) {
            throw new Failure(1003, "token check failed");
        }
        return u;
    }

    private static String fbToken(Map<String, String> p) throws Exception {
        if (!"fb".equals(p.get("platform"))) {
            throw new Failure(1006, "no such platform");
        }
        String token = p.get("fbToken");
        if (token == null || token.isEmpty() || "null".equals(token)) {
            throw new Failure(1004, "params illegal");
        }
        return token;
    }

    /** PersonInfo.updateInfo's fields of u, as viewer sees them. */
    private static JSONObject info(JSONObject u, JSONObject viewer) throws JSONException {
        long uid = u.optLong("uid");
        JSONObject plugins = HttpStandIn.data().optJSONObject("plugins");
        JSONArray records = plugins == null ? null : plugins.optJSONArray("users");
        JSONArray focus = null;
        JSONArray viewerFocus = null;
        int fans = 0;
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            fans += contains(r.optJSONArray("follows"), uid) ? 1 : 0;
            focus = r.optLong("uid") == uid ? r.optJSONArray("follows") : focus;
            viewerFocus = viewer != null && r.optLong("uid") == viewer.optLong("uid") ? r.optJSONArray("follows") : viewerFocus;
        }
        JSONObject o = pick(u, "uid", "account", "nick", "face", "sign", "sex", "area", "area_name")
                .put("coin", u.optLong("coins"))
                .put("fans", fans)
                .put("focus", focus == null ? 0 : focus.length())
                .put("isSinger", u.optBoolean("singer") ? 1 : 0)
                .put("singerLevel", u.optBoolean("singer") ? u.optInt("level") : 0)
                .put("richLevel", u.optInt("level"))
                .put("isTemp", u.optInt("isTemp"))
                .put("isFan", contains(viewerFocus, uid) ? 1 : 0);
        JSONObject show = find("shows", "uid", uid);
        if (show != null && show.optBoolean("online")) {
            o.put("sid", show.optLong("sid")).put("cid", show.optLong("cid"));
        }
        if (viewer == u) {
            o.put("bindPhone", u.optString("phone"));
            JSONObject newest = null;
            for (int i = 0; i < list("notices").length(); i++) {
                JSONObject n = list("notices").getJSONObject(i);
                newest = newest == null || n.optLong("id") > newest.optLong("id") ? n : newest;
            }
            if (newest != null) {
                o.put("notifyLastId", newest.optLong("id")).put("notifyLastText", newest.optString("text"));
            }
        }
        JSONArray medals = new JSONArray();
        for (int i = 0; i < list("medals").length(); i++) {
            JSONObject m = list("medals").getJSONObject(i);
            if (m.optLong("uid") == uid) {
                medals.put(pick(m, "img", "img_big", "name", "desc", "endTime"));
            }
        }
        o.put("medal", medals);
        return o;
    }

    /** A new user with the next free uid; a null account becomes "fb_<uid>" and the domain. */
    private static JSONObject newUser(String account) throws JSONException {
        JSONArray users = list("users");
        long uid = 0;
        for (int i = 0; i < users.length(); i++) {
            uid = Math.max(uid, users.getJSONObject(i).optLong("uid"));
        }
        uid++;
        account = account == null ? "fb_" + uid + DOMAIN : account;
        JSONObject u = new JSONObject().put("uid", uid).put("account", account).put("nick", account.replace(DOMAIN, ""))
                .put("face", "").put("sex", 0).put("level", 1).put("sign", "").put("coins", 0).put("singer", false)
                .put("favorites", new JSONArray()).put("friends", new JSONArray()).put("blacklist", new JSONArray());
        users.put(u);
        return u;
    }

    private static JSONObject byPhone(String area, String phone) throws JSONException {
        JSONArray users = list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if ((area + phone).equals(u.optString("phone"))) {
                return u;
            }
        }
        return null;
    }

    /** Issued verify codes by "area-phone"; state only, not in the seed. */
    private static JSONObject codes() throws JSONException {
        JSONObject codes = HttpStandIn.data().optJSONObject("verifyCodes");
        if (codes == null) {
            HttpStandIn.data().put("verifyCodes", codes = new JSONObject());
        }
        return codes;
    }

    static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.putOpt(key, o.opt(key));
        }
        return out;
    }

    static boolean contains(JSONArray list, long value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String strip(String areaCode) {
        return areaCode == null ? "" : areaCode.replace("+", "");
    }

    /**
     * Decodes what Utils.authCrypto(text, true, key, 0) makes, taken to be the common "authcode"
     * scheme: 4 key characters, then Base64 (no padding) of an RC4-style stream over a 10-digit
     * expiry, 16 hex of md5(text + keyb) and the text. "" when it does not check out.
     */
    static String authDecode(String s, String key) {
        try {
            String k = HttpStandIn.md5(key);
            String keya = HttpStandIn.md5(k.substring(0, 16));
            String keyb = HttpStandIn.md5(k.substring(16));
            byte[] crypt = (keya + HttpStandIn.md5(keya + s.substring(0, 4))).getBytes(StandardCharsets.ISO_8859_1);
            String b64 = s.substring(4);
            while (b64.length() % 4 != 0) {
                b64 += "=";
            }
            byte[] in = java.util.Base64.getDecoder().decode(b64);
            int[] box = new int[256];
            for (int i = 0; i < 256; i++) {
                box[i] = i;
            }
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + box[i] + (crypt[i % crypt.length] & 0xff)) % 256;
                int t = box[i];
                box[i] = box[j];
                box[j] = t;
            }
            byte[] out = new byte[in.length];
            for (int i = 0, a = 0, j = 0; i < in.length; i++) {
                a = (a + 1) % 256;
                j = (j + box[a]) % 256;
                int t = box[a];
                box[a] = box[j];
                box[j] = t;
                out[i] = (byte) (in[i] ^ box[(box[a] + box[j]) % 256]);
            }
            String r = new String(out, StandardCharsets.ISO_8859_1);
            long expiry = Long.parseLong(r.substring(0, 10));
            String text = r.substring(26);
            if ((expiry == 0 || expiry > now()) && r.substring(10, 26).equals(HttpStandIn.md5(text + keyb).substring(0, 16))) {
                return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            // not an authcode text
        }
        return "";
    }
}

/*
 * Stand-in for the HTTP server's commands behind the account and album screens (the server can't
 * be had): binding the caller's phone with a verify code (PPlatformBind; its Facebook platform is
 * Accounts') or changing it with the
 * password (PUpdatePhoneBind), the one-time choice of a lasting account name in place of a temporary
 * one (PResetAccount), the caller's photo wall (PGetPhotoWall, PUploadRawPhoto, PDelPhoto; state key
 * "photos" on the user's record, the uploaded bytes in "chatImages" as Lists keeps chat pictures),
 * and the QR login of another device (index.php?method=appCheck on s.livestage.example; the login
 * codes that device shows are the seed's "qrLogins"), answered from the state of HttpStandIn.data().
 * Verify codes are the ones Accounts.verifyCode issued for "bind".
 */
package stub.http;

import static stub.http.Accounts.caller;
import static stub.http.HttpStandIn.find;
import static stub.http.HttpStandIn.list;
import static stub.http.HttpStandIn.now;
import static stub.http.HttpStandIn.ok;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.http.HttpStandIn.Failure;

final class Screens {
    /** As Accounts keeps account names. */
    private static final String DOMAIN = "@accounts.example";

    private Screens() {
    }

    static void register(Map<String, HttpStandIn.Command> commands) {
        commands.put("PPlatformBind", p -> "fb".equals(p.get("platform")) ? Accounts.bindFacebook(p) : bindPhone(p, false));
        commands.put("PUpdatePhoneBind", p -> bindPhone(p, true));
        commands.put("PResetAccount", Screens::resetAccount);
        commands.put("PGetPhotoWall", Screens::photoWall);
        commands.put("PUploadRawPhoto", Screens::uploadPhoto);
        commands.put("PDelPhoto", Screens::deletePhoto);
    }

    /**
     * Binds phoneNum to the caller with the code sent for it; a change (the code and the caller's
     * password encrypted with the code) replaces the bound phone.
     */
    static JSONObject bindPhone(Map<String, String> p, boolean change) throws Exception {
        JSONObject u = caller(p);
        String area = p.get("areaCode") == null ? "" : p.get("areaCode").replace("+", "");
        String phone = p.get("phoneNum") == null ? "" : p.get("phoneNum");
        if (!phone.matches("\\d{5,15}") || !area.matches("\\d{1,4}")) {
            throw new Failure(1015, "wrong phone number");
        }
        JSONObject codes = HttpStandIn.data().optJSONObject("verifyCodes");
        JSONObject entry = codes == null ? null : codes.optJSONObject(area + "-" + phone);
        String sent = entry == null || !"bind".equals(entry.optString("purpose")) ? null : entry.optString("code");
        String code = change && sent != null ? Accounts.authDecode(p.get("verifyCode"), sent) : p.get("verifyCode");
        if (code == null || code.isEmpty() || !code.equals(sent)) {
            throw new Failure(1017, "wrong verify code");
        }
        if (now() - entry.optLong("sent") > 600) {
            throw new Failure(1028, "verify code expired");
        }
        JSONObject owner = find("users", "phone", area + phone);
        if (owner != null && owner != u) {
            throw new Failure(1034, "phone already bound");
        }
        if (change && !u.optString("password").equals(Accounts.authDecode(p.get("password"), sent))) {
            throw new Failure(1007, "password check failed");
        }
        u.put("phone", area + phone);
        codes.remove(area + "-" + phone);
        return ok(null);
    }

    /** Allowed while the caller's account is temporary (or marked resetAccount), once. */
    static JSONObject resetAccount(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        String account = p.get("account") == null ? "" : p.get("account").trim();
        if (!u.optBoolean("resetAccount", u.optInt("isTemp") == 1)) {
            throw new Failure(1044, "account can't be changed");
        }
        if (account.isEmpty()) {
            throw new Failure(1045, "empty account");
        }
        if (!account.matches("[A-Za-z0-9_.]{5,20}")) {
            throw new Failure(1023, "wrong account format");
        }
        if (find("users", "account", account + DOMAIN) != null) {
            throw new Failure(1046, "account exists");
        }
        u.put("account", account + DOMAIN).put("resetAccount", false);
        return ok(new JSONObject().put("account", account + DOMAIN));
    }

    /** The photos of the caller, or of the user that singerUid names, newest first, in PhotoInfo's fields. */
    static JSONObject photoWall(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (p.get("singerUid") != null) {
            u = find("users", "uid", p.get("singerUid"));
        }
        JSONArray photos = u == null ? null : u.optJSONArray("photos");
        return ok(new JSONObject().put("list", photos == null ? new JSONArray() : photos));
    }

    /**
     * An uploaded photo joins the front of the caller's wall; refused without one. Its bytes are
     * kept and served as chat pictures are (Lists.chatImage).
     */
    static JSONObject uploadPhoto(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        if (HttpStandIn.upload == null) {
            throw new Failure(1004, "no file");
        }
        JSONArray photos = u.optJSONArray("photos");
        long id = 1;
        for (int i = 0; photos != null && i < photos.length(); i++) {
            id = Math.max(id, photos.getJSONObject(i).optLong("id") + 1);
        }
        String img = Lists.keepImage("/photo/" + u.optLong("uid") + "-" + id + ".jpg", HttpStandIn.upload);
        JSONObject photo = new JSONObject().put("id", id).put("img", img).put("img_big", img).put("time", String.valueOf(now()));
        JSONArray wall = new JSONArray().put(photo);
        for (int i = 0; photos != null && i < photos.length(); i++) {
            wall.put(photos.get(i));
        }
        u.put("photos", wall);
        return ok(photo);
    }

    /** Removes the caller's photo of that id from the wall, and its kept bytes (so a later photo can take its id). */
    static JSONObject deletePhoto(Map<String, String> p) throws Exception {
        JSONArray photos = caller(p).optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            if (String.valueOf(photos.getJSONObject(i).optLong("id")).equals(p.get("id"))) {
                String img = photos.getJSONObject(i).optString("img");
                for (int j = list("chatImages").length() - 1; j >= 0; j--) {
                    if (img.equals("http://127.0.0.1" + list("chatImages").getJSONObject(j).optString("path"))) {
                        list("chatImages").remove(j);
                    }
                }
                photos.remove(i);
                return ok(null);
            }
        }
        throw new Failure(1004, "no such photo");
    }

    /** {code}: 0 when the caller confirms a login code that no one has confirmed yet, which is then the caller's. */
    static JSONObject appCheck(Map<String, String> p) throws Exception {
        JSONObject login = find("qrLogins", "data", p.get("data"));
        try {
            JSONObject u = caller(p);
            if (login == null || login.has("uid")) {
                throw new Failure(1004, "unknown or used login code");
            }
            login.put("uid", u.optLong("uid"));
            return new JSONObject().put("code", 0);
        } catch (Failure f) {
            return new JSONObject().put("code", f.code);
        }
    }
}

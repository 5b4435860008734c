/*
 * Stand-in for the login and session-list side of the app's own server (see Server): account and
 * token login, logout, the user's joined and favourite sessions, device tokens, the self-info
 * broadcast and a kick-off by another device's login. The token and session key a login issues
 * are kept on the user's record in Server.data() ("token", "sessKey") until logout.
 */
package stub.rcshow;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.protocol.LoginListener;

public final class Login {
    static final int OK = 200;
    static final int EPERM = 403;
    static final int ENONEXIST = 404;
    /** Folder ids of the session lists (rc.letshow.api.model.channel.SessionListFolder). */
    static final long FOLDER_COLLECTION = 1000000000L;
    static final long FOLDER_JOINED = 1000000004L;
    static final String ACCOUNT_DOMAIN = "@accounts.example";
    /** The kind of token a login issues; token logins come back with it. */
    static final String TOKEN_KIND = "link";

    private interface Reply {
        void to(LoginListener l) throws JSONException;
    }

    private Login() {
    }

    public static void loginByAccount(String account, String password) {
        answer(l -> {
            JSONObject user = findAccount(account == null ? "" : account.trim());
            if (user == null) {
                l.onLogin(ENONEXIST);
            } else if (!user.optString("password").equals(password)) {
                l.onLogin(EPERM);
            } else {
                user.put("token", newKey());
                loggedIn(user, l);
            }
        });
    }

    public static void loginByToken(long uid, String kind, String token) {
        answer(l -> {
            JSONObject user = Server.user(uid);
            if (user != null && TOKEN_KIND.equals(kind) && token != null && token.equals(user.optString("token", null))) {
                loggedIn(user, l);
            } else {
                l.onLogin(EPERM);
            }
        });
    }

    public static void logout() {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            if (user != null) {
                user.remove("token");
                user.remove("sessKey");
            }
            Server.uid = 0;
        });
    }

    /** The logged-in user's joined and favourite sessions; nothing while nobody is logged in. */
    public static void syncSessList() {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            if (user != null) {
                JSONObject lists = new JSONObject();
                lists.put("joined", sessions(joined(Server.uid), Server.uid));
                lists.put("collection", sessions(user.optJSONArray("favorites"), Server.uid));
                Server.sendInPieces(lists.toString(), l::onSyncSessList);
            }
        });
    }

    /**
     * With a folder id (joined or favourites), that list of the logged-in user with the user's role
     * in each session; with a user id, both lists of that user ({} for an unknown one).
     */
    public static void getUserSessInfo(long targetUid) {
        answer(l -> {
            JSONObject info = new JSONObject();
            if (targetUid == FOLDER_JOINED || targetUid == FOLDER_COLLECTION) {
                JSONObject user = Server.user(Server.uid);
                if (user != null) {
                    boolean joined = targetUid == FOLDER_JOINED;
                    info.put(joined ? "joined" : "collection",
                            sessions(joined ? joined(Server.uid) : user.optJSONArray("favorites"), Server.uid));
                }
            } else {
                JSONObject user = Server.user(targetUid);
                if (user != null) {
                    info.put("joined", sessions(joined(targetUid), targetUid));
                    info.put("collection", sessions(user.optJSONArray("favorites"), targetUid));
                }
            }
            Server.sendInPieces(info.toString(), l::onGetUserSessInfo);
        });
    }

    public static void addFavor(long targetUid) {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            int result = EPERM;
            if (user != null) {
                result = ENONEXIST;
                if (Server.session(targetUid) != null) {
                    JSONArray favorites = favorites(user);
                    if (!Server.contains(favorites, targetUid)) {
                        favorites.put(targetUid);
                    }
                    result = OK;
                }
            }
            l.onAddFavorRes(result);
        });
    }

    public static void removeFavor(long targetUid) {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            int result = EPERM;
            if (user != null) {
                JSONArray favorites = favorites(user);
                int index = Server.indexOf(favorites, targetUid);
                result = ENONEXIST;
                if (index >= 0) {
                    favorites.remove(index);
                    result = OK;
                }
            }
            l.onRemoveFavorRes(result);
        });
    }

    /** Push notifications for the logged-in user go to this device token. */
    public static void addDeviceToken(String token) {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            if (user != null && token != null) {
                user.put("deviceToken", token);
            }
        });
    }

    public static void delDeviceToken() {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            if (user != null) {
                user.remove("deviceToken");
            }
        });
    }

    /**
     * The server refuses the account uid (an operator's block, with the code that the app shows): a
     * connection logged in as it loses its token and session, and is told so.
     */
    public static void refuse(long uid, int code) {
        answer(l -> {
            JSONObject user = Server.user(uid);
            user.remove("token");
            user.remove("sessKey");
            if (Server.uid == uid) {
                Server.uid = 0;
                l.onAccountUnavailable(code);
            }
        });
    }

    /**
     * Another device logs in as uid: the account gets that login's token, and a connection logged
     * in as it is kicked off.
     */
    public static void kickOff(long uid) {
        answer(l -> {
            Server.user(uid).put("token", newKey());
            if (Server.uid == uid) {
                Server.uid = 0;
                l.onKickOff();
            }
        });
    }

    /** A keep-alive: no listener has an answer for it and this connection never idles out. */
    public static void ping() {
    }

    /** The app sends its nick and signature (ClientApi.PSetUserInfo; friends read them so). */
    public static void broadcastSelfInfo(String nick, String picture) {
        answer(l -> {
            JSONObject user = Server.user(Server.uid);
            if (user != null) {
                if (nick != null) {
                    user.put("nick", nick);
                }
                if (picture != null) {
                    user.put("sign", picture);
                }
            }
        });
    }

    /**
     * Runs reply on the loop thread with the login listener; without one (before init, after
     * unInit) there is no client connection and the request is dropped.
     */
    private static void answer(Reply reply) {
        Server.post(() -> {
            LoginListener l = Server.loginListener;
            if (l != null) {
                try {
                    reply.to(l);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static void loggedIn(JSONObject user, LoginListener l) throws JSONException {
        JSONObject previous = Server.user(Server.uid);
        if (previous != null) {
            previous.remove("sessKey");
        }
        long uid = user.optLong("uid");
        String key = newKey();
        user.put("sessKey", key);
        Server.uid = uid;
        l.onGetUid(uid);
        l.onGetToken(uid, TOKEN_KIND, user.getString("token"));
        l.onSessKey(key);
        l.onLogin(OK);
    }

    /** By account (the domain may be left off) or by phone number (area code and number). */
    private static JSONObject findAccount(String account) {
        String full = account.contains("@") ? account : account + ACCOUNT_DOMAIN;
        JSONArray users = Server.data().optJSONArray("users");
        for (int i = 0; !account.isEmpty() && users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && (full.equalsIgnoreCase(user.optString("account"))
                    || account.equals(user.optString("phone", null)))) {
                return user;
            }
        }
        return null;
    }

    private static JSONArray joined(long uid) {
        JSONArray sids = new JSONArray();
        JSONArray sessions = Server.data().optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject s = sessions.optJSONObject(i);
            if (s != null && role(s, uid) >= 100) {
                sids.put(s.optLong("sid"));
            }
        }
        return sids;
    }

    /** The sessions of sids as SessionInfo reads them, with uid's role in each. */
    private static JSONArray sessions(JSONArray sids, long uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; sids != null && i < sids.length(); i++) {
            JSONObject s = Server.session(sids.optLong(i));
            if (s != null) {
                list.put(new JSONObject().put("sid", s.optLong("sid")).put("name", s.optString("name"))
                        .put("owner", s.optLong("owner")).put("role", role(s, uid)));
            }
        }
        return list;
    }

    /** Role ranks as rc.letshow.api.model.Roler numbers them: owner, channel manager, member, normal. */
    private static int role(JSONObject session, long uid) {
        if (session.optLong("owner") == uid) {
            return 255;
        }
        if (Server.contains(session.optJSONArray("managers"), uid)) {
            return 150;
        }
        return Server.contains(session.optJSONArray("members"), uid) ? 100 : 25;
    }

    private static JSONArray favorites(JSONObject user) throws JSONException {
        JSONArray favorites = user.optJSONArray("favorites");
        if (favorites == null) {
            favorites = new JSONArray();
            user.put("favorites", favorites);
        }
        return favorites;
    }


    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

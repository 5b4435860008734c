/*
 * The user-session bean: the user's role in
 * one of the sessions the server lists as joined, recent or collected.
 */
package rc.letshow.api.model.channel;

import org.json.JSONObject;

public class UserSessionInfo {
    private long sid;
    /** Role rank as rc.letshow.api.model.Roler numbers it. */
    private int role;

    /** Null when the entry has no sid. */
    public static UserSessionInfo fromJson(JSONObject json) {
        if (json == null || !json.has("sid")) {
            return null;
        }
        UserSessionInfo info = new UserSessionInfo();
        info.sid = json.optLong("sid");
        info.role = json.optInt("role");
        return info;
    }

    public long getSid() {
        return sid;
    }

    public int getRole() {
        return role;
    }
}

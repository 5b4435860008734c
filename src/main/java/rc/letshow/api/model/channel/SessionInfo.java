/*
 * Describes one session (channel) with its sid, an optional asid, name, owner and timestamp, and
 * can be built from JSON. Equality compares sid alone. Ordering puts sessions owned by the current
 * user, as reported by UserInfoManager, after all others, and sorts each of the two groups by sid.
 */
package rc.letshow.api.model.channel;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import rc.letshow.manager.UserInfoManager;

public class SessionInfo implements Comparable<SessionInfo> {
    /**
     * 频道号
     */
    private long sid;
    private long asid;
    /**
     * 频道名称
     */
    private String name;
    /**
     * 频道拥有者uid
     */
    private long owner;
    private long timestamp;

    public SessionInfo(long sid, long asid, String name, long owner, long timestamp) {
        this.sid = sid;
        this.asid = asid;
        this.name = name;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    public SessionInfo() {

    }

    public long getSid() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public long getAsid() {
        return asid;
    }

    public void setAsid(long asid) {
        this.asid = asid;
    }

    public String getDisplayId() {
        // An asid of 0 means there is none, so the sid is shown instead. For example, sid 123 with
        // asid 0 gives "123", while asid 88 gives "88".
        if (asid == 0) {
            return String.valueOf(sid);
        }
        return String.valueOf(asid);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(@NonNull SessionInfo other) {
        // Example with my uid 5: session A (owner 5, sid 10) compared with B (owner 7, sid 20)
        // returns 1, so A sorts after B. Two sessions that are both mine, or both not mine,
        // compare by the difference of their sids.
        long myUid = UserInfoManager.getInstance().getMyUid();
        boolean isMyMatch = (this.owner == myUid && other.owner == myUid);
        if (isMyMatch) {
            return (int) (this.sid - other.sid);
        }
        if (this.owner == myUid) {
            return 1;
        } else if (other.owner == myUid) {
            return -1;
        } else {
            return (int) (this.sid - other.sid);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SessionInfo other = (SessionInfo) obj;
        // Name, owner and timestamp are ignored, so two objects with the same sid are equal.
        return sid == other.sid;
    }

    public static SessionInfo fromJson(JSONObject json) {
        try {
            SessionInfo sessionInfo = new SessionInfo();
            // sid and owner are required: getLong throws when either is missing, and the catch
            // turns that into a null result. asid defaults to 0, name to an empty string, and
            // timestamp stays 0.
            sessionInfo.sid = json.getLong("sid");
            sessionInfo.asid = json.optLong("asid");
            sessionInfo.name = json.optString("name", "");
            sessionInfo.owner = json.getLong("owner");
            return sessionInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

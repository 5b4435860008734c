/*
 * Holds one kick-off record: the admin id, the uid, secs and reason, all public and set together
 * by the constructor.
 */
package rc.letshow.api.model.channel;

public class KickoffInfo {
    public KickoffInfo(long admin, long uid, long secs, String reason) {
        this.admin = admin;
        this.reason = reason;
        this.secs = secs;
        this.uid = uid;
    }

    public long admin;
    public String reason;
    public long secs;
    public long uid;
}

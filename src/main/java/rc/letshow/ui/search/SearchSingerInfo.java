/*
 * Singer search hit parsed from JSON. The constructor reads each field with a default and fromJson
 * wraps it.
 */
package rc.letshow.ui.search;

import org.json.JSONObject;

public class SearchSingerInfo {
    public int uid;
    public long sid;
    public long cid;
    public String account;
    public String people;
    public String headPhoto;
    public String nick;
    public boolean isLiving;

    public SearchSingerInfo() {

    }

    public SearchSingerInfo(JSONObject object) {
        uid = object.optInt("uid");
        sid = object.optLong("sid");
        cid = object.optLong("cid");
        account = object.optString("account");
        // A missing viewer count becomes an empty string, not null.
        people = object.optString("people", "");
        headPhoto = object.optString("headPhoto", "");
        nick = object.optString("nick", "");
        // Only a live value of 1 gives true; any other value, or a missing key, gives false.
        isLiving = object.optInt("live") == 1;
    }

    public static SearchSingerInfo fromJson(JSONObject object) {
        return new SearchSingerInfo(object);
    }
}

/*
 * Holds one guard record parsed from a JSON object shaped like the sample above; the constructor
 * only runs setData, which can also refill an existing instance.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

//{
//        "uid": 10000008,
//        "closeLevel": 34,
//        "closeValue": 3360,
//        "authTime": 1445689648,
//        "nick": "iPhone",
//        "dayLeft": 69,
//        "endTime": 1451616000,
//        "richManLevel": 15
//        }

public class GuardInfo {
    public int uid;
    public int closeLevel;
    public int closeValue;
    public int authTime;
    public int dayLeft;
    public int endTime;
    public int richManLevel;
    public String nick;

    /**
     * Every field uses optInt or optString, so a missing key gives 0 or an empty string rather
     * than an exception; a null jobj throws.
     */
    public void setData(JSONObject jobj){
        uid = jobj.optInt("uid");
        closeLevel = jobj.optInt("closeLevel");
        closeValue = jobj.optInt("closeValue");
        authTime = jobj.optInt("authTime");
        richManLevel = jobj.optInt("richManLevel");
        dayLeft = jobj.optInt("dayLeft");
        endTime = jobj.optInt("endTime");
        nick = jobj.optString("nick");
    }

    public GuardInfo(JSONObject jobj) {
        setData(jobj);
    }
}

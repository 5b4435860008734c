/*
 * Holds a mount notice parsed from a broadcast JSON object like the sample above; the constructor
 * delegates to setData.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

/**
 * 座驾信息
 * {"cmd": "broadcast",
 * "uid": 10000008, "nick": "iPhone", "type": "commontips",
 * "mountName": "速度A9保时捷", "effectText": "{\"data\":\"{\\\"t\\\":\\\"微信为龙腾代言,终于上头条全民通稿了\\\"}\",\"rows\":1}",
 * "effectType": 0, "effectUrl": "", "effectImg": ""}
 */
public class MountInfo {

        public int uid;
        public String nick;
        public String mountType;
        public String mountName;
        public String effectText;
        public String effectUrl;
        public String effectImg;
        public int    effectType;

        /**
         * The JSON key type is stored in mountType, and effectText stays a raw string whose nested
         * JSON is not unpacked here. Missing keys become 0 or empty strings through optInt and
         * optString.
         */
        public void setData(JSONObject jobj){

            uid = jobj.optInt("uid");
            nick = jobj.optString("nick");
            mountType = jobj.optString("type");
            mountName = jobj.optString("mountName");
            effectText = jobj.optString("effectText");
            effectType = jobj.optInt("effectType");
            effectUrl = jobj.optString("effectUrl");
            effectImg = jobj.optString("effectImg");
        }

    public MountInfo(JSONObject jobj) {
        setData(jobj);
    }
}

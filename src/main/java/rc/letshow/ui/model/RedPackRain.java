/*
 * Describes a red-packet rain shown to viewers. fromJson combines the host uid and nick passed in
 * by the caller with the box index, duration and packet count read from JSON.
 */
package rc.letshow.ui.model;

import org.json.JSONObject;

/**
 * <p> 功能描述 <p>
 * <p> 观众收到的红包雨信息<p>
 */
public class RedPackRain {

    public long uid;//主播ID
    public String nick;//主播昵称
    public int boxIndex;//红包箱子的索引值
    public int duration;//红包雨的时长（单位：秒）
    public int balloonQty;//红包雨中红包的数量


    public RedPackRain() {
    }

    public static RedPackRain fromJson(long uid, String nick, JSONObject object){

        // All three keys are required by getInt. A missing or non-numeric key, or a null object,
        // lands in the catch and null is returned.
        try {

            RedPackRain redPackRain = new RedPackRain();
            redPackRain.uid = uid;
            redPackRain.nick = nick;
            redPackRain.boxIndex = object.getInt("boxIndex");
            redPackRain.duration = object.getInt("duration");
            redPackRain.balloonQty = object.getInt("balloonQty");

            return redPackRain;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

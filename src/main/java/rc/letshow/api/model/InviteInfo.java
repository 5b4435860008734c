/*
 * Holds a live-room invitation that Gson decodes from JSON text.
 */
package rc.letshow.api.model;

import rc.letshow.util.GsonTools;

/**
 * 直播间邀请通知
 */
public class InviteInfo {

    public long uid;
    public String account;
    public String nick;
    public int sex;
    public String reason;
    public long sid;
    public long addtime;
    public String sname;

    /**
     * Returns null when GsonTools throws, after printing the stack trace, so callers must check
     * for null.
     */
    public static InviteInfo  fromJson(String json)
    {
        InviteInfo info = null;
        try {
            info = GsonTools.fromJson(json, InviteInfo.class);
        }catch (Exception e){
            e.printStackTrace();
        }

        return info;
    }

}

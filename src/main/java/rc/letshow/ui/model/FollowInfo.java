/*
 * Describes a followed user with room ids, live state, audience size, nick and face. json2Array
 * and json2Bean build it from JSON, the Parcel methods move it between components, and compareTo
 * puts live users first, then higher liveTime strings, then more people.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class FollowInfo implements Parcelable, Comparable{

    public long uid;
    public int sid;
    public int cid;
    public String liveTime; // 开播时间
    public int live;        //  1:开播  0:未开播
    public int people;      //  人数
    public String nick = "";
    public String face = "";

    public FollowInfo() {}

    /**
     * Reads fields in the order writeToParcel writes them: uid, sid, cid, liveTime, live, people,
     * nick, face.
     */
    private FollowInfo(Parcel p) {
        uid = p.readLong();
        sid = p.readInt();
        cid = p.readInt();
        liveTime = p.readString();
        live = p.readInt();
        people = p.readInt();
        nick = p.readString();
        face = p.readString();
    }

    /**
     * Returns an empty list when obj is null or lacks list; an entry that is not a JSON object is
     * logged and skipped instead of ending the loop.
     */
    public static ArrayList<FollowInfo> json2Array(JSONObject obj) {
        ArrayList<FollowInfo> list = new ArrayList<>();

        if (obj != null && obj.has("list")) {
            JSONArray array = obj.optJSONArray("list");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                try {
                    list.add(FollowInfo.json2Bean(array.getJSONObject(i)));
                } catch (JSONException e) {
                    ExceptionLogUtil.logException(e);
                }
            }

        }
        return list;
    }

    /**
     * Missing keys become 0 or the empty string, so nick and face are never null after this call.
     */
    public static FollowInfo json2Bean(JSONObject obj) {
        FollowInfo r = new FollowInfo();
        r.uid = obj.optLong("uid");
        r.sid = obj.optInt("sid");
        r.cid = obj.optInt("cid");
        r.liveTime = obj.optString("liveTime");
        r.live = obj.optInt("live");
        r.people = obj.optInt("people");
        r.nick = obj.optString("nick");
        r.face = obj.optString("face");
        return r;
    }

    public static final Parcelable.Creator<FollowInfo> CREATOR = new Parcelable.Creator<FollowInfo>() {
        @Override
        public FollowInfo createFromParcel(Parcel source) {
            return new FollowInfo(source);
        }

        @Override
        public FollowInfo[] newArray(int size) {
            return new FollowInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Descending on every key: live 1 before 0, then liveTime compared as strings in reverse, then
     * larger people first. Example: live 1 against live 0 gives 0 - 1 = -1, so the live user sorts
     * first.
     */
    @Override
    public int compareTo(Object another) {
        FollowInfo t = ((FollowInfo)another);
        if(live != t.live){
            return t.live - live;
        }
        int state = liveTime.compareTo(t.liveTime);
        if(state != 0){
            return 0 - state;
        }
        if(people != t.people){
            return t.people - people;
        }
        return  0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeInt(sid);
        dest.writeInt(cid);
        dest.writeString(liveTime);
        dest.writeInt(live);
        dest.writeInt(people);
        dest.writeString(nick);
        dest.writeString(face);
    }
}

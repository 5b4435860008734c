/*
 * Describes a channel and its direct child channels: id, name, type, user count and sort order,
 * parsed from JSON by fromJson. Children are sorted by the order field through compareTo.
 * getTotalUserCount adds the direct children's counts to the channel's own. Equality compares cid
 * alone. The constants name server error codes, channel types and mic styles.
 */
package rc.letshow.api.model.channel;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelInfo implements Comparable<ChannelInfo>{

    public final static int ERROR_EPERM = 403;// permission denied
    public final static int ERROR_EPASSWORD = 4;// password error
    public final static int ERROR_ECHANNEL_LIMIT = 707;// channel full
    public final static int ERROR_EBLACK_LIST = 761;// user forbidden

    /** normal 正常频道*/
    public final static int TYPE_NORMAL = 0;
    /** password channel 密码频道*/
    public final static int TYPE_PASSWORD = 1;
    /** limit channel 限制频道*/
    public final static int TYPE_LIMIT = 2;
    /** disable channel 禁用频道*/
    public final static int TYPE_DISABLE = 3;

    // Mic style
    public final static int MIC_STYLE_FREE = 0;
    public final static int MIC_STYLE_MANAGER = 1;
    public final static int MIC_STYLE_QUEUE = 2;

    private long cid; //channel id
    private String name;//频道名称
    private int type;//频道型
    private int userCount;//用户数
    /**
     * Null until a child is added or set; the helpers below treat null as having no children.
     */
    private List<ChannelInfo> subChannels;//下属频道
    /**
     * Sort key among sibling channels, set only by fromJson.
     */
    private int order;

    public ChannelInfo(){}

    public ChannelInfo(long cid, String name, int type){
        this.cid = cid;
        this.name = name;
        this.type = type;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public List<ChannelInfo> getSubChannels() {
        return subChannels;
    }

    public void setSubChannels(List<ChannelInfo> subChannels) {
        this.subChannels = subChannels;
    }

    /**
     * Creates the list on first use; duplicates are not checked.
     */
    public void addSubChannel(ChannelInfo channelInfo){
        if(subChannels == null){
            subChannels = new ArrayList<>();
        }
        subChannels.add(channelInfo);
    }

    /**
     * Removal goes through equals, so any ChannelInfo with the same cid matches.
     */
    public boolean removeSubChannel(ChannelInfo channelInfo){
        if(subChannels != null){
            return subChannels.remove(channelInfo);
        }
        return false;
    }

    /**
     * Searches direct children only; returns null when none matches.
     */
    public ChannelInfo getSubChannel(long targetCid){
        if(subChannels != null){
            for(ChannelInfo tmp : subChannels){
                if(tmp.cid == targetCid){
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * Counts one level only, since a child's own subChannels are not added. Example: own count 5
     * and children with 3 and 4 gives 12.
     */
    public int getTotalUserCount() {
        int total = userCount;
        if (subChannels != null) {
            for(ChannelInfo channelInfo : subChannels){
                total += channelInfo.userCount;
            }
        }

        return total;
    }

    /**
     * The cid argument is not used; each call raises this channel's own count by one.
     */
    public void addUser(long cid) {
        userCount++;
    }

    public void deleteUser(long cid) {
        userCount--;
    }

    /**
     * @return ChannelInfo, or null if parsing fails
     */
    public static ChannelInfo fromJson(JSONObject json){
        // cid, name and order are required, because a missing key throws and the whole result
        // becomes null. type and user_count default to 0.
        try {
            ChannelInfo channelInfo = new ChannelInfo();

            channelInfo.cid = json.getInt("cid");
            channelInfo.name = json.getString("name");
            channelInfo.type = json.optInt("type");
            channelInfo.userCount = json.optInt("user_count");
            channelInfo.order = json.getInt("order");

            if(json.has("sub_channels")){
                JSONArray arr = json.getJSONArray("sub_channels");
                int length = arr.length();
                if(length > 0){
                    List<ChannelInfo> subs = new ArrayList<>();
                    JSONObject obj;
                    ChannelInfo item;
                    for(int i = 0; i < length; i++){
                        obj = arr.getJSONObject(i);
                        // Recursive: a child that fails to parse comes back null and is dropped,
                        // while its siblings are kept.
                        item = fromJson(obj);
                        if(item != null){
                            subs.add(item);
                        }
                    }
                    if(subs.size() > 0){
                        // Sorted by ascending order. If no child parses, subChannels stays null.
                        Collections.sort(subs);
                        channelInfo.setSubChannels(subs);
                    }
                }
            }
            return channelInfo;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int compareTo(@NonNull ChannelInfo another) {
        // Difference of orders: order 1 against 3 gives -2, so the lower order comes first.
        return order - another.order;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof ChannelInfo){
            ChannelInfo temp = (ChannelInfo) obj;
            return cid == temp.cid;
        }
        return false;
    }
}

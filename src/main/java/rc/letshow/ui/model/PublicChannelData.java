/*
 * Wraps one public-channel message as a numeric type tag plus an untyped payload, so a single list
 * can hold chats, gifts, joins and system notices.
 */
package rc.letshow.ui.model;

/**
 * <p> 功能描述 <p>
 * <p> 公频频道禮物數據<p>
 */
public class PublicChannelData {
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_Gift = 2;
    public static final int TYPE_JOIN = 3; // 加入
    public static final int TYPE_FLOWER = 4;
    public static final int TYPE_STOP_TALK = 5;
    public static final int TYPE_FORCE_LEAVE = 6; // 暫時被迫離開
    public static final int TYPE_SYSTEM = 7; // 系統發來信息
    public static final int TYPE_MEMBER_JOIN = 8; // 成员加入频道
    public static final int TYPE_FOLLOW_SINGER = 9;
    public static final int TYPE_SHARE_LIVING_ROOM = 10;


    public int type; // 1. 说话 2. 礼物
    public Object data;

    public PublicChannelData(int type, Object msgObject) {
        this.type = type;
        this.data = msgObject;
    }

    /**
     * The cast is unchecked because of erasure, so a payload of the wrong type fails with
     * ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBean() {
        return (T) data;
    }

}

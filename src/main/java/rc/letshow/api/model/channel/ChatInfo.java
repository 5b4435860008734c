/*
 * Carries one chat message: sender id, nick, text, an optional ChannelUser and a creation time.
 * Both constructors that take values stamp time with the current clock; the no-argument one leaves
 * every field at its default, so time stays 0.
 */
package rc.letshow.api.model.channel;

public class ChatInfo {
    /**
     * 信息所发出的用户id
     */
    public long userId;
    /**
     * 所发送的文本
     */
    public String text;
    /**
     * 发送的时间
     */
    public long time;
    /**
     * 发送者的昵称
     */
    public String nick;
    /**
     * ChannelUser 映射ChannelData的me Uesr or other User
     */
    public ChannelUser channelUser;

    public ChatInfo(long userId, String text, String nick) {
        this(userId, text, nick, null);
    }

    public ChatInfo(long uid, String text, String nick, ChannelUser user) {
        this.userId = uid;
        this.text = text;
        this.nick = nick;
        this.channelUser = user;
        time = System.currentTimeMillis();
    }

    public ChatInfo() {

    }
}

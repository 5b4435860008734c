/*
 * Holds the fields shared by broadcast commands, which subclasses such as FollowSingerInfo extend.
 */
package rc.letshow.api.model;

/**
 * 广播命令行的通用字段
 */
public class BroadcastBaseInfo
{
    public String cmd;
    public int   uid;
    public int   share_type; //0，表示没有分享；1，表示分享微信朋友圈；2，表示分享微信好友；3，分享微博
    public String nick;
}

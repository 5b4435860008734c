/*
 * Plain holder for a friend request: the requesting and target accounts and nicks, an extra field,
 * a group name, a remark field and a type code, plus accept and ask flags.
 */
package rc.letshow.ui.im.model;

public class FriendRequestInfo {
	public int uid;
	public String account; //发起验证的人
	public String accountto; //别人看不到
	public String extra;
	public String nick;
	public String nickto;
	public String group; //分组名称
	public String reamrk;

	public String type; //10or11 ：请求id  12or13 : 接受许可
	public boolean isAccept = false;
	public boolean isAsk = false;



}

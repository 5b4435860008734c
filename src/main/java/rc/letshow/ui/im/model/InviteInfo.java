/*
 * Describes a user found by a friend search, built from a JSON object or rebuilt from a Parcel.
 * setJson makes sure the account has an @ domain. uid, nick and account travel in the Parcel,
 * written and read back in the same order.
 */
package rc.letshow.ui.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class InviteInfo implements Parcelable {
	public int uid;
	public String nick;
	public String account; //邀请好友时使用的是@的结构
	public boolean isAccept;

	public InviteInfo()
	{

	}

	public InviteInfo( JSONObject json)
	{
		setJson(json);
	}

	public void setJson( JSONObject json )
	{
		// Missing keys yield 0 for uid and empty strings for nick and account rather than
		// exceptions.
		uid = json.optInt("uid");
		nick = json.optString("nick");
		account = json.optString("account");
		// An account without @ gets a fixed domain suffix, so a bare name and a full address end
		// up in the same form.
		if(!account.contains("@")){
			account += "@chat-account.example";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(nick);
		dest.writeString(account);
	}

	public static final Creator<InviteInfo> CREATOR = new Creator<InviteInfo>() {
		public InviteInfo createFromParcel(Parcel source) {
			return new InviteInfo(source);
		}

		public InviteInfo[] newArray(int size) {
			return new InviteInfo[size];
		}
	};

	/**
	 * The field order must match writeToParcel: uid, then nick, then account.
	 */
	private InviteInfo(Parcel parcel) {
		uid = parcel.readInt();
		nick = parcel.readString();
		account = parcel.readString();
	}


}

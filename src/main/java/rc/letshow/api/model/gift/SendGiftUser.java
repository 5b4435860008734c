/*
 * Profile of a gift sender parsed from JSON, including optional fan club details.
 */
package rc.letshow.api.model.gift;

import android.util.Log;

import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class SendGiftUser {

	public int richStart;
	public int closeLevel;
	public String nick = "";
	public int uid = 0;
	public int vip;
	public int richLevel;
	public int vipLevel;
	public int nobleIdentity; //-1 when absent
	public int fansClubLevel;
	public String fansClubName;
	public boolean isShowFansClub;

	public SendGiftUser() {

	}
	
	public SendGiftUser(JSONObject json) {
		toBean(json);
	}

	/**
	 * The seven fields up to vipLevel are required and read in order. A missing one throws and is
	 * logged, leaving it and every field after it at their prior values. The fanclub object is
	 * optional; inside it, status defaults to false, level to 0 and name to an empty string.
	 */
	public void toBean(JSONObject bean) {
		if (bean == null) {
			return;
		}
		try {
			richStart = bean.getInt("richStart");
			closeLevel = bean.getInt("closeLevel");
			nick = bean.getString("nick");
			uid = bean.getInt("uid");
			vip = bean.getInt("vip");
			richLevel = bean.getInt("richLevel");
			vipLevel = bean.getInt("vipLevel");
			nobleIdentity = bean.optInt("nobleIdentity", -1);
			if (bean.has("fanclub")) {
				JSONObject fanClubJson = bean.getJSONObject("fanclub");
				isShowFansClub = fanClubJson.optBoolean("status",false);
				fansClubLevel = fanClubJson.optInt("level", 0);
				fansClubName = fanClubJson.optString("name");
			}

		} catch (Exception e) {
			Log.i("ClientApi", "toBean error");
			ExceptionLogUtil.logException(e);
		}
	}
}

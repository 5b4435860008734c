/*
 * Fields of an accepted guard application: the applicant, the days and months left, and the
 * singer. fromJson reads them from JSON.
 */
package rc.letshow.api.model.gift;

import org.json.JSONObject;

public class AcceptGuardApplyInfo {
	public long uid;
	public String nick;
	public int dayLeft;
	public int monthLeft;
	public long singerUid;
	public String singerNick;
	
	/**
	 * All six keys are required and read with get*, which throws on a missing or mistyped key. Any
	 * failure prints the trace and returns null rather than a partly filled object.
	 */
	public static AcceptGuardApplyInfo fromJson(JSONObject data) {
		try {
			AcceptGuardApplyInfo info = new AcceptGuardApplyInfo();
			
			info.uid = data.getLong("uid");
			info.nick = data.getString("nick");
			info.dayLeft = data.getInt("dayLeft");
			info.monthLeft = data.getInt("monthLeft");
			info.singerUid = data.getLong("singerUid");
			info.singerNick = data.getString("singerNick");
			
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public AcceptGuardApplyInfo() {
		
	}
}

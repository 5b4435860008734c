/*
 * Fields of a flower broadcast, filled from JSON by the constructor through toBean.
 */
package rc.letshow.api.model.gift;

import android.util.Log;

import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class FlowerBdCastItem {
 
	public FlowerBdCastItem(JSONObject json ){
		toBean(json);
	}
	
	public int receiver;
	public String receiverNick;
	public int richManLevel;
	public int richManStart;
	public String richManTitle;
	public int sender;
	public String senderNick;
	public int vip;
	
	/**
	 * Uses opt* reads, so missing keys become 0 or an empty string. The sender fields come from
	 * the first element of the "list" array. If that array is missing or empty, the resulting
	 * NullPointerException is caught and logged, after the receiver fields are already set.
	 */
	public void toBean(JSONObject bean){
		if (bean == null){
			return;
		}
		try {
			
			receiverNick = bean.optString("receiverNick");
			receiver = bean.optInt("receiver");
			
			JSONObject json = bean.optJSONArray("list").optJSONObject(0);
			
			sender = json.optInt("sender");
			richManLevel = json.optInt("richManLevel");
			vip = json.optInt("vip");
			senderNick = json .optString("senderNick");
			richManTitle = json.optString("richManTitle");
			richManStart = json.optInt("richManStart");
			
		} catch (Exception e) {
			Log.e("FlowerBdCastItem", "toBean error");
			ExceptionLogUtil.logException(e);
		}
	}
}

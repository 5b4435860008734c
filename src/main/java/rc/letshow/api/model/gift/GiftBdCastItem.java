/*
 * Gift broadcast record parsed from JSON, plus sender, prop item and bitmap fields that toBean
 * leaves untouched. getImgUrl builds the image address from the prop item and the GiftManager
 * image host. equals treats two items as equal when their sender uid, gift id and count match.
 */
package rc.letshow.api.model.gift;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

import rc.letshow.gift.GiftManager;
import rc.letshow.util.ExceptionLogUtil;

public class GiftBdCastItem {

	public int type;
	public int giftValue;
	public int uid;
	public int isNew;
	public int num;
	public int displayRate;
	public int id;
	public int charmValue;
	public int receiverPoints;
	public SendGiftUser user;
	public PropItemInfo propItem;
	
	public Bitmap bitmap;
	
	public GiftBdCastItem() {
	}

	public GiftBdCastItem(JSONObject json) {
		toBean(json);
	}
	
	/**
	 * Copies the parsed fields and shares the same user and propItem objects. The bitmap is not
	 * copied and starts as null.
	 */
	public GiftBdCastItem(GiftBdCastItem gift) {
		this.type = gift.type;
		this.giftValue = gift.giftValue;
		this.uid = gift.uid;
		this.isNew = gift.isNew;
		this.num = gift.num;
		this.displayRate = gift.displayRate;
		this.id = gift.id;
		this.charmValue = gift.charmValue;
		this.receiverPoints = gift.receiverPoints;
		this.user = gift.user;
		this.propItem = gift.propItem;
	}

	public void toBean(JSONObject bean) {
		if (bean == null) {
			return;
		}
		// Every key except receiverPoints is required, and displayRate is never read. Reading
		// stops at the first missing or non-integer key, which leaves that field and all later
		// ones unchanged; the error is logged.
		try {
			type = bean.getInt("type");
			giftValue = bean.getInt("giftValue");
			uid = bean.getInt("uid");
			isNew = bean.getInt("isNew");
			num = bean.getInt("num");
			id = bean.getInt("id");
			charmValue = bean.getInt("charmValue");
			receiverPoints = bean.optInt("receiverPoints",0);
		} catch (Exception e) {
			Log.i("ClientApi", "toBean error");
			ExceptionLogUtil.logException(e);
		}
	}
	
	public String getImgUrl(){
		if(propItem == null){
			// Returns an empty string, not null, when no prop item is attached.
			return "";
		}
		
		return GiftManager.getInstance().getImageHost() + propItem.imageUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof GiftBdCastItem)) {
			return false;
		}
		GiftBdCastItem gift = (GiftBdCastItem) o;
		return this.uid == gift.uid && this.id == gift.id && this.num == gift.num;
	}

	@Override
	public String toString() {
		return "GiftBdCastItem{uid=" + uid + ", id=" + id + ", num=" + num + "}";
	}
}

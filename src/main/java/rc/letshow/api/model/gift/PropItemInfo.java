/*
 * Gift or prop item read from server JSON that can also be written to and rebuilt from an Android
 * Parcel. toBean, writeToParcel with CREATOR, toString and cloneObj each list the fields by hand,
 * so a new field must be added to each of them. Equality compares the id alone.
 */
package rc.letshow.api.model.gift;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class PropItemInfo implements Parcelable {
	/**
	 * Same value as PropType.B_GIFT.
	 */
	public final static int TYPE_SENIOR = 11;
	public final static int TYPE_FLOWERPOT = -987;
	public int canUse;
	public String des;
	public int id;
	public String imageUrl;
	public int label;
	public String name;
	public int price;
	public String resource;
	public int type;
	public boolean isCoin;
	public int packetOnly;
	public boolean isInPacket;
	public long timeStamp;
	public int num;
	public int weekStarGift;  //是否是周星礼物
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order defines the parcel format. createFromParcel reads the same fields in this
	 * exact order, and any mismatch shifts every later value. The boolean isInPacket is stored as
	 * 1 or 0.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(canUse);
		dest.writeString(des);
		dest.writeInt(id);
		dest.writeString(imageUrl);
		dest.writeInt(isInPacket ? 1 : 0);
		dest.writeInt(label);
		dest.writeString(name);
		dest.writeInt(num);
		dest.writeInt(packetOnly);
		dest.writeInt(price);
		dest.writeString(resource);
		dest.writeInt(type);
		dest.writeLong(timeStamp);
		dest.writeInt(weekStarGift);
	}

	/**
	 * Raw Creator type; createFromParcel builds a PropItemInfo field by field through the
	 * no-argument constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PropItemInfo createFromParcel(Parcel source) {
			PropItemInfo propItemInfo = new PropItemInfo();
			propItemInfo.canUse = source.readInt();
			propItemInfo.des = source.readString();
			propItemInfo.id = source.readInt();
			propItemInfo.imageUrl = source.readString();
			// Any non-zero int reads back as true.
			propItemInfo.isInPacket = (source.readInt() == 0) ? false : true;
			propItemInfo.label = source.readInt();
			propItemInfo.name = source.readString();
			propItemInfo.num = source.readInt();
			propItemInfo.packetOnly = source.readInt();
			propItemInfo.price = source.readInt();
			propItemInfo.resource = source.readString();
			propItemInfo.type = source.readInt();
			propItemInfo.timeStamp = source.readLong();
			propItemInfo.weekStarGift = source.readInt();
			return propItemInfo;
		}

		public PropItemInfo[] newArray(int size) {
			return new PropItemInfo[size];
		}
	};

	public PropItemInfo(JSONObject json) {
		toBean(json);
	}

	public PropItemInfo() {

	}

	/**
	 * canUse, id, imageUrl, name, price, resource and type are required. A missing or mistyped one
	 * throws and is logged, and it and every later field go unread. des becomes an empty string
	 * when absent and weekStarGift becomes 0. The has-guarded fields keep their current values.
	 */
	public void toBean(JSONObject bean) {
		if (bean == null) {
			return;
		}

		try {
			canUse = bean.getInt("canUse");
			des = bean.optString("des");
			id = bean.getInt("id");
			imageUrl = bean.getString("imageUrl");
			name = bean.getString("name");
			price = bean.getInt("price");
			resource = bean.getString("resource");
			type = bean.getInt("type");
			if (bean.has("label"))
				label = bean.getInt("label");
			if (bean.has("num"))
				num = bean.getInt("num");
			if (bean.has("packetOnly"))
				packetOnly = bean.getInt("packetOnly");
			if (bean.has("timeStamp"))
				timeStamp = bean.getLong("timeStamp");
			if (bean.has("isInPacket"))
				isInPacket = bean.getBoolean("isInPacket");
			weekStarGift = bean.optInt("weekStarGift", 0);
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		}
	}

	/**
	 * Returns the fields as a JSON object string, using the same key names that toBean reads.
	 */
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("canUse", canUse);
			json.put("des", des);
			json.put("id", id);
			json.put("imageUrl", imageUrl);
			json.put("name", name);
			json.put("price", price);
			json.put("resource", resource);
			json.put("type", type);
			json.put("label", label);
			json.put("num", num);
			json.put("packetOnly", packetOnly);
			json.put("isInPacket", isInPacket);
			json.put("timeStamp", timeStamp);
			json.put("weekStarGift", weekStarGift);
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		}
		return json.toString();
	}

	/**
	 * Field-by-field copy; the String fields refer to the same immutable strings.
	 */
	public PropItemInfo cloneObj() {
		PropItemInfo propItemInfo = new PropItemInfo();
		propItemInfo.canUse = this.canUse;
		propItemInfo.des = this.des;
		propItemInfo.id = this.id;
		propItemInfo.imageUrl = this.imageUrl;
		propItemInfo.label = this.label;
		propItemInfo.name = this.name;
		propItemInfo.packetOnly = this.packetOnly;
		propItemInfo.price = this.price;
		propItemInfo.resource = this.resource;
		propItemInfo.type = this.type;
		propItemInfo.isInPacket = this.isInPacket;
		propItemInfo.timeStamp = this.timeStamp;
		propItemInfo.num = this.num;
		propItemInfo.weekStarGift = this.weekStarGift;
		return propItemInfo;
	}

	/**
	 * Only id is compared, so two entries for the same prop with a different num or timeStamp are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PropItemInfo)){
			return false;
		}
		
		PropItemInfo info = (PropItemInfo) o;
		return id == info.id;
	}
}

/*
 * Holds one chat message row whose msg and extras fields are stored as JSON strings through the
 * nested PropertyConverter classes, using greenDAO's converter interface. status takes one of the
 * four STATUS codes. getMsg and both object-taking setMsg overloads keep msg non-null by
 * substituting a type 1, empty-text ChatMsg, and setExtras likewise keeps extras non-null.
 */
package rc.letshow.ui.im.model;

import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;

import rc.letshow.ui.im.utils.ChatMsgParseUtil;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;

public class ChatInfo
{
	public static final int STATUS_BEREADED = 0;
	public static final int STATUS_SENDED = 1;
	public static final int STATUS_SENDING = 2;
	public static final int STATUS_ERROR = 3;
	public Long _id;
	/**
	 * msgId and msgSeq start at -1 until a value is assigned.
	 */
	public long msgId = -1L;

	public long msgSeq = -1L;

	public int status;
	public int uid;
	public String name;
	public String time;
	public int type;
	public long timeMillis;
	public boolean isRead;

	public Extras extras = new Extras();

	/**
	 * Default message: type 1 with empty text, the same fallback that getMsg and setMsg(ChatMsg)
	 * use.
	 */
	private ChatMsg msg = new ChatMsg(1,"");

	public int progress = 0;
	public boolean isShowTime;
	public String sendFilePath;

	/**
	 * Assigns msg and extras exactly as given, including null. A null msg is replaced on the next
	 * getMsg call, but a null extras stays null here.
	 */
	public ChatInfo( Long _id,long msgId,long msgSeq,int uid,String name,int type,long timeMillis,boolean isShowTime,int status,ChatMsg msg,
			Extras extras ) {
		this._id = _id;
		this.msgId = msgId;
		this.msgSeq = msgSeq;
		this.uid = uid;
		this.name = name;
		this.type = type;
		this.timeMillis = timeMillis;
		this.isShowTime = isShowTime;
		this.status = status;
		this.msg = msg;
		this.extras = extras;
	}

	public ChatInfo() {
	}

	/**
	 * Copies the display fields and shares the same msg and extras objects with the source. _id
	 * stays null, msgId and msgSeq stay -1, and status stays 0.
	 */
	public ChatInfo(ChatInfo info)
	{
		uid = info.uid;
		name = info.name;
		time = info.time;
		type = info.type;
		timeMillis = info.timeMillis;
		isShowTime = info.isShowTime;
		msg = info.msg;
		extras = info.extras;
	}

	/**
	 * Changes an existing msg in place, so every ChatInfo that shares this ChatMsg, for example
	 * one made by the copy constructor, sees the new type and text.
	 */
	public void setMsg( int type,String text )
	{
		if (msg == null) {
			msg = new ChatMsg(type,text);
		}
		else {
			msg.type = type;
			msg.text = text;
		}
	}

	public ChatMsg getMsg()
	{
		if (msg == null) {
			msg = new ChatMsg(1,"");
		}

		return msg;
	}

	public void setMsg( ChatMsg msg )
	{
		if (msg == null) {
			this.msg = new ChatMsg(1,"");
		}
		else {
			this.msg = msg;
		}
	}

	public void setMsg( String text )
	{
		// Parses the text into a ChatMsg; a null parse result falls back to the default message
		// through setMsg(ChatMsg).
		setMsg(ChatMsgParseUtil.textToMsg(text));
	}

	public String msgToText(boolean isGroup)
	{
		return ChatMsgParseUtil.msgToText(msg,isGroup);
	}

	public Long get_id() {
		return this._id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public int getUid() {
		return this.uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTimeMillis() {
		return this.timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	public Extras getExtras() {
		return this.extras;
	}

	public void setExtras(Extras extras) {
		this.extras = extras;
		if (null == extras) {
			this.extras = new Extras();
		}
	}

	public boolean getIsShowTime() {
		return this.isShowTime;
	}

	public void setIsShowTime(boolean isShowTime) {
		this.isShowTime = isShowTime;
	}

	public long getMsgId() {
		return this.msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public long getMsgSeq() {
		return this.msgSeq;
	}

	public void setMsgSeq(long msgSeq) {
		this.msgSeq = msgSeq;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Reading an empty or unparsable JSON value yields a fresh Extras instead of throwing; writing
	 * a null Extras stores an empty string.
	 */
	public static class ExtrasConverter implements PropertyConverter<Extras, String> {

		@Override
		public Extras convertToEntityProperty(String databaseValue) {
			try{
				if(AppUtils.isNotEmpty(databaseValue))
					return GsonTools.fromJson(databaseValue,Extras.class);
			}catch (Exception e){}

			return new Extras();
		}

		@Override
		public String convertToDatabaseValue(Extras entityProperty) {
			if(entityProperty == null)
				return "";
			return GsonTools.toJson(entityProperty);
		}
	}


	public static class Extras{
	}

	/**
	 * Unlike ExtrasConverter, this one returns null for empty or unparsable input; getMsg then
	 * replaces the null with the default message.
	 */
	public static class MsgConverter implements PropertyConverter<ChatMsg,String>{
		@Override
		public ChatMsg convertToEntityProperty( String msg )
		{
			try{
				if(AppUtils.isNotEmpty(msg))
					return GsonTools.fromJson(msg,ChatMsg.class);
			}catch (Exception e){}
			return null;
		}

		@Override
		public String convertToDatabaseValue( ChatMsg msg )
		{
			if(msg == null)
				return "";

			return GsonTools.toJson(msg);
		}
	}

	public static class ChatMsg{
		public int type;
		public String text;
		/**
		 * Null unless the message carries nested parts.
		 */
		public List<ChatMsg> mixMsg = null;

		public ChatMsg(int type,String text)
		{
			this.type = type;
			this.text = text;
		}

		@Override
		public String toString()
		{
			return ChatMsgParseUtil.msgToText(this,true);
		}
	}
}

/*
 * Turns live-show pushes, chat messages and general alerts into Android status-bar notifications.
 * A raw push enters through onNotification(long, String), which parses its JSON into a
 * SingerSummary and hands it to the SingerSummary overloads. Those overloads decide whether
 * anything is shown and, if so, call showNotify. Every path builds its notification with
 * getBuilder and posts it through notify, which checks the user's push setting unless forced. The
 * shared instance must be made with createInstance before getInstance returns anything but null.
 */
package rc.letshow.api.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.StringUtils;
import rc.letshow.api.model.UserInfo;

public class NotificationListener {
	private Context	_context;
	public static final String TAG = "NotificationListener";
    private static final int NOTIFICATION_NORMAL = 111;
	/**
	 * Replaced on every createInstance call; getInstance returns whichever instance was created
	 * last.
	 */
	private static NotificationListener mInstance;
	private ApiCore	_apiCore;
	private NotificationListener(Context context, ApiCore apiCore){
		_context = context;
		_apiCore = apiCore;
	}

	public static NotificationListener createInstance(Context context, ApiCore apiCore){
		mInstance = new NotificationListener(context,  apiCore);
		return mInstance;
	}

	public static NotificationListener getInstance(){
		return mInstance;
	}
        
	/**
	 * Only notifyType 0 is handled and every other type returns false. The msg must look like
	 * {"uid":1,"sid":2,"cid":3,"type":0,"nick":"a"}. A missing or non-integer field throws
	 * JSONException, which is logged and gives false.
	 */
	public boolean onNotification(long notifyType, String msg) {
		LogUtil.d(TAG, "onNotification,notifyType:%d,data:%s", notifyType, msg);
        
        // 0: a singer started a live show
        if (notifyType == 0L)
        {
        	try {  
    			JSONObject data = new JSONObject(msg);
    			int uid = data.getInt("uid");
    			int sid = data.getInt("sid");
    			int cid = data.getInt("cid");
    			// "type" must be present, its value is not used
    			data.getInt("type");
    			String nick = data.getString("nick");
    			SingerSummary singer = new SingerSummary();
    			singer.uid = uid;
    			singer.sid = sid; 
    			singer.cid = cid;
    			singer.nick = nick;
    			singer.isLiving = true;
    			singer.people = "";
    			// Goes through the one-argument overload, so the singer is handled as
    			// FROM_CALL_FANS.
    			return onNotification(singer);
    		} catch (JSONException e) {  
    			ExceptionLogUtil.logException(e);
    		}
    		return false;
        }
        	
		return false;
	}



	
	/**
	 * Returns false only for a null singer. It returns true when the user is already in that
	 * singer's room, when the FCM branch skips posting, when uid is 0, and after posting, even if
	 * notify then declines because push is off.
	 */
	public boolean onNotification(SingerSummary singer, String titleText,String content, int from_type){
		
		if(singer==null)
		{
			return false;
		}
		if(_apiCore.getRoomApi().isInRoom(singer.sid, singer.cid)){
			LogUtil.d(TAG,"onNotification,has been in room~");
			return true;
		}
		
		// With FROM_CALL_FANS and a stored FCM token, nothing is posted here and true is returned.
		if(from_type == SingerSummary.FROM_CALL_FANS){
			String token = Configure.ins().getFCMToken();
			if(!TextUtils.isEmpty(token))
			{
				return true;
			}
		}
		
		// A blank title or text falls back to string resources, with the title formatted with the
		// singer's nick; the title serves as both ticker and content title. The singer uid is the
		// notification ID, so a newer notice for the same singer replaces the older one.
		if(singer.uid != 0){
			if(AppUtils.isEmpty(titleText)){
				titleText = _context.getString(R.string.notify_enter_title,singer.nick);
			}
			if(AppUtils.isEmpty(content)){
				content = _context.getString(R.string.notify_enter_text);
			}
			showNotify(singer.uid, _context, titleText, titleText, content, singer, from_type);
		}
		
		return true;
	}
	
	
	public boolean onNotification(SingerSummary singer){
		return onNotification(singer, null, null, SingerSummary.FROM_CALL_FANS);
	}
	
	
	/**
	 * 创建一个通知并显示
	 * @param notifyID 通知的ID
	 * @param context
	 * @param tickerText
	 * @param contextTitle
	 * @param contextText
	 * @param singer
	 * @param from_type
	 */
	protected void showNotify(int notifyID, Context context,
			String tickerText, String contextTitle,
			String contextText, SingerSummary singer, int from_type) {
		NotificationCompat.Builder builder = getBuilder(tickerText, contextTitle,
				contextText);
		Intent intentNotification = new Intent();
		// Opens MainFrame when it is already running, otherwise goes through Splash.
		if (ActivityManager.isMainRuning()) {
			intentNotification.setClass(context, MainFrame.class);
		} else {
			intentNotification.setClass(context, Splash.class);
		}
		// Writes from_type into the caller's SingerSummary before it is attached as the "singer"
		// extra.
		singer.from_type = from_type;
		intentNotification.putExtra("singer", singer);
		
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so
		// the extras carry this singer.
		PendingIntent pi = PendingIntent.getActivity( context, 0, intentNotification,
				PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pi);
		// Not forced, so the push setting can suppress it.
		notify(notifyID, builder,false);
	}



	/**
	 * 显示通用通知
	 * @param tickerText
	 * @param text
	 */
	public void showNormalNotification(String tickerText, String text) {
        // Always posted under NOTIFICATION_NORMAL, so each call replaces the previous general
        // notice; the ticker reads "title:text".
        NotificationCompat.Builder builder = getBuilder(tickerText + ":" + text, tickerText, text).setAutoCancel(true);
        
        Intent notificationIntent = new Intent();
        if (!ActivityManager.isMainRuning()) {
        	notificationIntent.setClass(_context, Splash.class);
        }
        builder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        
        notify(NOTIFICATION_NORMAL, builder,false);
	}

	
	/**
	 * 显示文本消息推送
	 * @param chat
	 */
	public void showMsg(ChatInfo chat){
		
		// For the secretary account, the name on the passed ChatInfo is overwritten with a
		// localized string.
		if (chat.uid == UserInfo.SECRETART_ID)
			chat.name = ResourceUtils.getString(R.string.braderix_secretary);
		
		// Name
		String name = (chat.name == null ? String.valueOf(chat.uid) : chat.name);
		
		// Msg
		String msg = StringUtils.cutSmile(chat.msgToText(false));

	    // The uid is also the notification ID, the same ID space as singer notices, so
	    // clearUidNotification(uid) removes either. Posting uses force true, which ignores the
	    // push setting.
	    int uid = chat.uid;
		
		NotificationCompat.Builder builder = getBuilder(name + ":" + msg, name, msg);
		
		// Open Chat Room Notification Trigger
		Intent intent = new Intent(_context, MainFrame.class);
        intent.putExtra("isChat", true);
		intent.putExtra("uid", uid);
		intent.putExtra("name", name);
		// Using the uid as request code keeps a separate PendingIntent per chat partner, and
		// FLAG_UPDATE_CURRENT refreshes its extras, so each notification opens its own
		// conversation.
		builder.setContentIntent(PendingIntent.getActivity(_context, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// Notify
		notify(uid, builder,true);
	}


	/**
	 * 创建基础<code>Builder</code>
	 * 
	 * @param tickerText
	 * @param contextTitle
	 * @param contextText
	 * @return
	 */
	public NotificationCompat.Builder getBuilder(String tickerText, String contextTitle, String contextText) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        		builder.setTicker(tickerText)
				.setContentTitle(contextTitle)
				.setContentText(contextText)
                .setShowWhen(true);
        
        // Set the icon
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
        	// From Lollipop on, a white small icon is paired with the launcher bitmap as the large
        	// icon; older versions use the launcher icon as the small icon.
        	builder
            .setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_launcher_for_share))
            .setSmallIcon(R.drawable.rc_icon_small_white);            
        }
        else
        {
        	builder.setSmallIcon(R.drawable.ic_launcher_for_share);
        }
        
        // Set the other attributions
        builder
        .setAutoCancel(true)
		.setOnlyAlertOnce(true);
        
		// Vibre and Alert; base flags are lights (4) plus 16
        int defaults = 20;
        
        // With both settings on, defaults is 20 | DEFAULT_VIBRATE (2) | DEFAULT_SOUND (1) = 23.
        // Shaking also sets an explicit pattern: wait 0 ms, vibrate 100, pause 200, vibrate 300.
        if (Configure.ins().getSettingMsgShake()) {
        	defaults |= NotificationCompat.DEFAULT_VIBRATE;
            builder.setVibrate(new long[]{0, 100, 200, 300});
        }
        
        if (Configure.ins().getSettingMsgBell()) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        
        // Because setOnlyAlertOnce is set above, re-posting under an ID that is still shown
        // updates the notification without sounding or vibrating again.
        builder.setDefaults(defaults);
		
		return builder;
	}

	/**
	 * Returns true only when the notification was handed to NotificationManager. It returns false
	 * when push is off and force is false, or when the service is unavailable.
	 */
	public boolean notify(int notifyID, NotificationCompat.Builder builder, boolean force) {
		if (!force) {
			boolean bPush = Configure.ins().getSettingMsgPush();
	        if (!bPush) {
	            LogUtil.d(TAG, "getSettingMsgPush,false");
	            return false;
	        }
        }
        
		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            LogUtil.e(TAG, "getSystemService NOTIFICATION_SERVICE,null");
            return false;
        }
        notificationManager.notify(notifyID, builder.build());
        
        return true;
	}
	
	/**
	 * cancelAll removes every notification this app has posted, including the download progress
	 * notice.
	 */
	public void clearAll(){
		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return ;
        }
       notificationManager.cancelAll();
	}

	/**
	 * The uid matches the IDs that showNotify and showMsg post under.
	 */
	public void clearUidNotification(int uid) {
		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return ;
        }
       notificationManager.cancel(uid);
	}
}

/*
 * Turns incoming Firebase push messages into local notifications. onMessageReceived passes only
 * messages with a notification payload to sendNotification, which reads FCM_NOTIFY_TYPE from the
 * data map. Depending on that type, it hands a live singer room to NotificationListener, builds a
 * notification that opens PushClickActionActivity or Splash with the data as extras, or shows a
 * plain notification. The NotificationListener is fetched in onCreate and shared by all branches;
 * a system message also updates the chat message manager and posts a ShowEvent.
 */
package rc.letshow.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.util.Map;

import rc.letshow.Configure;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.PushClickActionActivity;
import rc.letshow.ui.Splash;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.util.AppUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    /**
     * Data key whose integer value selects the branch in sendNotification; values other than 2, 3
     * and 4, including NORMAL, fall to the plain notification.
     */
    public final static String   FCM_NOTIFY_TYPE  = "FCM_NOTIFY_TYPE";
    public final static int         NORMAL          = 0;
    public final static int         OPEN_WEB        = 2;
    public final static int         SYSTEM_MSG      = 3; //系统公告
    public final static int         OPEN_SINGER_ROOM= 4; //打开唱演房间
    
    private NotificationListener noti;
    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because every branch of sendNotification goes through it.
        noti = NotificationListener.getInstance();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        LogUtil.d(TAG, "From: " + message.getFrom());

        RemoteMessage.Notification notification = message.getNotification();
        Map<String, String> datas = message.getData();

        if(datas.size()>0)
            LogUtil.d(TAG,"datas "+datas);
        // A data-only message, with no notification part, is logged above and shown nowhere.
        if(notification != null)
            sendNotification(notification.getTitle(), notification.getBody(), datas);
    }

    private void sendNotification(String title, String msg, Map<String, String> datas) {
        try {
            LogUtil.d(TAG,"notify: %s, %s", title, msg);
            // When AppUtils.isNotEmpty rejects the data map, nothing is shown, even with a title
            // and body. A missing or non-numeric FCM_NOTIFY_TYPE makes parseInt throw, and the
            // catch below logs it.
            if (AppUtils.isNotEmpty(datas)) {
                int type = Integer.parseInt(datas.get(FCM_NOTIFY_TYPE));
                switch (type) {
                   
                    case OPEN_SINGER_ROOM:
                        // Builds a summary from the uid, sid, cid and nick data keys and marks it
                        // live; any missing numeric key throws before the listener is called.
                        SingerSummary summary = new SingerSummary();
                        summary.uid = Integer.parseInt(datas.get("uid"));
                        summary.sid = Long.parseLong(datas.get("sid"));
                        summary.cid = Long.parseLong(datas.get("cid"));
                        summary.nick = datas.get("nick");
                        summary.isLiving = true;
                        summary.people = "";
                        noti.onNotification(summary, title, msg, SingerSummary.FROM_DEFAULT);
                        break;
                        
                    case OPEN_WEB: {
                        NotificationCompat.Builder builder = noti.getBuilder(title, title, msg);
                        Intent intent = new Intent();
                        // If the main screen is running, a tap goes to PushClickActionActivity;
                        // otherwise it goes to Splash.
                        if(ActivityManager.isMainRuning()){
                                intent.setClass(MyFirebaseMessagingService.this,
                                        PushClickActionActivity.class);
                        }else{
                                intent.setClass(MyFirebaseMessagingService.this, Splash.class);
                        }
                        // All data entries are copied as string extras, with the title added on
                        // top, so the target activity can read the same keys the push carried.
                        intent.putExtras(mapToBundle(datas));
                        intent.putExtra("title", title);
                        PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        builder.setContentIntent(contentIntent);
    
                        // The current time truncated to int serves as the notification id, so each
                        // web push gets its own entry instead of replacing an earlier one.
                        noti.notify((int)System.currentTimeMillis(), builder, false);
                        break;
                    }

                    case SYSTEM_MSG:
                        int id = Integer.parseInt(datas.get("id"));
                        // Only ids above the last system message id recorded in Configure are
                        // shown; for example, with a stored id of 12, a push with id 12 or 11
                        // returns here without notifying.
                        if(id <= Configure.ins().getLastSysMsgId())
                            return;
                        NotificationCompat.Builder builder = noti.getBuilder(title, title, msg);
                        Intent intent = new Intent();
                        if(ActivityManager.isMainRuning()){
                                intent.setClass(MyFirebaseMessagingService.this,
                                        PushClickActionActivity.class);
                        }else{
                                intent.setClass(MyFirebaseMessagingService.this, Splash.class);
                        }
                        intent.putExtras(mapToBundle(datas));
                        intent.putExtra("title", title);
                        PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        builder.setContentIntent(contentIntent);
    
                        // The message id doubles as the notification id, so a repeated id replaces
                        // the existing notification.
                        noti.notify(id, builder, false);
                       
                        ChatMsgManager.ins().notifyNewSysMsg(title);
                        // After notifying, the chat manager is told about the new system message
                        // and a ShowEvent of type 2104 is posted for other listeners.
                        EventBus.getDefault().post(new ShowEvent(2104));
                        
                        break;
    
                    default:
                        noti.showNormalNotification(title, msg);
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            e.printStackTrace();
        }
    }

    private Bundle mapToBundle(Map<String, String> datas) {
        // Each value is stored with putString under its own key; the Bundle is then merged into
        // the intent's extras.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : datas.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}

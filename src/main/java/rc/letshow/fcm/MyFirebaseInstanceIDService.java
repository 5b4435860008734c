/*
 * Reacts to a new Firebase registration token by logging it, sending it to the server when a user
 * is logged in, and subscribing the device to the all topic.
 */
package rc.letshow.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.common.utils.LogUtil;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCM";

    @Override
    public void onTokenRefresh() {
        // An exception in any step skips the steps after it and is swallowed here.
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            LogUtil.d(TAG, "new FirebaseInstanceId: "+refreshedToken);
            sendRegistrationToServer(refreshedToken);
            FirebaseMessaging.getInstance().subscribeToTopic("all");// 订阅全体推送主题
        } catch (Exception e) {
        }
    }
  
    private void sendRegistrationToServer(String token) {
        // Only a logged-in session registers the token through the IM API.
        if (AppApplication.getContext().isLogined()) {
            WidgetApp.getInstance().getApiCore().getImApi().addDeviceToken(token);
        }
    }
}

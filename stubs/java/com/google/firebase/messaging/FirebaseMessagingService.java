/*
 * Stand-in for Firebase's pre-AndroidX FirebaseMessagingService (not served by Maven Central):
 * a Service whose onMessageReceived() is the hook the app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Nothing here calls it, whereas Firebase calls it on each push.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

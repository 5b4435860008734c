/*
 * Stand-in for Firebase's pre-AndroidX FirebaseInstanceIdService (firebase-iid, not served by Maven
 * Central): a Service whose onTokenRefresh() is the hook the app overrides.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Nothing here calls it, whereas Firebase calls it on refresh.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Robolectric shadow that replaces GoogleApiAvailability's availability check, so the app always
 * finds Play services.
 */
package rc.letshow;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host device has Google Play services, as the devices the app is made for do; Robolectric's
 * has none. Named in robolectric.properties, so every run (tests and the start) shares it.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // 0 is ConnectionResult.SUCCESS; the context is not looked at.
        return 0;
    }
}

/*
 * Wraps the support library's runtime-permission calls so that a caller can check, confirm and
 * explain a whole set of permissions with one call each. No state is kept between calls.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {

    /**
     * True when every permission is granted.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // With no permissions passed, the loop never runs and the answer is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every result of a permission request is a grant (and there is at least one).
     */
    public static boolean verifyPermissions(int... grantResults) {
        // An empty array, which an interrupted request delivers, counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system wants a rationale shown for any of the permissions.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        // Stops at the first permission that wants a rationale. With none passed, the answer is
        // false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}

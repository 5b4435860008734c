/*
 * The helpers: a string resource
 * as text, and whether a social app is installed.
 */
package rc.share.internal;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class Tools {
    /** The authority of the app's FileProvider, which hands local files to the social apps. */
    public static final String FILE_PROVIDER = "com.braderix.international.provider_f";

    private Tools() {
    }

    public static String getStringRes(Activity activity, int resId) {
        return activity.getString(resId);
    }

    public static boolean isAppInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Caches screen metrics and a device identifier in static fields. measureScreen fills every metric
 * from the context's configuration and display metrics. The width and height getters call it only
 * while their cached value is not positive, so the metrics are read once unless measureScreen is
 * called again. getDeviceId builds a UUID from the telephony device id, the SIM serial and the
 * Android ID on first use and returns the cached string afterwards.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.UUID;

public class DeviceUtils {
	private static int screenHeight;
	private static int screenWidth;
	public static float deviceDensity;
	public static int densityDpi;
	public static float scaledDensity;
	public static int smallestScreenWidthDp;
	public static int screenWidthDp;
	private static String deviceId;

	public static void measureScreen(Context context) {
		smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
		screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
		// Pixel sizes and densities come from the application context's resources, while the dp
		// fields above come from the passed context.
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		deviceDensity = metrics.density;
		densityDpi = metrics.densityDpi;
		scaledDensity = metrics.scaledDensity;
	}
	
	public static int getScreenWidth(Context context) {
		if (screenWidth <= 0) {
			measureScreen(context);
		}
		return screenWidth;
	}
	
	public static int getScreenHeight(Context context) {
		if (screenHeight <= 0) {
			measureScreen(context);
		}
		return screenHeight;
	}
	public static String getDeviceId(Activity activity){
		if (TextUtils.isEmpty(deviceId)) {
			final TelephonyManager tm = (TelephonyManager) activity.getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			// Prefixing with "" turns a null result into the text "null", so hashCode below cannot
			// throw.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();

			androidId = "" + android.provider.Settings.Secure.getString(activity.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);

			// The most significant 64 bits come from the Android ID hash. The least significant
			// bits put the device id hash in the upper half, combined by OR with the serial hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			deviceId = deviceUuid.toString();
		}
		Log.e("ne_ad","deviceId == "+deviceId);
		return deviceId;
}
}

/*
 * Handles the Play Store install-referrer broadcast by pulling the utm_source value out of the
 * referrer string. The value is stored, together with a flag, in the app's private preferences
 * file named after its package. An existing stored source is left alone, and the referrer is only
 * logged. Any intent with a non-empty action is then forwarded to the Google Analytics campaign
 * receiver.
 */
package rc.letshow.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class RcCampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = RcCampaignTrackingReceiver.class.getSimpleName();
    /**
     * The marker includes '=', so the index just past it points at the first character of the
     * value.
     */
    private static final String UTM_SOURCE = "utm_source=";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        String action = intent.getAction();
        if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
            if (!TextUtils.isEmpty(referrer)) {
               SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                String utmSourceTag = sharedPreferences.getString("CONFIG_UTM_SOURCE", "");
                // A non-empty stored source is never replaced; only the first referrer that
                // carries one is kept.
                if (TextUtils.isEmpty(utmSourceTag)) {
                    String utmSource = "";
                    // Example: for "utm_source=abc&utm_medium=x" the marker sits at 0, the value
                    // starts at 11, the next '&' is at 14, and the value is "abc"; with no '&' the
                    // value runs to the end of the string.
                    int index = referrer.indexOf(UTM_SOURCE);
                    if (index != -1) {
                        index += UTM_SOURCE.length();
                        int index2 = referrer.indexOf('&', index);
                        if (index2 == -1) {
                            utmSource = referrer.substring(index);
                        } else {
                            utmSource = referrer.substring(index, index2);
                        }
                    }
                    // An empty string is stored when the marker is absent, and since the check
                    // above treats empty as unset, a later referrer can still fill it in; commit
                    // writes synchronously.
                    sharedPreferences.edit().putString("CONFIG_UTM_SOURCE", utmSource).putBoolean("referrer_install_flag", true).commit();
                    Log.e(TAG, "onReceive,package:" + context.getPackageName() + ",referrer:" + referrer + ",utm_source:" + utmSource);
                } else {
                    Log.e(TAG, "onReceive,package:" + context.getPackageName() + ",referrer:" + referrer);
                }
            }
        }

        // Forwarding is not limited to the referrer action, so the analytics receiver sees every
        // broadcast this receiver gets.
        if (!TextUtils.isEmpty(action)) {
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
    }
}

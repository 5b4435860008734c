/*
 * Logs the action of any broadcast delivered to it and starts RCShowService; starting a service
 * that is already running just delivers another start request.
 */
package rc.letshow.api.services.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rc.letshow.api.services.RCShowService;
import rc.letshow.common.utils.LogUtil;

public class ReceiverFilter extends BroadcastReceiver {

	public static final String TAG = "ReceiverFilter";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "onReceive:%s", intent.getAction());
		Intent serviceIntent = new Intent(context, RCShowService.class);
		context.startService(serviceIntent);

	}

}

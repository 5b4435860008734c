/*
 * The purchases-updated receiver: the store
 * broadcasts com.android.vending.billing.PURCHASES_UPDATED when the user's purchases change outside
 * the app; the receiver tells its listener, which queries the inventory again.
 */
package rc.letshow.billingUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}

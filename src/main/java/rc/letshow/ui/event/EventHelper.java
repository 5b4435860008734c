/*
 * Posts events to the default EventBus on the main thread after a delay, using the event code as
 * the Message `what` so that pending posts can be found per code. Callers either keep the pending
 * event for a code or replace it with a newer one.
 */
package rc.letshow.ui.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

public class EventHelper {
    private static Handler delayPostHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            EventBus.getDefault().post(msg.obj);
            return false;
        }
    });

    /**
     * Keeps the first pending event for a code and ignores later calls until that event posts. A
     * delay under 50 ms drops the event without posting it.
     */
    public static void postUniqEvent(int eventCode, Object event, int delay) {
        if (delay < 50) return;
        if (!delayPostHandler.hasMessages(eventCode)) {
            delayPostHandler.sendMessageDelayed(delayPostHandler.obtainMessage(eventCode, event), delay);
        }
    }

    public static void postUniqEvent(int eventCode, Object event) {
        postUniqEvent(eventCode, event, 250);
    }

    /**
     * Removes any pending event with this code, so only the newest event posts, delay ms from now.
     */
    public static void postEventReplaceOld(int eventCode, Object event, int delay) {
        delayPostHandler.removeMessages(eventCode);
        delayPostHandler.sendMessageDelayed(delayPostHandler.obtainMessage(eventCode, event), delay);
    }


}

/*
 * Tracks live activities in a static synchronized list used as a stack. The newest is pushed at
 * index 0, so topActivity() reads the head and the oldest sits at the tail. pushActivity adds at
 * the head, and popActivity removes by identity. popAllActivity finishes the activities from
 * newest to oldest.
 */
package rc.letshow.manager;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.MainFrame;

public class ActivityManager {
    public static final String TAG = "ActivityManager";
    private static ActivityManager instance;
    /**
     * Static, so every caller shares one stack whatever instance it holds.
     */
    private static List<Activity> activityStack = Collections.synchronizedList(new LinkedList<Activity>());

    private ActivityManager() {

    }

    /**
     * Lazy creation without locking; the instance carries no state of its own because the list is
     * static.
     */
    public static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public static Activity topActivity() {
        if (activityStack.size() > 0)
            return activityStack.get(0);
        else
            return null;
    }

    /**
     * 退出某个Activity
     */
    public void popActivity(Activity activity) {
        LogUtil.d(TAG, "popActivity,%s", activity.getClass().getSimpleName());
        activityStack.remove(activity);
    }

    /**
     * 退出某个Activity
     */
    public void popActivityAndFinish(Activity activity) {
        LogUtil.d(TAG, "popActivityAndFinish,%s", activity.getClass().getSimpleName());
        activityStack.remove(activity);
        activity.finish();

    }

    /**
     * 当前上下文task
     */
    public Activity currentActivity() {
        return topActivity();
    }

    /**
     * push next task
     */
    public void pushActivity(Activity activity) {
        LogUtil.d(TAG, "pushActivity,%s", activity.getClass().getSimpleName());
        activityStack.add(0, activity);
    }

    public void popAllActivity() {
        LogUtil.d(TAG, "popAllActivity");
        // Each pass removes and finishes the current head, so the loop ends once the list is
        // empty.
        while (activityStack != null && activityStack.size() > 0) {
            Activity activity = currentActivity();
            if (activity != null) {
                popActivityAndFinish(activity);
            }
        }
    }

    public static boolean isMainRuning() {
        // Starting the iterator at the end reads the last element, which is the first activity
        // pushed; the method is true only when that oldest entry is a MainFrame.
        ListIterator<Activity> li = activityStack
                .listIterator(activityStack.size());
        if (li.hasPrevious()) {
            Activity act = li.previous();
            if (act instanceof MainFrame) {
                return true;
            }
        }
        return false;
    }

    public Activity getActualTopActivity() {
        Activity activity = topActivity();
        if (activity != null) {
            Activity parent = activity.getParent();
            // When the top activity is hosted inside a MainFrame, the frame's current child
            // activity is returned instead.
            if (parent != null && parent instanceof MainFrame) {
                return ((MainFrame) parent).getCurrentActivity();
            }
        }

        return activity;
    }
}

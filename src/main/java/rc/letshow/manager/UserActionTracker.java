package rc.letshow.manager;

import android.os.Bundle;

import rc.letshow.AppApplication;

/**
 * 用户行为统计
 */
public class UserActionTracker {
    public final static String TAG = "UserActionTracker";

    /**
     * 发送用户行为: 用户行为
     * @param action 用户的行为
     */
    public static void sendAction(final String action) {
        // No parameters are sent; only the name "用户行为_" + action is used.
        FirebaseAnalyticsManager.getInstance().gaSendEvent("用户行为_" + action, null);
    }
    /**
     * 发送用户行为: 用户行为
     * @param actionRes 用户的行为
     * @param label 具体的操作
     */
    public static void sendAction(final int actionRes, final String label) {
        UserActionTracker.sendAction(AppApplication.getContext().getString(actionRes), label);
    }

    /**
     * 发送用户行为: 用户行为
     * @param action 用户的行为
     * @param label 具体的操作
     */
    public static void sendAction(final String action, final String label) {
        Bundle bundle = new Bundle();
        // Unlike SystemInfoTracker, the label goes in a "label" parameter, so the event name stays
        // the same.
        bundle.putString("label", label);
        FirebaseAnalyticsManager.getInstance().gaSendEvent("用户行为_" + action, bundle);
    }

    /**
     * 发送用户行为: 用户行为
     * @param action 用户的行为
     * @param targetStr 具体的操作
     * @param result 结果的
     */
    public static void sendAction(final String action, final String targetStr, final long result) {
        Bundle bundle = new Bundle();
        // The numeric result is sent as a string parameter, while targetStr becomes part of the
        // event name.
        bundle.putString("result", String.valueOf(result));
        FirebaseAnalyticsManager.getInstance().gaSendEvent("用户行为_" + action + "_" + targetStr, bundle);
    }
}

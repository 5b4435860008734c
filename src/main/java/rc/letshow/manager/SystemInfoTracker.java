package rc.letshow.manager;

import rc.letshow.AppApplication;

public class SystemInfoTracker {
    public static final String TAG = "SystemInfoTracker";
    public static final String TYPE_LIVE_ROOM= "直播间";
    public static final String TYPE_LOGIN = "登录";

    /**
     * 发送用户行为: 系统信息
     * @param actionType 行为的类别
     * @param targetName 具体的操作
     */
    public static void sendAction(final String actionType, final String targetName) {
       // Event name is "系统信息__" + type + "_" + target. Both parts are concatenated as given, and
       // null becomes "null".
       FirebaseAnalyticsManager.getInstance().gaSendEvent("系统信息__" + actionType + "_" + targetName, null);
    }
    /**
     * 发送用户行为: 系统信息
     * @param actionType 行为的类别
     * @param targetNameRes 具体的操作
     */
    public static void sendAction(final String actionType, final int targetNameRes, final String label) {
        // The resource id is resolved through the application context, then the three-string
        // overload is used.
        SystemInfoTracker.sendAction(actionType, AppApplication.getContext().getString(targetNameRes), label);
    }

    /**
     * 发送用户行为: 系统信息
     * @param actionType 行为的类别
     * @param targetName 具体的操作
     */
    public static void sendAction(final String actionType, final String targetName, final String label) {
        // The label is appended to the event name instead of being sent as a parameter, so each
        // label gives a distinct event.
        FirebaseAnalyticsManager.getInstance().gaSendEvent("系统信息__" + actionType + "_" + targetName + "_" + label, null);
    }


}

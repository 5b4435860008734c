/*
 * Static helpers that open screens from whatever activity ActivityManager reports as current. Each
 * launcher does nothing when there is no current activity, so a call made while no activity is
 * current is silently dropped. The validation screen is opened for a result, so the result goes
 * back to the activity that was current at call time.
 */
package rc.letshow.ui.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.UserActivity;
import rc.letshow.ui.fragments.MicQueueListFragment;
import rc.letshow.ui.fragments.SmartTabsFragment;
import rc.letshow.ui.im.ChatActivity;
import rc.letshow.ui.im.ValidateFriends;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.voiceroom.fragments.ChannelUserListFragment;
import rc.letshow.util.ActLifecycleHandler;

public class IntentHelper {

  /**
   * Request code for the friend validation screen; the activity that was current must compare
   * against this value when the result arrives.
   */
  public static final int REQUEST_VALIDATE = 101;

  /**
   * Same as the three-argument form with isFromLiveRoom set to false.
   */
  public static void startUserInfoActivity(long uid, String name) {
    startUserInfoActivity(uid, name, false);
  }

  /**
   * The name is not passed on, and uid is cast to int, so only its low 32 bits reach UserActivity.
   */
  public static void startUserInfoActivity(long uid, String name, boolean isFromLiveRoom) {
    Activity curActivity = ActivityManager.getInstance().currentActivity();
    if (null != curActivity) {
      UserActivity.start(curActivity, (int) uid, isFromLiveRoom, false);
    }
  }

  public static void startChatActivity(int uid, String name) {
    Context context = ActivityManager.getInstance().currentActivity();
    if (null != context) {
      // The extras use the keys "uid" and "name", which ChatActivity must read under the same
      // keys.
      Intent intent = new Intent(context, ChatActivity.class);
      intent.putExtra("uid", uid);
      intent.putExtra("name", name);
      context.startActivity(intent);
    }
  }

  public static void startValidateActivity(InviteInfo info) {
    Activity activity = ActivityManager.getInstance().currentActivity();
    if (null != activity) {
      Intent intent = new Intent(activity, ValidateFriends.class);
      intent.putExtra("info", info);
      activity.startActivityForResult(intent, REQUEST_VALIDATE);
    }
  }

  /**
   * The answer comes only from ActLifecycleHandler's foreground state; the context argument is not
   * read.
   */
  public static boolean isApplicationBroughtToBackground(final Context context) {
    return !ActLifecycleHandler.isApplicationInForeground();
  }

  public static void showChannelUserListActivity(boolean isFromLiveRoom) {
    Activity activity = ActivityManager.getInstance().currentActivity();
    if (null != activity) {
      // The bundle carrying "fromLiveRoom" is handed to the tab fragments. The title ids pair by
      // position with the two fragment classes, so the mic queue comes first and online audience
      // second.
      Bundle bundle = new Bundle();
      bundle.putBoolean("fromLiveRoom", isFromLiveRoom);
      SmartTabsFragment.showSmartTabsFragment(activity,
          new int[]{R.string.title_mic_queue,R.string.title_audience_online},
          bundle, MicQueueListFragment.class, ChannelUserListFragment.class);
    }
  }
}

/*
 * Keeps one SharedPreferences file per user to cache friends. Each key is a friend uid, and each
 * value is the nick followed by a one-character selection flag. init must run before either read
 * or write, because both use the preferences it opens.
 */
package rc.letshow.ui.im.utils;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.api.model.UserInfo;

public class UserPrefs {

  private SharedPreferences mPrefs;
  private static final String USER_INFO = "user_info";

  /**
   * For example, userId 42 opens the file "42user_info"; mode 0 is MODE_PRIVATE.
   */
  public void init(int userId) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(userId).append(USER_INFO);
    mPrefs = AppApplication.getContext().getSharedPreferences(buffer.toString(), 0);
  }

  /**
   * Every key must parse as an int. Entries are appended to both collections, which are not
   * cleared first, and only flagged entries also go into the selected list.
   */
  public void getAllUserInfo(List<UserInfo> mSeletedFriends, SparseArray<UserInfo> mFriends) {
    Map<String, ?> infos = mPrefs.getAll();
    if (infos.size() == 0) {
      return;
    }
    for (Map.Entry<String, ?> info : infos.entrySet()) {
      int id = Integer.parseInt(info.getKey());
      // stored value is the nick followed by a single '1'/'0' selection flag
      char[] chars = info.getValue().toString().toCharArray();
      int length = chars.length;
      UserInfo mUser = new UserInfo();
      mUser.setUid(id);
      // For example, "Alice1" gives the nick "Alice" and marks the friend as selected.
      mUser.setNick(new String(chars, 0, length - 1));
      if (chars[length - 1] == '1') {
        mSeletedFriends.add(mUser);
      }
      mFriends.put(id, mUser);
    }
  }


  public void putUserInfo(UserInfo user, boolean isSelected) {
    SharedPreferences.Editor editor = mPrefs.edit();
    StringBuffer buffer = new StringBuffer();
    buffer.append(user.getNick());
    buffer.append(isSelected ? '1' : '0');
    CharSequence mNick = buffer;
    editor.putString(String.valueOf(user.getUid()), mNick.toString());
    // commit writes to storage before returning.
    editor.commit();
  }
}

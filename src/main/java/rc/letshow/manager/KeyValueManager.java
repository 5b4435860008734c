/*
 * Stores string key-value pairs per user through a DAO chosen by the current user's uid, so the
 * same key holds a separate value for each user. put inserts or replaces, get falls back to a
 * default, and delete removes by key. Null or empty keys are ignored.
 */
package rc.letshow.manager;

import android.text.TextUtils;

import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.db.KeyValueInfoDao;
import rc.letshow.ui.model.KeyValueInfo;

public class KeyValueManager {
    private static KeyValueManager INSTANCE;
    public static String KEY_SESSION_CHANNEL_LIST = "KEY_SESSION_CHANNEL_LIST_";

    private KeyValueManager() {
    }

    public static KeyValueManager getInstance() {
        if(INSTANCE == null) {
            synchronized (KeyValueManager.class) {
                if(INSTANCE == null) {
                    INSTANCE = new KeyValueManager();
                }
            }
        }
        return INSTANCE;
    }

    public void put(String key,String value) {
        if(TextUtils.isEmpty(key)) {
            return;
        }
        // The uid is read on every call, so switching users switches the table used from the next
        // call on.
        long uid = UserInfoManager.getInstance().getMyUid();
        DaoManager.ins().getDaoSession().getKeyValueInfoDao(uid).insertOrReplace(new KeyValueInfo(key,value));
    }

    public String get(String key,String defaultValue) {
        if(TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        long uid = UserInfoManager.getInstance().getMyUid();
        KeyValueInfo info =  DaoManager.ins().getDaoSession().getKeyValueInfoDao(uid).queryBuilder().where(KeyValueInfoDao.Properties.Key.eq(key)).unique();
        // A stored empty value counts as missing, so get returns an empty string only when
        // defaultValue is empty.
        if(info == null || TextUtils.isEmpty(info.getValue())) {
            return defaultValue;
        }
        return info.getValue();
    }

    public void delete(String key) {
        if(TextUtils.isEmpty(key)) {
            return;
        }
        long uid = UserInfoManager.getInstance().getMyUid();
        DaoManager.ins().getDaoSession().getKeyValueInfoDao(uid).deleteByKey(key);
    }

}

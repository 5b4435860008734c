/*
 * Holds one process-wide handle to the "rcshow-db" database, its greenDAO session and the DAO for
 * table-info records. The first ins() call opens the database writable and builds the session;
 * later calls return the same instance. The table-info methods keep at most one record per
 * dynamically created table, with its creation time and a count.
 */
package rc.letshow.ui.db;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.greendao.database.Database;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;

public class DaoManager {

    public final static boolean ENCRYPTED = false;

    private DaoSession mDaoSession;

    private static DaoManager mDbManager;

    private Database db;

    private DbTableInfoDao tableInfoDao;

    private DaoManager(Context context) {
        DaoMaster.DevOpenHelper mHelper = new DaoMaster.DevOpenHelper(context, "rcshow-db");
        db = mHelper.getWritableDb();
        mDaoSession = new DaoMaster(db).newSession();
        tableInfoDao = mDaoSession.getDbTableInfoDao();
    }

    public static DaoManager ins() {
        // Double-checked locking: the outer test skips the lock once the manager exists, and the
        // inner one stops two threads that both saw null from each building a manager.
        if (mDbManager == null) {
            synchronized (DaoManager.class) {
                if (mDbManager == null) {
                    mDbManager = new DaoManager(AppApplication.getContext());
                }
            }
        }

        return mDbManager;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public Database getDb() {
        return db;
    }

    public DbTableInfoDao getTableInfoDao() {
        return tableInfoDao;
    }

    public void newTableInfo(String tableName) {
        DbTableInfo tableInfo = tableInfoDao.load(tableName);
        // Only the first call for a name inserts, with count 0 and the current local time
        // formatted as yyyy-MM-dd HH:mm:ss.
        if (tableInfo == null) {
            LogUtil.d("greenDAO", "newTableInfo %s", tableName);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String time = dateFormat.format(new Date(System.currentTimeMillis()));
            tableInfoDao.insert(new DbTableInfo(tableName, time, 0));
        }
    }

    public void updateTableInfo(String tableName, int count) {
        LogUtil.d("greenDAO", "updateTableInfo %s", tableName);
        tableInfoDao.updateCount(tableName, count);
    }

    public void removeTableInfo(String tableName) {
        DbTableInfo tableInfo = tableInfoDao.load(tableName);
        // Deletes only when a record exists, so an unknown name does nothing.
        if (tableInfo != null) {
            tableInfoDao.deleteByKey(tableName);
        }
    }
}

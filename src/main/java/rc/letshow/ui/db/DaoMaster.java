/*
 * The greenDAO master: makes the DaoConfigs
 * of every DAO in DaoSession and opens the database. Opening makes the fixed tables (the
 * table registry and the accounts); the per-user tables are made on first use by their DAOs, and a
 * schema upgrade drops them all (through the registry) before making the fixed ones again.
 */
package rc.letshow.ui.db;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * DevOpenHelper opens with this version; a database with a different version goes through
     * onUpgrade, which wipes every table.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Each registered class gets a DaoConfig in daoConfigMap, and newSession hands that map to
     * DaoSession, so a DAO missing here has no config there.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(KeyValueInfoDao.class);
        registerDaoClass(DbTableInfoDao.class);
        registerDaoClass(SystemMsgInfoDao.class);
        registerDaoClass(SessionInfoDao.class);
        registerDaoClass(AccountInfoDao.class);
        registerDaoClass(RecordListInfoDao.class);
        registerDaoClass(ChatInfoDao.class);
    }

    /**
     * Only the two fixed tables are made; with ifNotExists false the CREATE fails when a table
     * already exists, which is why onCreate uses it only on a new database.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DbTableInfoDao.createTable(db, ifNotExists);
        AccountInfoDao.createTable(db, ifNotExists);
    }

    /** Drops the registry with every table it lists, and the accounts. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DbTableInfoDao.dropTable(db, ifExists);
        AccountInfoDao.dropTable(db, ifExists);
    }

    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities per session, so the same key gives the same object
        // within one DaoSession.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Drops all tables and makes them again when the schema version changes. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // ifExists is true because an older database may lack some tables; the fixed ones are
            // then made again, and the per-user ones on their DAO's next setUserId.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}

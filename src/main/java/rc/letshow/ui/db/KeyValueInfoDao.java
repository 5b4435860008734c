/*
 * The greenDAO DAO of KeyValueInfo: the
 * per-user tables "KEY_VALUE_INFO_<uid>", made on first use like SessionInfoDao's.
 */
package rc.letshow.ui.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import rc.letshow.ui.model.KeyValueInfo;

public class KeyValueInfoDao extends UserTableDao<KeyValueInfo, String> {

    /**
     * The table name is this prefix plus the user id, e.g. uid 42 gives "KEY_VALUE_INFO_42".
     */
    public final static String TABLE_NAME_PREFIX = "KEY_VALUE_INFO_";

    /**
     * Stays 0 until setUserId is called; it is only recorded, while the table switch happens
     * through config.
     */
    private long userId;

    public static class Properties {
        /**
         * The ordinals match the column order in createTable and the offsets read in readEntity.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
    }

    public KeyValueInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table of user uid and registers it. */
    public static void createTable(Database db, long uid) {
        String tableName = TABLE_NAME_PREFIX + uid;
        // IF NOT EXISTS lets this run when the table exists but the registry has no row for it;
        // the table is then kept and only registered.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (" + //
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"VALUE\" TEXT);"); // 1: value
        // With the row in place, setUserId finds the table through the registry next time and does
        // not create it again.
        DaoManager.ins().newTableInfo(tableName);
    }

    public long getUserId() {
        return userId;
    }

    /** Points this DAO at the table of user uid; the table is made when the registry lacks it. */
    public void setUserId(long uid) {
        userId = uid;
        String tableName = TABLE_NAME_PREFIX + uid;
        // config is this DAO itself (see UserTableDao), so this call retargets every later
        // statement and clears cached entities; it must come before any read or write for the new
        // user.
        config.setTablename(tableName);
        // Only the registry is checked, not sqlite_master.
        if (DaoManager.ins().getTableInfoDao().load(tableName) == null) {
            createTable(getDatabase(), uid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, KeyValueInfo entity) {
        // Bindings are cleared first because statements are reused; a value left unbound is
        // written as NULL.
        stmt.clearBindings();
        // The key must be non-null, matching the NOT NULL primary key column.
        stmt.bindString(1, entity.getKey());
        if (entity.getValue() != null) {
            stmt.bindString(2, entity.getValue());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, KeyValueInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final String updateKeyAfterInsert(KeyValueInfo entity, long rowId) {
        // The key is the entity's own string, so the insert's rowId is not used.
        return entity.getKey();
    }

    @Override
    public String getKey(KeyValueInfo entity) {
        return entity == null ? null : entity.getKey();
    }

    @Override
    public boolean hasKey(KeyValueInfo entity) {
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    public KeyValueInfo readEntity(Cursor cursor, int offset) {
        // The value starts as null and is filled by the other readEntity, so both paths read the
        // VALUE column the same way.
        KeyValueInfo entity = new KeyValueInfo(readKey(cursor, offset), null);
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, KeyValueInfo entity, int offset) {
        // offset + 1 is the VALUE column.
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }
}

/*
 * Stores SessionInfo rows in one table per user, named SESSION_INFO_ followed by the user id and
 * keyed by a long sid held in the _id column. setUserId points the DAO's config at that table and
 * creates it when DB_TABLE_INFO has no row for it, so it must be called before the DAO is used.
 * greenDAO's AbstractDao then calls bindValues and readEntity in the column order set out in
 * Properties.
 */
package rc.letshow.ui.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import rc.letshow.api.model.channel.SessionInfo;

/**
 * DAO for the per-user tables "SESSION_INFO_&lt;uid&gt;".
 */
public class SessionInfoDao extends UserTableDao<SessionInfo, Long> {

    private long userId;
    public final static String TABLE_NAME_PREFIX = "SESSION_INFO_";

    /**
     * Properties of entity SessionInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Sid maps to _id, an INTEGER PRIMARY KEY, which makes it the table's rowid in SQLite;
         * ordinals must match the column positions in createTable.
         */
        public final static Property Sid = new Property(0, long.class, "sid", true, "_id");
        public final static Property Asid = new Property(1, long.class, "asid", false, "ASID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Owner = new Property(3, long.class, "owner", false, "OWNER");
        public final static Property Timestamp = new Property(4, long.class, "timestamp", false, "TIMESTAMP");
    }


    public SessionInfoDao(DaoConfig config) {
        super(config);
    }

    public SessionInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, long uid) {
        String tableName = generateTableName(uid);
        // For uid 42 this yields SESSION_INFO_42; IF NOT EXISTS lets the call be repeated without
        // losing rows.
        String sql = "CREATE TABLE IF NOT EXISTS\"" + tableName + "\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: sid
                "\"ASID\" INTEGER NOT NULL ," + // 1: asid
                "\"NAME\" TEXT," + // 2: name
                "\"OWNER\" INTEGER NOT NULL ," + // 3: owner
                "\"TIMESTAMP\" INTEGER NOT NULL );"; // 4: timestamp
        db.execSQL(sql);
        DaoManager.ins().newTableInfo(tableName);
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, long uid) {
        String tableName = generateTableName(uid);
        String sql = "DROP TABLE IF EXISTS \"" + tableName + "\"";
        db.execSQL(sql);
        // Mirrors createTable: after the drop, DaoManager's removeTableInfo receives the same
        // generated name.
        DaoManager.ins().removeTableInfo(tableName);
    }

    private static String generateTableName(long uid) {
        return TABLE_NAME_PREFIX + uid;
    }

    public void setUserId(long uid) {
        this.userId = uid;
        final String tableName = generateTableName(uid);
        config.setTablename(tableName);
        // The table counts as present only when DB_TABLE_INFO holds its name; otherwise
        // createTable runs, and its IF NOT EXISTS covers a table left behind without a registry
        // row.
        DbTableInfo info = DaoManager.ins().getTableInfoDao().load(tableName);
        if (info == null) {// 不存在 创建
            createTable(getDatabase(), uid);
        }
    }

    public long getUserId() {
        return userId;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SessionInfo entity) {
        stmt.clearBindings();
        // sid is a primitive long that is always bound, so an entity whose sid is 0 is stored
        // under key 0 and is not given a new rowid.
        stmt.bindLong(1, entity.getSid());
        stmt.bindLong(2, entity.getAsid());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getOwner());
        stmt.bindLong(5, entity.getTimestamp());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SessionInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getSid());
        stmt.bindLong(2, entity.getAsid());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getOwner());
        stmt.bindLong(5, entity.getTimestamp());
    }

    @Override
    protected final Long updateKeyAfterInsert(SessionInfo entity, long rowId) {
        // Because _id is the rowid, the id SQLite reports after the insert is written back into
        // the entity; it equals the sid that was bound.
        entity.setSid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SessionInfo entity) {
        if (entity != null) {
            return entity.getSid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SessionInfo entity) {
        // Always throws: sid is a primitive long that can never be null, so the entity cannot show
        // whether it already has a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is NOT NULL, so the key is read directly as a long.
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SessionInfo readEntity(Cursor cursor, int offset) {
        SessionInfo entity = new SessionInfo( //
                cursor.getLong(offset + 0), // sid
                cursor.getLong(offset + 1), // asid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.getLong(offset + 3), // owner
                cursor.getLong(offset + 4) // timestamp
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SessionInfo entity, int offset) {
        entity.setSid(cursor.getLong(offset + 0));
        entity.setAsid(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOwner(cursor.getLong(offset + 3));
        entity.setTimestamp(cursor.getLong(offset + 4));
    }

}

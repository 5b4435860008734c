/*
 * Stores RecordListInfo rows in one table per user, named RECORD_LIST_INFO_ followed by the user
 * id and keyed by the entity's int uid column. setUserId must run before any read or write: it
 * points the DAO's config at that user's table and creates the table when DB_TABLE_INFO has no row
 * for it. createTable and dropTable pass the same generated name to DaoManager's newTableInfo and
 * removeTableInfo. bindValues and readEntity convert the extras field to and from TEXT through
 * RecordListInfo.Converter, and the update helpers change one column of one row chosen by uid.
 */
package rc.letshow.ui.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

import rc.letshow.ui.im.model.RecordListInfo;

/**
 * DAO for the per-user tables "RECORD_LIST_INFO_&lt;uid&gt;".
 */
public class RecordListInfoDao extends UserTableDao<RecordListInfo, Long> {

    /**
     * The user id whose table this DAO currently targets; it changes only through setUserId.
     */
    private long uid;

    public final static String TABLE_NAME_PREFFIX = "RECORD_LIST_INFO_";
    /**
     * Properties of entity RecordListInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals equal the column positions in createTable and the cursor offsets in readEntity;
         * Uid is the primary key, declared int although the DAO's key type is Long.
         */
        public final static Property Uid = new Property(0, int.class, "uid", true, "UID");
        public final static Property Msg = new Property(1, String.class, "msg", false, "MSG");
        public final static Property Time = new Property(2, long.class, "time", false, "TIME");
        public final static Property RecordTime = new Property(3, long.class, "recordTime", false, "RECORD_TIME");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property UnRead = new Property(5, int.class, "unRead", false, "UN_READ");
        public final static Property Face = new Property(6, String.class, "face", false, "FACE");
        public final static Property Extras = new Property(7, String.class, "extras", false, "EXTRAS");
    }

    /**
     * A single converter instance serves every bind and read of the EXTRAS column.
     */
    private final RecordListInfo.Converter extrasConverter = new RecordListInfo.Converter();


    public RecordListInfoDao(DaoConfig config) {
        super(config);
    }

    public RecordListInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, long uid) {
        String tableName = generateTableName(uid);
        // For uid 42 this creates RECORD_LIST_INFO_42; IF NOT EXISTS makes a repeated call leave
        // the existing table and its rows in place.
        String sql = "CREATE TABLE IF NOT EXISTS\"" + tableName + "\" (" +
                "\"UID\" INTEGER PRIMARY KEY NOT NULL ," + // 0: uid
                "\"MSG\" TEXT," + // 1: msg
                "\"TIME\" INTEGER NOT NULL ," + // 2: time
                "\"RECORD_TIME\" INTEGER NOT NULL ," + // 3: recordTime
                "\"NAME\" TEXT," + // 4: name
                "\"UN_READ\" INTEGER NOT NULL ," + // 5: unRead
                "\"FACE\" TEXT," + // 6: face
                "\"EXTRAS\" TEXT);"; // 7: extras
        db.execSQL(sql);
        // The new table's name goes to DaoManager right after creation, paired with the
        // removeTableInfo call in dropTable.
        DaoManager.ins().newTableInfo(tableName);
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, long uid) {
        String tableName = generateTableName(uid);
        String sql = "DROP TABLE IF EXISTS \"" + tableName + "\"";
        db.execSQL(sql);
        DaoManager.ins().removeTableInfo(tableName);
    }

    /**
     * createTable, dropTable and setUserId all derive the name here, so they agree on it: uid 7
     * gives RECORD_LIST_INFO_7.
     */
    private static String generateTableName(long uid) {
        return TABLE_NAME_PREFFIX + uid;
    }

    public long getUserId() {
        return uid;
    }

    public void setUserId(long uid) {
        this.uid = uid;
        final String tableName = generateTableName(uid);
        // Set before the existence check, so that getTablename(), which updateUnread, updateNick
        // and updateFace use, names this user's table.
        config.setTablename(tableName);
        // A missing DB_TABLE_INFO row is taken to mean the table is absent, so createTable runs;
        // its IF NOT EXISTS covers a table that exists without a registry row.
        DbTableInfo info = DaoManager.ins().getTableInfoDao().load(tableName);
        if (info == null) {// 不存在 创建
            createTable(getDatabase(), uid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecordListInfo entity) {
        // Clearing the bindings first means each null field that is skipped below (msg, name,
        // face, extras) is written as NULL rather than as a value bound for an earlier entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());

        String msg = entity.getMsg();
        if (msg != null) {
            stmt.bindString(2, msg);
        }
        stmt.bindLong(3, entity.getTime());
        stmt.bindLong(4, entity.getRecordTime());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        stmt.bindLong(6, entity.getUnRead());

        String face = entity.getFace();
        if (face != null) {
            stmt.bindString(7, face);
        }

        RecordListInfo.Extras extras = entity.getExtras();
        if (extras != null) {
            // Extras go into column 8 as the converter's string form only when present; a null
            // Extras leaves the column NULL.
            stmt.bindString(8, extrasConverter.convertToDatabaseValue(extras));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecordListInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());

        String msg = entity.getMsg();
        if (msg != null) {
            stmt.bindString(2, msg);
        }
        stmt.bindLong(3, entity.getTime());
        stmt.bindLong(4, entity.getRecordTime());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        stmt.bindLong(6, entity.getUnRead());

        String face = entity.getFace();
        if (face != null) {
            stmt.bindString(7, face);
        }

        RecordListInfo.Extras extras = entity.getExtras();
        if (extras != null) {
            stmt.bindString(8, extrasConverter.convertToDatabaseValue(extras));
        }
    }

    @Override
    protected final Long updateKeyAfterInsert(RecordListInfo entity, long rowId) {
        // The uid column is the key, so the rowId from the insert is not used; the int uid is
        // widened to the Long key type.
        return (long)entity.getUid();
    }

    @Override
    public Long getKey(RecordListInfo entity) {
        if(entity != null) {
            return (long)entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecordListInfo entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // UID is declared NOT NULL, so the key is read without a null check and widened to Long.
        return (long)cursor.getInt(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public RecordListInfo readEntity(Cursor cursor, int offset) {
        // A NULL EXTRAS column stays null instead of being passed to the converter; any other text
        // is turned back into an Extras object.
        RecordListInfo entity = new RecordListInfo( //
                (int)cursor.getInt(offset + 0), // uid
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // msg
                cursor.getLong(offset + 2), // time
                cursor.getLong(offset + 3), // recordTime
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
                cursor.getInt(offset + 5), // unRead
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // face
                cursor.isNull(offset + 7) ? null : extrasConverter.convertToEntityProperty(cursor.getString(offset + 7)) // extras
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RecordListInfo entity, int offset) {
        entity.setUid((int)cursor.getInt(offset + 0));
        entity.setMsg(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
        entity.setRecordTime(cursor.getLong(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUnRead(cursor.getInt(offset + 5));
        entity.setFace(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setExtras(cursor.isNull(offset + 7) ? null : extrasConverter.convertToEntityProperty(cursor.getString(offset + 7)));
    }

    public void updateUnread(int uid, int count) {
        // The statement is UPDATE on the current user's table SET UN_READ=? WHERE UID=?, so count
        // is bound first and uid second; if no row has that uid, nothing changes.
        String sql =  SqlUtils.createSqlUpdate(getTablename(), new String[]{RecordListInfoDao.Properties.UnRead.columnName}, new String[]{RecordListInfoDao.Properties.Uid.columnName});
        db.execSQL(sql, new Object[]{count, uid});
    }

    public void updateNick(int uid, String nick) {
        // Same pattern as updateUnread, but it sets the NAME column for the row with this uid.
        String sql =  SqlUtils.createSqlUpdate(getTablename(), new String[]{RecordListInfoDao.Properties.Name.columnName}, new String[]{RecordListInfoDao.Properties.Uid.columnName});
        db.execSQL(sql, new Object[]{nick, uid});
    }

    public void updateFace(int uid, String face) {
        // Sets FACE for one uid in the current user's table, binding the value first and the uid
        // second.
        String sql =  SqlUtils.createSqlUpdate(getTablename(), new String[]{RecordListInfoDao.Properties.Face.columnName}, new String[]{RecordListInfoDao.Properties.Uid.columnName});
        db.execSQL(sql, new Object[]{face, uid});
    }
}

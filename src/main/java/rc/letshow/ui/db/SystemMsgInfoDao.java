/*
 * The greenDAO DAO of SystemMsgInfo: the
 * per-user tables "SYSTEM_MSG_INFO_<uid>" of system notices, keyed by the server's notice id and
 * made on first use like SessionInfoDao's.
 */
package rc.letshow.ui.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import rc.letshow.ui.im.model.SystemMsgInfo;

public class SystemMsgInfoDao extends UserTableDao<SystemMsgInfo, Long> {

    /**
     * The table name is this prefix plus the user id, e.g. uid 7 gives "SYSTEM_MSG_INFO_7".
     */
    public final static String TABLE_NAME_PREFIX = "SYSTEM_MSG_INFO_";

    /**
     * Recorded by setUserId; the DAO's table is switched through config.
     */
    private long userId;

    public static class Properties {
        /**
         * The ordinals match the column order in createTable and the offsets read in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsNeedToken = new Property(1, int.class, "isNeedToken", false, "IS_NEED_TOKEN");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property Record_time = new Property(4, String.class, "record_time", false, "RECORD_TIME");
        public final static Property Icon = new Property(5, String.class, "icon", false, "ICON");
        public final static Property Detail_url = new Property(6, String.class, "detail_url", false, "DETAIL_URL");
    }

    public SystemMsgInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table of user uid and registers it. */
    public static void createTable(Database db, long uid) {
        String tableName = TABLE_NAME_PREFIX + uid;
        // "_id" INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert without an id gets one,
        // which updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"IS_NEED_TOKEN\" INTEGER NOT NULL ," + // 1: isNeedToken
                "\"TITLE\" TEXT," + // 2: title
                "\"TEXT\" TEXT," + // 3: text
                "\"RECORD_TIME\" TEXT," + // 4: record_time
                "\"ICON\" TEXT," + // 5: icon
                "\"DETAIL_URL\" TEXT);"); // 6: detail_url
        // Registering the table lets setUserId skip creating it on the next switch to this user.
        DaoManager.ins().newTableInfo(tableName);
    }

    public long getUserId() {
        return userId;
    }

    /** Points this DAO at the table of user uid; the table is made when the registry lacks it. */
    public void setUserId(long uid) {
        userId = uid;
        String tableName = TABLE_NAME_PREFIX + uid;
        // config is this DAO itself, so the switch affects every later statement and drops
        // entities cached from the previous user's table.
        config.setTablename(tableName);
        // Only the registry is checked; a missing row leads to CREATE TABLE IF NOT EXISTS plus a
        // new registry row.
        if (DaoManager.ins().getTableInfoDao().load(tableName) == null) {
            createTable(getDatabase(), uid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SystemMsgInfo entity) {
        stmt.clearBindings();
        // A null id leaves parameter 1 unbound (NULL), so SQLite assigns the rowid.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        // Always bound, since the value is a primitive and the column is NOT NULL.
        stmt.bindLong(2, entity.getIsNeedToken());
        // Array order follows columns 3 to 7, so texts[i] binds to parameter i + 3; e.g.
        // record_time at index 2 binds to 5.
        String[] texts = {entity.getTitle(), entity.getText(), entity.getRecord_time(), entity.getIcon(),
                entity.getDetail_url()};
        for (int i = 0; i < texts.length; i++) {
            // Null texts stay unbound and are stored as NULL thanks to clearBindings.
            if (texts[i] != null) {
                stmt.bindString(i + 3, texts[i]);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SystemMsgInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final Long updateKeyAfterInsert(SystemMsgInfo entity, long rowId) {
        // The rowid is written back so the entity can be updated or deleted after insert; when the
        // server's id was bound, the rowid equals it, and a null id given rowid 17 becomes 17.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SystemMsgInfo entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    public boolean hasKey(SystemMsgInfo entity) {
        // Entities with no id yet count as keyless, e.g. before their first insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public SystemMsgInfo readEntity(Cursor cursor, int offset) {
        // A blank entity is filled by the other readEntity, so both paths share one column
        // mapping.
        SystemMsgInfo entity = new SystemMsgInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SystemMsgInfo entity, int offset) {
        entity.setId(readKey(cursor, offset));
        // The column is NOT NULL, so no null check is made here.
        entity.setIsNeedToken(cursor.getInt(offset + 1));
        entity.setTitle(text(cursor, offset + 2));
        entity.setText(text(cursor, offset + 3));
        entity.setRecord_time(text(cursor, offset + 4));
        entity.setIcon(text(cursor, offset + 5));
        entity.setDetail_url(text(cursor, offset + 6));
    }

    /**
     * Maps SQL NULL to null instead of calling getString on it.
     */
    private static String text(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }
}

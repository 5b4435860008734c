/*
 * Stores the chat messages of one conversation, where each pair of local user and other party gets
 * its own table named CHAT_INFO_<userId>_<otherUid>. A DAO instance is pointed at a conversation
 * by calling setUserUid and then setOtherUid, which changes the table name in the DAO config and
 * creates the table on first use. Created and dropped tables are recorded through DaoManager's
 * table-info records, and that record, not SQLite's own catalog, decides whether setOtherUid
 * creates a table. Rows have an autoincrement _id key, and the message body and extras are stored
 * as text through two converters.
 */
package rc.letshow.ui.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import rc.letshow.ui.im.model.ChatInfo;

/**
 * DAO for the per-conversation tables "CHAT_INFO_&lt;userId&gt;_&lt;otherUid&gt;".
*/
public class ChatInfoDao extends UserTableDao<ChatInfo, Long> {

    /**
     * Prefix of every conversation table name; generateTableName appends "<userId>_<otherUid>".
     */
    public static final String TABLE_NAME_PREFFIX = "CHAT_INFO_";
    /**
     * Properties of entity ChatInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * _id is a nullable Long so a new message can be inserted without a key and receive one
         * from SQLite.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property MsgId = new Property(1, long.class, "msgId", false, "MSG_ID");
        public final static Property MsgSeq = new Property(2, long.class, "msgSeq", false, "MSG_SEQ");
        public final static Property Uid = new Property(3, int.class, "uid", false, "UID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Type = new Property(5, int.class, "type", false, "TYPE");
        public final static Property TimeMillis = new Property(6, long.class, "timeMillis", false, "TIME_MILLIS");
        /**
         * Stored as INTEGER 1 or 0; see bindValues and readEntity.
         */
        public final static Property IsShowTime = new Property(7, boolean.class, "isShowTime", false, "IS_SHOW_TIME");
        public final static Property Status = new Property(8, int.class, "status", false, "STATUS");
        public final static Property Msg = new Property(9, String.class, "msg", false, "MSG");
        public final static Property Extras = new Property(10, String.class, "extras", false, "EXTRAS");
    }

    /**
     * Serialize ChatMsg and Extras to the MSG and EXTRAS text columns and back; both the bind and
     * read paths use them.
     */
    private final ChatInfo.MsgConverter msgConverter = new ChatInfo.MsgConverter();
    private final ChatInfo.ExtrasConverter extrasConverter = new ChatInfo.ExtrasConverter();

    public ChatInfoDao(DaoConfig config) {
        super(config);
    }
    
    public ChatInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    /**
     * Local user's uid, 0 until setUserUid is called; setOtherUid builds the table name from it,
     * so it must be set first.
     */
    private long userId;

    /** Creates the underlying database table. */
    public static void createTable(Database db, long myUid, long otherUid) {
        // Example: myUid 1001 and otherUid 2002 give CHAT_INFO_1001_2002.
        String tableName = generateTableName(myUid, otherUid);
        // Always IF NOT EXISTS, so calling this for a conversation whose table exists leaves the
        // table untouched.
        String constraint = "IF NOT EXISTS";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(constraint).append("\"").append(tableName).append("\" (");
        // AUTOINCREMENT means SQLite does not reuse an _id within this table, even one from a
        // deleted row.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: _id
        builder.append("\"MSG_ID\" INTEGER NOT NULL ,"); // 1: msgId
        builder.append("\"MSG_SEQ\" INTEGER NOT NULL ,"); // 2: msgSeq
        builder.append("\"UID\" INTEGER NOT NULL ,"); // 3: uid
        builder.append("\"NAME\" TEXT,"); // 4: name
        builder.append("\"TYPE\" INTEGER NOT NULL ,"); // 5: type
        builder.append("\"TIME_MILLIS\" INTEGER NOT NULL ,"); // 6: timeMillis
        builder.append("\"IS_SHOW_TIME\" INTEGER NOT NULL ,"); // 7: isShowTime
        builder.append("\"STATUS\" INTEGER NOT NULL ,"); // 8: status
        builder.append("\"MSG\" TEXT,"); // 9: msg
        builder.append("\"EXTRAS\" TEXT);"); // 10: extras
        db.execSQL(builder.toString());
        // Records the table in the table-info records; newTableInfo inserts only when no record
        // exists, so repeated calls add nothing.
        DaoManager.ins().newTableInfo(tableName);
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, long myUid, long otherUid) {
        String tableName = generateTableName(myUid, otherUid);
        // Drops with IF EXISTS and removes the matching table-info record, so a later setOtherUid
        // for the same pair creates the table again.
        String sql = "DROP TABLE IF EXISTS" + " \"" + tableName + "\"";
        db.execSQL(sql);
        DaoManager.ins().removeTableInfo(tableName);
    }

    public void setUserUid(long uid) {
        this.userId = uid;
    }

    public long getUserId() {
        return this.userId;
    }

    private static String generateTableName(long userId, long uid) {
        // Argument order matters: (1001, 2002) and (2002, 1001) name different tables.
        return TABLE_NAME_PREFFIX + userId + "_" + uid;
    }

    public void setOtherUid(long otherUid) {
        // Uses the userId set earlier; before setUserUid is called it builds
        // CHAT_INFO_0_<otherUid>.
        String tableName = generateTableName(userId, otherUid);
        // Switches the table name held in this DAO's config to the conversation's table.
        this.config.setTablename(tableName);
        // Creation is decided by the table-info record: a table that exists without a record still
        // reaches createTable, whose IF NOT EXISTS keeps the table and which then records it.
        if (DaoManager.ins().getTableInfoDao().load(tableName) == null) {
            createTable(getDatabase(), this.userId, otherUid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatInfo entity) {
        // Clearing first makes a null _id, name, msg or extras stay NULL rather than take the
        // previous message's value; a NULL _id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getMsgId());
        stmt.bindLong(3, entity.getMsgSeq());
        stmt.bindLong(4, entity.getUid());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        stmt.bindLong(6, entity.getType());
        stmt.bindLong(7, entity.getTimeMillis());
        // Booleans are written as 1 or 0; readEntity treats any nonzero value as true.
        stmt.bindLong(8, entity.getIsShowTime() ? 1L: 0L);
        stmt.bindLong(9, entity.getStatus());
 
        ChatInfo.ChatMsg msg = entity.getMsg();
        if (msg != null) {
            // A null msg leaves MSG NULL, which reads back as null without calling the converter.
            stmt.bindString(10, msgConverter.convertToDatabaseValue(msg));
        }
 
        ChatInfo.Extras extras = entity.getExtras();
        if (extras != null) {
            stmt.bindString(11, extrasConverter.convertToDatabaseValue(extras));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatInfo entity) {
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getMsgId());
        stmt.bindLong(3, entity.getMsgSeq());
        stmt.bindLong(4, entity.getUid());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        stmt.bindLong(6, entity.getType());
        stmt.bindLong(7, entity.getTimeMillis());
        stmt.bindLong(8, entity.getIsShowTime() ? 1L: 0L);
        stmt.bindLong(9, entity.getStatus());
 
        ChatInfo.ChatMsg msg = entity.getMsg();
        if (msg != null) {
            stmt.bindString(10, msgConverter.convertToDatabaseValue(msg));
        }
 
        ChatInfo.Extras extras = entity.getExtras();
        if (extras != null) {
            stmt.bindString(11, extrasConverter.convertToDatabaseValue(extras));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is the first column here, and a NULL key comes back as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatInfo readEntity(Cursor cursor, int offset) {
        // Offsets follow the column order of createTable; the converters run only on non-NULL
        // text.
        ChatInfo entity = new ChatInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getLong(offset + 1), // msgId
            cursor.getLong(offset + 2), // msgSeq
            cursor.getInt(offset + 3), // uid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.getInt(offset + 5), // type
            cursor.getLong(offset + 6), // timeMillis
            cursor.getShort(offset + 7) != 0, // isShowTime
            cursor.getInt(offset + 8), // status
            cursor.isNull(offset + 9) ? null : msgConverter.convertToEntityProperty(cursor.getString(offset + 9)), // msg
            cursor.isNull(offset + 10) ? null : extrasConverter.convertToEntityProperty(cursor.getString(offset + 10)) // extras
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatInfo entity, int offset) {
        // Fills an existing instance in place with the same offsets and null handling.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMsgId(cursor.getLong(offset + 1));
        entity.setMsgSeq(cursor.getLong(offset + 2));
        entity.setUid(cursor.getInt(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.getInt(offset + 5));
        entity.setTimeMillis(cursor.getLong(offset + 6));
        entity.setIsShowTime(cursor.getShort(offset + 7) != 0);
        entity.setStatus(cursor.getInt(offset + 8));
        entity.setMsg(cursor.isNull(offset + 9) ? null : msgConverter.convertToEntityProperty(cursor.getString(offset + 9)));
        entity.setExtras(cursor.isNull(offset + 10) ? null : extrasConverter.convertToEntityProperty(cursor.getString(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ChatInfo entity, long rowId) {
        // Stores the key SQLite assigned so the entity can later be updated or deleted by _id.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatInfo entity) {
        // Returns null for a null entity and for a message not yet inserted.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ChatInfo entity) {
        // Calls get_id directly, so the entity passed in must not be null.
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

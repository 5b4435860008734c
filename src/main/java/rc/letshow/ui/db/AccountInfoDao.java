/*
 * Maps AccountInfo objects to rows of the single ACCOUNT_INFO table through greenDAO, with the uid
 * itself as the row key. Writes go through the two bindValues methods, which fill statement
 * parameters in the same column order that createTable declares and Properties numbers. Reads go
 * through readEntity and readKey, using cursor offsets in that same order. The PhoneRegion field
 * is stored as text through one shared converter, and two extra methods change selected columns of
 * an existing row by uid without loading the entity first.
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

import rc.letshow.ui.model.AccountInfo;
import rc.letshow.ui.model.PhoneRegion;

/**
 * DAO for table "ACCOUNT_INFO".
*/
public class AccountInfoDao extends AbstractDao<AccountInfo, Long> {

    /**
     * Used by the partial updates at the end; createTable and dropTable spell the same name as a
     * literal, so a rename must touch both.
     */
    public static final String TABLENAME = "ACCOUNT_INFO";

    /**
     * Properties of entity AccountInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column position: it equals the cursor offset
         * used in readEntity and is one less than the bind index in bindValues, so reordering here
         * means reordering all of them.
         */
        public final static Property Type = new Property(0, int.class, "type", false, "TYPE");
        /**
         * Uid is the primary key and maps to "_id", which is the second column, not the first.
         */
        public final static Property Uid = new Property(1, long.class, "uid", true, "_id");
        public final static Property Account = new Property(2, String.class, "account", false, "ACCOUNT");
        public final static Property Face = new Property(3, String.class, "face", false, "FACE");
        public final static Property Nick = new Property(4, String.class, "nick", false, "NICK");
        public final static Property RecordTime = new Property(5, long.class, "recordTime", false, "RECORD_TIME");
        public final static Property Region = new Property(6, String.class, "region", false, "REGION");
        public final static Property Password = new Property(7, String.class, "password", false, "PASSWORD");
    }

    /**
     * Turns a PhoneRegion into the REGION text and back; bindValues, readEntity and updatePhone
     * all go through it, so they share one format.
     */
    private final AccountInfo.Converter regionConverter = new AccountInfo.Converter();


    public AccountInfoDao(DaoConfig config) {
        super(config);
    }

    public AccountInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "ACCOUNT_INFO"
        // (...), which leaves an existing table as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(constraint).append("\"ACCOUNT_INFO\" (");
        builder.append("\"TYPE\" INTEGER NOT NULL ,"); // 0: type
        // As an INTEGER PRIMARY KEY, "_id" is SQLite's rowid, so the stored uid and the row id are
        // the same number.
        builder.append("\"_id\" INTEGER PRIMARY KEY NOT NULL ,"); // 1: uid
        // COLLATE NOCASE makes comparisons and lookups on ACCOUNT ignore ASCII letter case.
        builder.append("\"ACCOUNT\" TEXT COLLATE NOCASE,"); // 2: account
        builder.append("\"FACE\" TEXT,"); // 3: face
        builder.append("\"NICK\" TEXT,"); // 4: nick
        builder.append("\"RECORD_TIME\" INTEGER NOT NULL ,"); // 5: recordTime
        builder.append("\"REGION\" TEXT,"); // 6: region
        builder.append("\"PASSWORD\" TEXT);"); // 7: password
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AccountInfo entity) {
        // Statements are reused and null fields are simply left unbound, so clearing first makes
        // each skipped parameter NULL instead of a value left from the previous entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getType());
        // The uid is bound on every write, even when it is zero or negative, so an insert stores
        // the caller's uid rather than letting SQLite pick one.
        stmt.bindLong(2, entity.getUid());
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        String face = entity.getFace();
        if (face != null) {
            stmt.bindString(4, face);
        }
 
        String nick = entity.getNick();
        if (nick != null) {
            stmt.bindString(5, nick);
        }
        stmt.bindLong(6, entity.getRecordTime());
 
        PhoneRegion region = entity.getRegion();
        if (region != null) {
            // A null region leaves REGION NULL, and readEntity maps NULL back to null without
            // calling the converter.
            stmt.bindString(7, regionConverter.convertToDatabaseValue(region));
        }
 
        String password = entity.password;
        if (password != null) {
            stmt.bindString(8, password);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AccountInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getType());
        stmt.bindLong(2, entity.getUid());
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        String face = entity.getFace();
        if (face != null) {
            stmt.bindString(4, face);
        }
 
        String nick = entity.getNick();
        if (nick != null) {
            stmt.bindString(5, nick);
        }
        stmt.bindLong(6, entity.getRecordTime());
 
        PhoneRegion region = entity.getRegion();
        if (region != null) {
            stmt.bindString(7, regionConverter.convertToDatabaseValue(region));
        }
 
        String password = entity.password;
        if (password != null) {
            stmt.bindString(8, password);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset + 1 because the key column "_id" comes after TYPE.
        return cursor.getLong(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public AccountInfo readEntity(Cursor cursor, int offset) {
        // Argument order must match the AccountInfo constructor; the REGION column is tested with
        // isNull first so the converter is never handed a NULL.
        AccountInfo entity = new AccountInfo( //
            cursor.getInt(offset + 0), // type
            cursor.getLong(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // account
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // face
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nick
            cursor.getLong(offset + 5), // recordTime
            cursor.isNull(offset + 6) ? null : regionConverter.convertToEntityProperty(cursor.getString(offset + 6)), // region
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // password
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AccountInfo entity, int offset) {
        // Refills an existing instance in place, using the same offsets and null handling as the
        // constructing overload.
        entity.setType(cursor.getInt(offset + 0));
        entity.setUid(cursor.getLong(offset + 1));
        entity.setAccount(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFace(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNick(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRecordTime(cursor.getLong(offset + 5));
        entity.setRegion(cursor.isNull(offset + 6) ? null : regionConverter.convertToEntityProperty(cursor.getString(offset + 6)));
        entity.setPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(AccountInfo entity, long rowId) {
        // Because "_id" is the rowid, the rowId SQLite reports is the uid that was bound, so
        // writing it back keeps the entity and its row in step.
        entity.setUid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AccountInfo entity) {
        // a uid of zero or less counts as no key
        if(entity != null && entity.getUid() > 0L) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(AccountInfo entity) {
        return getKey(entity) != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    public void updateFace(long uid, String nick, String face) {
        // createSqlUpdate yields an UPDATE of NICK and FACE with a WHERE on _id, so the argument
        // array must list nick, face, uid in that order; it writes both columns, and a uid with no
        // row changes nothing.
        final String sql = SqlUtils.createSqlUpdate(TABLENAME, new String[]{Properties.Nick.columnName, Properties.Face.columnName}, new String[]{Properties.Uid.columnName});
        // Being a direct SQL write, it does not change any AccountInfo instances already loaded in
        // memory.
        db.execSQL(sql, new Object[]{nick, face, uid});
    }
    public void updatePhone(long uid, String account, PhoneRegion region) {
        // Same pattern for ACCOUNT and REGION; the region goes through the shared converter so the
        // stored text matches what bindValues writes.
        final String sql = SqlUtils.createSqlUpdate(TABLENAME, new String[]{Properties.Account.columnName, Properties.Region.columnName}, new String[]{Properties.Uid.columnName});
        db.execSQL(sql, new Object[]{account, regionConverter.convertToDatabaseValue(region), uid});
    }
    
}

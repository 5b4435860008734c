/*
 * Maps DbTableInfo entities to the DB_TABLE_INFO table, which holds one row per table name with a
 * creation time and a record count, keyed by the text table name. greenDAO's AbstractDao drives
 * the mapping, calling bindValues for writes and readEntity or readKey for reads in the column
 * order fixed by Properties and createTable. dropTable drops every table named in the registry
 * before dropping the registry itself, and updateCount rewrites one row's count in place.
 */
package rc.letshow.ui.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

/**
 * DAO for table "DB_TABLE_INFO".
 */
public class DbTableInfoDao extends AbstractDao<DbTableInfo, String> {

    public static final String TABLENAME = "DB_TABLE_INFO";

    /**
     * Properties of entity DbTableInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is its column index, so it must match the column order in
         * createTable and the offsets read in readEntity; TableName is the only primary key.
         */
        public final static Property TableName = new Property(0, String.class, "tableName", true, "TABLE_NAME");
        public final static Property CreateTime = new Property(1, String.class, "createTime", false, "CREATE_TIME");
        public final static Property RecordCount = new Property(2, int.class, "recordCount", false, "RECORD_COUNT");
    }


    public DbTableInfoDao(DaoConfig config) {
        super(config);
    }

    public DbTableInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB_TABLE_INFO\" (" + //
                "\"TABLE_NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: tableName
                "\"CREATE_TIME\" TEXT," + // 1: createTime
                "\"RECORD_COUNT\" INTEGER NOT NULL );"); // 2: recordCount
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // The registry has to be read before it is dropped, and a SELECT on a missing table would
        // fail, so with ifExists an absent table ends the method early.
        if (ifExists) {
            Cursor check = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{TABLENAME});
            boolean exists = check.moveToFirst();
            check.close();
            if (!exists) {
                return;
            }
        }
        // 删除dbtbale_info 所有引用的表
        Cursor cursor = db.rawQuery(SqlUtils.createSqlSelect(TABLENAME, "T", new String[]{DbTableInfoDao.Properties.TableName.columnName}, false), null);
        List<String> list = new ArrayList<String>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            }while (cursor.moveToNext());
        }
        cursor.close();

        String sql = "DROP TABLE IF EXISTS ";
        // Each listed table is dropped with IF EXISTS, so a name whose table is already gone is
        // skipped without error; the quotes keep a name such as RECORD_LIST_INFO_42 as one
        // identifier.
        for (String tableName : list) {
            db.execSQL(sql + "\""+tableName +"\"");
        }

        // The registry goes last, after the tables it names, because its rows were needed to build
        // the list above.
        String sql2 = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_TABLE_INFO\"";
        db.execSQL(sql2);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DbTableInfo entity) {
        // Clearing first matters because null strings are left unbound and are then written as
        // NULL rather than a value bound for an earlier entity.
        stmt.clearBindings();

        String tableName = entity.getTableName();
        if (tableName != null) {
            stmt.bindString(1, tableName);
        }

        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(2, createTime);
        }
        stmt.bindLong(3, entity.getRecordCount());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbTableInfo entity) {
        stmt.clearBindings();

        String tableName = entity.getTableName();
        if (tableName != null) {
            stmt.bindString(1, tableName);
        }

        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(2, createTime);
        }
        stmt.bindLong(3, entity.getRecordCount());
    }

    @Override
    protected final String updateKeyAfterInsert(DbTableInfo entity, long rowId) {
        // The key is the text table name, so the SQLite rowId is ignored and the entity's own name
        // is returned.
        return entity.getTableName();
    }

    @Override
    public String getKey(DbTableInfo entity) {
        if (entity != null) {
            return entity.getTableName();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DbTableInfo entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DbTableInfo readEntity(Cursor cursor, int offset) {
        DbTableInfo entity = new DbTableInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // tableName
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // createTime
                cursor.getInt(offset + 2) // recordCount
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbTableInfo entity, int offset) {
        entity.setTableName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCreateTime(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRecordCount(cursor.getInt(offset + 2));
    }

    public void updateCount(String tableName, int recordCount) {
        // createSqlUpdate builds an UPDATE that sets RECORD_COUNT=? where TABLE_NAME=?, so the
        // arguments go in that order, count first and name second; a name with no row updates
        // nothing.
        String sql = SqlUtils.createSqlUpdate(TABLENAME, new String[]{DbTableInfoDao.Properties.RecordCount.columnName}, new String[]{DbTableInfoDao.Properties.TableName.columnName});
        db.execSQL(sql, new Object[]{recordCount, tableName});
    }
}

/*
 * The patched greenDAO that the app's per-user DAOs were written against (greenDAO
 * 3.2.2 fixes a DAO's table when its DaoConfig is made and has no DaoConfig.setTablename,
 * AbstractDao.getConfig() or isTableExist()): the base of the DAOs whose table is picked at run
 * time, one a user or a conversation.
 */
package rc.letshow.ui.db;

import android.database.Cursor;

import java.lang.reflect.Field;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.TableStatements;

public abstract class UserTableDao<T, K> extends AbstractDao<T, K> {

    /** DaoConfig reads it: no table until the subclass names one. */
    public static final String TABLENAME = null;

    /**
     * Hides AbstractDao's config from the subclasses, so that their config.setTablename(name)
     * retargets this DAO.
     */
    protected final UserTableDao<T, K> config = this;

    /**
     * Until setTablename is called, the table is whatever DaoConfig was given, which is none for
     * subclasses that keep TABLENAME null.
     */
    public UserTableDao(DaoConfig config) {
        super(config);
    }

    public UserTableDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Returns the real DaoConfig, because inside the subclasses the name config refers to this
     * DAO.
     */
    public DaoConfig getConfig() {
        return super.config;
    }

    /**
     * Sends every later statement and query of this DAO to the table tablename, and drops the
     * entities cached from the previous one.
     */
    public void setTablename(String tablename) {
        // The new statements reuse the existing columns and primary key, so only the table name
        // changes; all entities of one DAO share one schema.
        TableStatements statements = new TableStatements(db, tablename, super.config.allColumns,
                super.config.pkColumns);
        set(DaoConfig.class, super.config, "tablename", tablename);
        set(DaoConfig.class, super.config, "statements", statements);
        set(AbstractDao.class, this, "statements", statements);
        // Clearing the cache stops an entity loaded from the previous table being returned for the
        // same key in the new one, e.g. key "k" in KEY_VALUE_INFO_1 and KEY_VALUE_INFO_2.
        super.config.clearIdentityScope();
    }

    /**
     * Writes a declared field through reflection; a missing or inaccessible field surfaces as a
     * DaoException carrying the field name.
     */
    private static void set(Class<?> owner, Object target, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            // Needed because the greenDAO fields written here are not public.
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new DaoException("Could not set " + name, e);
        }
    }

    /** Whether the database holds this DAO's current table. */
    public boolean isTableExist() {
        // No table has been named yet, so none can exist.
        if (getTablename() == null) {
            return false;
        }
        // The name is passed as a bound parameter; only rows of type table count, not views or
        // indexes.
        Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{getTablename()});
        try {
            // True exactly when sqlite_master returned a row.
            return cursor.moveToFirst();
        } finally {
            // Closed in finally so the cursor is released even if moveToFirst throws.
            cursor.close();
        }
    }
}

/*
 * Opens the SQLite file that holds the area and news tables. onCreate builds both tables, and any
 * version upgrade throws away every stored row, rebuilds the schema and queues a SaveAreaInfoTask
 * through TaskManager.
 */
package rc.letshow.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rc.letshow.common.task.TaskManager;
import rc.letshow.task.SaveAreaInfoTask;

public class RcDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rc_database.db";

    /**
     * Raising this number makes the framework call onUpgrade on existing installs, which wipes
     * both tables.
     */
    private static final int DATABASE_VERSION = 3;

    public RcDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE area ( _id INTEGER PRIMARY KEY AUTOINCREMENT, area_id TEXT, area_name TEXT )");
        db.execSQL("CREATE TABLE news ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "news_id INTEGER, time NUMERIC, start_time NUMERIC, end_time NUMERIC, type INTEGER default 0, json TEXT, read INTEGER default 0," +
                "dirty INTEGER default 0, uid INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgrade(db, oldVersion, newVersion);
    }

    private final void dropTablesAndCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS area");
        db.execSQL("DROP TABLE IF EXISTS news");
        onCreate(db);
        TaskManager.getInstance().addTask(new SaveAreaInfoTask());
    }

    /**
     * The switch has only a default branch, so every old and new version pair takes the same
     * drop-and-recreate path and no rows are migrated.
     */
    private void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (newVersion) {
            default:
                dropTablesAndCreate(db);
        }
    }

}

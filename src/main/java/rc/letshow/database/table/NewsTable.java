/*
 * Holds the table name, column names and SQL strings for the news table, in which each row keeps
 * time fields, a type, a JSON body, read and dirty flags and a uid. The create, insert and where
 * strings share the column constants, and each where string takes one bound value.
 */
package rc.letshow.database.table;

public interface NewsTable {
	public static final String TABLE_NAME = "news";
	public static final String ID = "_id";
	public static final String TIME = "time";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String TYPE = "type";
	public static final String JSON  = "json";
	public static final String READ = "read";
	public static final String DIRTY = "dirty";
	public static final String UID = "uid";
	public static final String NEWS_ID = "news_id";
	
	public static final String[] ALL_COLUMNS = { ID, TIME, START_TIME, END_TIME, TYPE, JSON, READ, DIRTY, UID};
	
	public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
		+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ NEWS_ID + " INTEGER, "
		+ TIME + " NUMERIC, "
		+ START_TIME + " NUMERIC, "
		+ END_TIME + " NUMERIC, "
		+ TYPE + " INTEGER default 0, "
		+ JSON + " TEXT, "
		+ READ + " INTEGER default 0,"
		+ DIRTY + " INTEGER default 0, "
		+ UID + " INTEGER)";
	
	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	/**
	 * Unlike the area insert, this one binds _id explicitly; the nine placeholders follow
	 * ALL_COLUMNS order, and news_id is not among them.
	 */
	public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " ( "
	+ ID + ", "
	+ TIME + ", "
	+ START_TIME + ", "
	+ END_TIME + ", "
	+ TYPE + ", "
	+ JSON + ", "
	+ READ + ", "
	+ DIRTY + ", "
	+ UID + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	public static final String WHERE_ID_EQUALS = ID + "=?";
	/**
	 * READ and DIRTY are INTEGER columns defaulting to 0, so rows inserted without a value for
	 * them match a bound 0.
	 */
	public static final String WHERE_READ_EQUALS = READ + "=?";
	public static final String WHERE_DIRTY_EQUALS = DIRTY + "=?";
}

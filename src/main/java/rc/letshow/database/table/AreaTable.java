/*
 * Holds the table name, column names and SQL strings for the area table, which maps an area_id to
 * an area_name. The create, insert and where strings are all built from the same column constants,
 * so renaming a constant changes every statement at once.
 */
package rc.letshow.database.table;

/**
 * 区域配置表
 */
public interface AreaTable 
{
    public static final String TABLE_NAME = "area";
    
    public static final String _ID = "_id";
    public static final String AREA_ID = "area_id";
    public static final String AREA_NAME = "area_name";
    
    public static final String[] ALL_COLUMNS = { _ID, AREA_ID, AREA_NAME };
    
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AREA_ID + " TEXT, "
            + AREA_NAME + " TEXT )";
    
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    
    /**
     * _id is left out so SQLite assigns it through AUTOINCREMENT; the two placeholders bind
     * area_id first, then area_name.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " ( "
            + AREA_ID + ", "
            + AREA_NAME + " ) VALUES ( ?, ? )";
    
    public static final String WHERE_ID_EQUALS = _ID + "=?";
    public static final String WHERE_AREA_ID_EQUALS = AREA_ID + "=?";
}

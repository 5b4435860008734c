/*
 * The table-registry entity: one row of
 * DB_TABLE_INFO (DbTableInfoDao), a per-user table's name, when it was made and its row count.
 */
package rc.letshow.ui.db;

public class DbTableInfo {
    /**
     * The registry's key: the per-user DAOs load a row by this name to decide whether the table
     * still needs creating.
     */
    private String tableName;
    /**
     * Kept as text; its format is whatever the code writing the row puts there.
     */
    private String createTime;
    private int recordCount;

    public DbTableInfo() {
    }

    /**
     * Fills all three columns at once.
     */
    public DbTableInfo(String tableName, String createTime, int recordCount) {
        this.tableName = tableName;
        this.createTime = createTime;
        this.recordCount = recordCount;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}

/*
 * Holds one row of the area table and copies each value set through a setter into a ContentValues,
 * so getContentValues can go straight to an insert or update. The cursor constructors and
 * listFromCursor build instances from query results.
 */
package rc.letshow.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Area {

    private String mAreaId;

    private String mAreaName;

    private ContentValues mValues = new ContentValues();

    private long mRowId;

    public Area() {
    }

    public Area(Cursor cursor) {
        this(cursor, false);
    }

    /**
     * With isJoin the columns are read with an area_ prefix, such as area__id and area_area_id,
     * for cursors whose columns carry that prefix.
     */
    public Area(Cursor cursor, boolean isJoin) {
        String fix = "";
        if (isJoin) {
            fix = "area_";
        }
        setRowId(cursor.getLong(cursor.getColumnIndex(fix + "_id")));
        setAreaId(cursor.getString(cursor.getColumnIndex(fix + "area_id")));
        setAreaName(cursor.getString(cursor.getColumnIndex(fix + "area_name")));
    }

    public ContentValues getContentValues() {
        return mValues;
    }

    public Long getRowId() {
        return mRowId;
    }

    public void setRowId(long rowId) {
        this.mRowId = rowId;
        mValues.put("_id", rowId);
    }

    public void setAreaId(String areaId) {
        this.mAreaId = areaId;
        mValues.put("area_id", areaId);
    }

    public String getAreaId() {
        return mAreaId;
    }

    public void setAreaName(String areaName) {
        this.mAreaName = areaName;
        mValues.put("area_name", areaName);
    }

    public String getAreaName() {
        return mAreaName;
    }

    /**
     * Returns an empty list for a null or empty cursor; the cursor is left past the last row and
     * is not closed here.
     */
    public static List<Area> listFromCursor(Cursor cursor) {
        List<Area> result = new ArrayList<Area>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.add(new Area(cursor));
            } while (cursor.moveToNext());
        }
        return result;
    }
}

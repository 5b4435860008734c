/*
 * Represents one row of the news table, built from query cursors and writable to a Parcel.
 * fromCursor keeps a static cache keyed by _id, so a row read twice yields the same object, with
 * only read, dirty and uid refreshed from the cursor. The setters for news_id, time, start_time,
 * end_time, type, json and read also record the value in a ContentValues for writing back, and the
 * parcel round trip carries every field plus that ContentValues.
 */
package rc.letshow.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CFE")
public class News implements Parcelable {

    /**
     * Keyed by the row _id; fromCursor reads and fills it, and nothing in this class removes
     * entries.
     */
    private static SparseArray<News> CACHE = new SparseArray<News>();
    public static final Creator<News> CREATOR = new Creator<News>() {
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };
    private int _id;

    private int mNewsId;

    private long mTime;

    private long mStarttime;

    private long mEndtime;

    private int mType;

    private String mJson = "";

    private int mRead;

    private int dirty;

    private int uid;

    /**
     * Filled from the message key of the json column in fromCursor; it has no column of its own
     * and is not put into mValues.
     */
    private String message = "";


    private ContentValues mValues = new ContentValues();

    public News() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    private News(Parcel p) {
        _id = p.readInt();
        mNewsId = p.readInt();
        mTime = p.readLong();
        mStarttime = p.readLong();
        mEndtime = p.readLong();
        mType = p.readInt();
        mJson = p.readString();
        mRead = p.readInt();
        dirty = p.readInt();
        uid = p.readInt();
        message = p.readString();
        mValues = p.readParcelable(ContentValues.class.getClassLoader());
    }

    public ContentValues getContentValues() {
        return mValues;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public void setNewsId(int newsId) {
        this.mNewsId = newsId;
        // This puts the news id under "news_id".
        mValues.put("news_id", newsId);
    }

    public int getNewsId() {
        return mNewsId;
    }

    public void setTime(long time) {
        this.mTime = time;
        mValues.put("time", time);
    }

    public long getTime() {
        return mTime;
    }

    public void setStarttime(long starttime) {
        this.mStarttime = starttime;
        mValues.put("start_time", starttime);
    }

    public long getStarttime() {
        return mStarttime;
    }

    public void setEndtime(long endtime) {
        this.mEndtime = endtime;
        mValues.put("end_time", endtime);
    }

    public double getEndtime() {
        return mEndtime;
    }

    public void setType(int type) {
        this.mType = type;
        mValues.put("type", type);
    }

    public int getType() {
        return mType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setJson(String json) {
        this.mJson = json;
        mValues.put("json", json);
    }

    public String getJson() {
        return mJson;
    }

    public void setRead(int read) {
        this.mRead = read;
        mValues.put("read", read);
    }

    public int getRead() {
        return mRead;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * On a cache miss, builds a News from the columns and parses json to fill message, and invalid
     * JSON is printed and leaves message empty. On a hit the cached object is reused as is, so its
     * json and time fields keep their first-read values. Either way read, dirty and uid are
     * reloaded and the result is stored under _id.
     */
    public static News fromCursor(Cursor cursor) {
        News result;
        final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
        News cache = CACHE.get(_id);
        if (cache == null) {
            result = new News();
            result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            result.setNewsId(cursor.getInt(cursor.getColumnIndex("news_id")));
            result.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            result.setStarttime(cursor.getLong(cursor.getColumnIndex("start_time")));
            result.setEndtime(cursor.getLong(cursor.getColumnIndex("end_time")));
            result.setType(cursor.getInt(cursor.getColumnIndex("type")));
            result.setJson(cursor.getString(cursor.getColumnIndex("json")));
            try {
                result.message = new JSONObject(result.getJson()).optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            result = cache;
        }
        // These three columns are read on every call, hit or miss, so a cached object shows the
        // latest read state.
        result.setRead(cursor.getInt(cursor.getColumnIndex("read")));
        result.setDirty(cursor.getInt(cursor.getColumnIndex("dirty")));
        result.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
        CACHE.put(_id, result);
        return result;
    }


    /**
     * Empty for a null or empty cursor; each row goes through fromCursor, so a repeated _id in the
     * cursor yields the same object twice.
     */
    public static List<News> listFromCursor(Cursor cursor) {
        List<News> result = new ArrayList<News>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the parcel format; mValues goes last with flags 0 and is read back
     * with the ContentValues class loader.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(_id);
        dest.writeInt(mNewsId);
        dest.writeLong(mTime);
        dest.writeLong(mStarttime);
        dest.writeLong(mEndtime);
        dest.writeInt(mType);
        dest.writeString(mJson);
        dest.writeInt(mRead);
        dest.writeInt(dirty);
        dest.writeInt(uid);
        dest.writeString(message);
        dest.writeParcelable(mValues, 0);
    }
}

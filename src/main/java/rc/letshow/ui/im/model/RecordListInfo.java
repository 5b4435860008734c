/*
 * The conversation-list entity: one row of a
 * user's RECORD_LIST_INFO_<uid> table (RecordListInfoDao fixes its columns), the last message of a
 * conversation with uid; negative uids are the list's special entries (-234 system messages, -123
 * friend requests).
 */
package rc.letshow.ui.im.model;

import org.greenrobot.greendao.converter.PropertyConverter;

import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;

public class RecordListInfo {
    public int uid;
    public String msg;
    /** Time of the last message, in milliseconds. */
    public long time;
    /**
     * Kept and stored next to time, but nothing in this class reads it.
     */
    public long recordTime;
    public String name;
    public int unRead;
    public String face;
    /**
     * Starts as an empty Extras, and setExtras and Converter never hand it null, so readers can
     * use it without a null check unless the public field is assigned directly.
     */
    public Extras extras = new Extras();
    /** The user's remark name from the contacts; not stored. */
    public String remark;
    /** time formatted for the list; not stored. */
    public String timeString;

    public RecordListInfo() {
    }

    /**
     * Takes the stored columns; remark and timeString stay null because they are filled after
     * loading.
     */
    public RecordListInfo(int uid, String msg, long time, long recordTime, String name, int unRead, String face,
            Extras extras) {
        this.uid = uid;
        this.msg = msg;
        this.time = time;
        this.recordTime = recordTime;
        this.name = name;
        this.unRead = unRead;
        this.face = face;
        // Routed through setExtras so that a null read from the database becomes an empty Extras.
        setExtras(extras);
    }

    /** The remark name when there is one, else the nick. */
    public String getNick() {
        // An empty remark counts as none: a remark of "" gives name, which may itself be null.
        return AppUtils.isNotEmpty(remark) ? remark : name;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public Extras getExtras() {
        return extras;
    }

    /** A null extras becomes an empty one, as in ChatInfo. */
    public void setExtras(Extras extras) {
        this.extras = extras == null ? new Extras() : extras;
    }

    /**
     * With no fields, Gson writes it as "{}" and reads any JSON object into an empty instance.
     */
    public static class Extras {
    }

    /** Extras to and from the EXTRAS column's JSON text. */
    public static class Converter implements PropertyConverter<Extras, String> {
        @Override
        public Extras convertToEntityProperty(String databaseValue) {
            // Null or empty text skips Gson, and any exception from malformed JSON is swallowed,
            // so loading a row never fails on this column.
            try {
                if (AppUtils.isNotEmpty(databaseValue)) {
                    return GsonTools.fromJson(databaseValue, Extras.class);
                }
            } catch (Exception e) {
                // unreadable text reads as empty extras
            }
            return new Extras();
        }

        @Override
        public String convertToDatabaseValue(Extras entityProperty) {
            // Null is stored as empty text, which convertToEntityProperty reads back as a new
            // Extras.
            return entityProperty == null ? "" : GsonTools.toJson(entityProperty);
        }
    }
}

/*
 * Exposes the area and news tables of RcDatabase through a ContentProvider, mapping content URIs
 * to tables with a UriMatcher. A URI ending in a number addresses one row by _id, while the bare
 * path addresses the whole table with the caller's selection. query, insert, update and delete
 * each switch on the matched code, and getType, query, update and delete raise
 * IllegalArgumentException for unknown URIs. Writes run inside a transaction and call notifyChange
 * so cursors returned by query can refresh. AreaContent and NewsContent hold the path and MIME
 * types for each table.
 */
package rc.letshow.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RcProvider extends ContentProvider {

    public static final String AUTHORITY = "com.braderix.international.provider";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri AREA_CONTENT_URI = Uri.withAppendedPath(
            AUTHORITY_URI, AreaContent.CONTENT_PATH);

    public static final Uri NEWS_CONTENT_URI = Uri.withAppendedPath(
            AUTHORITY_URI, NewsContent.CONTENT_PATH);

    /**
     * Match codes returned by URI_MATCHER: the DIR codes mean the whole table and the ID codes
     * mean one row.
     */
    private static final int AREA_DIR = 0;

    private static final int AREA_ID = 1;

    private static final int NEWS_DIR = 2;

    private static final int NEWS_ID = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // The patterns "area" and "news" match the table, and "area/#" or "news/#" match a path
        // whose last segment is digits, so area/12 gives AREA_ID while area/abc gives NO_MATCH.
        URI_MATCHER
                .addURI(AUTHORITY, AreaContent.CONTENT_PATH, AREA_DIR);
        URI_MATCHER.addURI(AUTHORITY,
                AreaContent.CONTENT_PATH + "/#", AREA_ID);
        URI_MATCHER
                .addURI(AUTHORITY, NewsContent.CONTENT_PATH, NEWS_DIR);
        URI_MATCHER.addURI(AUTHORITY,
                NewsContent.CONTENT_PATH + "/#", NEWS_ID);
    }

    /**
     * Created in onCreate and used by every query and write; SQLiteOpenHelper opens the file on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    private RcDatabase mDatabase;

    public RcProvider() {
    }

    @Override
    public final boolean onCreate() {
        mDatabase = new RcDatabase(getContext());
        // Returning true reports that the provider loaded; the database itself is not opened here.
        return true;
    }

    /**
     * Maps each URI to the directory or item MIME type from AreaContent or NewsContent, so news/5
     * gives the NewsContent item type.
     */
    @Override
    public final String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case AREA_DIR:
                return AreaContent.CONTENT_TYPE;
            case AREA_ID:
                return AreaContent.CONTENT_ITEM_TYPE;
            case NEWS_DIR:
                return NewsContent.CONTENT_TYPE;
            case NEWS_ID:
                return NewsContent.CONTENT_ITEM_TYPE;
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        // Each ID case falls through to its DIR case on purpose: it first adds an _id restriction
        // and then shares the table setup, so area/7 queries area with _id=7.
        switch (URI_MATCHER.match(uri)) {
            case AREA_ID:
                queryBuilder.appendWhere(AreaContent._ID + "="
                        +uri.getLastPathSegment());
            case AREA_DIR:
                queryBuilder.setTables("area");
                break;
            case NEWS_ID:
                queryBuilder.appendWhere(NewsContent._ID + "="
                        + uri.getLastPathSegment());
            case NEWS_DIR:
                queryBuilder.setTables("news");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        // No grouping or having clause is used; the builder ANDs the appendWhere restriction with
        // the caller's selection.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registering the request URI lets this cursor's observers hear the notifyChange calls
        // made by insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Inserts one row into the table picked by the URI, treating a row URI like the table URI, and
     * returns the new row's URI such as news/42. Any failure, a constraint error from
     * insertOrThrow or an unsupported URI alike, is printed and turned into a null return, and the
     * transaction rolls back because setTransactionSuccessful was not reached.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        long rowId = 0;
        Uri itemUri = null;
        try {
            db.beginTransaction();
            switch (URI_MATCHER.match(uri)) {
                case AREA_DIR:
                case AREA_ID:
                    rowId = db.insertOrThrow("area", null, values);
                    itemUri = ContentUris.withAppendedId(AREA_CONTENT_URI,
                            rowId);
                    getContext().getContentResolver().notifyChange(itemUri,
                            null);
                    db.setTransactionSuccessful();
                    break;
                case NEWS_DIR:
                case NEWS_ID:
                    rowId = db.insertOrThrow("news", null, values);
                    itemUri = ContentUris.withAppendedId(NEWS_CONTENT_URI,
                            rowId);
                    getContext().getContentResolver().notifyChange(itemUri,
                            null);
                    db.setTransactionSuccessful();
                    // The news branch returns here while the area branch breaks and returns below;
                    // finally ends the transaction in both cases.
                    return itemUri;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }
        return itemUri;
    }

    /**
     * Updates rows and returns the count. For a row URI the _id from the path is ANDed with the
     * caller's selection, so news/3 with selection read=0 becomes _id=3 AND (read=0), and an empty
     * selection leaves just _id=3.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        List<Uri> notifyUriList = new ArrayList<Uri>();
        int result = 0;
        long id = 0;
        try {
            db.beginTransaction();
            switch (URI_MATCHER.match(uri)) {
                case AREA_DIR:
                    result = db.update("area", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case AREA_ID:
                    id = ContentUris.parseId(uri);
                    result = db
                            .update("area" , values,
                                    AreaContent._ID
                                            + "="
                                            + id
                                            + (TextUtils.isEmpty(selection)?"":(" AND (" + selection + ")")),
                                    selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case NEWS_DIR:
                    result = db.update("news" , values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case NEWS_ID:
                    id = ContentUris.parseId(uri);
                    result = db
                            .update("news" , values,
                                    NewsContent._ID
                                            + "="
                                            + id
                                            + (TextUtils.isEmpty(selection)?"":(" AND (" + selection + ")")),
                                    selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            // Commits only if setTransactionSuccessful ran; on an exception, an unsupported URI
            // included, the changes roll back and the exception reaches the caller.
            db.endTransaction();
        }
        // Observers are notified only when at least one row changed, and only after the
        // transaction has ended.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            for (Uri notifyUri : notifyUriList) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return result;
    }

    /**
     * Deletes rows and returns how many were removed. Unlike update, a row URI ignores the
     * caller's selection and deletes by _id alone, passed as a bound argument, so news/9 removes
     * only the row with _id 9.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int result = 0;
        List<Uri> notifyUriList = new ArrayList<Uri>();
        try {
            db.beginTransaction();
            switch (URI_MATCHER.match(uri)) {
                case AREA_DIR:
                    result = db
                            .delete("area", selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case AREA_ID:
                    result = db
                            .delete("area",
                                    AreaContent._ID + "=?",
                                    new String[]{uri.getLastPathSegment()});
                    db.setTransactionSuccessful();
                    break;
                case NEWS_DIR:
                    result = db
                            .delete("news", selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case NEWS_ID:
                    result = db
                            .delete("news",
                                    NewsContent._ID + "=?",
                                    new String[]{uri.getLastPathSegment()});
                    db.setTransactionSuccessful();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            db.endTransaction();
        }
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            for (Uri notifyUri : notifyUriList) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return result;
    }

    /**
     * Contract for the area table: CONTENT_PATH is the URI segment and _id comes from BaseColumns;
     * the private constructor keeps the class a holder of constants.
     */
    public static final class AreaContent implements BaseColumns {

        public static final String CONTENT_PATH = "area";

        /**
         * Yields vnd.android.cursor.dir/vnd.rc_database.area for the table URI; the item type
         * below uses vnd.android.cursor.item with the same suffix.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.rc_database." + CONTENT_PATH;

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.rc_database." + CONTENT_PATH;

        private AreaContent() {
        }
    }

    /**
     * Same layout as AreaContent for the news table, giving the path and types used by getType.
     */
    public static final class NewsContent implements BaseColumns {

        public static final String CONTENT_PATH = "news";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.rc_database." + CONTENT_PATH;

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.rc_database." + CONTENT_PATH;

        private NewsContent() {
        }
    }
}

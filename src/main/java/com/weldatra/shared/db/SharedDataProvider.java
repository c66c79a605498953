/*
 * Serves a single SQLite table of key, value and type rows to other apps over a content URI. A
 * static UriMatcher maps the table path, a numeric id path and any other last segment to three
 * codes. query, update and delete turn the id or key into a leading equality condition joined with
 * any caller selection, while insert accepts only the table path. Changes notify observers on the
 * URI used, and the database helper is created in onCreate but opened only on first use.
 */
package com.weldatra.shared.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class SharedDataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.example.serviceapp.provider";
    public static final String TABLE_NAME = "shared_data";
    public static final String DATABASE_NAME = "SharedData.db";
    public static final int DATABASE_VERSION = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TYPE = "type";

    private static final int DATA = 1;      // 匹配整个表的 URI
    private static final int DATA_ID = 2;   // 匹配单条记录的 URI（通过 ID）
    private static final int DATA_KEY = 3;  // 匹配单条记录的 URI（通过 Key）

    /**
     * Unmatched URIs give NO_MATCH, which falls to the default branch and throws in each method.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper mDbHelper;

    static {
        sUriMatcher.addURI(AUTHORITY, TABLE_NAME, DATA);
        // Order matters: '#' is added before '*', so an all-digit segment such as shared_data/42
        // matches DATA_ID while shared_data/SHARED_ACCOUNTS_KEY matches DATA_KEY.
        sUriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", DATA_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_NAME + "/*", DATA_KEY);
    }

    /**
     * The same value DbContentProvider hard-codes; insert builds returned row URIs from it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // key has no unique constraint; DbContentProvider keeps one row per key by updating
            // first and inserting only when no row changed.
            String createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_KEY + " TEXT NOT NULL, " +
                    COLUMN_VALUE + " TEXT NOT NULL, " +
                    COLUMN_TYPE + " INTEGER NOT NULL);";
            db.execSQL(createTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all rows and recreates the empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened by the first getReadableDatabase or
        // getWritableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;

        switch (sUriMatcher.match(uri)) {
            case DATA:
                cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA_ID:
                String id = uri.getLastPathSegment();
                String[] idArgs = {id};
                // A non-empty selection needs non-null selectionArgs here, since their length is
                // read to build the merged array.
                if (!TextUtils.isEmpty(selection)) {
                    selection = COLUMN_ID + "=? AND " + selection;
                    idArgs = new String[selectionArgs.length + 1];
                    idArgs[0] = id;
                    System.arraycopy(selectionArgs, 0, idArgs, 1, selectionArgs.length);
                } else {
                    selection = COLUMN_ID + "=?";
                }
                cursor = db.query(TABLE_NAME, projection, selection, idArgs, null, null, sortOrder);
                break;
            case DATA_KEY:
                String key = uri.getLastPathSegment();
                String[] keyArgs = {key};
                // The key is bound as the first argument ahead of the caller's; e.g.
                // shared_data/abc with selection "type=?" and args {"0"} becomes "key=? AND
                // type=?" with {"abc","0"}.
                if (!TextUtils.isEmpty(selection)) {
                    selection = COLUMN_KEY + "=? AND " + selection;
                    keyArgs = new String[selectionArgs.length + 1];
                    keyArgs[0] = key;
                    System.arraycopy(selectionArgs, 0, keyArgs, 1, selectionArgs.length);
                } else {
                    selection = COLUMN_KEY + "=?";
                }
                cursor = db.query(TABLE_NAME, projection, selection, keyArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Registers the cursor for change notices on the requested URI, which insert, update and
        // delete signal.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns a dir type for the table and an item type for id or key paths; DbContentProvider
        // treats any non-null result as the provider being present.
        switch (sUriMatcher.match(uri)) {
            case DATA:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + "." + TABLE_NAME;
            case DATA_ID:
            case DATA_KEY:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY + "." + TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the bare table URI accepts inserts; id or key paths throw.
        if (sUriMatcher.match(uri) != DATA) {
            throw new IllegalArgumentException("Invalid URI for insert: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // SQLite returns -1 on failure and AUTOINCREMENT ids start at 1, so id > 0 means success
        // and the new row's URI is returned.
        long id = db.insert(TABLE_NAME, null, values);

        if (id > 0) {
            Uri returnUri = ContentUris.withAppendedId(CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(returnUri, null);
            return returnUri;
        } else {
            // Failure is reported by throwing, so this method does not return null.
            throw new IllegalArgumentException("Failed to insert row into " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsDeleted;

        switch (sUriMatcher.match(uri)) {
            case DATA:
                // With a null selection this removes every row in the table.
                rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            case DATA_ID:
                String id = uri.getLastPathSegment();
                String[] idArgs = {id};
                if (!TextUtils.isEmpty(selection)) {
                    selection = COLUMN_ID + "=? AND " + selection;
                    idArgs = new String[selectionArgs.length + 1];
                    idArgs[0] = id;
                    System.arraycopy(selectionArgs, 0, idArgs, 1, selectionArgs.length);
                } else {
                    selection = COLUMN_ID + "=?";
                }
                rowsDeleted = db.delete(TABLE_NAME, selection, idArgs);
                break;
            case DATA_KEY:
                String key = uri.getLastPathSegment();
                String[] keyArgs = {key};
                if (!TextUtils.isEmpty(selection)) {
                    selection = COLUMN_KEY + "=? AND " + selection;
                    keyArgs = new String[selectionArgs.length + 1];
                    keyArgs[0] = key;
                    System.arraycopy(selectionArgs, 0, keyArgs, 1, selectionArgs.length);
                } else {
                    selection = COLUMN_KEY + "=?";
                }
                rowsDeleted = db.delete(TABLE_NAME, selection, keyArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies only when something was removed, on the URI the caller used.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsUpdated;

        switch (sUriMatcher.match(uri)) {
            case DATA:
                // A table-wide update applies values to every row matching the selection, or to
                // all rows if it is null.
                rowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;
            case DATA_ID:
                String id = uri.getLastPathSegment();
                String[] idArgs = {id};
                if (!TextUtils.isEmpty(selection)) {
                    selection = COLUMN_ID + "=? AND " + selection;
                    idArgs = new String[selectionArgs.length + 1];
                    idArgs[0] = id;
                    System.arraycopy(selectionArgs, 0, idArgs, 1, selectionArgs.length);
                } else {
                    selection = COLUMN_ID + "=?";
                }
                rowsUpdated = db.update(TABLE_NAME, values, selection, idArgs);
                break;
            case DATA_KEY:
                String key = uri.getLastPathSegment();
                String[] keyArgs = {key};
                if (!TextUtils.isEmpty(selection)) {
                    selection = COLUMN_KEY + "=? AND " + selection;
                    keyArgs = new String[selectionArgs.length + 1];
                    keyArgs[0] = key;
                    System.arraycopy(selectionArgs, 0, keyArgs, 1, selectionArgs.length);
                } else {
                    selection = COLUMN_KEY + "=?";
                }
                // values may include key, so an update by key could also rename the row;
                // DbContentProvider writes the same key it matches on.
                rowsUpdated = db.update(TABLE_NAME, values, selection, keyArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A return of 0 is what makes DbContentProvider insert instead.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }
}

/*
 * Implements the text store against a content provider at a fixed authority, keeping the whole
 * document as one Base64-encoded row under a single key. Reads query that row by key and decode
 * it; writes encode, try an update by key and fall back to an insert when no row matched. init
 * only keeps the context and reports success at once, and it must be called before any other
 * method.
 */
package com.weldatra.shared.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.weldatra.shared.ContentProviderBase;
import com.weldatra.shared.IContentProvider;
import com.weldatra.shared.callback.OnResult;
import com.weldatra.shared.util.SDLog;

public class DbContentProvider extends ContentProviderBase implements IContentProvider {

    private static final String TAG = "DbContentProvider";

    /**
     * Must match the authority and table path served by the providing app; appending a key gives
     * the per-key URI.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.example.serviceapp.provider/shared_data");

    private final static String COLUMN_KEY = "key";
    private final static String COLUMN_VALUE = "value";
    private final static String COLUMN_TYPE = "type";

    private final static String SHARED_ACCOUNTS_KEY = "SHARED_ACCOUNTS_KEY";

    private Context mContext;

    @Override
    public void init(Context context, OnResult callback) {
        this.mContext = context;
        callback.onSuccess(null);
    }

    @Override
    public boolean hasContent() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Presence is judged by whether the provider answers getType for the table URI, so it
        // reflects whether the provider is reachable, not whether a row exists.
        String type = contentResolver.getType(CONTENT_URI);
        return type != null;
    }

    @Override
    public String readContent() {
        // An absent row yields "{}", which SharedData parses as no accounts.
        return getValue(SHARED_ACCOUNTS_KEY, "{}");
    }

    @Override
    public boolean writeContent(String content) {
        return setValue(SHARED_ACCOUNTS_KEY, content);
    }

    private String getValue(String key, String defaultValue) {
        ContentResolver contentResolver = mContext.getContentResolver();
        String value = defaultValue;

        Uri uri = Uri.withAppendedPath(CONTENT_URI, key);
        String[] projection = {COLUMN_VALUE};
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        // A null cursor or an empty result leaves the default; only the first matching row is
        // read.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String encodedValue = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                    value = decodeBase64(encodedValue);
                }
            } finally {
                cursor.close();
            }
        }

        return value;
    }

    private boolean setValue(String key, String value) {
        ContentResolver contentResolver = mContext.getContentResolver();

        // Writes are refused when the provider is not reachable, so no update or insert is
        // attempted.
        if (!hasContent()) {
            SDLog.d(TAG, "没有共享数据");
            return false;
        }

        String encodedValue = encodeBase64(value);

        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, encodedValue);
        // Type is written as 0; getValue reads only the value column.
        values.put(COLUMN_TYPE, 0);

        try {
            int updatedRows = contentResolver.update(Uri.withAppendedPath(CONTENT_URI, key), values, null, null);

            // 如果更新行数为0，说明数据不存在，执行插入操作
            if (updatedRows == 0) {
                return contentResolver.insert(CONTENT_URI, values) != null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}

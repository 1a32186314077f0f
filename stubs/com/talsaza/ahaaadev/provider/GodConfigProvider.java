// Stand-in for the companion dev-tool app's provider content://com.talsaza.ahaaadev.provider/godconfig
// (another app, not part of this one). query(selection = key) answers a cursor whose first column's
// name is the stored value ("{}" when none); update stores the ContentValues' key/value pair.
// Tests and the start example register it; the app's manifest does not.
package com.talsaza.ahaaadev.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GodConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "com.talsaza.ahaaadev.provider";

    private final Map<String, String> mValues = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String value = mValues.get(selection);
        return new MatrixCursor(new String[]{value != null ? value : "{}"});
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mValues.put(values.getAsString("key"), values.getAsString("value"));
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Exposes one SQLite table through a ContentProvider. Every method ignores the uri and hands
 * selection, arguments and values straight to the database, so callers must supply the key
 * condition themselves.
 */
package com.garvonor.tasks.prefs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The app's settings, one row a key in PreferenceOpenHelper's "prefs" table, shared by every
 * process of the app. Selections and values come from Preferences, with the key as a parameter.
 */
public class PreferenceProvider extends ContentProvider {
    public static final String AUTHORITY = "com.garvonor.tasks.prefs";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/prefs");
    private static final String TABLE = "prefs";

    private PreferenceOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first read or write, so onCreate does no
        // disk work and always reports success.
        mHelper = new PreferenceOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE turns an insert that breaks a uniqueness rule of the table into a
        // replacement of the clashing row instead of a failure.
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The returned uri names the row by its key value, not by its row id.
        return Uri.withAppendedPath(CONTENT_URI, values.getAsString("key"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.garvonor.prefs";
    }
}

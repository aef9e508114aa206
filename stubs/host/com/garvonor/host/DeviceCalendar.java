/*
 * Keeps calendars and events in in-memory SQLite tables; unlike Android's calendar provider, it
 * sends every uri but calendars to the Events table instead of rejecting unknown ones, and checks
 * no required event values such as dtstart.
 */
package com.garvonor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * The device's calendar provider, in memory: its calendars and events, in tables with the
 * provider's column names, so that selections and sort orders work as written.
 */
public class DeviceCalendar extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, " + Calendars.NAME + " TEXT)");
        mDb.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY, " + Events.CALENDAR_ID + " INTEGER, "
                + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, "
                + Events.DTEND + " INTEGER, " + Events.ALL_DAY + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0).equals("calendars") ? "Calendars" : "Events";
    }

    /** The selection, narrowed to the row when the uri names one; args gives the row's id first. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection == null || selection.isEmpty() ? null : selection;
        return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        String[] out = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        out[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, out, 1, selectionArgs.length);
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every uri, whereas Android's calendar provider gives calendar and
        // event uris a MIME type.
        return null;
    }
}

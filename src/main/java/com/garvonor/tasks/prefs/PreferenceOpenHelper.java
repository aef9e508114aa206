/*
 * Creates the SQLite database "prefs" with a single table, also named "prefs", of text key/value
 * rows. This is the storage behind PreferenceProvider, which Preferences reads and writes through.
 */
package com.garvonor.tasks.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferenceOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "prefs";
    private static final int DATABASE_VERSION = 1;

    public PreferenceOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each store-qualified key has at most one row. This is why
        // Preferences.setRaw chooses between insert and update.
        db.execSQL("CREATE TABLE " + DATABASE_NAME + " (" +
                "`key` text primary key," +
                "`value` text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

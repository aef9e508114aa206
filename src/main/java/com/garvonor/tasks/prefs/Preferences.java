/*
 * Key/value preference store built on PreferenceProvider.CONTENT_URI. Every value is kept as text
 * under a key prefixed with the store name. Typed getters parse that text and fall back to a
 * default when no row exists. Editor collects changes and writes them on commit. The setup and
 * commit methods copy values between the store and the CheckBoxPreference and ListPreference
 * widgets of a preference screen; fragments call setup after inflating and commit in onPause.
 */
package com.garvonor.tasks.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.HashMap;
import java.util.Map;

public class Preferences {
    public static final String TAG = "Preferences";

    /**
     * Stores share one table and are kept apart only by this prefix, so a second store name gives
     * a separate namespace.
     */
    private static final String DEFAULT_STORE_NAME = "default";
    private ContentResolver mResolver;
    private String mStoreName;

    public Preferences(Context context) {
        this(context, DEFAULT_STORE_NAME);
    }

    public Preferences(Context context, String storeName) {
        mResolver = context.getContentResolver();
        mStoreName = storeName;
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * For example, store "default" and key "lastSync" give "default:lastSync".
     */
    private String getQualifiedKey(String key) {
        return mStoreName + ":" + key;
    }

    /**
     * Queries the value column for the exact qualified key and returns opt when no row matches.
     * The cursor is closed before returning.
     */
    private String getRaw(String key, String opt) {
        key = getQualifiedKey(key);
        Cursor cur = mResolver.query(PreferenceProvider.CONTENT_URI,
                new String[]{"value"}, "key=?", new String[]{key}, null);
        String value = opt;
        if (cur.moveToFirst())
            value = cur.getString(0);
        cur.close();
        return value;
    }

    private void setRaw(String key, String value) {
        String qualifiedKey = getQualifiedKey(key);
        ContentValues values = new ContentValues();
        values.put("key", qualifiedKey);
        values.put("value", value);
        // getRaw is given the unqualified key because it qualifies it itself. A missing row is
        // inserted and an existing one updated, which takes two separate provider calls.
        if (getRaw(key, null) == null)
            mResolver.insert(PreferenceProvider.CONTENT_URI, values);
        else
            mResolver.update(PreferenceProvider.CONTENT_URI, values, "key=?", new String[]{qualifiedKey});
    }

    public String getString(String key, String opt) {
        return getRaw(key, opt);
    }

    /**
     * Booleans are stored as the integers 1 and 0, so any other stored integer, for example "2",
     * reads as false.
     */
    public boolean getBoolean(String key, boolean opt) {
        return getInt(key, opt ? 1 : 0) == 1;
    }

    public float getFloat(String key, float opt) {
        String rawValue = getRaw(key, null);
        return rawValue != null ? Float.parseFloat(rawValue) : opt;
    }

    /**
     * opt is used only when the row is missing; stored text that is not an integer makes
     * Integer.parseInt throw NumberFormatException. getFloat and getLong behave the same way.
     */
    public int getInt(String key, int opt) {
        String rawValue = getRaw(key, null);
        return rawValue != null ? Integer.parseInt(rawValue) : opt;
    }

    public long getLong(String key, long opt) {
        String rawValue = getRaw(key, null);
        return rawValue != null ? Long.parseLong(rawValue) : opt;
    }

    public void setupPreferenceFragment(PreferenceFragment fragment) {
        setupPreferenceScreen(fragment.getPreferenceScreen());
    }

    /**
     * Nested screens are walked recursively, but categories only one level deep. A screen or
     * category inside a category is passed to setupPreference, which ignores it.
     */
    public void setupPreferenceScreen(PreferenceScreen screen) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            if (pref instanceof PreferenceScreen) {
                setupPreferenceScreen((PreferenceScreen) pref);
            } else if (pref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) pref;
                for (int j = 0; j < category.getPreferenceCount(); j++)
                    setupPreference(category.getPreference(j));
            } else {
                setupPreference(pref);
            }
        }
    }

    /**
     * Only checkboxes and lists are read. The widget's current value, such as its XML default,
     * serves as the fallback when the store has no row for the key.
     */
    public void setupPreference(Preference pref) {
        String key = pref.getKey();

        if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkPref = (CheckBoxPreference) pref;
            checkPref.setChecked(getBoolean(key, checkPref.isChecked()));
        } else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setValue(getString(key, listPref.getValue()));
        }
    }

    public void commitPreferenceFragment(PreferenceFragment fragment) {
        commitPreferenceScreen(fragment.getPreferenceScreen());
    }

    public void commitPreferenceScreen(PreferenceScreen screen) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            if (pref instanceof PreferenceScreen) {
                commitPreferenceScreen((PreferenceScreen) pref);
            } else if (pref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) pref;
                for (int j = 0; j < category.getPreferenceCount(); j++)
                    commitPreference(category.getPreference(j));
            } else {
                commitPreference(pref);
            }
        }
    }

    /**
     * Each widget is saved through its own Editor and commit. A ListPreference with no value puts
     * null, which deletes the stored key.
     */
    private void commitPreference(Preference pref) {
        String key = pref.getKey();

        if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkPref = (CheckBoxPreference) pref;
            edit().putBoolean(key, checkPref.isChecked()).commit();
        } else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            edit().putString(key, listPref.getValue()).commit();
        }
    }

    public class Editor {

        /**
         * A null value marks the key for deletion on commit.
         */
        private Map<String, String> mPendingChanges;

        public Editor() {
            mPendingChanges = new HashMap<String, String>();
        }

        public Editor putString(String key, String value) {
            mPendingChanges.put(key, value);
            return this;
        }

        /**
         * Goes through putInt so the stored form is "1" or "0", matching what getBoolean expects.
         */
        public Editor putBoolean(String key, boolean value) {
            putInt(key, value ? 1 : 0);
            return this;
        }

        public Editor putFloat(String key, float value) {
            mPendingChanges.put(key, Float.toString(value));
            return this;
        }

        public Editor putInt(String key, int value) {
            mPendingChanges.put(key, Integer.toString(value));
            return this;
        }

        public Editor putLong(String key, long value) {
            mPendingChanges.put(key, Long.toString(value));
            return this;
        }

        public Editor remove(String key) {
            mPendingChanges.put(key, null);
            return this;
        }

        /**
         * Keys are passed unqualified, because setRaw qualifies them itself while the delete
         * qualifies them explicitly. Pending changes are not cleared, so a second commit writes
         * the same values again.
         */
        public void commit() {
            for (String key : mPendingChanges.keySet()) {
                String value = mPendingChanges.get(key);
                if (value != null)
                    setRaw(key, value);
                else
                    mResolver.delete(PreferenceProvider.CONTENT_URI,
                            "key=?", new String[] {Preferences.this.getQualifiedKey(key)});
            }
        }

        /**
         * Same as commit, including running synchronously on the calling thread.
         */
        public void apply() {
            commit();
        }
    }
}

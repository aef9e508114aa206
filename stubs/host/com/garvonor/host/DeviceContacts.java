/*
 * Serves contacts kept in a list in memory as email rows; unlike Android's contacts provider, it
 * ignores sortOrder and every selection except a has_phone_number = 1 clause, always sorting by
 * name, and refuses every insert, update and delete.
 */
package com.garvonor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The device's contacts, as the contacts provider serves their email addresses. Only a selection
 * on has_phone_number = 1 is understood; rows come sorted by display name.
 */
public class DeviceContacts extends ContentProvider {
    private static final class Contact {
        final long id;
        final String name, email;
        final boolean hasPhone;

        Contact(long id, String name, String email, boolean hasPhone) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.hasPhone = hasPhone;
        }
    }

    private final List<Contact> mContacts = new ArrayList<>();

    public void add(String name, String email, boolean hasPhone) {
        mContacts.add(new Contact(mContacts.size() + 1, name, email, hasPhone));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Contact> contacts = new ArrayList<>(mContacts);
        contacts.sort(Comparator.comparing(c -> c.name));
        for (Contact contact : contacts) {
            if (selection != null && selection.contains(Email.HAS_PHONE_NUMBER + " = 1") && !contact.hasPhone) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(Email._ID)) row[i] = contact.id;
                else if (projection[i].equals(Email.DISPLAY_NAME)) row[i] = contact.name;
                else if (projection[i].equals(Email.ADDRESS)) row[i] = contact.email;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return Email.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

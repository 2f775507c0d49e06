package com.briterex.main.modules.signup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's phone book, as Android's contacts provider serves it to the app: one raw contact with one
 * phone number for each row given (name, number), under ContactsContract.AUTHORITY.
 */
public class PhoneBook extends ContentProvider {

    private final List<String[]> people = new ArrayList<>();

    /** Registers the phone book with the given (name, number) rows for this test's application. */
    static PhoneBook register(String[]... rows) {
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        for (String[] row : rows) book.people.add(row);
        return book;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{RawContacts._ID,
                Phone.CONTACT_ID, RawContacts.VERSION, RawContacts.ACCOUNT_NAME, Contacts.DISPLAY_NAME,
                Contacts.NAME_RAW_CONTACT_ID, Contacts.HAS_PHONE_NUMBER, Phone.NUMBER});
        for (int i = 0; i < people.size(); i++) {
            String id = String.valueOf(i + 1), name = people.get(i)[0], number = people.get(i)[1];
            String digits = number.replaceAll("[^0-9]", "");
            if (path.startsWith("/data/phones") && selection != null && !args[0].equals(id)) continue;
            if (path.startsWith("/phone_lookup") && !digits.endsWith(uri.getLastPathSegment())
                    && !uri.getLastPathSegment().endsWith(digits)) continue;
            Object[] row = new Object[cursor.getColumnCount()];
            for (int c = 0; c < row.length; c++) {
                String column = cursor.getColumnName(c);
                if (column.equals(Phone.NUMBER)) row[c] = number;
                else if (column.equals(Contacts.DISPLAY_NAME)) row[c] = name;
                else if (column.equals(Contacts.HAS_PHONE_NUMBER) || column.equals(RawContacts.VERSION)) row[c] = "1";
                else if (!column.equals(RawContacts.ACCOUNT_NAME)) row[c] = id;
            }
            cursor.addRow(row);
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

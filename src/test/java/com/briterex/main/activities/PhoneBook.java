package com.briterex.main.activities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's phone book (the contacts provider), as far as the contact-card jobs read and write it:
 * contacts by id, their data rows by contact and MIME type, and new raw contacts with their data.
 */
public class PhoneBook extends ContentProvider {

    private SQLiteDatabase db;

    static PhoneBook install() {
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i);
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, account_type TEXT, account_name TEXT)");
        return true;
    }

    /** A contact as the user keeps it; returns the URI a contact picker gives for it. */
    Uri addContact(String name, String[]... rows) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = db.insert("contacts", null, contact);
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", id);
            values.put("contact_id", id);
            values.put("mimetype", row[0]);
            for (int i = 1; i < row.length; i++) values.put("data" + i, row[i]);
            db.insert("data", null, values);
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    /** The data rows of the newest contact, MIME type first. */
    Cursor newestContactData() {
        return db.rawQuery("SELECT mimetype, data1, data2, data4, data15 FROM data WHERE contact_id = (SELECT MAX(_id) FROM contacts) ORDER BY _id", null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts") && uri.getPathSegments().size() > 1) {
            return db.query("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("raw_contacts")) {
            return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
        }
        values.put("contact_id", values.getAsLong("raw_contact_id"));
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

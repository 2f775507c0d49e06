/*
 * Stands in for the device's media store and phone book as content providers, registered through
 * Robolectric under the platform authorities so the app's queries reach them. Media keeps a map
 * from the content URIs it hands out to file paths on external storage. It answers a query for one
 * of those URIs with the file's path in "_data", and a call with a new URI for a path. PhoneBook
 * keeps contacts and their data rows in an in-memory SQLite database. Tests add contacts and read
 * back the newest contact's rows.
 */
package com.briterex.main.activities;

import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The device's part of the attachment jobs: its media store and its phone book, as content providers. */
final class Device {

    /** A photo as a camera or gallery keeps it: a JPEG of the given size. */
    static byte[] jpeg(int width, int height) {
        // A blank bitmap of the given size, compressed as JPEG at quality 90.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * No-op defaults: inserts give null, deletes and updates change 0 rows, and types are unknown.
     * Each subclass supplies query and whatever else it needs.
     */
    abstract static class Provider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The media store: a picked item's content URI names its file in "_data"; a file for the camera is scanned. */
    public static class Media extends Provider {
        /**
         * Content URI string to absolute file path. It is static, so the URIs handed out by add
         * are known to whichever instance Robolectric created.
         */
        private static final Map<String, String> FILES = new HashMap<>();

        static void install() {
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        }

        /** Puts a file on the device's storage; returns the content URI a picker gives for it. */
        static Uri add(String path, byte[] content) throws Exception {
            // The file goes under external storage, with any missing parent directories created
            // first.
            File file = new File(Environment.getExternalStorageDirectory(), path);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(content);
            out.close();
            return uriFor(file.getAbsolutePath());
        }

        private static Uri uriFor(String path) {
            // URIs are numbered by map size plus one, so the first is …/file/1 and the second
            // …/file/2. Entries are never removed, so numbers don't repeat, and the same path
            // added twice gets two URIs.
            Uri uri = Uri.parse("content://media/external/file/" + (FILES.size() + 1));
            FILES.put(uri.toString(), path);
            return uri;
        }

        static String pathOf(Uri uri) {
            return FILES.get(uri.toString());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // An unknown URI yields an empty cursor with the "_data" column.
            if (FILES.containsKey(uri.toString())) cursor.addRow(new Object[]{FILES.get(uri.toString())});
            return cursor;
        }

        /**
         * The method name is ignored. The argument is taken as a file path and given a fresh URI
         * under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uriFor(path));
            return out;
        }
    }

    /** The phone book: contacts by id, their data rows by contact and MIME type; raw contacts and data added. */
    public static class PhoneBook extends Provider {
        /**
         * A database with no file, created together with the provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        static PhoneBook install() {
            return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        }

        public boolean onCreate() {
            // Data rows carry columns data1 to data15. mimetype and the data columns are declared
            // without types.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype, data1, data2, data3, data4,"
                    + " data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15)");
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name, photo_uri, account_type, account_name)");
            return true;
        }

        /** A contact with rows {MIME type, data1, data2...}; returns the contact picker's URI for it. */
        Uri addContact(String name, String[]... rows) {
            ContentValues contact = new ContentValues();
            contact.put("display_name", name);
            // The contact's new row id serves as the raw_contact_id of each data row. insert then
            // copies it into contact_id.
            long id = db.insert("contacts", null, contact);
            for (String[] row : rows) {
                ContentValues values = new ContentValues();
                values.put("raw_contact_id", id);
                values.put("mimetype", row[0]);
                // row[1] goes to data1, row[2] to data2, and so on.
                for (int i = 1; i < row.length; i++) values.put("data" + i, row[i]);
                insert(ContactsContract.Data.CONTENT_URI, values);
            }
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        }

        /** "mimetype=data1;" for each data row of the newest contact. */
        String newestContact() {
            // A data row with null data1 makes the whole concatenation null, which the builder
            // appends as "null".
            Cursor c = db.rawQuery("SELECT mimetype || '=' || data1 || ';' FROM data WHERE contact_id = (SELECT MAX(_id) FROM contacts)", null);
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) rows.append(c.getString(0));
            c.close();
            return rows.toString();
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI with more than one path segment, such as contacts/5, is looked up in
            // contacts by its last segment as the id. A single segment names the table to query
            // with the given selection.
            if (uri.getPathSegments().size() > 1) {
                return db.query("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            }
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, null);
        }

        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getLastPathSegment().equals("raw_contacts")) {
                // A raw contact becomes a row of contacts, and its URI ends with that row's id.
                return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
            }
            // contact_id is copied from raw_contact_id, so data rows can be found by contact. A
            // missing raw_contact_id leaves it null.
            values.put("contact_id", values.getAsLong("raw_contact_id"));
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }
    }
}

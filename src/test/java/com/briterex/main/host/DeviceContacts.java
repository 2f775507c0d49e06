package com.briterex.main.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's phone book, as its contacts provider answers the app: contacts, their raw contacts,
 * phone numbers and the phone lookup. Each contact has one raw contact (same id) and one number.
 */
public class DeviceContacts extends ContentProvider {

    private static final List<String[]> CONTACTS = new ArrayList<>(); // id, name, number

    /** Registers the provider, empty, and grants the app the contacts permissions the user gave. */
    public static void install() {
        CONTACTS.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** The user saves a contact; the provider tells its observers, as Android's does. */
    public static void add(String name, String number) {
        CONTACTS.add(new String[]{String.valueOf(CONTACTS.size() + 1), name, number});
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor;
        if (path.startsWith("/phone_lookup")) {
            cursor = new MatrixCursor(new String[]{"display_name", "number"});
            for (String[] c : CONTACTS) {
                if (PhoneNumberUtils.compare(c[2], uri.getLastPathSegment())) cursor.addRow(new Object[]{c[1], c[2]});
            }
        } else if (path.startsWith("/data/phones")) {
            cursor = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name"});
            for (String[] c : CONTACTS) {
                if (args == null || args[0].equals(c[0])) cursor.addRow(new Object[]{c[0], c[0], c[2], c[1]});
            }
        } else if (path.startsWith("/raw_contacts")) {
            cursor = new MatrixCursor(new String[]{"_id", "contact_id", "version", "account_name", "display_name"});
            for (String[] c : CONTACTS) cursor.addRow(new Object[]{c[0], c[0], "1", "Phone", c[1]});
        } else {
            cursor = new MatrixCursor(new String[]{"_id", "display_name", "name_raw_contact_id", "has_phone_number"});
            for (String[] c : CONTACTS) cursor.addRow(new Object[]{c[0], c[1], c[0], "1"});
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

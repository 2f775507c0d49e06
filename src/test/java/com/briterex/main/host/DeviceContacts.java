/*
 * Serves a small in-memory phone book through the Contacts authority under Robolectric, so app
 * code that reads contacts sees only what a test added. install empties the list, registers this
 * provider and grants both contacts permissions. add appends one contact and notifies observers of
 * the contacts URI. query answers every contacts URI from that same list, narrowing only for phone
 * lookup and for phone data asked by contact id. Calling install before the first add keeps rows
 * from an earlier test out.
 */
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

/** The device's phone book as its provider answers: contacts, raw contacts, phones, phone lookup; one number each. */
public class DeviceContacts extends ContentProvider {

    /**
     * Each entry holds id, name and number. The id is its 1-based position at add time, so ids
     * restart at "1" after install clears the list.
     */
    private static final List<String[]> CONTACTS = new ArrayList<>(); // id, name, number

    /** Registers the empty phone book; the user has granted the contacts permissions. */
    public static void install() {
        CONTACTS.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** The user saves a contact; observers are told, as Android's provider tells them. */
    public static void add(String name, String number) {
        // The id is the list size plus one: the first contact gets "1" and the second "2". Ids
        // stay unique because entries are only removed all together by install.
        CONTACTS.add(new String[]{String.valueOf(CONTACTS.size() + 1), name, number});
        // Observers registered on the contacts URI hear of the new entry as they would on a
        // device, so the app can re-read the phone book.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // One column set serves every URI. Each reader picks its columns by name from whichever
        // contract it uses, and the columns it does not ask for are ignored.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "display_name", "data1", "number",
                "version", "account_name", "name_raw_contact_id", "has_phone_number"});
        for (String[] c : CONTACTS) {
            // For phone lookup, the number in the last path segment is matched with
            // PhoneNumberUtils.compare. That compare is loose, so formatting such as spaces or a
            // leading plus need not match exactly.
            if (path.startsWith("/phone_lookup") && !PhoneNumberUtils.compare(c[2], uri.getLastPathSegment())) continue;
            // For phone data, the first selection argument is taken as a contact id; with no
            // arguments every phone is returned. Any other URI gets every contact unfiltered.
            if (path.startsWith("/data/phones") && args != null && !args[0].equals(c[0])) continue;
            // A contact's id fills _id, contact_id and name_raw_contact_id alike. Its number goes
            // into both data1 and number, with a fixed version, account and has_phone_number.
            cursor.addRow(new Object[]{c[0], c[0], c[1], c[2], c[2], "1", "Phone", c[0], "1"});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes through the provider change nothing: insert yields no URI, and delete and update
     * report zero rows, so contacts only ever come from add.
     */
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

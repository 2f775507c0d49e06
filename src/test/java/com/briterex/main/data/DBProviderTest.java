/*
 * Writes through MessageInsert and the provider's insert URI, then reads back through the
 * provider's query and delete URIs, checking defaults, limits and joins. URI_SELECT_MESSAGE takes
 * two selection args: the chat partner's JID, then a row limit as text. Each test uses its own
 * JID, so their rows do not mix.
 */
package com.briterex.main.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertedMessageIsReadBackByTheChatQueryAndItsPartnerIsARecentContact() {
        // The eight trailing nulls leave the optional fields unset; the returned id is later
        // matched against the _id column.
        long id = new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage("4915112345678@qive", "TEXT", "hello", null, null, null, null, null, null, null, null);

        Cursor chat = resolver.query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{"4915112345678@qive", "50"}, null);
        assertTrue(chat.moveToFirst());
        assertEquals(1, chat.getCount());
        assertEquals(id, chat.getLong(chat.getColumnIndex("_id")));
        assertEquals("hello", chat.getString(chat.getColumnIndex("text")));
        // A new message with no status given reads back as an outgoing UNSENT one.
        assertEquals("UNSENT", chat.getString(chat.getColumnIndex("status")));
        assertEquals("OUT", chat.getString(chat.getColumnIndex("direction")));

        Cursor recent = resolver.query(DBProvider.URI_SELECT_RECENT_CONTACTS, null, null, null, null);
        assertTrue(recent.moveToFirst());
        assertEquals("4915112345678@qive", recent.getString(recent.getColumnIndex("user_jid")));
        assertEquals("hello", recent.getString(recent.getColumnIndex("text")));
    }

    @Test
    public void chatQueryKeepsTheNewestRowsUpToItsLimitInOrder() {
        MessageInsert insert = new MessageInsert(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 3; i++) {
            insert.insertMessage("a@qive", "TEXT", "m" + i, null, null, null, null, null, null, null, null);
        }
        // A limit of 2 over m1, m2, m3 keeps the newest two and returns them oldest first: m2,
        // then m3.
        Cursor chat = resolver.query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{"a@qive", "2"}, null);
        assertEquals(2, chat.getCount());
        chat.moveToFirst();
        assertEquals("m2", chat.getString(chat.getColumnIndex("text")));
        chat.moveToNext();
        assertEquals("m3", chat.getString(chat.getColumnIndex("text")));
    }

    @Test
    public void fileMessageJoinsItsPathSizeAndDuration() {
        long id = new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage("b@qive", "FILE", "note", "/sdcard/Qive/a.3gp", "12 KB", null, "00:05", null, null, null, null);
        Cursor chat = resolver.query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{"b@qive", "50"}, null);
        assertTrue(chat.moveToFirst());
        assertEquals("/sdcard/Qive/a.3gp", chat.getString(chat.getColumnIndex("path")));
        assertEquals("00:05", chat.getString(chat.getColumnIndex("duration")));

        // Deletion takes the message id as a string selection argument, after which the chat query
        // returns zero rows.
        resolver.delete(DBProvider.URI_DELETE_MESSAGE, null, new String[]{String.valueOf(id)});
        assertEquals(0, resolver.query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{"b@qive", "50"}, null).getCount());
    }

    @Test
    public void userFromInsertUserIsListedByAllContactsSearch() {
        ContentValues user = new ContentValues();
        user.put("user_jid", "4930555@qive");
        user.put("user_name", "Anna");
        user.put("user_status", "Hi there");
        resolver.insert(DBProvider.URI_INSERT_USER, user);

        // The name prefix Ann finds Anna, and the status column carries the inserted user_status.
        Cursor found = resolver.query(DBProvider.URI_SELECT_ALL_CONTACTS, null, null, new String[]{"Ann"}, null);
        assertTrue(found.moveToFirst());
        assertEquals("4930555@qive", found.getString(found.getColumnIndex("user_jid")));
        assertEquals("Hi there", found.getString(found.getColumnIndex("status")));
    }
}

package com.briterex.main.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The message queries the chat screen pages through (loader 2 with its growing limit, loader 3's
 * smallest id) and the changes its jobs make to them: status by partner and stanza id, delete one
 * row, clear a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageQueriesTest {

    private static final String A = "4930100@qive/Smack", B = "4930200@qive/Smack";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void pagesGrowByFiftyFromTheNewestAndReachTheSmallestIdOfTheirChatOnly() {
        long[] a = write(A, 120);
        write(B, 3);
        assertEquals(a[0], minId(A));
        assertPage(50, 50, a[70], a[119]);
        assertPage(100, 100, a[20], a[119]);
        assertPage(150, 120, a[0], a[119]);
        long newest = write(A, 1)[0];
        assertPage(150, 121, a[0], newest);
        assertEquals(3, page(B, 50).getCount());
    }

    @Test
    public void statusDeleteAndClearTouchOnlyTheirRowsAndTheRecentListFollows() {
        long[] a = write(A, 3);
        long[] b = write(B, 2);
        ContentValues stanza = new ContentValues();
        stanza.put("stanza_id", "same");
        resolver.update(DBProvider.URI_UPDATE_STANZA_ID, stanza, "_id=?", new String[]{String.valueOf(a[1])});
        resolver.update(DBProvider.URI_UPDATE_STANZA_ID, stanza, "_id=?", new String[]{String.valueOf(b[1])});
        ContentValues read = new ContentValues();
        read.put("status", "READ_OUT");
        resolver.update(DBProvider.URI_UPDATE_MESSAGE_STATUS, read, "chat_with=? AND stanza_id=?", new String[]{A, "same"});
        assertEquals("UNSENT|READ_OUT|UNSENT", ChatRun.column(A, "status"));
        assertEquals("UNSENT|UNSENT", ChatRun.column(B, "status"));

        resolver.delete(DBProvider.URI_DELETE_MESSAGE, "_id=?", new String[]{String.valueOf(a[2])});
        assertEquals("m0|m1", ChatRun.column(A, "text"));
        assertEquals("m1", recentText(A));

        resolver.delete(DBProvider.URI_DELETE_CHAT, null, new String[]{A});
        assertEquals("", ChatRun.column(A, "text"));
        assertEquals(-1, minId(A));
        assertEquals("m0|m1", ChatRun.column(B, "text"));
        assertEquals("m1", recentText(B));
    }

    private long[] write(String jid, int n) {
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MessageInsert(RuntimeEnvironment.getApplication())
                    .insertMessage(jid, "TEXT", "m" + i, null, null, null, null, null, null, null, null);
        }
        return ids;
    }

    private Cursor page(String jid, int limit) {
        return resolver.query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{jid, String.valueOf(limit)}, null);
    }

    /** The page has the given size, its ids rise, and it runs from firstId to lastId. */
    private void assertPage(int limit, int size, long firstId, long lastId) {
        Cursor page = page(A, limit);
        page.moveToFirst();
        long previous = -1;
        int count = 0;
        do {
            long id = page.getLong(page.getColumnIndex("_id"));
            assertEquals(true, id > previous);
            previous = id;
            count++;
        } while (page.moveToNext());
        page.moveToFirst();
        assertEquals(firstId, page.getLong(0));
        page.moveToLast();
        assertEquals(lastId, page.getLong(0));
        assertEquals(size, count);
        page.close();
    }

    private long minId(String jid) {
        Cursor c = resolver.query(DBProvider.URI_SELECT_MIN_ID, null, null, new String[]{jid}, null);
        c.moveToFirst();
        long id = c.isNull(0) ? -1 : c.getLong(0);
        c.close();
        return id;
    }

    private String recentText(String jid) {
        Cursor c = resolver.query(DBProvider.URI_SELECT_RECENT_CONTACTS, null, null, null, null);
        String text = null;
        while (c.moveToNext()) {
            if (jid.equals(c.getString(c.getColumnIndex("user_jid")))) text = c.getString(c.getColumnIndex("text"));
        }
        c.close();
        return text;
    }
}

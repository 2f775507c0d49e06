/*
 * Checks the two chat queries against a fresh database. The message query takes a jid and a limit
 * and returns that chat's newest rows, oldest first. The min-id query returns the smallest _id of
 * a chat's rows. Two chats are written so that each query can be seen to stay within its own chat.
 */
package com.briterex.main.activities;

import android.content.ContentResolver;
import android.database.Cursor;

import com.briterex.main.data.DBProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.briterex.main.activities.ChatJob.write;
import static org.junit.Assert.assertEquals;

/** The message queries the chat screen pages through: loader 2 with its growing limit, loader 3's smallest id. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageQueriesTest {

    /**
     * Two different jids, so that rows of one chat can be shown to stay out of the other's
     * results.
     */
    private static final String A = "4930100@qive/Smack", B = "4930200@qive/Smack";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void pagesGrowByFiftyFromTheNewestAndReachTheSmallestIdOfTheirChatOnly() {
        // 120 rows make more than two pages of 50. In the fresh table they take ids 1 to 120.
        for (int i = 0; i < 120; i++) write(A, "a" + i);
        for (int i = 0; i < 3; i++) write(B, "b" + i);
        assertEquals("1", scalar(DBProvider.URI_SELECT_MIN_ID, A));
        // The newest 50 of 120 start at a70 (120 - 50 = 70) and come oldest first, ending at a119.
        assertEquals("50 a70..a119", page(A, 50));
        assertEquals("100 a20..a119", page(A, 100));
        // A limit above the row count returns every row of the chat.
        assertEquals("120 a0..a119", page(A, 150));
        write(A, "new");
        // A new row joins the end of the page, so the count becomes 121 with the same start.
        assertEquals("121 a0..new", page(A, 150));
        assertEquals("3 b0..b2", page(B, 50));
        // A's rows hold ids 1 to 120, so B's first row, written after them, has id 121.
        assertEquals("121", scalar(DBProvider.URI_SELECT_MIN_ID, B));
    }

    /** Size, first and last text of a page of loader 2. */
    private String page(String jid, int limit) {
        // The selection arguments carry the jid and then the limit as a string. Column 5 holds the
        // message text, as the assertions on a… and b… show.
        Cursor c = resolver.query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{jid, String.valueOf(limit)}, null);
        c.moveToFirst();
        // The first text is read before moving to the last row, because the page is summed up as
        // its count, first text and last text.
        String first = c.getString(5);
        c.moveToLast();
        String page = c.getCount() + " " + first + ".." + c.getString(5);
        c.close();
        return page;
    }

    /**
     * Reads the first column of the first row, for queries that return a single value.
     */
    private String scalar(android.net.Uri uri, String jid) {
        Cursor c = resolver.query(uri, null, null, new String[]{jid}, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }
}

/*
 * Queries the provider's list URIs over a fixed seed with timestamps from 1000 to 4000. Ann has
 * two messages but no contact row, Bob has a contact row and one message, and the Hiking group has
 * one message. Each test reads either rows, as the second column plus the fifth, which the
 * expectations treat as JID and last text, or a single count from the first column.
 */
package com.briterex.main.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static java.util.Arrays.asList;

import static com.briterex.main.host.HomeScreen.*;
import static org.junit.Assert.assertEquals;

/** The queries behind the home lists, their unread counts and the search. */
@RunWith(RobolectricTestRunner.class)
public class DBProviderListsTest {

    private static final String ANN = "4917011@qive/Smack", BOB = "4917022@qive/Smack", ROOM = "4917033_1@conference.qive";

    private void chats() {
        contact(BOB, "Bob Stone", "no status");
        received(ANN, "0", "ann 1", 1000);
        received(BOB, "0", "bob 1", 2000);
        received(ANN, "0", "ann 2", 3000);
        group(ROOM, "Hiking", "4917033@qive/Smack");
        // The sender is Ann's bare JID, but the message is stored under ROOM.
        received(ROOM, "4917011@qive", "trail", 4000);
    }

    @Test
    public void recentChatsAreUsersNewestFirstWithTheirLastMessageAndAClearedChatReturnsWithItsNextMessage() {
        chats();
        // Only users appear, newest first: Ann's last message at 3000 beats Bob's at 2000, and the
        // room is left out.
        assertEquals(asList(ANN + " ann 2", BOB + " bob 1"), rows(DBProvider.URI_SELECT_RECENT_CONTACTS));
        resolver().delete(DBProvider.URI_DELETE_CHAT, null, new String[]{ANN});
        // The chat delete is followed by this update on Ann's recent entry. After both she is off
        // the list, until ann 3 at 5000 puts her back on top.
        resolver().update(DBProvider.URI_UPDATE_SPECIFIC_RECENT_CONTACTS, null, null, new String[]{ANN});
        assertEquals(asList(BOB + " bob 1"), rows(DBProvider.URI_SELECT_RECENT_CONTACTS));
        received(ANN, "0", "ann 3", 5000);
        assertEquals(asList(ANN + " ann 3", BOB + " bob 1"), rows(DBProvider.URI_SELECT_RECENT_CONTACTS));
    }

    @Test
    public void favouritesAreListedInTheOrderTheyWereMarkedAndLeaveWhenTheMarkIsCleared() {
        chats();
        favourite(ROOM, 10L);
        favourite(ANN, 20L);
        favourite(BOB, 30L);
        // Marking Bob with null removes him; the rest come in ascending mark order, the room at 10
        // before Ann at 20.
        favourite(BOB, null);
        assertEquals(asList(ROOM + " trail", ANN + " ann 2"), rows(DBProvider.URI_SELECT_FAVOURITE_CONTACTS));
    }

    @Test
    public void theGroupsListHoldsGroupsOnlyWithOrWithoutMessages() {
        chats();
        group("4917033_2@conference.qive", "Choir", "4917033@qive/Smack");
        // Choir has no messages, so it is listed after Hiking with its text column null.
        assertEquals(asList(ROOM + " trail", "4917033_2@conference.qive null"), rows(DBProvider.URI_SELECT_GROUPS));
    }

    @Test
    public void unreadCountsCountChatsPerTabAndMessagesPerChat() {
        chats();
        favourite(ROOM, 10L);
        ContentValues read = new ContentValues();
        read.put("status", "READ_IN");
        resolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, read, "chat_with=?", new String[]{BOB});
        assertEquals(1, count(DBProvider.URI_SELECT_UNREAD_COUNT_CONTACTS));
        assertEquals(1, count(DBProvider.URI_SELECT_UNREAD_COUNT_FAVOURITES));
        assertEquals(1, count(DBProvider.URI_SELECT_UNREAD_COUNT_GROUPS));
        // Bob's message was set to READ_IN, so his count is 0 and the chats tab counts only Ann,
        // who has 2 unread messages.
        assertEquals(2, count(DBProvider.URI_SELECT_UNREAD_COUNT_USER, ANN));
        assertEquals(0, count(DBProvider.URI_SELECT_UNREAD_COUNT_USER, BOB));
    }

    @Test
    public void theSearchFindsUsersAndGroupsByNameOrNumberNewestFirst() {
        chats();
        // 4917 is in every JID, so all three return newest first: the room at 4000, Ann at 3000,
        // Bob at 2000. 1701 matches only 4917011, and stone matches Bob Stone despite the
        // different case.
        assertEquals(asList(ROOM + " trail", ANN + " ann 2", BOB + " bob 1"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "4917"));
        assertEquals(asList(ANN + " ann 2"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "1701"));
        assertEquals(asList(BOB + " bob 1"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "stone"));
        assertEquals(asList(ROOM + " trail"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "Hik"));
    }

    @Test
    public void contactSearchesListUsersOnly() {
        chats();
        contact(ROOM, "Hiking", "no status");
        // The room is not listed even with a contact row, and Ann has no contact row, so Bob alone
        // is found.
        assertEquals(asList(BOB + " no status"), rows(DBProvider.URI_SELECT_ALL_CONTACTS, "4917"));
    }

    private static List<String> rows(Uri uri, String... filter) {
        List<String> rows = new ArrayList<>();
        Cursor c = query(uri, filter);
        while (c.moveToNext()) rows.add(c.getString(1) + " " + c.getString(4));
        c.close();
        return rows;
    }

    private static int count(Uri uri, String... jid) {
        Cursor c = query(uri, jid);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
}

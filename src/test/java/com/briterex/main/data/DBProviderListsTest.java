package com.briterex.main.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.briterex.main.host.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The queries behind the home lists, their unread counts and the search. */
@RunWith(RobolectricTestRunner.class)
public class DBProviderListsTest {

    private static final String ANN = "4917011@qive/Smack", BOB = "4917022@qive/Smack", ROOM = "4917033_1@conference.qive";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void chats() {
        HomeScreen.contact(BOB, "Bob Stone", "no status");
        HomeScreen.received(ANN, "0", "ann 1", 1000);
        HomeScreen.received(BOB, "0", "bob 1", 2000);
        HomeScreen.received(ANN, "0", "ann 2", 3000);
        HomeScreen.group(ROOM, "Hiking", "4917033@qive/Smack");
        HomeScreen.received(ROOM, "4917011@qive", "trail", 4000);
    }

    @Test
    public void recentChatsAreUsersNewestFirstWithTheirLastMessageAndAClearedChatReturnsWithItsNextMessage() {
        chats();
        assertEquals(Arrays.asList(ANN + " ann 2", BOB + " bob 1"), rows(DBProvider.URI_SELECT_RECENT_CONTACTS, null));
        resolver.delete(DBProvider.URI_DELETE_CHAT, null, new String[]{ANN});
        resolver.update(DBProvider.URI_UPDATE_SPECIFIC_RECENT_CONTACTS, null, null, new String[]{ANN});
        assertEquals(Arrays.asList(BOB + " bob 1"), rows(DBProvider.URI_SELECT_RECENT_CONTACTS, null));
        HomeScreen.received(ANN, "0", "ann 3", 5000);
        assertEquals(Arrays.asList(ANN + " ann 3", BOB + " bob 1"), rows(DBProvider.URI_SELECT_RECENT_CONTACTS, null));
    }

    @Test
    public void favouritesAreListedInTheOrderTheyWereMarkedAndLeaveWhenTheMarkIsCleared() {
        chats();
        favourite(ROOM, 10L);
        favourite(ANN, 20L);
        favourite(BOB, 30L);
        favourite(BOB, null);
        assertEquals(Arrays.asList(ROOM + " trail", ANN + " ann 2"), rows(DBProvider.URI_SELECT_FAVOURITE_CONTACTS, null));
    }

    @Test
    public void theGroupsListHoldsGroupsOnlyWithOrWithoutMessages() {
        chats();
        HomeScreen.group("4917033_2@conference.qive", "Choir", "4917033@qive/Smack");
        assertEquals(Arrays.asList(ROOM + " trail", "4917033_2@conference.qive null"), rows(DBProvider.URI_SELECT_GROUPS, null));
    }

    @Test
    public void unreadCountsCountChatsPerTabAndMessagesPerChat() {
        chats();
        favourite(ROOM, 10L);
        ContentValues read = new ContentValues();
        read.put("status", "READ_IN");
        resolver.update(DBProvider.URI_UPDATE_MESSAGE_STATUS, read, "chat_with=?", new String[]{BOB});
        assertEquals(1, count(DBProvider.URI_SELECT_UNREAD_COUNT_CONTACTS, null));
        assertEquals(1, count(DBProvider.URI_SELECT_UNREAD_COUNT_FAVOURITES, null));
        assertEquals(1, count(DBProvider.URI_SELECT_UNREAD_COUNT_GROUPS, null));
        assertEquals(2, count(DBProvider.URI_SELECT_UNREAD_COUNT_USER, ANN));
        assertEquals(0, count(DBProvider.URI_SELECT_UNREAD_COUNT_USER, BOB));
    }

    @Test
    public void theSearchFindsUsersAndGroupsByNameOrNumberNewestFirst() {
        chats();
        assertEquals(Arrays.asList(ROOM + " trail", ANN + " ann 2", BOB + " bob 1"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "4917"));
        assertEquals(Arrays.asList(ANN + " ann 2"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "1701"));
        assertEquals(Arrays.asList(BOB + " bob 1"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "stone"));
        assertEquals(Arrays.asList(ROOM + " trail"), rows(DBProvider.URI_SELECT_SEARCH_LIST, "Hik"));
    }

    private void favourite(String jid, Long when) {
        ContentValues values = new ContentValues();
        values.put("in_favourite", when);
        resolver.update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT, values, null, new String[]{jid});
    }

    private List<String> rows(Uri uri, String filter) {
        List<String> rows = new ArrayList<>();
        Cursor c = resolver.query(uri, null, null, filter == null ? null : new String[]{filter}, null);
        while (c.moveToNext()) rows.add(c.getString(c.getColumnIndex("user_jid")) + " " + c.getString(c.getColumnIndex("text")));
        c.close();
        return rows;
    }

    private int count(Uri uri, String jid) {
        Cursor c = resolver.query(uri, null, null, jid == null ? null : new String[]{jid}, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
}

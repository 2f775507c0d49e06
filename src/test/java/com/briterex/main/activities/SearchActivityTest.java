/*
 * Drives the search screen opened from the home menu, over chats seeded through the HomeScreen
 * helpers. The first test types name and number fragments into the search field, then checks the
 * filtered list and the chat a click opens. The second checks that the intent opening a found chat
 * carries that chat's own unread count. Each list check polls with idleUntil until the list
 * matches, so it does not depend on when the filter runs.
 */
package com.briterex.main.activities;

import android.content.Intent;
import android.widget.*;

import com.briterex.main.R;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends HomeScreen {

    /** J16: the search finds chats and groups by name or number, and opens what it found. */
    @Test
    public void searchFindsChatsAndGroupsByNameOrNumber() throws Exception {
        String me = user();
        String annNumber = XmppPeer.newNumber();
        String ann = annNumber + "@qive/Smack";
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        contact(ann, "Ann Lee", "at work");
        received(ann, "0", "from ann", System.currentTimeMillis());
        group(room, "Hiking", me + "@qive/Smack");
        // The group's message comes from Ann but is stored under the room, so the unfiltered list
        // shows exactly two entries: Ann's chat and Hiking.
        received(room, ann, "trail at nine", System.currentTimeMillis() - 1000);
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_search);
        SearchActivity search = next(home, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lvSearchList);
        EditText text = (EditText) search.findViewById(R.id.etSearch);
        assertTrue(idleUntil(20, () -> list.getCount() == 2));

        text.setText("hik");
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Hiking".equals(name(list))));
        // Six characters taken from index 3 of Ann's number, a run of digits her name cannot
        // contain, so this match can only come from the number.
        text.setText(annNumber.substring(3, 9));
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Ann Lee".equals(name(list))));
        text.setText("ann");
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Ann Lee".equals(name(list))));
        // Clicking the one remaining row must start ActivityChat with Ann's full JID, /Smack
        // included, as userJid.
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("userJid"));
    }

    /** J16: a found chat opens with its own unread count, not that of the row shown last. */
    @Test
    public void aFoundChatOpensWithItsOwnUnreadCount() throws Exception {
        String me = user();
        String ann = XmppPeer.newNumber() + "@qive/Smack", bob = XmppPeer.newNumber() + "@qive/Smack";
        contact(ann, "Ann Lee", "at work");
        contact(bob, "Bob Stone", "at home");
        long now = System.currentTimeMillis();
        // Ann gets two unread messages and Bob one, and Bob's is the newest, so Bob is the first
        // row and his count of 1 differs from Ann's 2.
        received(ann, "0", "one", now - 3000);
        received(ann, "0", "two", now - 2000);
        received(bob, "0", "hi", now - 1000);
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_search);
        SearchActivity search = next(home, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lvSearchList);
        assertTrue(idleUntil(20, () -> list.getCount() == 2 && "Bob Stone".equals(name(list))));
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(bob, chat.getStringExtra("userJid"));
        assertEquals(1, chat.getIntExtra("unreadCount", -1));
    }

    /**
     * populateItems makes the shadow ListView create its child views, so getChildAt(0) exists
     * before the first row's name is read.
     */
    private static String name(ListView list) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString();
    }
}

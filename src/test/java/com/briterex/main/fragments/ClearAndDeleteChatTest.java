/*
 * Opens the home screen over two user chats, one of them a favourite, and a group. It then works
 * through the three tabs in order, each time choosing a menu option, reading the confirmation text
 * and checking the messages and rows afterwards. Later steps rely on what earlier steps removed.
 */
package com.briterex.main.fragments;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ClearAndDeleteChatTest extends HomeScreen {

    /** J11: after the confirmation, a chat is cleared from the chats tab, one deleted from the favourites tab, a group's chat cleared. */
    @Test
    public void chatsAreClearedAndDeletedFromEachTabAfterTheConfirmation() throws Exception {
        String me = user();
        String ann = XmppPeer.newNumber() + "@qive/Smack";
        String bob = XmppPeer.newNumber() + "@qive/Smack";
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        long now = System.currentTimeMillis();
        received(ann, "0", "from ann", now);
        received(bob, "0", "from bob", now - 1000);
        favourite(bob, now);
        group(room, "Hiking", me + "@qive/Smack");
        received(room, ann, "trail at nine", now - 2000);
        ActivityMainScreen home = start(me);
        // The chats tab holds Ann and Bob; the group is kept out of it.
        assertEquals(2, count(home, 0));

        assertTrue(choose(home, 0, 0, "Clear chat"));
        // Ann's message is still stored until the dialog is confirmed.
        assertEquals(1, messages(ann));
        assertEquals("Clear chat with " + ann.substring(2, ann.indexOf('@')) + " ?", confirm());
        assertEquals(0, messages(ann));
        assertTrue(idleUntil(20, () -> count(home, 0) == 1));

        assertTrue(choose(home, 1, 0, "Delete chat"));
        confirm();
        assertEquals(0, messages(bob));
        // Deleting Bob from the favourites also empties the chats tab, because Ann was cleared
        // before.
        assertTrue(idleUntil(20, () -> count(home, 1) == 0 && count(home, 0) == 0));

        assertTrue(choose(home, 2, 0, "Clear chat"));
        assertEquals("Delete chat with Hiking ?", confirm());
        assertEquals(0, messages(room));
        // The group's row stays in its tab, with no last message.
        assertTrue(idleUntil(20, () -> row(home, 2, 0) != null && text(row(home, 2, 0), R.id.tvLastMsg) == null));
    }
}

/*
 * Checks the group-chat tab of the home screen under Robolectric. Two rooms are created and only
 * one gets an incoming message, then the screen is started for the user. The test reads the tab's
 * rows and taps the first row to capture the chat activity it starts.
 */
package com.briterex.main.fragments;

import android.content.Intent;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.activities.*;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentGroupChatsTest extends HomeScreen {

    /** J13: the groups tab lists the groups, the one with the newest message first, and a tap opens its chat. */
    @Test
    public void theGroupsTabListsTheGroupsAndOpensOne() throws Exception {
        String me = user();
        // Both room JIDs embed the user and a millisecond clock; the +1 keeps them distinct even
        // when both lines run in the same millisecond.
        String hiking = me + "_" + System.currentTimeMillis() + "@conference.qive";
        String choir = me + "_" + (System.currentTimeMillis() + 1) + "@conference.qive";
        group(choir, "Choir", me + "@qive/Smack");
        group(hiking, "Hiking", me + "@qive/Smack");
        // Only the hiking room gets a message, so it must sort first, and the choir row has no
        // last-message text.
        received(hiking, XmppPeer.newNumber() + "@qive", "trail at nine", System.currentTimeMillis());
        ActivityMainScreen home = start(me);

        // The 2 passed to count and row selects the groups tab; the same index is used for every
        // row lookup below.
        assertEquals(2, count(home, 2));
        View first = row(home, 2, 0);
        assertEquals("Hiking", text(first, R.id.tvUserName));
        assertEquals("trail at nine", text(first, R.id.tvLastMsg));
        assertEquals("Choir", text(row(home, 2, 1), R.id.tvUserName));
        // A room with no messages leaves its last-message view without text, so text returns null
        // rather than an empty string.
        assertNull(text(row(home, 2, 1), R.id.tvLastMsg));

        first.performClick();
        // Robolectric does not launch the activity; it records the intent, which is read back here
        // to check its target and extra.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(hiking, chat.getStringExtra("userJid"));
    }
}

package com.briterex.main.fragments;

import android.content.Intent;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentGroupChatsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J13: the groups tab lists the groups, the one with the newest message first, and a tap opens its chat. */
    @Test
    public void theGroupsTabListsTheGroupsAndOpensOne() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String ann = XmppPeer.newNumber() + "@qive";
        String hiking = me + "_" + System.currentTimeMillis() + "@conference.qive";
        String choir = me + "_" + (System.currentTimeMillis() + 1) + "@conference.qive";
        HomeScreen.group(choir, "Choir", me + "@qive/Smack");
        HomeScreen.group(hiking, "Hiking", me + "@qive/Smack");
        HomeScreen.received(hiking, ann, "trail at nine", System.currentTimeMillis());
        ActivityMainScreen home = HomeScreen.start(me);

        assertEquals(2, HomeScreen.count(home, 2));
        View first = HomeScreen.row(home, 2, 0);
        assertEquals("Hiking", HomeScreen.text(first, R.id.tvUserName));
        assertEquals("trail at nine", HomeScreen.text(first, R.id.tvLastMsg));
        assertEquals("Choir", HomeScreen.text(HomeScreen.row(home, 2, 1), R.id.tvUserName));
        assertNull(HomeScreen.text(HomeScreen.row(home, 2, 1), R.id.tvLastMsg));

        first.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(hiking, chat.getStringExtra("userJid"));
    }
}

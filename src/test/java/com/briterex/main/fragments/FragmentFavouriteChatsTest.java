package com.briterex.main.fragments;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FragmentFavouriteChatsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J10: a chat and a group added to the favourites from their tabs are listed there; removing one takes it off. */
    @Test
    public void chatsAndGroupsAreAddedToAndRemovedFromTheFavourites() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String ann = XmppPeer.newNumber();
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        HomeScreen.received(ann + "@qive/Smack", "0", "hello", System.currentTimeMillis());
        HomeScreen.group(room, "Hiking", me + "@qive/Smack");
        HomeScreen.received(room, ann + "@qive", "trail at nine", System.currentTimeMillis() - 1000);
        final ActivityMainScreen home = HomeScreen.start(me);
        assertEquals(0, HomeScreen.count(home, 1));

        assertTrue(HomeScreen.choose(home, 0, 0, "Add to favourites"));
        assertEquals(ann.substring(2) + " has been added to favourite", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 1) == 1));
        assertTrue(HomeScreen.choose(home, 2, 0, "Add to favourites"));
        assertEquals("Hiking has been added to favourite", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 1) == 2));

        assertTrue(HomeScreen.choose(home, 1, 0, "Remove from favourites"));
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 1) == 1));
        assertEquals("Hiking", HomeScreen.text(HomeScreen.row(home, 1, 0), R.id.tvUserName));
    }
}

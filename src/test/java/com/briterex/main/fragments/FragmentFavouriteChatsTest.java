/*
 * Three home-screen checks of the favourites tab (index 1) against the chats tab (0) and the
 * groups tab (2). The first adds and removes favourites through the row menus, the second sends a
 * message after the last favourite is removed, and the third sends one after the three lists'
 * loaders were destroyed. Each waits for list counts with idleUntil instead of assuming when the
 * lists reload.
 */
package com.briterex.main.fragments;

import android.os.Looper;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentFavouriteChatsTest extends HomeScreen {

    /** J10: a chat and a group added to the favourites from their tabs are listed there; removing one takes it off. */
    @Test
    public void chatsAndGroupsAreAddedToAndRemovedFromTheFavourites() throws Exception {
        String me = user();
        String ann = XmppPeer.newNumber();
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        received(ann + "@qive/Smack", "0", "hello", System.currentTimeMillis());
        group(room, "Hiking", me + "@qive/Smack");
        received(room, ann + "@qive", "trail at nine", System.currentTimeMillis() - 1000);
        ActivityMainScreen home = start(me);
        assertEquals(0, count(home, 1));

        assertTrue(choose(home, 0, 0, "Add to favourites"));
        // The toast names a user by the number without its first two characters, and a group by
        // its subject.
        assertEquals(ann.substring(2) + " has been added to favourite", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(20, () -> count(home, 1) == 1));
        assertTrue(choose(home, 2, 0, "Add to favourites"));
        assertEquals("Hiking has been added to favourite", ShadowToast.getTextOfLatestToast());
        assertTrue(idleUntil(20, () -> count(home, 1) == 2));

        // Ann was added first and is row 0, so removing her leaves Hiking.
        assertTrue(choose(home, 1, 0, "Remove from favourites"));
        assertTrue(idleUntil(20, () -> count(home, 1) == 1));
        assertEquals("Hiking", text(row(home, 1, 0), R.id.tvUserName));
    }

    /** J10: after the last favourite is removed, the contact's next message shows in the chats tab and reloads the groups tab. */
    @Test
    public void aMessageAfterTheLastFavouriteIsRemovedReachesTheOtherTabs() throws Exception {
        String me = user();
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        received(ann.jid + "/Smack", "0", "hello", System.currentTimeMillis() - 1000);
        favourite(ann.jid + "/Smack", System.currentTimeMillis());
        askPresence(ann, me);
        ActivityMainScreen home = start(me);
        assertTrue(seesOnline(ann, me));
        assertTrue(choose(home, 1, 0, "Remove from favourites"));
        assertTrue(idleUntil(20, () -> count(home, 1) == 0));
        // The group is created after the screen has started; the next message is expected to
        // reload the groups tab so the group shows up there.
        group(me + "_" + System.currentTimeMillis() + "@conference.qive", "Hiking", me + "@qive/Smack");

        ann.connection.sendStanza(text(me, "are you there", System.currentTimeMillis()));
        assertTrue(idleUntil(20, () -> count(home, 2) == 1 && "are you there".equals(text(row(home, 0, 0), R.id.tvLastMsg))));
        // The empty favourites list's parent view shows the guide text.
        assertEquals(View.VISIBLE, ((View) list(home, 1).getParent()).findViewById(R.id.txt_guide_fav).getVisibility());
        ann.close();
    }

    /** J10: after the home lists' loaders are reset, a typing notice passes and the next message lists the chat again. */
    @Test
    public void aMessageAfterTheListsAreResetListsTheChatAgain() throws Exception {
        String me = user();
        String ann = XmppPeer.newNumber() + "@qive/Smack";
        received(ann, "0", "hello", System.currentTimeMillis());
        favourite(ann, System.currentTimeMillis());
        ActivityMainScreen home = start(me);
        assertTrue(idleUntil(20, () -> count(home, 0) == 1 && count(home, 1) == 1));
        // Loader ids for the chats, favourites and groups tabs, in that order; each fragment is
        // found by the ViewPager tag android:switcher:<pager id>:<position>.
        int[] loaders = {8, 10, 15};
        for (int tab = 0; tab < 3; tab++)
            home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getLoaderManager().destroyLoader(loaders[tab]);
        assertEquals(0, list(home, 1).getAdapter().getItemCount());

        home.notifyUserTyping(ann);
        // Two seconds of main-looper time pass between the typing notice and the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.notifyMessageReceived(ann);
        assertTrue(idleUntil(20, () -> count(home, 0) == 1 && count(home, 1) == 1));
    }
}

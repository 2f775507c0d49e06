package com.briterex.main.fragments;

import android.content.ContentValues;
import android.database.Cursor;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClearAndDeleteChatTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J11: after the confirmation, a chat is cleared from the chats tab, deleted from the favourites tab and a group's chat cleared. */
    @Test
    public void chatsAreClearedAndDeletedFromEachTabAfterTheConfirmation() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String ann = XmppPeer.newNumber() + "@qive/Smack";
        String bob = XmppPeer.newNumber() + "@qive/Smack";
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        long now = System.currentTimeMillis();
        HomeScreen.received(ann, "0", "from ann", now);
        HomeScreen.received(bob, "0", "from bob", now - 1000);
        ContentValues favourite = new ContentValues();
        favourite.put("in_favourite", now);
        RuntimeEnvironment.getApplication().getContentResolver().update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT, favourite, null, new String[]{bob});
        HomeScreen.group(room, "Hiking", me + "@qive/Smack");
        HomeScreen.received(room, ann, "trail at nine", now - 2000);
        final ActivityMainScreen home = HomeScreen.start(me);
        assertEquals(2, HomeScreen.count(home, 0));

        assertTrue(HomeScreen.choose(home, 0, 0, "Clear chat"));
        assertEquals(1, messages(ann));
        assertEquals("Clear chat with " + ann.substring(2, ann.indexOf('@')) + " ?", HomeScreen.confirm());
        assertEquals(0, messages(ann));
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 0) == 1));

        assertTrue(HomeScreen.choose(home, 1, 0, "Delete chat"));
        HomeScreen.confirm();
        assertEquals(0, messages(bob));
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 1) == 0 && HomeScreen.count(home, 0) == 0));

        assertTrue(HomeScreen.choose(home, 2, 0, "Clear chat"));
        assertEquals("Delete chat with Hiking ?", HomeScreen.confirm());
        assertEquals(0, messages(room));
        assertTrue(idleUntil(20, () -> HomeScreen.row(home, 2, 0) != null
                && HomeScreen.text(HomeScreen.row(home, 2, 0), R.id.tvLastMsg) == null));
    }

    private static int messages(String chatWith) {
        Cursor chat = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{chatWith, "50"}, null);
        int count = chat.getCount();
        chat.close();
        return count;
    }
}

package com.briterex.main.activities;

import android.content.ContentValues;
import android.support.design.widget.TabLayout;

import com.briterex.main.R;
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

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainScreenTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** The tabs count the chats with unread messages: chats, favourites and groups each their own. */
    @Test
    public void eachTabShowsHowManyOfItsChatsHaveUnreadMessages() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String ann = XmppPeer.newNumber() + "@qive/Smack";
        String bob = XmppPeer.newNumber() + "@qive/Smack";
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        long now = System.currentTimeMillis();
        HomeScreen.received(ann, "0", "one", now);
        HomeScreen.received(ann, "0", "two", now + 1);
        HomeScreen.received(bob, "0", "three", now + 2);
        ContentValues favourite = new ContentValues();
        favourite.put("in_favourite", now);
        RuntimeEnvironment.getApplication().getContentResolver().update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT, favourite, null, new String[]{bob});
        HomeScreen.group(room, "Hiking", me + "@qive/Smack");
        HomeScreen.received(room, ann.replace("/Smack", ""), "trail", now + 3);
        ActivityMainScreen home = HomeScreen.start(me);

        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals("CHATS (2)", tabs.getTabAt(0).getText().toString());
        assertEquals("FAVOURITES (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("GROUPS (1)", tabs.getTabAt(2).getText().toString());
    }
}

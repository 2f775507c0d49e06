package com.briterex.main.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J16: the search finds chats and groups by name or number, says when nothing matches, and opens what it found. */
    @Test
    public void searchFindsChatsAndGroupsByNameOrNumber() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String annNumber = XmppPeer.newNumber();
        String ann = annNumber + "@qive/Smack";
        String room = me + "_" + System.currentTimeMillis() + "@conference.qive";
        HomeScreen.contact(ann, "Ann Lee", "at work");
        HomeScreen.received(ann, "0", "from ann", System.currentTimeMillis());
        HomeScreen.group(room, "Hiking", me + "@qive/Smack");
        HomeScreen.received(room, ann, "trail at nine", System.currentTimeMillis() - 1000);
        ActivityMainScreen home = HomeScreen.start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_search);
        SearchActivity search = HomeScreen.next(home, SearchActivity.class);
        final ListView list = (ListView) search.findViewById(R.id.lvSearchList);
        final View noResults = search.findViewById(R.id.tvNoResults);
        EditText text = (EditText) search.findViewById(R.id.etSearch);
        assertTrue(idleUntil(20, () -> list.getCount() == 2));

        text.setText("hik");
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Hiking".equals(name(list))));
        text.setText(annNumber.substring(3, 9));
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Ann Lee".equals(name(list))));
        text.setText("zz");
        assertTrue(idleUntil(20, () -> noResults.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE));
        search.findViewById(R.id.ivClear).performClick();
        assertTrue(idleUntil(20, () -> list.getVisibility() == View.VISIBLE && list.getCount() == 2));

        text.setText("ann");
        assertTrue(idleUntil(20, () -> list.getCount() == 1));
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("userJid"));
    }

    private static String name(ListView list) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString();
    }
}

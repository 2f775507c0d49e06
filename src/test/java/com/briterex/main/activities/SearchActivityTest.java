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
        received(room, ann, "trail at nine", System.currentTimeMillis() - 1000);
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_search);
        SearchActivity search = next(home, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lvSearchList);
        EditText text = (EditText) search.findViewById(R.id.etSearch);
        assertTrue(idleUntil(20, () -> list.getCount() == 2));

        text.setText("hik");
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Hiking".equals(name(list))));
        text.setText(annNumber.substring(3, 9));
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Ann Lee".equals(name(list))));
        text.setText("ann");
        assertTrue(idleUntil(20, () -> list.getCount() == 1 && "Ann Lee".equals(name(list))));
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

package com.briterex.main.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
public class ActivityAllContactsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J14: all Qive contacts, filtered by the search text, counted in the subtitle, "no results", a tap opens a chat. */
    @Test
    public void allContactsAreListedFilteredCountedAndOpenAChat() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String ann = XmppPeer.newNumber() + "@qive/Smack";
        HomeScreen.contact(ann, "Ann Lee", "at work");
        HomeScreen.contact(XmppPeer.newNumber() + "@qive/Smack", "Bob Stone", "no status");
        ActivityMainScreen home = HomeScreen.start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        final ActivityAllContacts contacts = HomeScreen.next(home, ActivityAllContacts.class);
        final TextView subtitle = (TextView) contacts.findViewById(R.id.tvAllContactSubTitle);
        final RecyclerView list = (RecyclerView) contacts.findViewById(R.id.rvAllContacts);
        final View noResults = contacts.findViewById(R.id.tvNoResults);
        assertTrue(idleUntil(20, () -> "2 contacts".equals(subtitle.getText().toString())));

        SearchView search = (SearchView) ((Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ann", false);
        assertTrue(idleUntil(20, () -> "1 contacts".equals(subtitle.getText().toString())));
        search.setQuery("zz", false);
        assertTrue(idleUntil(20, () -> noResults.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE));
        assertEquals("0 contacts", subtitle.getText().toString());
        search.setQuery("ann", false);
        assertTrue(idleUntil(20, () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1));

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("at work", ((TextView) row.findViewById(R.id.tvUserStatus)).getText().toString());
        row.findViewById(R.id.llAllContacts).performClick();
        Intent chat = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("userJid"));
        assertEquals("all_contacts", chat.getStringExtra("intent_started_from"));
    }
}

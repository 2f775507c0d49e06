/*
 * Robolectric tests of the all-contacts list. Each test signs in a fresh user, stores contacts
 * through the HomeScreen helpers and opens the screen from the main menu. It then drives the
 * toolbar's SearchView and reads the subtitle's count, the RecyclerView and the no-results text.
 * Each check waits with idleUntil, because the rows arrive from a loader and not at once.
 */
package com.briterex.main.activities;

import android.content.Intent;
import android.support.v7.widget.*;
import android.view.View;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAllContactsTest extends HomeScreen {

    /** J14: the Qive contacts, filtered by the search text and counted in the subtitle, "no results", a tap opens a chat. */
    @Test
    public void allContactsAreListedFilteredCountedAndOpenAChat() throws Exception {
        String me = user();
        String ann = XmppPeer.newNumber() + "@qive/Smack";
        // The contact is stored under a JID with the Smack resource, and the chat intent must
        // later carry exactly this string.
        contact(ann, "Ann Lee", "at work");
        contact(XmppPeer.newNumber() + "@qive/Smack", "Bob Stone", "no status");
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        ActivityAllContacts contacts = next(home, ActivityAllContacts.class);
        TextView subtitle = (TextView) contacts.findViewById(R.id.tvAllContactSubTitle);
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.rvAllContacts);
        View noResults = contacts.findViewById(R.id.tvNoResults);
        // Both stored contacts are counted; the wait gives the loader time to deliver its cursor
        // before the subtitle is read.
        assertTrue(idleUntil(20, () -> "2 contacts".equals(subtitle.getText().toString())));

        SearchView search = (SearchView) ((Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Passing false types the query without submitting it, so the filtering follows the text
        // as it changes.
        search.setQuery("ann", false);
        assertTrue(idleUntil(20, () -> "1 contacts".equals(subtitle.getText().toString())));
        search.setQuery("zz", false);
        // With no match the list is set to GONE and the no-results text is shown, and the subtitle
        // reads 0 instead of going blank.
        assertTrue(idleUntil(20, () -> noResults.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE));
        assertEquals("0 contacts", subtitle.getText().toString());
        search.setQuery("ann", false);
        // Going back to a matching query makes the list visible again with a single row.
        assertTrue(idleUntil(20, () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1));

        View row = row(list, 0);
        assertEquals("Ann Lee", text(row, R.id.tvUserName));
        assertEquals("at work", text(row, R.id.tvUserStatus));
        row.findViewById(R.id.llAllContacts).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so this is the activity
        // that the tap started.
        Intent chat = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("userJid"));
        assertEquals("all_contacts", chat.getStringExtra("intent_started_from"));
    }

    /** J14: once the list's loader is reset, the list is empty and a search lists the matches again. */
    @Test
    public void aSearchAfterTheLoaderIsResetListsTheMatches() throws Exception {
        String me = user();
        contact(XmppPeer.newNumber() + "@qive/Smack", "Ann Lee", "at work");
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        ActivityAllContacts contacts = next(home, ActivityAllContacts.class);
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.rvAllContacts);
        assertTrue(idleUntil(20, () -> list.getAdapter().getItemCount() == 1));
        // Loader id 7 feeds the list; once it is destroyed the adapter is left with no rows, as
        // the next assertion shows.
        contacts.getSupportLoaderManager().destroyLoader(7);
        assertEquals(0, list.getAdapter().getItemCount());

        SearchView search = (SearchView) ((Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The search has to produce rows again even though the loader that first filled the list
        // no longer exists.
        search.setQuery("ann", false);
        assertTrue(idleUntil(20, () -> list.getAdapter().getItemCount() == 1));
        assertEquals("Ann Lee", text(row(list, 0), R.id.tvUserName));
    }
}

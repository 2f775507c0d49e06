/*
 * Robolectric tests of the refresh menu item on the all-contacts screen, run against an XMPP
 * server through XmppPeer connections. Each test signs in a fresh user with the HomeScreen
 * helpers, opens the all-contacts screen from the main screen's menu and taps refresh. It then
 * calls AppHost.hostServices and waits on a toast or on the list. The tests check which phone-book
 * numbers become contacts, what a refresh keeps of stored groups and names, that a lost network is
 * reported, and how many service bindings are left after two refreshes.
 */
package com.briterex.main.activities;

import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.app.LoaderManager;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.host.*;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAllContactsRefreshTest extends HomeScreen {

    /** J15: once Ann has signed up (saved her vCard), refresh finds her phone-book number on prosody; without the network it says so. */
    @Test
    public void refreshTurnsPhoneBookNumbersWithAVCardIntoContactsAndReportsAFailure() throws Exception {
        String me = user();
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        DeviceContacts.install();
        // Only this number belongs to a peer that later saves a vCard. The next entry is a number
        // that no peer uses, and the count of 1 below shows it never becomes a contact.
        DeviceContacts.add("Ann Lee", "+" + ann.user);
        DeviceContacts.add("Carl Noqive", "+" + XmppPeer.newNumber());
        // The assertion after start expects the peer to show as online to this user on the main
        // screen before the contacts screen is opened.
        askPresence(ann, me);
        ActivityMainScreen home = start(me);
        assertTrue(seesOnline(ann, me));
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        ActivityAllContacts contacts = next(home, ActivityAllContacts.class);
        TextView subtitle = (TextView) contacts.findViewById(R.id.tvAllContactSubTitle);
        // Before any refresh the subtitle counts zero although both phone-book entries exist, so
        // the phone book alone doesn't fill the list.
        assertEquals("0 contacts", subtitle.getText().toString());
        VCard card = new VCard();
        card.setNickName(ann.user);
        card.setField("status", "at work");
        // The vCard is saved only after the screen has opened, so the refresh itself must find it
        // on the server.
        VCardManager.getInstanceFor(ann.connection).saveVCard(card);

        shadowOf(contacts).clickMenuItem(R.id.refresh);
        // Called after each tap so that the service the tap starts or binds gets run under AppHost
        // before the wait begins.
        AppHost.hostServices();
        assertTrue(idleUntil(30, () -> "Contact Refreshed!!".equals(ShadowToast.getTextOfLatestToast())));
        // The count of 1 shows the refresh added the peer that has a vCard and skipped the other
        // phone-book number.
        assertTrue(idleUntil(20, () -> "1 contacts".equals(subtitle.getText().toString())));

        Context app = RuntimeEnvironment.getApplication();
        // A null active network followed by the connectivity broadcast makes the app see the
        // network as gone. The idle call below lets the broadcast be delivered before the next
        // tap.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        shadowOf(contacts).clickMenuItem(R.id.refresh);
        AppHost.hostServices();
        // Only the start of the toast is compared, so any text after this prefix may vary.
        assertTrue(idleUntil(30, () -> ShadowToast.getTextOfLatestToast().startsWith("There is problem occured while refreashing!!")));
        ann.close();
    }

    /** J15: a refresh keeps each group's subject, while a contact who is not in the phone book loses the stored name. */
    @Test
    public void refreshKeepsGroupSubjectsAndDropsNamesMissingFromThePhoneBook() throws Exception {
        String me = user();
        // Stored as a contact with a name and a status, but never added to the phone book, which
        // stays empty below.
        String dora = XmppPeer.newNumber() + "@qive/Smack";
        contact(dora, "Dora", "away");
        // The room name is the user, an underscore and the current time, so each run creates a new
        // group, with the user as its member.
        group(me + "_" + System.currentTimeMillis() + "@conference.qive", "Hiking", me + "@qive/Smack");
        DeviceContacts.install();
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        ActivityAllContacts contacts = next(home, ActivityAllContacts.class);
        shadowOf(contacts).clickMenuItem(R.id.refresh);
        AppHost.hostServices();
        assertTrue(idleUntil(30, () -> "Contact Refreshed!!".equals(ShadowToast.getTextOfLatestToast())));

        // The third ViewPager page (index 2) is found by the tag that a FragmentPagerAdapter gives
        // its fragments. Its LoaderManager tells when the groups list has reloaded.
        LoaderManager groups = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").getLoaderManager();
        home.updateAllFragments();
        // The wait ends only once the groups page has no loader running, so the row read next
        // reflects the reload started by updateAllFragments.
        assertTrue(idleUntil(20, () -> !groups.hasRunningLoaders()));
        // Row 0 of page 2 still shows the group's subject after the refresh.
        assertEquals("Hiking", text(row(home, 2, 0), R.id.tvUserName));
        MessageLocalStoreDB db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication());
        db.openDB();
        // The local database is read directly: the stored name of the contact who is missing from
        // the phone book is gone, so the lookup gives null.
        assertNull(db.getUserName(dora));
        db.closeDB();
    }

    /** J15: a second refresh replaces the screen's service binding instead of adding a second one. */
    @Test
    public void aSecondRefreshKeepsOneServiceBinding() throws Exception {
        String me = user();
        DeviceContacts.install();
        ActivityMainScreen home = start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        ActivityAllContacts contacts = next(home, ActivityAllContacts.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Bound connections are counted before the first tap, and the check at the end allows
        // exactly one more.
        int bound = app.getBoundServiceConnections().size();
        for (int tap = 0; tap < 2; tap++) {
            // Each pass waits for a toast newer than those already shown, whether it reports
            // success or failure. So the second tap starts only after the first refresh has
            // answered.
            int shown = ShadowToast.shownToastCount();
            shadowOf(contacts).clickMenuItem(R.id.refresh);
            AppHost.hostServices();
            assertTrue(idleUntil(30, () -> ShadowToast.shownToastCount() > shown));
        }
        // Two taps leave one extra binding; a new binding per refresh would make this bound + 2.
        assertEquals(bound + 1, app.getBoundServiceConnections().size());
    }
}

package com.briterex.main.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.DeviceContacts;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAllContactsRefreshTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J15: after Ann saved her vCard (signed up), refresh loads the vCards of the phone-book numbers from prosody; one with a vCard becomes a contact; without the network it says so. */
    @Test
    public void refreshTurnsPhoneBookNumbersWithAVCardIntoContactsAndReportsAFailure() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        DeviceContacts.install();
        DeviceContacts.add("Ann Lee", "+" + ann.user);
        DeviceContacts.add("Carl Noqive", "+" + XmppPeer.newNumber());
        HomeScreen.askPresence(ann, me);
        ActivityMainScreen home = HomeScreen.start(me);
        assertTrue(HomeScreen.seesOnline(ann, me));
        shadowOf(home).clickMenuItem(R.id.menu_main_all_contacts);
        ActivityAllContacts contacts = HomeScreen.next(home, ActivityAllContacts.class);
        final TextView subtitle = (TextView) contacts.findViewById(R.id.tvAllContactSubTitle);
        assertEquals("0 contacts", subtitle.getText().toString());
        VCard card = new VCard();
        card.setNickName(ann.user);
        card.setField("status", "at work");
        VCardManager.getInstanceFor(ann.connection).saveVCard(card);

        shadowOf(contacts).clickMenuItem(R.id.refresh);
        AppHost.hostServices();
        assertTrue(idleUntil(30, () -> "Contact Refreshed!!".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idleUntil(20, () -> "1 contacts".equals(subtitle.getText().toString())));

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        shadowOf(contacts).clickMenuItem(R.id.refresh);
        AppHost.hostServices();
        assertTrue(idleUntil(30, () -> ShadowToast.getTextOfLatestToast().startsWith("There is problem occured while refreashing!!")));
        ann.close();
    }
}

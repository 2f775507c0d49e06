package com.briterex.main.helpers;

import android.database.Cursor;

import com.briterex.main.data.DBProvider;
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

@RunWith(RobolectricTestRunner.class)
public class AutoSyncContactsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** A number the user saves in the phone book while the app runs becomes a contact once its vCard shows a Qive user. */
    @Test
    public void aNewPhoneBookContactWhoUsesQiveBecomesAContact() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        VCard card = new VCard();
        card.setNickName(ann.user);
        card.setField("status", "at work");
        VCardManager.getInstanceFor(ann.connection).saveVCard(card);
        DeviceContacts.install();
        HomeScreen.askPresence(ann, me);
        HomeScreen.start(me);
        assertTrue(HomeScreen.seesOnline(ann, me));

        DeviceContacts.add("Ann Lee", "+" + ann.user);
        AppHost.idle();
        AppHost.hostServices();
        assertTrue(idleUntil(30, () -> "Contact synced".equals(ShadowToast.getTextOfLatestToast()) && contacts() == 1));
        Cursor found = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_ALL_CONTACTS, null, null, new String[]{"Ann"}, null);
        assertTrue(found.moveToFirst());
        assertEquals(ann.jid + "/Smack", found.getString(found.getColumnIndex("user_jid")));
        assertEquals("at work", found.getString(found.getColumnIndex("status")));
        found.close();
        ann.close();
    }

    private static int contacts() {
        Cursor all = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_ALL_CONTACTS, null, null, new String[]{""}, null);
        int count = all.getCount();
        all.close();
        return count;
    }
}

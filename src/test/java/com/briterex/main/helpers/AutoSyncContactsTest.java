/*
 * Checks that a number added to the device phone book while the app runs is turned into a stored
 * contact. A live XMPP peer is needed when the contact must be confirmed by its vCard. A
 * pre-stored contact is enough when only the phone-book entry must be recorded. Each test installs
 * the fake phone book before starting the app, so the app's observer sees the later add.
 */
package com.briterex.main.helpers;

import android.database.Cursor;

import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.host.*;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncContactsTest extends HomeScreen {

    /** A number saved in the phone book while the app runs becomes a contact once its vCard shows a Qive user. */
    @Test
    public void aNewPhoneBookContactWhoUsesQiveBecomesAContact() throws Exception {
        String me = user();
        // The peer publishes a vCard whose nickname is its bare number and whose "status" field is
        // the text the contact row must carry.
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        VCard card = new VCard();
        card.setNickName(ann.user);
        card.setField("status", "at work");
        VCardManager.getInstanceFor(ann.connection).saveVCard(card);
        DeviceContacts.install();
        // The peer asks for the user's presence before start, so the seesOnline check can succeed
        // once the app logs in.
        askPresence(ann, me);
        start(me);
        assertTrue(seesOnline(ann, me));

        DeviceContacts.add("Ann Lee", "+" + ann.user);
        AppHost.idle();
        // The phone-book change starts a service; hostServices creates it and runs its start
        // command, or the sync would never happen.
        AppHost.hostServices();
        // The sync runs off the main thread, so the looper is pumped for up to 30 seconds until
        // both the toast and exactly one contact row appear.
        assertTrue(idleUntil(30, () -> "Contact synced".equals(ShadowToast.getTextOfLatestToast())
                && query(DBProvider.URI_SELECT_ALL_CONTACTS, "").getCount() == 1));
        Cursor found = query(DBProvider.URI_SELECT_ALL_CONTACTS, "Ann");
        assertTrue(found.moveToFirst());
        // The stored user_jid carries the "/Smack" resource, so it is compared as the peer's JID
        // plus "/Smack", then a space and the vCard status.
        assertEquals(ann.jid + "/Smack at work", found.getString(found.getColumnIndex("user_jid")) + " " + found.getString(found.getColumnIndex("status")));
        found.close();
        ann.close();
    }

    /** A number saved in the phone book that belongs to a contact with a name is stored as that phone-book entry. */
    @Test
    public void aNewPhoneBookNumberOfANamedContactIsStored() throws Exception {
        String me = user();
        String ann = XmppPeer.newNumber();
        // The contact already exists with a name, so adding its number only has to be recorded as
        // a phone-book entry, with no vCard lookup.
        contact(ann + "@qive/Smack", "Ann Lee", "at work");
        DeviceContacts.install();
        start(me);

        DeviceContacts.add("Ann", "+" + ann);
        AppHost.idle();
        MessageLocalStoreDB db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication());
        db.openDB();
        // Exactly one row for the "1" selection proves the new phone-book number was stored once.
        Cursor stored = db.selectUserContactsData("1");
        assertEquals(1, stored.getCount());
        stored.close();
        db.closeDB();
    }
}

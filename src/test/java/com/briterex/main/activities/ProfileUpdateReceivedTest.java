/*
 * Makes a contact and a stranger each send a profile_update naming themselves, then checks the
 * app's side effects. The home screen must show the contact's chat row with the 64-pixel avatar.
 * The contact table must still hold one row, carrying the vCard's nickname and status beside the
 * phone-book name. The message table must still hold only the one chat message stored before
 * start.
 */
package com.briterex.main.activities;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.briterex.main.R;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.xmpp.ExtensionProfileUpdate;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The receiving side of a profile change: a contact's profile_update makes the app reload their vCard into its
 * copy and show it on the home screen; the update itself is no chat message, and one naming a stranger adds nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateReceivedTest extends ServerTest {

    @Test
    public void aContactsProfileUpdateRefreshesTheirCopyAndNothingElse() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer dana = new XmppPeer(XmppPeer.newNumber());
        XmppPeer stranger = new XmppPeer(XmppPeer.newNumber());
        final String danaJid = dana.jid + "/Smack";
        ProfileHost.contact(dana.jid, "Dana", dana.user, "no status");
        // One stored message gives Dana a row in the home screen's chat list, where her new photo
        // is checked; it is also the single row the message count below expects.
        new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(danaJid, "TEXT", "hi Dana", null, null, null, null, null, null, null, null);
        final ActivityMainScreen home = ProfileHost.start(me);

        VCard card = new VCard();
        card.setNickName("Dee");
        card.setField("status", "On leave");
        card.setAvatar(ProfileHost.jpeg(64, 64), "image/jpeg");
        VCardManager.getInstanceFor(dana.connection).saveVCard(card);
        // Both accounts save the same card, so the stranger's update would bring the same data if
        // the app accepted it.
        VCardManager.getInstanceFor(stranger.connection).saveVCard(card);
        update(stranger, me, stranger.jid);
        update(dana, me, dana.jid);

        assertTrue(AppHost.idleUntil(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView chats = (RecyclerView) home.findViewById(R.id.lvContactChat);
                // Exactly one row, whose photo is a rounded bitmap 64 pixels wide, the size of
                // Dana's new avatar.
                return chats.getChildCount() == 1 && ((ImageView) chats.getChildAt(0).findViewById(R.id.ivUserPhoto))
                        .getDrawable() instanceof RoundedBitmapDrawable
                        && ((RoundedBitmapDrawable) ((ImageView) chats.getChildAt(0).findViewById(R.id.ivUserPhoto))
                        .getDrawable()).getBitmap().getWidth() == 64;
            }
        }));
        MessageLocalStoreDB db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication());
        db.openDB();
        Cursor copy = db.getAllContacts();
        // One contact only: the stranger's update added no row.
        assertEquals(1, copy.getCount());
        copy.moveToFirst();
        assertEquals("Dee", copy.getString(copy.getColumnIndex("nickname")));
        assertEquals("On leave", copy.getString(copy.getColumnIndex("status")));
        // The name stays the phone-book name, while nickname and status come from the reloaded
        // vCard.
        assertEquals("Dana", copy.getString(copy.getColumnIndex("name")));
        copy.close();
        Cursor users = db.getUser();
        assertEquals(1, users.getCount());
        users.close();
        db.closeDB();
        // The database file is opened read-only to count message rows directly; one row means
        // neither update was stored as a chat message.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("qive.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(file, "message"));
        file.close();
        dana.close();
        stranger.close();
    }

    /** What the app sends each contact after changing its own profile. */
    private static void update(XmppPeer from, String to, String jid) throws Exception {
        ExtensionProfileUpdate ext = new ExtensionProfileUpdate();
        ext.setjId(jid);
        // Sent as a chat stanza to my full JID with a body of "null", the same shape the app sends
        // its contacts.
        Message message = new Message(to + "@qive/Smack", Message.Type.chat);
        message.addExtension(ext);
        message.setBody("null");
        from.connection.sendStanza(message);
    }
}

/*
 * Runs the app's vCard round trip against a live XMPP server. A second account, Eve, is stored as
 * the app's only contact, and the app's service is bound through its AIDL stub. The test first
 * publishes my own vCard, then has Eve save three vCards one after another. Each step waits with
 * AppHost.idleUntil until the other side shows the change, so the steps must run in this order.
 * The local copy is read back through the private helpers, which all read the first contact row.
 */
package com.briterex.main.activities;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The vCard fields: the app writes my name, status and the picture of its profile folder in one vCard; it reads a
 * contact's name, status and picture back into their copy whichever form of their JID it is given (full, bare,
 * digits), and a vCard without a picture clears the stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileVCardTest extends ServerTest {

    @Test
    public void vCardFieldsAsTheAppWritesAndReadsThem() throws Exception {
        final String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        final XmppPeer eve = new XmppPeer(XmppPeer.newNumber());
        // Eve is stored before the app starts and is its only contact, so copy() reads her row
        // when it reads the first contact row.
        ProfileHost.contact(eve.jid, "Eve", eve.user, "no status");
        ProfileHost.start(me);
        MessagingServiceAPI api = MessagingServiceAPI.Stub.asInterface(AppHost.hostServices().onBind(null));

        // The picture goes into the app's profile folder under external storage, named after my
        // number, and is written before the name change so the published vCard can carry it. At
        // 192 pixels square it can be told apart from Eve's 48-pixel one.
        File picture = new File(Environment.getExternalStorageDirectory(), "/Qive/profile/" + me + ".jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), ProfileHost.jpeg(192, 192));
        api.changeNameAndStatus("Ann", "Reading");
        // Polls Eve's view of my vCard until the nickname, the custom status field and an avatar
        // decoding to 192 pixels wide all match.
        assertTrue(AppHost.idleUntil(20, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                VCard mine = VCardManager.getInstanceFor(eve.connection).loadVCard(me + "@qive");
                return "Ann".equals(mine.getNickName()) && "Reading".equals(mine.getField("status"))
                        && mine.getAvatar() != null
                        && BitmapFactory.decodeByteArray(mine.getAvatar(), 0, mine.getAvatar().length).getWidth() == 192;
            }
        }));

        VCard card = new VCard();
        card.setNickName("Evie");
        card.setField("status", "Travelling");
        card.setAvatar(ProfileHost.jpeg(48, 48), "image/jpeg");
        VCardManager.getInstanceFor(eve.connection).saveVCard(card);
        // This request uses the full JID ending in /Smack; the later ones use the bare JID and
        // then only the number, and each is expected to update the same contact row.
        api.getUserVcard(eve.jid + "/Smack");
        assertTrue(AppHost.idleUntil(20, copyShows("Evie", "Travelling")));
        assertEquals(48, BitmapFactory.decodeByteArray(photo(), 0, photo().length).getWidth());

        card = new VCard();
        card.setNickName("Evie");
        card.setField("status", "Home again");
        VCardManager.getInstanceFor(eve.connection).saveVCard(card);
        api.getUserVcard(eve.jid);
        assertTrue(AppHost.idleUntil(20, copyShows("Evie", "Home again")));
        // The second card sets no avatar, so the stored photo must become null rather than keep
        // the 48-pixel one.
        assertNull(photo());

        // The same card is saved again with only its nickname changed, so the status is expected
        // to stay Home again.
        card.setNickName("E.");
        VCardManager.getInstanceFor(eve.connection).saveVCard(card);
        api.getUserVcard(eve.user);
        assertTrue(AppHost.idleUntil(20, copyShows("E.", "Home again")));
        eve.close();
    }

    private static Callable<Boolean> copyShows(final String nickname, final String status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String[] copy = copy();
                return nickname.equals(copy[0]) && status.equals(copy[1]);
            }
        };
    }

    /**
     * The photo column holds Base64 text; a null column stays null instead of reaching
     * Base64.decode.
     */
    private static byte[] photo() {
        String photo = copy()[2];
        return photo == null ? null : Base64.decode(photo, Base64.DEFAULT);
    }

    /** The app's copy of its one contact: nickname, status and photo. */
    private static String[] copy() {
        // Opens its own database handle on each call and closes the cursor and the database before
        // returning, so the polling callables can call it over and over.
        MessageLocalStoreDB db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication());
        db.openDB();
        Cursor c = db.getAllContacts();
        // Reads only the first row; the test keeps Eve as the one contact.
        c.moveToFirst();
        String[] copy = {c.getString(c.getColumnIndex("nickname")), c.getString(c.getColumnIndex("status")),
                c.getString(c.getColumnIndex("photo"))};
        c.close();
        db.closeDB();
        return copy;
    }
}

/*
 * Checks the forward screen in two tests. In the first, a text and a namecard selected in the chat
 * go to a second person and to a group room the other person created. The test then checks what
 * each side receives and what the app stores for the second person. The second test rotates the
 * forward screen and checks that its search still filters the contacts list.
 */
package com.briterex.main.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J36: selected messages, a contact card among them, go to a chosen contact and a group, and each copy is sent. */
public class ChatForwardTest extends ChatJob {

    @Test
    public void selectedMessagesAreForwardedAndSent() throws Exception {
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        String otherJid = other.jid + "/Smack";
        // A queued message to the second person gives the app a conversation with them, which the
        // forward screen's contacts list draws on.
        write(otherJid, "hello");
        start("hi");
        // start waits only for the first message to the peer, so the message to the second person
        // is awaited here.
        assertNotNull(other.nextMessage(20));
        String group = groupByPeer("Friends");
        ActivityChat chat = openFromRecentChats(peerJid);
        text("worth passing on");
        ExtensionNameCard card = new ExtensionNameCard();
        // The card's name_bitmap is name~bitmap and its phone ;number~type, the same forms the
        // stored namecard columns use.
        card.setNameBitmap("Ann~null");
        card.setPhone(";+4930123~2");
        text("", card);
        // The three rows are the hi sent at login, the text and the card, so positions 1 and 2
        // select the two received messages.
        assertTrue(until(() -> chat.adapter.getCount() == 3));

        select(chat, 1, 2);
        action(chat, R.id.forwardMessage);
        ActivityForwardMessage forward = (ActivityForwardMessage) nextScreen(chat);
        choose((ListView) forward.findViewById(R.id.lvGroup), group);
        choose((ListView) forward.findViewById(R.id.lvContacts), otherJid);
        forward.findViewById(R.id.tvSend).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast counts the group and the contact as two recipients.
        assertTrue(until(() -> "Message has forwarded to 2 contacts.".equals(ShadowToast.getTextOfLatestToast())));

        Set<String> got = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // The two copies can arrive in either order, so they go into a set: a plain text
            // counts as text, and the card counts by its name_bitmap value.
            ExtensionElement namecard = other.nextMessage(20).getExtension("namecard", "namecard:namespace");
            got.add(namecard == null ? "text" : namecard.toXML().toString().replaceAll(".*<name_bitmap>(.*)</name_bitmap>.*", "$1"));
        }
        assertEquals(new HashSet<>(Arrays.asList("text", "Ann~null")), got);
        got.clear();
        // Messages to the group reach the other person through the room. The loop keeps only
        // groupchat messages from that room and ends after two bodies or when nothing more
        // arrives.
        for (Message m; got.size() < 2 && (m = nextFromApp(20)) != null; ) {
            if (m.getType() == Message.Type.groupchat && m.getFrom().startsWith(group)) got.add(m.getBody());
        }
        assertEquals(new HashSet<>(Arrays.asList("worth passing on", "")), got);
        // split with -1 keeps the card's empty body as an entry of its own.
        assertEquals(new HashSet<>(Arrays.asList("hello", "worth passing on", "")), new HashSet<>(Arrays.asList(column(otherJid, "text").split("\\|", -1))));
        // column writes a null value as null: the hello row has no card, and the two forwarded
        // rows may be stored in either order.
        assertTrue(column(otherJid, "name_bitmap").matches("null\\|(null\\|Ann~null|Ann~null\\|null)"));
        other.close();
    }

    /** Taps the row of the given JID in a recipient list once it shows. */
    private static void choose(ListView list, String jid) throws Exception {
        assertTrue(until(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Column 1 of the recipient list's cursor holds the JID; the list fills later, so
                // until retries until the row shows.
                if (jid.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.llForwardMessageContact).performClick();
                    return true;
                }
            }
            return false;
        }));
    }

    /** After a rotation the pager shows the pages it restored: the search box still filters the recipients. */
    @Test
    public void theSearchFiltersRecipientsAfterARotation() throws Exception {
        // No login here: one stored row is enough for the contacts list to hold one entry.
        write(peerJid, "hi");
        ActivityController<ActivityForwardMessage> screen = Robolectric.buildActivity(ActivityForwardMessage.class, new Intent(
                RuntimeEnvironment.getApplication(), ActivityForwardMessage.class).putStringArrayListExtra("msg_ids", new ArrayList<>(Arrays.asList("1")))).setup();
        // recreate destroys and rebuilds the screen, as a rotation does.
        screen.recreate();
        AppHost.idle();
        ListView contacts = (ListView) screen.get().findViewById(R.id.lvContacts);
        assertTrue(until(() -> contacts.getAdapter().getCount() == 1));
        ((SearchView) ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("zz", false);
        assertTrue(until(() -> contacts.getAdapter().getCount() == 0));
    }
}

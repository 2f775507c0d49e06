package com.briterex.main.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J36: selected messages, a contact card among them, are forwarded to a chosen contact and a group, and each copy is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void selectedMessagesAreForwardedAndSent() throws Exception {
        ChatRun run = new ChatRun();
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        String otherJid = other.jid + "/Smack";
        ChatRun.write(otherJid, "hello");
        run.start("hi");
        assertNotNull(other.nextMessage(20));
        String group = run.groupByPeer("Friends");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        run.text("worth passing on");
        ExtensionNameCard card = new ExtensionNameCard();
        card.setNameBitmap("Ann~null");
        card.setPhone(";+4930123~2");
        Message cardMessage = new Message(run.me + "@qive/Smack", Message.Type.chat);
        cardMessage.setBody("");
        run.sendFromPeer(cardMessage, card);
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 3));

        ChatRun.select(chat, 1, 2);
        ChatRun.action(chat, R.id.forwardMessage);
        ActivityForwardMessage forward = (ActivityForwardMessage) ChatRun.nextScreen(chat);
        choose((ListView) forward.findViewById(R.id.lvGroup), group);
        choose((ListView) forward.findViewById(R.id.lvContacts), otherJid);
        assertEquals(java.util.Arrays.asList(group, otherJid), forward.getListUserJids());
        forward.findViewById(R.id.tvSend).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Message has forwarded to 2 contacts.", ShadowToast.getTextOfLatestToast());

        Set<String> got = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            Message m = other.nextMessage(20);
            assertNotNull(m);
            got.add(m.getExtension("namecard", "namecard:namespace") == null ? m.getBody()
                    : m.getExtension("namecard", "namecard:namespace").toXML().toString().replaceAll(".*<name_bitmap>([^<]*)<.*", "$1"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("worth passing on", "Ann~null")), got);
        got.clear();
        for (Message m; got.size() < 2 && (m = run.nextFromApp(20)) != null; ) {
            if (m.getType() == Message.Type.groupchat && m.getFrom().startsWith(group)) got.add(m.getBody());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("worth passing on", "")), got);
        // The copies come in the order the provider returns the selected rows.
        assertEquals(new HashSet<>(java.util.Arrays.asList("hello", "TEXT worth passing on null", "CONTACT  Ann~null")),
                rows(otherJid));
        assertTrue(ChatRun.until(() -> "SENT|SENT|SENT".equals(ChatRun.column(otherJid, "status"))));
        other.close();
        run.close();
    }

    /** Taps the row of the given JID in a recipient list once it shows. */
    private static void choose(ListView list, String jid) throws Exception {
        assertTrue(ChatRun.until(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (jid.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.llForwardMessageContact).performClick();
                    return true;
                }
            }
            return false;
        }));
    }

    private static Set<String> rows(String jid) {
        String[] types = ChatRun.column(jid, "type").split("\\|", -1);
        String[] texts = ChatRun.column(jid, "text").split("\\|", -1);
        String[] cards = ChatRun.column(jid, "name_bitmap").split("\\|", -1);
        Set<String> rows = new HashSet<>();
        rows.add(texts[0]);
        for (int i = 1; i < texts.length; i++) rows.add(types[i] + " " + texts[i] + " " + cards[i]);
        return rows;
    }
}

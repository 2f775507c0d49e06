/*
 * Connects a second account to the server and waits until it sees the app's user online. It then
 * sends a message and a typing notice, checks the home row after each, and checks the chat a tap
 * on the row opens.
 */
package com.briterex.main.fragments;

import android.content.Intent;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.activities.*;
import com.briterex.main.helpers.xmpp.ExtensionTyping;
import com.briterex.main.host.*;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentContactChatsTest extends HomeScreen {

    /** J9: the other person's message shows as a recent chat with time and unread badge; typing shows; a tap opens the chat. */
    @Test
    public void recentChatShowsTheLastMessageTimeUnreadBadgeAndTypingAndOpensTheChat() throws Exception {
        String me = user();
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        askPresence(other, me);
        ActivityMainScreen home = start(me);
        assertTrue(seesOnline(other, me));

        other.connection.sendStanza(text(me, "see you at noon", System.currentTimeMillis()));
        assertTrue(idleUntil(20, () -> count(home, 0) == 1));
        View row = row(home, 0, 0);
        assertEquals("see you at noon", text(row, R.id.tvLastMsg));
        // Two digits, a colon, two digits, a space and any suffix: the shape hh:mm a produces.
        assertTrue(text(row, R.id.tvLastConversationTIme).matches("\\d\\d:\\d\\d .+"));
        assertEquals("1", text(row, R.id.tvUnreadNum));
        // No contact row exists, so the row shows the number with a leading plus as the name.
        assertEquals("+" + other.user, text(row, R.id.tvUserName));

        Message typing = new Message(me + "@qive/Smack", Message.Type.chat);
        // The typing stanza carries the literal body null together with ExtensionTyping; the row's
        // last-message text is then expected to change to the typing string.
        typing.setBody("null");
        typing.addExtension(new ExtensionTyping());
        other.connection.sendStanza(typing);
        String typingText = home.getString(R.string.main_row_typing);
        assertTrue(idleUntil(20, () -> typingText.equals(text(row(home, 0, 0), R.id.tvLastMsg))));

        row(home, 0, 0).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.jid + "/Smack", chat.getStringExtra("userJid"));
        // The intent carries the one unread message as unreadCount.
        assertEquals(1, chat.getIntExtra("unreadCount", 0));
        other.close();
    }
}

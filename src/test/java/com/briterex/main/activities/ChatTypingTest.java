/*
 * Checks typing in both directions with the peer online. The user's first keystroke sends the peer
 * a message carrying a typing element in "typing:namespace". A typing message from the peer turns
 * the status line into "typing...", and 1.1 s of main-looper time later it is back to "Online".
 */
package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionTyping;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the other person gets the typing notice while the user types; the user sees "typing..." while they type. */
public class ChatTypingTest extends ChatJob {

    @Test
    public void typingIsShownOnBothSides() throws Exception {
        Roster.getInstanceFor(peer.connection);
        start("hi");
        ActivityChat chat = openFromRecentChats(peerJid);
        TextView status = (TextView) chat.findViewById(R.id.tvUserStatus);
        // The peer goes online first, so "Online" is the status that typing replaces and then
        // returns to.
        presence("online");
        assertTrue(until(() -> "Online".equals(status.getText().toString())));

        type(chat, "h");
        // The next message the peer gets carries the typing element.
        assertNotNull(nextFromApp(20).getExtension("typing", "typing:namespace"));

        Message typing = new Message(me + "@qive/Smack", Message.Type.chat);
        // The body is "null", as on other status-only messages.
        typing.setBody("null");
        typing.addExtension(new ExtensionTyping());
        peer.connection.sendStanza(typing);
        assertTrue(until(() -> "typing...".equals(status.getText().toString())));
        // Advancing the main looper by 1.1 s is enough for the typing label to give way to
        // "Online" again.
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Online", status.getText().toString());
    }
}

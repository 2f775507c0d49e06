/*
 * Sends texts from an open chat and follows them through the database and the peer. A blank text
 * is expected to send nothing. A real one reaches the peer with its stanza id stored on the row,
 * and its status moves from SENT to DELIVERED to READ_OUT on the peer's reports. A reply from the
 * peer then shows in the still open chat.
 */
package com.briterex.main.activities;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J17: a text is stored, sent and followed to READ_OUT; a blank one sends nothing; the reply shows in the open chat. */
public class ChatSendTextTest extends ChatJob {

    @Test
    public void aTextGoesOutAndComesToReadWhileTheReplyShowsInTheOpenChat() throws Exception {
        start("written offline");
        ActivityChat chat = openFromRecentChats(peerJid);
        // The message written before the chat opened is its only row.
        assertEquals(1, chat.adapter.getCount());

        send(chat, "   ");
        send(chat, "how are you");
        // The first message the peer receives is the real text, so the blank one sent nothing.
        Message received = nextFromApp(20);
        assertEquals("how are you", received.getBody());
        assertEquals("written offline|how are you", column(peerJid, "text"));
        // The stored stanza_id of the new row equals the id of the message the peer got. Status
        // reports refer to that id.
        assertTrue(column(peerJid, "stanza_id").endsWith("|" + received.getStanzaId()));
        assertTrue(until(() -> "SENT|SENT".equals(column(peerJid, "status"))));
        // The peer reports DELIVERED and then READ_OUT for that stanza, and each report moves only
        // the second row.
        status("DELIVERED", received.getStanzaId());
        assertTrue(until(() -> "SENT|DELIVERED".equals(column(peerJid, "status"))));
        status("READ_OUT", received.getStanzaId());
        assertTrue(until(() -> "SENT|READ_OUT".equals(column(peerJid, "status"))));

        text("fine, thanks");
        // The reply appears in the open chat without reopening it.
        assertTrue(until(() -> chat.adapter.getCount() == 3));
        assertEquals("written offline|how are you|fine, thanks", column(peerJid, "text"));
        assertEquals("OUT|OUT|IN", column(peerJid, "direction"));
    }
}

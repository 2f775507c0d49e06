/*
 * Follows the read state of incoming messages through the status column. A message arriving while
 * the chat is open is marked READ_IN, and both DELIVERED and READ_OUT go back. A message arriving
 * while the chat is closed gets only DELIVERED and stays UNREAD. Opening the chat offline marks it
 * read but parks the READ_OUT in the "receipt_sp" preferences, which empty once the network
 * returns and the receipt goes out.
 */
package com.briterex.main.activities;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J33: shown incoming rows become read and a READ_OUT receipt goes out, also one that had to wait for the network. */
public class ChatReadReceiptTest extends ChatJob {

    @Test
    public void shownMessagesAreReadAndTheReceiptGoesOutNowOrAfterReconnecting() throws Exception {
        start("hi");
        ActivityChat chat = openFromRecentChats(peerJid);
        // The peer's text arrives while the chat is open.
        Message first = text("are you there");
        // the two receipts go out from separate threads, in either order
        assertEquals(new HashSet<>(Arrays.asList("DELIVERED " + first.getStanzaId(), "READ_OUT " + first.getStanzaId())),
                new HashSet<>(Arrays.asList(nextStatusFromApp(20), nextStatusFromApp(20))));
        // Statuses of the chat's rows joined by "|": the own "hi" is SENT, and the shown incoming
        // row is READ_IN.
        assertEquals("SENT|READ_IN", column(peerJid, "status"));

        back(chat);
        assertTrue(chat.isDestroyed());
        Message later = text("while you were away");
        // With the chat closed, only the delivery receipt goes out, and the new row stays UNREAD.
        assertEquals("DELIVERED " + later.getStanzaId(), nextStatusFromApp(20));
        assertEquals("SENT|READ_IN|UNREAD", column(peerJid, "status"));

        // The network is turned off before the chat is reopened, so the row can be marked read
        // while its READ_OUT receipt cannot be sent.
        network(false);
        openFromRecentChats(peerJid);
        assertTrue(until(() -> "SENT|READ_IN|READ_IN".equals(column(peerJid, "status"))));
        // The unsent receipt is kept in the "receipt_sp" preferences while offline.
        assertTrue(until(() -> !receiptsWaiting().isEmpty()));
        network(true);
        // After reconnecting, the waiting READ_OUT goes out for the message that arrived while the
        // chat was closed.
        assertEquals("READ_OUT " + later.getStanzaId(), nextStatusFromApp(30));
        assertTrue(until(() -> receiptsWaiting().isEmpty()));
    }

    /**
     * Every entry of the "receipt_sp" preferences, whatever its key.
     */
    private static Map<String, ?> receiptsWaiting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("receipt_sp", Context.MODE_PRIVATE).getAll();
    }
}

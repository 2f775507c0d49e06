package com.briterex.main.activities;

import android.content.Context;

import com.briterex.main.host.TestServers;

import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J33: shown incoming rows become read and a READ_OUT receipt goes out, also one that had to wait for the network. */
@RunWith(RobolectricTestRunner.class)
public class ChatReadReceiptTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void shownMessagesAreReadAndTheReceiptGoesOutNowOrAfterReconnecting() throws Exception {
        ChatRun run = new ChatRun();
        run.start("hi");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        Message first = run.text("are you there");
        assertEquals("DELIVERED " + first.getStanzaId(), run.nextStatusFromApp(20));
        assertEquals("READ_OUT " + first.getStanzaId(), run.nextStatusFromApp(20));
        assertEquals("SENT|READ_IN", ChatRun.column(run.peerJid, "status"));

        ChatRun.back(chat);
        assertTrue(chat.isDestroyed());
        Message later = run.text("while you were away");
        assertEquals("DELIVERED " + later.getStanzaId(), run.nextStatusFromApp(20));
        assertEquals("SENT|READ_IN|UNREAD", ChatRun.column(run.peerJid, "status"));

        ChatRun.network(false);
        run.openFromRecentChats(run.peerJid);
        assertTrue(ChatRun.until(() -> "SENT|READ_IN|READ_IN".equals(ChatRun.column(run.peerJid, "status"))));
        assertTrue(ChatRun.until(() -> !receiptsWaiting().isEmpty()));

        ChatRun.network(true);
        assertEquals("READ_OUT " + later.getStanzaId(), run.nextStatusFromApp(30));
        assertTrue(ChatRun.until(() -> receiptsWaiting().isEmpty()));
        run.close();
    }

    private static java.util.Map<String, ?> receiptsWaiting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("receipt_sp", Context.MODE_PRIVATE).getAll();
    }
}

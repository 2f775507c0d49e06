package com.briterex.main.activities;

import com.briterex.main.host.TestServers;

import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J17: a text message is stored, sent and followed to READ_OUT; the other person's reply shows in the open chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTextTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void aTextGoesOutAndComesToReadWhileTheReplyShowsInTheOpenChat() throws Exception {
        final ChatRun run = new ChatRun();
        run.start("written offline");
        final ActivityChat chat = run.openFromRecentChats(run.peerJid);
        assertEquals(1, chat.adapter.getCount());

        ChatRun.send(chat, "   ");
        ChatRun.send(chat, "how are you");
        Message received = run.nextFromApp(20);
        assertNotNull(received);
        assertEquals("how are you", received.getBody());
        assertEquals("written offline|how are you", ChatRun.column(run.peerJid, "text"));
        assertTrue(ChatRun.column(run.peerJid, "stanza_id").endsWith(received.getStanzaId()));
        assertTrue(statusBecomes(run, "SENT|SENT"));

        run.status("DELIVERED", received.getStanzaId());
        assertTrue(statusBecomes(run, "SENT|DELIVERED"));
        run.status("READ_OUT", received.getStanzaId());
        assertTrue(statusBecomes(run, "SENT|READ_OUT"));

        run.text("fine, thanks");
        assertTrue(ChatRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return chat.adapter.getCount() == 3;
            }
        }));
        assertEquals("written offline|how are you|fine, thanks", ChatRun.column(run.peerJid, "text"));
        assertEquals("OUT|OUT|IN", ChatRun.column(run.peerJid, "direction"));
        run.close();
    }

    private static boolean statusBecomes(final ChatRun run, final String statuses) throws Exception {
        return ChatRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return statuses.equals(ChatRun.column(run.peerJid, "status"));
            }
        });
    }
}

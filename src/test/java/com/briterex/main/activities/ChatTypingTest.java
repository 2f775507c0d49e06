package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionTyping;
import com.briterex.main.host.TestServers;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the other person sees the typing notice while the user types, and the user sees "typing..." while they type. */
@RunWith(RobolectricTestRunner.class)
public class ChatTypingTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void typingIsShownOnBothSides() throws Exception {
        ChatRun run = new ChatRun();
        Roster.getInstanceFor(run.peer.connection);
        run.start("hi");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        TextView status = (TextView) chat.findViewById(R.id.tvUserStatus);
        run.presence("online");
        assertTrue(ChatRun.until(() -> "Online".equals(status.getText().toString())));

        ChatRun.type(chat, "h");
        Message notice = run.nextFromApp(20);
        assertNotNull(notice);
        assertNotNull(notice.getExtension("typing", "typing:namespace"));

        Message typing = new Message(run.me + "@qive/Smack", Message.Type.chat);
        typing.setBody("null");
        typing.addExtension(new ExtensionTyping());
        run.peer.connection.sendStanza(typing);
        assertTrue(ChatRun.until(() -> "typing...".equals(status.getText().toString())));
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Online", status.getText().toString());
        assertEquals("SENT", ChatRun.column(run.peerJid, "status"));
        run.close();
    }
}

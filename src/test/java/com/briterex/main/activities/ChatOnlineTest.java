package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.TestServers;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** J20: "Online" shows while the other person is online and goes when they are not. */
@RunWith(RobolectricTestRunner.class)
public class ChatOnlineTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void onlineShowsWhileTheOtherPersonIsOnline() throws Exception {
        ChatRun run = new ChatRun();
        Roster.getInstanceFor(run.peer.connection);
        run.start("hi");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        TextView status = (TextView) chat.findViewById(R.id.tvUserStatus);

        run.presence("online");
        assertTrue(ChatRun.until(() -> "Online".equals(status.getText().toString())));
        run.presence("null");
        assertTrue(ChatRun.until(() -> "".equals(status.getText().toString())));
        run.presence("online");
        assertTrue(ChatRun.until(() -> "Online".equals(status.getText().toString())));
        run.peer.connection.sendStanza(new Presence(Presence.Type.unavailable));
        assertTrue(ChatRun.until(() -> "".equals(status.getText().toString())));
        run.close();
    }
}

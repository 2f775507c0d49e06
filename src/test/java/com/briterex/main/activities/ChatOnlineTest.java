/*
 * Opens a chat and follows its status line as the peer's presence changes: "Online" for an online
 * presence, empty text for an unavailable one.
 */
package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J20: "Online" shows while the other person is online and goes when they are not. */
public class ChatOnlineTest extends ChatJob {

    @Test
    public void onlineShowsWhileTheOtherPersonIsOnline() throws Exception {
        // The roster instance for the peer's connection is obtained before anything else starts.
        Roster.getInstanceFor(peer.connection);
        start("hi");
        TextView status = (TextView) openFromRecentChats(peerJid).findViewById(R.id.tvUserStatus);
        presence("online");
        assertTrue(until(() -> "Online".equals(status.getText().toString())));
        // An unavailable presence from the peer clears the status line to empty text.
        peer.connection.sendStanza(new Presence(Presence.Type.unavailable));
        assertTrue(until(() -> "".equals(status.getText().toString())));
    }
}

/*
 * Runs MessagingService against the local XMPP server, with a peer account, Ann, already
 * subscribed to the user's presence. The test checks in turn that Ann's "online" presence reaches
 * the service's online list, that a last-seen query for a non-contact gives null, and that after a
 * second login with the same account ends the app's session, messages reach the app again. It ends
 * by checking that Ann leaves the list once her connection closes.
 */
package com.briterex.main.services;

import android.content.Intent;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.host.*;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceConnectionTest extends HomeScreen {

    /** The service logs in and loads the roster, tracks a partner online and offline, and logs in again after a drop. */
    @Test
    public void theServiceLogsInTracksPresenceAndReconnectsAfterADrop() throws Exception {
        String me = user();
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        String annJid = ann.jid + "/Smack";
        // Presence is requested before the service starts, so the subscription exists when it logs
        // in.
        askPresence(ann, me);
        start(me);
        assertTrue(seesOnline(ann, me));
        MessagingServiceAPI api = MessagingServiceAPI.Stub.asInterface(AppHost.hostServices().onBind(new Intent()));

        api.chatOnWith(annJid);
        Presence online = new Presence(Presence.Type.available);
        online.setStatus("online");
        // The presence is re-sent every half second because it counts only after Ann's client has
        // approved the subscription.
        assertTrue(idleUntil(20, () -> { // once Ann's client has approved the subscription
            ann.connection.sendStanza(online);
            Thread.sleep(500);
            return api.getOnlineUsers().contains(annJid);
        }));
        assertNull(api.getLastSeen(XmppPeer.newNumber() + "@qive/Smack")); // the server refuses: not a contact

        XMPPTCPConnection sameUser = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("qive").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        sameUser.connect();
        sameUser.login(me, MessagingService.PASSWORD); // the server closes the app's session (conflict)
        sameUser.disconnect();
        // Ann keeps sending a message every second until the app has stored one, which shows the
        // service logged in again.
        assertTrue(idleUntil(40, () -> {
            ann.connection.sendStanza(text(me, "are you back?", System.currentTimeMillis()));
            Thread.sleep(1000);
            return messages(annJid) > 0;
        }));

        ann.close();
        // Closing Ann's connection must take her off the online list within 20 seconds.
        assertTrue(idleUntil(20, () -> !api.getOnlineUsers().contains(annJid)));
    }
}

package com.briterex.main.services;

import android.content.Intent;
import android.database.Cursor;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.data.DBProvider;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceConnectionTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** The service logs in and loads the roster, tracks a partner online and offline, and logs in again after its connection is dropped. */
    @Test
    public void theServiceLogsInTracksPresenceAndReconnectsAfterADrop() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        final XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        final String annJid = ann.jid + "/Smack";
        HomeScreen.askPresence(ann, me);
        HomeScreen.start(me);
        assertTrue(HomeScreen.seesOnline(ann, me));
        final MessagingServiceAPI api = MessagingServiceAPI.Stub.asInterface(AppHost.hostServices().onBind(new Intent()));

        api.chatOnWith(annJid);
        final Presence online = new Presence(Presence.Type.available);
        online.setStatus("online");
        assertTrue(idleUntil(20, () -> { // once Ann's client has approved the subscription
            ann.connection.sendStanza(online);
            Thread.sleep(500);
            return api.getOnlineUsers().contains(annJid);
        }));

        XMPPTCPConnection sameUser = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("qive").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        sameUser.connect();
        sameUser.login(me, MessagingService.PASSWORD);
        sameUser.disconnect();
        assertTrue(idleUntil(40, () -> {
            ann.connection.sendStanza(HomeScreen.text(me, "are you back?", System.currentTimeMillis()));
            Thread.sleep(1000);
            Cursor chat = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{annJid, "50"}, null);
            boolean back = chat.getCount() > 0;
            chat.close();
            return back;
        }));

        ann.close();
        assertTrue(idleUntil(20, () -> !api.getOnlineUsers().contains(annJid)));
    }
}

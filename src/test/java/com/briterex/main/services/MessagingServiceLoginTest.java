/*
 * Checks that a message stored before launch is sent once the service connects. The user's account
 * is created on the server and the app is marked registered as that user, so the launcher goes
 * straight to the main screen. After the network comes up, the peer must receive the message
 * within 20 seconds from the user's JID on the "qive" domain.
 */
package com.briterex.main.services;

import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceLoginTest extends ServerTest {

    @Test
    public void theServiceLogsInToTheServerOfTheHostSettingAndSendsWhatWaits() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        AppHost.registered(me);
        new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(other.jid, "TEXT", "hello from the app", null, null, null, null, null, null, null, null);

        assertTrue(AppHost.launch(ActivityAgreeAndContinue.class) instanceof ActivityMainScreen);
        // The network is brought up only after launch; the queued message goes out after that.
        AppHost.networkUp();

        Message received = other.nextMessage(20);
        assertNotNull(received);
        assertEquals("hello from the app", received.getBody());
        assertTrue(received.getFrom().startsWith(me + "@qive"));
        other.close();
    }
}

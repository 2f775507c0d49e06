/*
 * Checks that a boot-completed broadcast alone brings the user online. The broadcast starts
 * MessagingService with no activity open. The test then creates that service through AppHost and
 * raises the network. A peer confirms the login by seeing the user online.
 */
package com.briterex.main.helpers;

import android.content.Intent;

import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest extends HomeScreen {

    /** After the device boots, BootReceiver starts MessagingService, which logs the user in with no screen open. */
    @Test
    public void bootStartsTheServiceWhichLogsIn() throws Exception {
        String me = user();
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        askPresence(ann, me);
        // Only the stored JID is set, as sign-up leaves it; no activity is launched in this test.
        AppHost.registered(me);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        // A null here would mean the broadcast receiver never started the service.
        assertNotNull(AppHost.hostServices());
        // The network is raised after the service registered its receivers, because the sticky
        // broadcast reaches only receivers present by then.
        AppHost.networkUp();
        assertTrue(seesOnline(ann, me));
        ann.close();
    }
}

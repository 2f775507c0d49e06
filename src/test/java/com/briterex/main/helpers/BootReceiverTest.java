package com.briterex.main.helpers;

import android.content.Intent;

import com.briterex.main.host.AppHost;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** After the device boots, BootReceiver starts MessagingService, which logs the user in with no screen open. */
    @Test
    public void bootStartsTheServiceWhichLogsIn() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        HomeScreen.askPresence(ann, me);
        HomeScreen.clock();
        AppHost.registered(me);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertNotNull(AppHost.hostServices());
        AppHost.networkUp();
        assertTrue(HomeScreen.seesOnline(ann, me));
        ann.close();
    }
}

/*
 * Calls MessagingService's presence and connection code directly, with no XMPP server. The first
 * test feeds statuses to presenceChanged and checks the online list and the JIDs passed to the
 * screen's notifyUserOnline through an ActivityStub callback. The second test starts the service
 * against a local socket that accepts but never answers. It checks that two requests to check the
 * connection produce one check every two seconds and a single connection, and that the contacts
 * URI has exactly one observer until onDestroy.
 */
package com.briterex.main.services;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.activities.BaseActivity;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.*;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresenceBookkeepingTest {

    /**
     * JIDs passed to notifyUserOnline, in the order the screen was told of each change.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * JUnit builds a new test instance per test, so each test gets its own created service.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

    /** "online" adds a partner once; "null" or unavailable removes; other statuses and strangers change nothing. */
    @Test
    public void theOnlineListFollowsTheStatusesAndTellsTheScreenOfEachChange() throws Exception {
        MessagingServiceAPI api = MessagingServiceAPI.Stub.asInterface(service.onBind(new Intent()));
        api.registerCallback(new ActivityStub(new BaseActivity() {
            @Override
            public void notifyUserOnline(String jid) {
                told.add(jid);
            }
        }));
        String ann = "491701@qive/Smack", bob = "491702@qive/Smack";
        presence(ann, Presence.Type.available, "online");
        // The repeated "online" for Ann must not add her a second time; "away" and a null status
        // then leave the list unchanged.
        presence(ann, Presence.Type.available, "online");
        presence(bob, Presence.Type.available, "online");
        presence(ann, Presence.Type.available, "away");
        presence(ann, Presence.Type.available, null);
        assertEquals(Arrays.asList(ann, bob), api.getOnlineUsers());

        // The literal status string "null" removes Ann just as an unavailable presence removes
        // Bob; an unavailable presence from a JID never added changes nothing.
        presence(ann, Presence.Type.available, "null");
        presence(bob, Presence.Type.unavailable, null);
        presence("491703@qive/Smack", Presence.Type.unavailable, null);
        assertEquals(Collections.emptyList(), api.getOnlineUsers());
        // Idling lets queued callbacks reach the list before it is compared.
        AppHost.idle();
        // Four changes: Ann and Bob added, then Ann and Bob removed.
        assertEquals(Arrays.asList(ann, bob, ann, bob), told);
    }

    /** With a server slow to answer, a check asked for from two places runs once every two seconds and connects once;
     *  each network change watches the phone book in place of the last watch, until the service is destroyed. */
    @Test
    public void aSlowServerGetsOneConnectionAndThePhoneBookIsWatchedOnce() throws Exception {
        // A listening socket on the service's port with a backlog of 10 that never replies, so the
        // service's connection attempt hangs.
        try (ServerSocket slowServer = new ServerSocket(MessagingService.PORT, 10, InetAddress.getByName("127.0.0.1"))) {
            service.onStartCommand(new Intent(), 0, 1);
            AppHost.networkUp(); // the receiver starts the check
            service.connectionClosedOnError(new IOException("dropped")); // and so does a dropped connection
            ShadowLog.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Four seconds of device time give two "performing con check" lines, one every two
            // seconds, even though both the receiver and the dropped connection asked for a check.
            assertEquals(2, ShadowLog.getLogsForTag("MessagingService").stream().filter(l -> l.msg.equals("performing con check")).count());
            slowServer.setSoTimeout(1000);
            // The first accept takes the service's connection; a second accept that times out
            // after one second shows no second connection was opened.
            slowServer.accept().close();
            try {
                slowServer.accept();
                fail("a second connection");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            AppHost.offline(); // the service drops its connection, a static field
        }
        // After the network changes, exactly one contacts observer is registered, and none once
        // the service is destroyed.
        assertEquals(1, shadowOf(service.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
        service.onDestroy();
        assertEquals(0, shadowOf(service.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    }

    /**
     * Builds a presence with the given sender, type and status and passes it straight to
     * presenceChanged.
     */
    private void presence(String from, Presence.Type type, String status) {
        Presence presence = new Presence(type);
        presence.setFrom(from);
        presence.setStatus(status);
        service.presenceChanged(presence);
    }
}

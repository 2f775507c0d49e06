package com.briterex.main.services;

import android.content.Intent;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.activities.BaseActivity;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PresenceBookkeepingTest {

    private final List<String> told = new ArrayList<>();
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
        presence(ann, Presence.Type.available, "online");
        presence(bob, Presence.Type.available, "online");
        presence(ann, Presence.Type.available, "away");
        presence(ann, Presence.Type.available, null);
        assertEquals(Arrays.asList(ann, bob), api.getOnlineUsers());

        presence(ann, Presence.Type.available, "null");
        presence(bob, Presence.Type.unavailable, null);
        presence("491703@qive/Smack", Presence.Type.unavailable, null);
        assertEquals(Collections.emptyList(), api.getOnlineUsers());
        AppHost.idle();
        assertEquals(Arrays.asList(ann, bob, ann, bob), told);
    }

    private void presence(String from, Presence.Type type, String status) {
        Presence presence = new Presence(type);
        presence.setFrom(from);
        presence.setStatus(status);
        service.presenceChanged(presence);
    }
}

package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;

import com.briterex.main.host.TestServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J38: the toolbar opens UserProfile for a person and GroupProfile for a group, which the popup's group info opens too. */
@RunWith(RobolectricTestRunner.class)
public class ChatProfileTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void theToolbarOpensTheProfile() throws Exception {
        ChatRun run = new ChatRun();
        run.start("hi");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        assertEquals(java.util.Collections.singletonList(R.id.clear_chat), ChatRun.items(ChatRun.popupMenu(chat)));

        chat.findViewById(R.id.toolbar).performClick();
        UserProfile profile = (UserProfile) ChatRun.nextScreen(chat);
        assertEquals(run.peerJid, profile.getIntent().getStringExtra("user_id"));
        assertEquals("This Number: +" + run.peer.user, ((TextView) profile.findViewById(R.id.textMembers)).getText().toString());

        String group = run.groupByPeer("Weekend");
        ActivityChat groupChat = run.openFromRecentChats(group);
        assertEquals(java.util.Arrays.asList(R.id.clear_chat, R.id.group_info), ChatRun.items(ChatRun.popupMenu(groupChat)));
        groupChat.findViewById(R.id.toolbar).performClick();
        GroupProfile groupProfile = (GroupProfile) ChatRun.nextScreen(groupChat);
        assertEquals(group, groupProfile.getIntent().getStringExtra("grp_id"));
        ChatRun.tap(ChatRun.popupMenu(groupChat), R.id.group_info);
        assertEquals(group, ((GroupProfile) ChatRun.nextScreen(groupChat)).getIntent().getStringExtra("grp_id"));
        run.close();
    }
}

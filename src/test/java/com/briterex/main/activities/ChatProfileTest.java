/*
 * In a one-to-one chat, expects only "clear chat" in the popup menu and the toolbar to open
 * UserProfile for the peer. In a group chat, expects the extra group-info item, and both that item
 * and the toolbar to open GroupProfile with the group's id.
 */
package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** J38: the toolbar opens UserProfile for a person and GroupProfile for a group, as the popup's group info does. */
public class ChatProfileTest extends ChatJob {

    @Test
    public void theToolbarOpensTheProfile() throws Exception {
        start("hi");
        ActivityChat chat = openFromRecentChats(peerJid);
        // A chat with a person offers clear_chat and nothing else.
        assertEquals(Collections.singletonList(R.id.clear_chat), items(popupMenu(chat)));
        chat.findViewById(R.id.toolbar).performClick();
        UserProfile profile = (UserProfile) nextScreen(chat);
        assertEquals(peerJid, profile.getIntent().getStringExtra("user_id"));
        // The profile shows the peer's number as "This Number: +" followed by the peer's user
        // part.
        assertEquals("This Number: +" + peer.user, ((TextView) profile.findViewById(R.id.textMembers)).getText().toString());

        // A group named "Weekend" that the peer takes part in. Its jid is then opened like any
        // other chat.
        String group = groupByPeer("Weekend");
        ActivityChat groupChat = openFromRecentChats(group);
        // A group chat adds group_info after clear_chat.
        assertEquals(Arrays.asList(R.id.clear_chat, R.id.group_info), items(popupMenu(groupChat)));
        groupChat.findViewById(R.id.toolbar).performClick();
        assertEquals(group, ((GroupProfile) nextScreen(groupChat)).getIntent().getStringExtra("grp_id"));
        tap(popupMenu(groupChat), R.id.group_info);
        // The menu item and the toolbar both lead to GroupProfile with the same grp_id extra.
        assertEquals(group, ((GroupProfile) nextScreen(groupChat)).getIntent().getStringExtra("grp_id"));
    }
}

/*
 * Checks that group text flows both ways through ActivityChat. Bina makes the room, Cyrus joins
 * and is registered, and Bina invites the app, which must then store three members. A message
 * typed in the app must reach both peers from the app's JID in the room. A message from Bina must
 * be stored once as incoming, shown under her name, and draw no receipt back to her.
 */
package com.briterex.main.activities;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J47: group messages both ways in ActivityChat, opened from the groups tab. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    @Test
    public void groupMessagesGoBothWaysWithTheSenderShownAndNoReceipts() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber()), cyrus = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina, cyrus}, new String[]{"Bina", "Cyrus"});
        // The current time in the name gives each run a new room, so history from earlier runs
        // cannot leak in.
        String room = bina.user + "_" + System.currentTimeMillis() + GroupRun.ROOMS;
        MultiUserChat binas = GroupRun.makeGroup(bina, room, "Band");
        MultiUserChat cyruss = GroupRun.join(cyrus, room);
        GroupRun.register(room, cyrus.jid, "0");
        GroupRun.invite(bina, run.myJid, room, "Band");
        // Three rows mean the app has taken up the invitation and stored Bina, Cyrus and itself.
        GroupRun.until(30, () -> GroupRun.rows("SELECT user_jid FROM group_members WHERE group_id=?", room).size() == 3);
        run.backHome();

        ActivityController<ActivityChat> chat = run.openGroupChat("Band");
        ((TextView) chat.get().findViewById(R.id.chatET)).setText("hello all");
        chat.get().findViewById(R.id.sendBtn).performClick();
        // both members get it from the app's own name in the room
        for (MultiUserChat muc : Arrays.asList(binas, cyruss)) {
            Message m = GroupRun.heard(muc, "hello all");
            assertNotNull(m);
            // A room message comes from "room/nickname", and the app joins under its own JID as
            // nickname.
            assertEquals(room + "/" + run.myJid, m.getFrom());
        }

        GroupRun.say(binas, "hi from Bina");
        // Exactly one row proves Bina's message was stored once, not duplicated by the room's
        // echo.
        GroupRun.until(30, () -> GroupRun.rows("SELECT _id FROM message WHERE text='hi from Bina'").size() == 1);
        // stored once each way: the room's copy of the app's own message is not taken as incoming
        assertEquals(Arrays.asList(room + "|OUT|hello all|SENT", room + "|IN|hi from Bina|" + bina.jid),
                GroupRun.rows("SELECT chat_with, direction, text, CASE direction WHEN 'OUT' THEN status ELSE sender END"
                        + " FROM message ORDER BY _id"));
        // the sender's name above the incoming message
        GroupRun.until(10, () -> chat.get().listview.getAdapter().getCount() == 2);
        ListView list = chat.get().listview;
        ListAdapter adapter = list.getAdapter();
        // Position 1 is the second row, Bina's message; position 0 holds the app's own "hello
        // all".
        View incoming = adapter.getView(1, null, list);
        assertEquals("hi from Bina", ((TextView) incoming.findViewById(R.id.tvMsg)).getText().toString());
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.tvUserName).getVisibility());
        assertEquals(bina.user, ((TextView) incoming.findViewById(R.id.tvUserName)).getText().toString());
        // no delivery or read receipts go back to the sender
        for (Message m; (m = bina.nextMessage(5)) != null; ) {
            assertEquals(Message.Type.groupchat, m.getType());
        }
        bina.close();
        cyrus.close();
    }
}

package com.briterex.main.activities;


import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** J46: the app of an invited member joins the group and, after a reconnect, joins it again. */
@RunWith(RobolectricTestRunner.class)
public class GroupJoinTest {

    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    @Test
    public void anInvitedAppJoinsListsTheMembersAndRejoinsWithTheHistorySinceItsLastMessage() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber()), cyrus = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina}, new String[]{"Bina"});
        String room = bina.user + "_" + System.currentTimeMillis() + GroupRun.ROOMS;
        MultiUserChat binas = GroupRun.makeGroup(bina, room, "Band");
        GroupRun.join(cyrus, room);
        GroupRun.register(room, cyrus.jid, "0");

        GroupRun.invite(bina, run.myJid, room, "Band");
        // the app joins the room under its own name and grpregself.php records it
        GroupRun.until(30, () -> binas.getOccupants().contains(room + "/" + run.myJid));
        GroupRun.until(30, () -> GroupRun.backend("getgrpinfo.php", "grpid", room).contains("{\"username\":\"" + run.myJid + "\",\"role\":\"0\"}"));
        // the members from getgrpinfo.php with their roles, and the group in the groups tab
        GroupRun.until(30, () -> GroupRun.rows("SELECT user_jid FROM group_members WHERE group_id=?", room).size() == 3);
        assertEquals(Arrays.asList(bina.jid + "/Smack|1", cyrus.jid + "/Smack|0", run.myJid + "/Smack|0"),
                GroupRun.rows("SELECT user_jid, role FROM group_members WHERE group_id=? ORDER BY _rowid_", room));
        // a member in the phone book keeps the name it has there, others are named by their JID
        assertEquals(Arrays.asList("Bina", cyrus.jid, run.myJid), GroupRun.rows("SELECT name FROM group_members"
                + " JOIN user USING (user_jid) WHERE group_id=? ORDER BY group_members._rowid_", room));
        assertEquals(Arrays.asList(bina.jid + "/Smack|Band"), GroupRun.rows("SELECT created_by, name FROM group_extra_details"
                + " JOIN user ON user_jid=group_id WHERE group_id=?", room));
        run.backHome();
        assertEquals(Arrays.asList("Band"), GroupRun.names(run.groups()));

        // after a reconnect the room sends what came since the last stored message, and nothing older
        GroupRun.say(binas, "first");
        GroupRun.until(30, () -> GroupRun.rows("SELECT _id FROM message WHERE text='first'").size() == 1);
        Thread.sleep(1500); // the server reads "since" to the second
        GroupRun.say(binas, "second");
        GroupRun.until(30, () -> GroupRun.rows("SELECT _id FROM message WHERE text='second'").size() == 1);
        GroupRun.network(false);
        GroupRun.until(30, () -> GroupRun.connection() == null && !binas.getOccupants().contains(room + "/" + run.myJid));
        GroupRun.say(binas, "while away");
        GroupRun.network(true);
        GroupRun.until(40, () -> !GroupRun.rows("SELECT sender FROM message WHERE text='while away'").isEmpty());
        for (String sender : GroupRun.rows("SELECT sender FROM message WHERE text='while away'")) assertEquals(bina.jid, sender);
        assertEquals(1, GroupRun.rows("SELECT _id FROM message WHERE text='first'").size());
        bina.close();
        cyrus.close();
    }
}

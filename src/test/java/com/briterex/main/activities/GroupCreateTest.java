package com.briterex.main.activities;

import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J44: a group made from the home screen menu through CreateGroupMain and AddGroupMembers. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    @Test
    public void aGroupIsMadeWithItsSubjectOwnerMembersAndInvitations() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber()), cyrus = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina, cyrus}, new String[]{"Bina", "Cyrus"});

        // an empty subject is refused on the spot
        shadowOf(run.main.get()).clickMenuItem(R.id.menu_main_new_group);
        run.main.pause().stop();
        ActivityController<CreateGroupMain> create = GroupRun.next(run.main.get());
        shadowOf(create.get()).clickMenuItem(R.id.menu_ok);
        assertEquals("group name should not be empty.",
                ((EditText) create.get().findViewById(R.id.textGroupSubject)).getError().toString());
        assertNull(shadowOf(create.get()).getNextStartedActivity());
        create.pause().stop().destroy();
        run.backHome();

        String room = run.createGroup("Trip", "Bina", "Cyrus");

        // both chosen people are invited to the room, with its subject, by the creator
        for (XmppPeer p : Arrays.asList(bina, cyrus)) {
            ExtensionGroupInvitation inv = GroupRun.invitation(p, room);
            assertNotNull(inv);
            assertEquals("Trip", inv.getGroupSubject());
        }
        // the room exists with its subject and the creator as owner
        MultiUserChat muc = GroupRun.join(bina, room);
        GroupRun.until(20, () -> "Trip".equals(muc.getSubject()));
        Presence owner = muc.getOccupantPresence(room + "/" + run.myJid);
        assertNotNull(owner);
        assertEquals(MUCAffiliation.owner, ((MUCUser) owner.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem().getAffiliation());
        // the room is named after my number and the time the new group screen opened; the app keeps the
        // group with its creator, me as admin (1) and those invited (3)
        assertEquals(Arrays.asList("0|Trip|" + run.myJid + "/Smack"), GroupRun.rows("SELECT is_user, name, created_by FROM user"
                + " JOIN group_extra_details ON group_id=user_jid WHERE user_jid=?", room));
        assertEquals(Arrays.asList(run.myJid + "/Smack|1", bina.jid + "/Smack|3", cyrus.jid + "/Smack|3"),
                GroupRun.rows("SELECT user_jid, role FROM group_members WHERE group_id=? ORDER BY _rowid_", room));
        // grpregself.php recorded the creator (usrDet: the room's JID, my bare JID, role "1")
        assertEquals("{\"res\":[{\"username\":\"" + run.myJid + "\",\"role\":\"1\"}]}", GroupRun.backend("getgrpinfo.php", "grpid", room));
        // the group shows in the groups tab
        assertEquals(Arrays.asList("Trip"), GroupRun.names(run.groups()));
        bina.close();
        cyrus.close();
    }
}

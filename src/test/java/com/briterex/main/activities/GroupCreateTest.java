package com.briterex.main.activities;

import android.view.View;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J44: a group made from the home screen menu through CreateGroupMain and AddGroupMembers. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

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
        // grpregself.php recorded the creator
        assertEquals("{\"res\":[{\"username\":\"" + run.myJid + "\",\"role\":\"1\"}]}", GroupRun.backend("getgrpinfo.php", "grpid", room));
        // the group shows in the groups tab
        View[] rows = GroupRun.groupRows(run.main.get());
        assertEquals(1, rows.length);
        assertEquals("Trip", GroupRun.rowName(rows[0]));
        bina.close();
        cyrus.close();
    }
}

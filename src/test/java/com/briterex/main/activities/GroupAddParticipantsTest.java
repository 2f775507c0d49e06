/*
 * Checks that adding people from group info invites those not yet in the group and refuses one who
 * already is. A group with Bina is made first. The profile screen then opens the add screen, where
 * tapping Bina only raises a toast, and Cyrus and Dara are picked and sent. Once that screen
 * finishes, each new person must hold an invitation with the subject, and group_members must list
 * them after the creator.
 */
package com.briterex.main.activities;

import com.briterex.main.R;
import com.briterex.main.host.XmppPeer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J45: participants added from group info through AddGroupMembers. */
@RunWith(RobolectricTestRunner.class)
public class GroupAddParticipantsTest {

    /**
     * As a class rule, the servers are set up once before the class runs and taken down after it.
     */
    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    @Test
    public void newPeopleAreInvitedAndAMemberIsRefused() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber()), cyrus = new XmppPeer(XmppPeer.newNumber()),
                dara = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina, cyrus, dara}, new String[]{"Bina", "Cyrus", "Dara"});
        String room = run.createGroup("Trip", "Bina");
        assertNotNull(GroupRun.invitation(bina, room));

        ActivityController<GroupProfile> profile = run.openGroupProfile("Trip");
        profile.get().findViewById(R.id.textTapHere).performClick();
        // The profile is paused and stopped as the system would do when the screen it started
        // covers it.
        profile.pause().stop();
        ActivityController<AddGroupMembers> add = GroupRun.next(profile.get());
        GroupRun.tapContact(add.get(), "Bina");
        // Bina joined at creation, so her tap is refused with this toast instead of choosing her
        // again.
        assertEquals("Bina already added.", ShadowToast.getTextOfLatestToast());
        GroupRun.tapContact(add.get(), "Cyrus");
        GroupRun.tapContact(add.get(), "Dara");
        add.get().findViewById(R.id.tvSend).performClick();
        // Sending finishes the add screen, so the test waits for that before it reads invitations
        // and rows.
        GroupRun.until(30, () -> add.get().isFinishing());

        for (XmppPeer p : Arrays.asList(cyrus, dara)) {
            assertEquals("Trip", GroupRun.invitation(p, room).getGroupSubject());
        }
        // Each row is the columns joined by "|", in insert order: the app's own JID as admin (1),
        // Bina from creation, then Cyrus and Dara, all three as invited (3).
        assertEquals(Arrays.asList(run.myJid + "/Smack|1", bina.jid + "/Smack|3", cyrus.jid + "/Smack|3", dara.jid + "/Smack|3"),
                GroupRun.rows("SELECT user_jid, role FROM group_members WHERE group_id=? ORDER BY _rowid_", room));
        bina.close();
        cyrus.close();
        dara.close();
    }
}

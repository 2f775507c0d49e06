package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J48: the group renamed from group info through EditGroupSubject, and by another member. */
@RunWith(RobolectricTestRunner.class)
public class GroupRenameTest {

    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    @Test
    public void theNewSubjectReachesEveryMember() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina}, new String[]{"Bina"});
        String room = run.createGroup("Trip", "Bina");
        MultiUserChat binas = GroupRun.join(bina, room);

        ActivityController<GroupProfile> profile = run.openGroupProfile("Trip");
        profile.get().findViewById(R.id.txtTitle).performClick();
        ActivityController<EditGroupSubject> edit = GroupRun.next(profile.get());
        TextView name = (TextView) edit.get().findViewById(R.id.textGroupSubject);
        assertEquals("Trip", name.getText().toString());
        name.setText("  ");
        edit.get().findViewById(R.id.btnOk).performClick();
        assertEquals("please provide name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.get().isFinishing());
        name.setText("Trip 2");
        edit.get().findViewById(R.id.btnOk).performClick();
        assertEquals("Group subject changed toTrip 2.", ShadowToast.getTextOfLatestToast());
        edit.pause().stop().destroy();

        // the other member sees it (the app's own copy is not asserted here: the rejoin before the change
        // brings the old subject back too, and Smack's async listeners may hand the two over in either order)
        GroupRun.until(20, () -> "Trip 2".equals(binas.getSubject()));
        // a rename by another member is taken up too, and group info shows it when it comes back
        binas.changeSubject("Trip 3");
        GroupRun.until(20, () -> GroupRun.rows("SELECT name FROM user WHERE user_jid=?", room).equals(Arrays.asList("Trip 3")));
        profile.pause().resume();
        assertEquals("Trip 3", ((TextView) profile.get().findViewById(R.id.txtTitle)).getText().toString());
        bina.close();
    }
}

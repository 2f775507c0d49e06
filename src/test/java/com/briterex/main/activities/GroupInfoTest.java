/*
 * Makes a group with Bina and Cyrus, opens its group info, and checks the title, the creator line,
 * the participant count and the member list with roles.
 */
package com.briterex.main.activities;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.XmppPeer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** J50: group info, reached from the group chat's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    @Test
    public void groupInfoShowsSubjectCreatorAndMembersWithRoles() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber()), cyrus = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina, cyrus}, new String[]{"Bina", "Cyrus"});
        run.createGroup("Trip", "Bina", "Cyrus");

        GroupProfile profile = run.openGroupProfile("Trip").get();
        assertEquals("Trip", ((TextView) profile.findViewById(R.id.txtTitle)).getText().toString());
        // The group was just made by the app, so the line names "you" and today's date in
        // dd/MM/yyyy.
        assertEquals("Created by you, " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                ((TextView) profile.findViewById(R.id.textCreated)).getText().toString());
        // Three counts the app itself plus the two people invited.
        assertEquals("3 participants", ((TextView) profile.findViewById(R.id.textMembers)).getText().toString());
        // Rows follow group_members order: the app first as admin (role 1), then each invited
        // person (role 3) under their phone-book name.
        assertEquals(Arrays.asList("You (admin)", "Bina (invited)", "Cyrus (invited)"),
                GroupRun.names((RecyclerView) profile.findViewById(R.id.listDetails)));
        bina.close();
        cyrus.close();
    }
}

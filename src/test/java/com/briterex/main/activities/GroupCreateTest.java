package com.briterex.main.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.host.AppHost;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

        // the photo the camera takes becomes the new group's picture
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.Media.install();
        create.get().findViewById(R.id.grpPhoto).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle();
        Intent camera = shadowOf(create.get()).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(Device.Media.pathOf(photo)).toPath(), Device.jpeg(120, 90));
        shadowOf(create.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Drawable shown = ((ImageView) create.get().findViewById(R.id.grpPhoto)).getDrawable();
        assertTrue(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 120);

        // with no one chosen, a tap on the create button makes no group and leaves both screens open
        ((TextView) create.get().findViewById(R.id.textGroupSubject)).setText("Trip");
        shadowOf(create.get()).clickMenuItem(R.id.menu_ok);
        ActivityController<AddGroupMembers> add = GroupRun.next(create.get());
        View send = add.get().findViewById(R.id.tvSend);
        long now = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(AppHost.idleUntil(3, () -> add.get().isFinishing() || create.get().isFinishing()));
        add.pause().stop().destroy();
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

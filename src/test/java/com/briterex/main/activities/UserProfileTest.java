/*
 * Sets up one contact, Bob, whose vCard on the server differs from his stored copy, together with
 * a group shared with him, a chat with him, and a chat from an unstored number, Carl. Each profile
 * is then opened from the home list through the chat toolbar. The checks run in three stages: wait
 * until the stored copy shows the vCard's status, cycle the profile activity so it shows the
 * refreshed data, then read the title, status, photo, number, shared groups and dial intent.
 * Carl's profile shows the title used when no name is stored.
 */
package com.briterex.main.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J43: a contact's profile, opened from the chat's toolbar, shows their name, status and photo as their vCard
 * has them, their number and the groups we share; its call button dials that number. One with no stored name is
 * titled with their number.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends ServerTest {

    @Test
    public void aContactsProfileShowsTheirVCardNumberAndSharedGroupsAndDialsThem() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer bob = new XmppPeer(XmppPeer.newNumber());
        VCard card = new VCard();
        card.setNickName("Bobby");
        card.setField("status", "Out fishing");
        card.setAvatar(ProfileHost.jpeg(120, 120), "image/jpeg");
        // Saved through Bob's own connection before the app starts, so the server already holds
        // Bobby, Out fishing and a 120-pixel avatar.
        VCardManager.getInstanceFor(bob.connection).saveVCard(card);

        final String bobJid = bob.jid + "/Smack";
        // Bob's stored name is Bob; the title later stays Bob while the status and photo follow
        // the vCard.
        ProfileHost.contact(bob.jid, "Bob", bob.user, "no status");
        ContentValues group = new ContentValues();
        // The group is created by me and Bob is added as a member under his full JID, which makes
        // Anglers the one group shared with him.
        group.put("group_jid", me + "_1700000000000@conference.qive");
        group.put("group_subject", "Anglers");
        group.put("group_created_by", me + "@qive");
        group.put("group_created_timestamp", 1700000000000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_GROUP, group);
        ContentValues member = new ContentValues();
        member.put("group_id", me + "_1700000000000@conference.qive");
        member.put("user_jid", bobJid);
        member.put("role", "3");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, member);
        // A message to Bob gives him a chat. The row clicks below take Bob's chat as the first row
        // and Carl's, a minute older, as the second.
        new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(bobJid, "TEXT", "hi Bob", null, null, null, null, null, null, null, null);
        String carl = XmppPeer.newNumber();
        HomeScreen.received(carl + "@qive/Smack", "0", "hi from Carl", System.currentTimeMillis() - 60000);
        ActivityMainScreen home = ProfileHost.start(me);

        RecyclerView chats = (RecyclerView) home.findViewById(R.id.lvContactChat);
        chats.getChildAt(0).performClick();
        ActivityChat chat = ProfileHost.follow(home);
        chat.findViewById(R.id.toolbar).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it, and the profile screen is built from that same intent.
        Intent opened = shadowOf(chat).peekNextStartedActivity();
        ActivityController<UserProfile> screen = Robolectric.buildActivity(UserProfile.class, shadowOf(chat).getNextStartedActivity()).setup();
        AppHost.hostServices();
        // Polls Bob's stored row until its status is the vCard's Out fishing; the screen built
        // before this point may still show the old copy.
        assertTrue(AppHost.idleUntil(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MessageLocalStoreDB db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication());
                db.openDB();
                Cursor c = db.getSingleUserInfo(bobJid);
                boolean refreshed = c.moveToFirst() && "Out fishing".equals(c.getString(c.getColumnIndex("status")));
                c.close();
                db.closeDB();
                return refreshed;
            }
        }));
        // Pausing, stopping, starting and resuming runs the activity's start and resume steps
        // again, after which it is expected to show the refreshed copy.
        screen.pause().stop().start().resume();
        AppHost.hostServices();
        AppHost.idle();
        UserProfile profile = screen.get();

        assertEquals(bobJid, opened.getStringExtra("user_id"));
        assertEquals("Bob", text(profile, R.id.txtTitle));
        assertEquals("Out fishing", text(profile, R.id.txtDescription));
        // A bitmap width of 120 shows the photo came from the vCard avatar, not from an older
        // picture.
        assertEquals(120, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgCircle)).getDrawable()).getBitmap().getWidth());
        // The number line is built from bob.user with a leading plus, and the dial intent below
        // uses the same text.
        assertEquals("This Number: +" + bob.user, text(profile, R.id.textMembers));
        RecyclerView groups = (RecyclerView) profile.findViewById(R.id.listDetails);
        assertEquals(1, groups.getAdapter().getItemCount());
        assertTrue(((TextView) groups.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString().contains("Anglers"));

        profile.findViewById(R.id.fab).performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+" + bob.user, dial.getDataString());

        chats.getChildAt(1).performClick();
        ActivityChat unnamed = ProfileHost.follow(home);
        unnamed.findViewById(R.id.toolbar).performClick();
        UserProfile carlsProfile = ProfileHost.follow(unnamed);
        // With no stored name, the title is a plus, the first two digits, a space and the rest: a
        // number 4917012345 would read +49 17012345.
        assertEquals("+" + carl.substring(0, 2) + " " + carl.substring(2), text(carlsProfile, R.id.txtTitle));
        bob.close();
    }

    private static String text(UserProfile profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }
}

package com.briterex.main.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Rules the group jobs rest on: the member roles and the "since" of a re-join (room naming, usrDet and getgrpinfo: in the job tests). */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Group info names the roles: 1 admin, 3 invited from this device, any other role a plain member. */
    @Test
    public void groupInfoNamesTheRolesOfTheMembers() throws Exception {
        String me = "4911", room = "4922_1@conference.qive";
        AppHost.registered(me);
        // as groupRequestReceived stores a group joined on invitation, and AddGroupMembers an added member
        ContentValues group = new ContentValues();
        group.put("group_jid", room);
        group.put("group_subject", "Band");
        group.put("group_created_by", "4922@qive/Smack");
        group.put("group_created_timestamp", 43200000L); // noon of 1 January 1970 (UTC)
        resolver().insert(DBProvider.URI_INSERT_GROUP, group);
        String[][] members = {{"4922", "Bina", "1"}, {"4933", null, "0"}, {me, null, "0"}, {"4944", "Dara", "3"}, {"4955", "Emil", "2"}};
        for (String[] m : members) {
            ContentValues cv = new ContentValues();
            cv.put("user_jid", m[0] + "@qive/Smack");
            cv.put("user_name", m[1]);
            if (m[1] != null) resolver().insert(DBProvider.URI_INSERT_USER, cv);
            cv.clear();
            cv.put("group_id", room);
            cv.put("user_jid", m[0] + "@qive/Smack");
            cv.put("role", m[2]);
            resolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, cv);
        }
        GroupProfile profile = Robolectric.buildActivity(GroupProfile.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupProfile.class).putExtra("grp_id", room)).setup().get();
        assertEquals("Created by Bina, 01/01/1970", ((TextView) profile.findViewById(R.id.textCreated)).getText().toString());
        assertEquals(Arrays.asList("Bina (admin)", "+4933", "You", "Dara (invited)", "Emil"),
                GroupRun.names((RecyclerView) profile.findViewById(R.id.listDetails)));
    }

    /** A re-join asks for the history since the latest message stored for that room; with none it asks for no date. */
    @Test
    public void theHistorySinceIsTheLatestStoredMessageOfThatRoom() {
        String room = "4922_1@conference.qive";
        for (long t : new long[]{1000, 3000, 2000}) insertIncoming(room, t);
        insertIncoming("4922_2@conference.qive", 9000);
        insertIncoming("4922@qive/Smack", 8000);
        MessageLocalStoreDB db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication());
        db.openDB();
        assertEquals(3000, db.getLastMsgTimestamp(room));
        try {
            db.getLastMsgTimestamp("4922_3@conference.qive");
            fail("a room without messages has no date");
        } catch (NumberFormatException expected) {
            // connectToGroup catches it and joins without a "since"
        } finally {
            db.closeDB();
        }
    }

    /** A group message as processPacket stores it. */
    private static void insertIncoming(String room, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("chat_with", room);
        values.put("direction", "IN");
        values.put("stanza_id", "s" + timestamp);
        values.put("type", "TEXT");
        values.put("text", "at " + timestamp);
        values.put("status", "UNREAD");
        values.put("sender", "4922@qive");
        values.put("timestamp", timestamp);
        resolver().insert(DBProvider.URI_INSERT_MESSAGE, values);
    }
}

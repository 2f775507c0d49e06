package com.briterex.main.fragments;

import android.content.ContentValues;
import android.content.Intent;

import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddToPhoneBookTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J12: a partner who is not in the phone book can be added to it (ACTION_INSERT); a known one is not offered. */
    @Test
    public void anUnknownPartnerIsHandedToThePhoneBookInsertScreen() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        String unknown = XmppPeer.newNumber();
        String known = XmppPeer.newNumber() + "@qive/Smack";
        ContentValues user = new ContentValues();
        user.put("user_jid", known);
        user.put("user_name", "Ann");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_USER, user);
        HomeScreen.received(unknown + "@qive/Smack", "0", "who am I", System.currentTimeMillis());
        HomeScreen.received(known, "0", "it's Ann", System.currentTimeMillis() - 1000);
        ActivityMainScreen home = HomeScreen.start(me);

        assertFalse(HomeScreen.choose(home, 0, 1, "Add to contacts"));
        assertTrue(HomeScreen.choose(home, 0, 0, "Add to contacts"));
        Intent insert = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.dir/contact", insert.getType());
        assertEquals(unknown.substring(2), insert.getStringExtra("phone"));
    }
}

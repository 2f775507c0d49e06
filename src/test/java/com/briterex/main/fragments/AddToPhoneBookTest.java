/*
 * Seeds a newer chat from an unstored number and an older one from a stored contact, opens the
 * home screen, and checks the row menus. Only the unknown partner's row offers Add to contacts,
 * and choosing it starts the phone book's insert screen with the number.
 */
package com.briterex.main.fragments;

import android.content.Intent;

import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddToPhoneBookTest extends HomeScreen {

    /** J12: a partner not in the phone book is handed to its insert screen (ACTION_INSERT); a known one is not offered. */
    @Test
    public void anUnknownPartnerIsHandedToThePhoneBookInsertScreen() throws Exception {
        String me = user();
        String unknown = XmppPeer.newNumber();
        String known = XmppPeer.newNumber() + "@qive/Smack";
        contact(known, "Ann", "no status");
        received(unknown + "@qive/Smack", "0", "who am I", System.currentTimeMillis());
        received(known, "0", "it's Ann", System.currentTimeMillis() - 1000);
        ActivityMainScreen home = start(me);

        // Row 1 is Ann's older chat; false means the option was not offered there.
        assertFalse(choose(home, 0, 1, "Add to contacts"));
        assertTrue(choose(home, 0, 0, "Add to contacts"));
        Intent insert = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.dir/contact", insert.getType());
        // The phone extra is the number without its first two characters.
        assertEquals(unknown.substring(2), insert.getStringExtra("phone"));
    }
}

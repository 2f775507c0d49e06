/*
 * Checks that a status typed into MyProfile's description dialog stays on screen and reaches my
 * vCard on the server, with my stored nickname kept in the same card.
 */
package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.ServerTest;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** J41: my status text, changed in MyProfile, reaches prosody's vCard beside my name, and my contacts. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileStatusTest extends ServerTest {

    @Test
    public void aNewStatusIsSavedInMyVCardAndAnnouncedToMyContacts() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        ProfileHost.contact(other.jid, "Other", other.user, "no status");
        // The nickname is stored in the app's preferences before start, so saving the status must
        // write both fields into one card.
        RuntimeEnvironment.getApplication().getSharedPreferences("QIVE_SP", 0).edit().putString("sp_my_nn", "Anna").commit();
        MyProfile profile = ProfileHost.editMyProfile(ProfileHost.start(me), R.id.txtDescription, "At work");

        assertEquals("At work", ((TextView) profile.findViewById(R.id.txtDescription)).getText().toString());
        VCard vCard = ProfileHost.announcedVCard(other, me);
        assertEquals("At work", vCard.getField("status"));
        // A status-only save that rebuilt the card without the stored name would fail here.
        assertEquals("Anna", vCard.getNickName());
        other.close();
    }
}

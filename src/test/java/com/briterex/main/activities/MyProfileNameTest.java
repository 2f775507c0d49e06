/*
 * Checks that a name typed into MyProfile's title dialog stays on screen and reaches the vCard
 * that a contact loads once my profile_update arrives.
 */
package com.briterex.main.activities;

import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.host.ServerTest;
import com.briterex.main.host.XmppPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** J40: my name, changed in MyProfile, reaches prosody's vCard and my contacts. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileNameTest extends ServerTest {

    @Test
    public void aNewNameIsSavedInMyVCardAndAnnouncedToMyContacts() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        // Other is stored before the app starts, so the change has a contact to be announced to.
        ProfileHost.contact(other.jid, "Other", other.user, "no status");
        MyProfile profile = ProfileHost.editMyProfile(ProfileHost.start(me), R.id.txtTitle, "Anna");

        assertEquals("Anna", ((TextView) profile.findViewById(R.id.txtTitle)).getText().toString());
        // Other loads the vCard from the server itself, so this proves the name was saved there
        // and not only shown.
        assertEquals("Anna", ProfileHost.announcedVCard(other, me).getNickName());
        other.close();
    }
}

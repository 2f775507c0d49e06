package com.briterex.main.activities;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionProfileUpdate;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J40: my name, changed in MyProfile, reaches prosody's vCard and my contacts. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileNameTest extends ServerTest {

    @Test
    public void aNewNameIsSavedInMyVCardAndAnnouncedToMyContacts() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        ProfileHost.contact(other.jid, "Other", other.user, "no status");
        ActivityMainScreen home = ProfileHost.start(me);

        shadowOf(home).clickMenuItem(R.id.menu_main_my_profile);
        MyProfile profile = ProfileHost.follow(home);
        profile.findViewById(R.id.txtTitle).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Anna");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals("Anna", ((TextView) profile.findViewById(R.id.txtTitle)).getText().toString());
        Message update = other.nextMessage(20);
        assertNotNull(update);
        ExtensionProfileUpdate ext = update.getExtension("profile_update", "profile_update:namespace");
        assertEquals(me + "@qive", ext.getjId());
        VCard vCard = VCardManager.getInstanceFor(other.connection).loadVCard(me + "@qive");
        assertEquals("Anna", vCard.getNickName());
        other.close();
    }
}

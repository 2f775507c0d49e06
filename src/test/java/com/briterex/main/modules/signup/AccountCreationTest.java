/*
 * Drives sign-up from the code screen to the main screen against the running servers. It checks
 * the stored JID, the vCard published on the server, which phone-book entries become users, and
 * the messaging service's login. A second test stops the servers before the code is submitted. It
 * checks the app stays on verification with no JID stored, then starts them again. Peers come from
 * user, which saves the vCard fields sign-up saves, and rows flattens query results into strings
 * for comparison.
 */
package com.briterex.main.modules.signup;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.DeviceContacts;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.services.MessagingService;
import com.lanvemex.sendotp.library.SendOtpVerification;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/** J8: after the code, the account on the XMPP server, the own vCard, the phone book's Qive users, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountCreationTest extends SignupHost {

    @Test
    public void theVerifiedNumberBecomesAnAccountThatFindsItsContacts() throws Exception {
        String me = newMobile(), anna = newMobile(), ben = newMobile(), carl = newMobile();
        // Only Anna and Ben get accounts; Carl stays a phone-book entry without one.
        XmppPeer annaApp = user(DE + anna), benApp = user(DE + ben);
        // Anna saved with the country code, Ben in the national form, Carl has no account.
        DeviceContacts.install();
        // Splits Anna's number after its third digit, e.g. "1511234567" becomes "+49 151 1234567".
        DeviceContacts.add("Anna", "+49 " + anna.substring(0, 3) + " " + anna.substring(3));
        DeviceContacts.add("Ben", ben);
        DeviceContacts.add("Carl", "+" + DE + carl);

        // Reaches the code screen for the new number. The code typed is the last one recorded as
        // sent to the full number.
        Activity code = toCodeScreen(numberScreen(), me);
        ((EditText) code.findViewById(R.id.inputOtp)).setText(SendOtpVerification.lastCode(DE + me));
        code.findViewById(R.id.tvProceed).performClick();
        // followTo gives non-null once the main screen is reached within the limit of 120.
        assertTrue(followTo(ActivityMainScreen.class, 120) != null);

        assertEquals(DE + me + "@qive", pref("sp_my_jid"));
        VCard card = new VCard();
        // Loaded through Anna's connection, so the card is read as another user sees it on the
        // server.
        card.load(annaApp.connection, DE + me + "@qive");
        assertEquals(DE + me, card.getNickName());
        assertEquals("no status", card.getField("status"));
        assertEquals(DE + me, card.getField("userid"));

        SQLiteDatabase db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Carl is absent because he has no account. Users are stored with the Smack resource, and
        // ordering by name puts Anna before Ben.
        assertEquals(Arrays.asList(DE + anna + "@qive/Smack Anna", DE + ben + "@qive/Smack Ben"),
                rows(db, "SELECT user_jid, name FROM user WHERE is_user = 1 ORDER BY name"));
        // All three numbers are stored in one form despite the three ways they were saved. Carl is
        // among them although he is not a user.
        assertEquals(Arrays.asList(DE + anna, DE + ben, DE + carl),
                rows(db, "SELECT DISTINCT user_contact_no FROM user_all_contacts ORDER BY user_contact_id"));

        AppHost.networkUp();
        // The service keeps its connection in a static field, which is why get(null) can read it.
        final Field field = MessagingService.class.getDeclaredField("xmppConnection");
        field.setAccessible(true);
        assertTrue(AppHost.idleUntil(120, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AbstractXMPPConnection service = (AbstractXMPPConnection) field.get(null);
                // The field is null until the service has made a connection; it passes only once
                // that connection is authenticated.
                return service != null && service.isAuthenticated();
            }
        }));
        // The service logs in as the user's full JID with the Smack resource.
        assertEquals(DE + me + "@qive/Smack", ((AbstractXMPPConnection) field.get(null)).getUser());
        annaApp.close();
        benApp.close();
    }

    @Test
    public void withoutTheChatServerNoAccountIsShownAsMade() throws Exception {
        String me = newMobile();
        Activity code = toCodeScreen(numberScreen(), me);
        ((EditText) code.findViewById(R.id.inputOtp)).setText(SendOtpVerification.lastCode(DE + me));
        // Stopped after the code is typed and before it is submitted, so only the steps after the
        // code meet no server.
        TestServers.stop();
        try {
            code.findViewById(R.id.tvProceed).performClick();
            followTo(ActivityVerification.class, 30);
            // Within 10 the flow never arrives at the main screen.
            assertFalse(AppHost.idleUntil(10, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return follow() instanceof ActivityMainScreen;
                }
            }));
            assertNull(pref("sp_my_jid"));
        } finally {
            // Restarted in finally, so later tests in the class have servers even when an
            // assertion failed.
            TestServers.start();
        }
    }

    /** Someone who signed up earlier: an account and the vCard sign-up saves. */
    private static XmppPeer user(String number) throws Exception {
        // The constructor connects, creates the account and logs in.
        XmppPeer peer = new XmppPeer(number);
        VCard card = new VCard();
        card.setNickName(number);
        card.setField("status", "no status");
        // Saved on the peer's own connection; no userid field is set here.
        card.save(peer.connection);
        return peer;
    }

    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // The first column starts the string and the rest follow, each after one space, e.g. a
            // JID then a name.
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append(' ').append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }
}

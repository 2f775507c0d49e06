/*
 * Checks what happens to an incoming message while the home screen is open. The first message is
 * stored as IN/UNREAD with its sender's timestamp, counted on the first row and in the CHATS tab
 * title, and raises a single notification. After chatOnWith opens Ann's chat, a second message
 * updates the row's last message but leaves the notification text as it was.
 */
package com.briterex.main.services;

import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceReceiveTest extends HomeScreen {

    /** A message is stored unread, reaches the open home screen through ActivityStub, and is notified unless its chat is open. */
    @Test
    public void aReceivedMessageIsStoredShownAndNotifiedWhenItsChatIsNotOpen() throws Exception {
        String me = user();
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        String annJid = ann.jid + "/Smack";
        askPresence(ann, me);
        ActivityMainScreen home = start(me);
        assertTrue(seesOnline(ann, me));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE));

        // A fixed timestamp lets the stored row be compared exactly with 1700000000000.
        ann.connection.sendStanza(text(me, "lunch?", 1700000000000L));
        assertTrue(idleUntil(20, () -> count(home, 0) == 1));
        Cursor chat = query(DBProvider.URI_SELECT_MESSAGE, annJid, "50");
        assertTrue(chat.moveToFirst());
        // Direction, status, text and timestamp are joined into one string so a single assertion
        // checks all four columns.
        assertEquals("IN UNREAD lunch? 1700000000000", chat.getString(chat.getColumnIndex("direction")) + " "
                + chat.getString(chat.getColumnIndex("status")) + " " + chat.getString(chat.getColumnIndex("text"))
                + " " + chat.getLong(chat.getColumnIndex("timestamp")));
        chat.close();
        assertTrue(idleUntil(10, () -> notifications.size() == 1));
        assertEquals("1 new messages from 1 chats", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CHATS (1)", ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).getText().toString());

        MessagingServiceAPI api = MessagingServiceAPI.Stub.asInterface(AppHost.hostServices().onBind(new Intent()));
        // Tells the service Ann's chat is open, so her next message should not change the
        // notification.
        api.chatOnWith(annJid);
        ann.connection.sendStanza(text(me, "at one?", 1700000001000L));
        assertTrue(idleUntil(20, () -> "at one?".equals(text(row(home, 0, 0), R.id.tvLastMsg))));
        // The notification still reports one message, so the second message did not renew it.
        assertEquals("1 new messages from 1 chats", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        ann.close();
    }
}

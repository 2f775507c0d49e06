package com.briterex.main.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceReceiveTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** A message is stored unread, reaches the open home screen through ActivityStub, and is notified unless its chat is open. */
    @Test
    public void aReceivedMessageIsStoredShownAndNotifiedWhenItsChatIsNotOpen() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer ann = new XmppPeer(XmppPeer.newNumber());
        String annJid = ann.jid + "/Smack";
        HomeScreen.askPresence(ann, me);
        final ActivityMainScreen home = HomeScreen.start(me);
        assertTrue(HomeScreen.seesOnline(ann, me));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        ann.connection.sendStanza(HomeScreen.text(me, "lunch?", 1700000000000L));
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 0) == 1));
        Cursor chat = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{annJid, "50"}, null);
        assertTrue(chat.moveToFirst());
        assertEquals("IN", chat.getString(chat.getColumnIndex("direction")));
        assertEquals("UNREAD", chat.getString(chat.getColumnIndex("status")));
        assertEquals("lunch?", chat.getString(chat.getColumnIndex("text")));
        assertEquals(1700000000000L, chat.getLong(chat.getColumnIndex("timestamp")));
        chat.close();
        assertTrue(idleUntil(10, () -> notifications.size() == 1));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("1 new messages from 1 chats", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(home.getString(R.string.main_tab_unread, home.getString(R.string.main_tab_chats), 1),
                ((android.support.design.widget.TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).getText().toString());

        MessagingServiceAPI api = MessagingServiceAPI.Stub.asInterface(AppHost.hostServices().onBind(new Intent()));
        api.chatOnWith(annJid);
        ann.connection.sendStanza(HomeScreen.text(me, "at one?", 1700000001000L));
        assertTrue(idleUntil(20, () -> "at one?".equals(HomeScreen.text(HomeScreen.row(home, 0, 0), R.id.tvLastMsg))));
        assertEquals("1 new messages from 1 chats", notifications.getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ann.close();
    }
}

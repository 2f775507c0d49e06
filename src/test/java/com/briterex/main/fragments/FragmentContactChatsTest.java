package com.briterex.main.fragments;

import android.content.Intent;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.helpers.xmpp.ExtensionTyping;
import com.briterex.main.host.HomeScreen;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briterex.main.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentContactChatsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    /** J9: a message from the other person shows as a recent chat; typing shows; a tap opens the chat. */
    @Test
    public void recentChatShowsTheLastMessageTimeUnreadBadgeAndTypingAndOpensTheChat() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        HomeScreen.askPresence(other, me);
        final ActivityMainScreen home = HomeScreen.start(me);
        assertTrue(HomeScreen.seesOnline(other, me));

        other.connection.sendStanza(HomeScreen.text(me, "see you at noon", System.currentTimeMillis()));
        assertTrue(idleUntil(20, () -> HomeScreen.count(home, 0) == 1));
        View row = HomeScreen.row(home, 0, 0);
        assertEquals("see you at noon", HomeScreen.text(row, R.id.tvLastMsg));
        assertTrue(HomeScreen.text(row, R.id.tvLastConversationTIme).matches("\\d\\d:\\d\\d .+"));
        assertEquals("1", HomeScreen.text(row, R.id.tvUnreadNum));
        assertEquals("+" + other.user, HomeScreen.text(row, R.id.tvUserName));

        Message typing = new Message(me + "@qive/Smack", Message.Type.chat);
        typing.setBody("null");
        typing.addExtension(new ExtensionTyping());
        other.connection.sendStanza(typing);
        String typingText = home.getString(R.string.main_row_typing);
        assertTrue(idleUntil(20, () -> typingText.equals(HomeScreen.text(HomeScreen.row(home, 0, 0), R.id.tvLastMsg))));

        HomeScreen.row(home, 0, 0).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.jid + "/Smack", chat.getStringExtra("userJid"));
        assertEquals(1, chat.getIntExtra("unreadCount", 0));
        other.close();
    }
}

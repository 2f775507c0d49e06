package com.briterex.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.helpers.xmpp.ExtensionMessageStatus;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat job tests share: a registered user at the app's start with a chat with the other
 * person, the chat screen opened the way the app opens it, and the other person's side of the
 * conversation as the other person's app speaks it.
 */
final class ChatRun {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    final String me = XmppPeer.newNumber();
    final XmppPeer peer;
    /** The other person as the app stores a chat partner: the full JID. */
    final String peerJid;
    ActivityMainScreen main;

    ChatRun() throws Exception {
        XmppPeer.createAccount(me);
        peer = new XmppPeer(XmppPeer.newNumber());
        peerJid = peer.jid + "/Smack";
    }

    /**
     * The user wrote to the other person while offline; the app starts at its launcher, reaches the
     * main screen, logs in and sends what waited, which the other person receives.
     */
    ActivityMainScreen start(String... waiting) throws Exception {
        AppHost.registered(me);
        for (String text : waiting) {
            write(peerJid, text);
        }
        main = (ActivityMainScreen) AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        Message first = nextFromApp(30);
        assertNotNull("the app did not log in and send", first);
        return main;
    }

    /** A message the user wrote while offline, stored as the chat screen stores it. */
    static void write(String jid, String text) {
        new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(jid, "TEXT", text, null, null, null, null, null, null, null, null);
    }

    /** The next message the app sends to the other person. */
    Message nextFromApp(long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        Message m = null;
        while (m == null && System.currentTimeMillis() < end) {
            AppHost.idle();
            m = peer.nextMessage(1);
        }
        return m;
    }

    /** The next message_status report the app sends to the other person, as "STATUS stanzaId". */
    String nextStatusFromApp(long seconds) throws Exception {
        for (Message m; (m = nextFromApp(seconds)) != null; ) {
            ExtensionElement ext = m.getExtension("message_status", "message_status:namespace");
            if (ext != null) {
                String xml = ext.toXML().toString();
                return between(xml, "<status>", "</status>") + " " + between(xml, "<stanza_id>", "</stanza_id>");
            }
        }
        return null;
    }

    private static String between(String xml, String open, String close) {
        int start = xml.indexOf(open);
        return start < 0 ? null : xml.substring(start + open.length(), xml.indexOf(close, start));
    }

    /** The device's network goes down or comes up, and Android tells the app. */
    static void network(boolean up) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                up ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, up));
        AppHost.networkUp();
    }

    /** Taps the chat with the given JID in the main screen's lists (chats, groups) and follows the app into it. */
    ActivityChat openFromRecentChats(final String jid) throws Exception {
        main.updateAllFragments();
        final Intent[] found = {null};
        assertTrue("no chat with " + jid, AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment.getView() == null) continue;
                    RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lvContactChat);
                    list.measure(0, 0);
                    list.layout(0, 0, 480, 800);
                    for (int i = 0; i < list.getChildCount(); i++) {
                        list.getChildAt(i).performClick();
                        Intent next = shadowOf(main).getNextStartedActivity();
                        if (next != null && jid.equals(next.getStringExtra("userJid"))) found[0] = next;
                    }
                }
                if (found[0] == null) main.updateAllFragments();
                return found[0] != null;
            }
        }));
        return follow(found[0]);
    }

    /** Builds the screen an intent names, as Android does, and lets it bind and load. */
    static ActivityChat follow(Intent intent) throws Exception {
        ActivityController<ActivityChat> controller = Robolectric.buildActivity(ActivityChat.class, intent).setup();
        final ActivityChat chat = controller.get();
        CONTROLLERS.put(chat, controller);
        // In touch mode Android gives the window's first view that takes focus there, the message
        // field, the focus when the screen opens (Robolectric's activity reports only what it is told).
        chat.findViewById(R.id.chatET).requestFocus();
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chatET));
        AppHost.idleUntil(20, new Callable<Boolean>() {
            public Boolean call() {
                return chat.adapter.getCursor() != null;
            }
        });
        return chat;
    }

    /** Long-presses rows of the message list, which starts the selection mode, and ticks the others. */
    static void select(ActivityChat chat, int... positions) {
        for (int position : positions) {
            chat.listview.setItemChecked(position, true);
        }
        AppHost.idle();
    }

    /** The menu of the selection mode's bar. */
    static android.view.Menu actionMenu(ActivityChat chat) {
        android.view.ActionMode mode = ReflectionHelpers.getField(chat.listview, "mChoiceActionMode");
        return mode.getMenu();
    }

    /** Taps an item of the selection mode's bar. */
    static void action(ActivityChat chat, int item) {
        android.view.ActionMode mode = ReflectionHelpers.getField(chat.listview, "mChoiceActionMode");
        android.view.ActionMode.Callback bar = ReflectionHelpers.getField(chat.listview, "mMultiChoiceModeCallback");
        bar.onActionItemClicked(mode, mode.getMenu().findItem(item));
        AppHost.idle();
    }

    /** Taps the toolbar's popup item; returns the list the popup shows. */
    static android.widget.ListView popupMenu(ActivityChat chat) {
        shadowOf(chat).clickMenuItem(R.id.action_popup);
        AppHost.idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView(), android.widget.ListView.class);
    }

    /** The ids of the items a popup list shows. */
    static java.util.List<Integer> items(android.widget.ListView list) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    /** Taps the item with the given id in a popup list. */
    static void tap(android.widget.ListView list, int id) {
        int position = items(list).indexOf(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.idle();
    }

    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses back, and when the screen finishes, Android takes it down. */
    static void back(Activity screen) {
        screen.onBackPressed();
        if (screen.isFinishing()) {
            CONTROLLERS.remove(screen).pause().stop().destroy();
        }
        AppHost.idle();
    }

    /** Types into the message field, as the keyboard does, and taps send. */
    static void type(ActivityChat chat, String text) {
        EditText field = (EditText) chat.findViewById(R.id.chatET);
        field.requestFocus();
        field.getText().insert(field.getSelectionStart(), text);
    }

    static void send(ActivityChat chat, String text) {
        type(chat, text);
        chat.findViewById(R.id.sendBtn).performClick();
    }

    /** The other person's app: a text message with its timestamp. */
    Message text(String body) throws Exception {
        Message m = new Message(me + "@qive/Smack", Message.Type.chat);
        m.setBody(body);
        return sendFromPeer(m);
    }

    /**
     * The other person's app makes a group (a room on the conference service) and invites the user
     * as it does: a chat message with group_invitation and timestamp extensions.
     */
    String groupByPeer(String subject) throws Exception {
        String room = peer.user + "_" + System.currentTimeMillis() + "@conference.qive";
        org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(peer.connection)
                .getMultiUserChat(room).createOrJoin(peer.jid);
        com.briterex.main.helpers.xmpp.ExtensionGroupInvitation invitation = new com.briterex.main.helpers.xmpp.ExtensionGroupInvitation();
        invitation.setGroupJid(room);
        invitation.setGroupSubject(subject);
        invitation.setGroupInvitationFrom(peer.jid);
        Message m = new Message(me + "@qive/Smack", Message.Type.chat);
        m.setBody("null");
        sendFromPeer(m, invitation);
        return room;
    }

    /** The other person's app tells its presence: "online" in the foreground, "null" in the background. */
    void presence(String status) throws Exception {
        org.jivesoftware.smack.packet.Presence presence =
                new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available);
        presence.setStatus(status);
        peer.connection.sendStanza(presence);
    }

    /** The other person's app reports a status (DELIVERED, READ_OUT) of one of the user's messages. */
    void status(String status, String stanzaId) throws Exception {
        ExtensionMessageStatus ext = new ExtensionMessageStatus();
        ext.setStanzaId(stanzaId);
        ext.setStatus(status);
        Message m = new Message(me + "@qive/Smack", Message.Type.chat);
        m.setBody("null");
        m.addExtension(ext);
        sendFromPeer(m);
    }

    Message sendFromPeer(Message m, ExtensionElement... extensions) throws Exception {
        ExtensionTimestamp timestamp = new ExtensionTimestamp();
        timestamp.setTimestamp(String.valueOf(System.currentTimeMillis()));
        m.addExtension(timestamp);
        for (ExtensionElement e : extensions) m.addExtension(e);
        peer.connection.sendStanza(m);
        return m;
    }

    /** One column of the user's stored messages with the given JID, oldest first, joined by "|". */
    static String column(String jid, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{jid, "1000"}, null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(b.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return b.toString();
    }

    static boolean until(Callable<Boolean> condition) throws Exception {
        return AppHost.idleUntil(30, condition);
    }

    /** The screen an activity started last, built as Android builds it. */
    @SuppressWarnings("unchecked")
    static Activity nextScreen(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        Activity screen = controller.get();
        CONTROLLERS.put(screen, controller);
        AppHost.idle();
        return screen;
    }

    void close() {
        peer.close();
    }
}

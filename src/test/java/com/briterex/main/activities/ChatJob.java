/*
 * Shared steps for the chat tests, run under Robolectric against a server. Each test gets a fresh
 * user account and a connected other person; start then registers the user, queues rows written
 * offline and launches the app until its first message reaches the other person. Screens open from
 * the recent chat list or from the intent the last screen started, and their controllers are kept
 * so that back can finish them. Other helpers play the other person's side, drive selection, menus
 * and typing, and read stored rows through the content provider; every wait goes through
 * AppHost.idleUntil.
 */
package com.briterex.main.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.helpers.xmpp.ExtensionMessageStatus;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs' run: a registered user from the app's start, the other person as their app speaks, screens as Android opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatJob extends ServerTest {

    /**
     * Maps each screen built by follow or nextScreen to its controller, so back can take it
     * through pause, stop and destroy; the map is static and shared across tests.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    /**
     * A new number for each test instance, so each test logs in as a fresh user.
     */
    final String me = XmppPeer.newNumber();
    XmppPeer peer;
    String peerJid;
    ActivityMainScreen main;

    @Before
    public void people() throws Exception {
        // Runs before each test, so the user's account and a connected other person exist before
        // start.
        XmppPeer.createAccount(me);
        peer = new XmppPeer(XmppPeer.newNumber());
        // The app addresses the other person with the /Smack resource, and rows and intents use
        // this full JID.
        peerJid = peer.jid + "/Smack";
    }

    /** The user wrote to the other person while offline; the app starts, logs in and sends it. */
    void start(String... waiting) throws Exception {
        AppHost.registered(me);
        // Rows written before launch are the unsent messages the app sends once it has logged in.
        for (String text : waiting) write(peerJid, text);
        main = (ActivityMainScreen) AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        // The first message the other person gets proves both the login and the send.
        assertNotNull("the app did not log in and send", nextFromApp(30));
    }

    /**
     * Inserts a TEXT row for the JID straight into the database, past any screen; open screens
     * show it only after they reload.
     */
    static void write(String jid, String text) {
        new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(jid, "TEXT", text, null, null, null, null, null, null, null, null);
    }

    /**
     * Each turn runs the app's pending work, then waits up to a second at the other person.
     * Returns null when the time runs out, so callers can tell silence from a message.
     */
    Message nextFromApp(long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        Message m = null;
        while (m == null && System.currentTimeMillis() < end) {
            AppHost.idle();
            m = peer.nextMessage(1);
        }
        return m;
    }

    String nextStatusFromApp(long seconds) throws Exception {
        // Skips messages without a status extension and returns null when none arrives in time;
        // the regex swaps the two values, so status S for stanza id X gives "S X".
        for (Message m; (m = nextFromApp(seconds)) != null; ) {
            ExtensionElement ext = m.getExtension("message_status", "message_status:namespace");
            if (ext != null) return ext.toXML().toString().replaceAll(".*<stanza_id>(.*)</stanza_id><status>(.*)</status>.*", "$2 $1");
        }
        return null;
    }

    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a Wi-Fi network as connected or disconnected before AppHost.networkUp runs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        AppHost.networkUp();
    }

    ActivityChat openFromRecentChats(final String jid) throws Exception {
        final Intent[] found = {null};
        // Refreshing the fragments loads the recent lists; the wait refreshes again for as long as
        // no row matches.
        main.updateAllFragments();
        assertTrue("no chat with " + jid, until(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.getView() == null) continue;
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lvContactChat);
                // Measuring and laying out the list makes the recycler create its row views, which
                // it leaves uncreated while unlaid.
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Every row is clicked and each started intent is consumed, so no leftover
                    // intent reaches later checks; only the one whose userJid matches is kept.
                    list.getChildAt(i).performClick();
                    Intent next = shadowOf(main).getNextStartedActivity();
                    if (next != null && jid.equals(next.getStringExtra("userJid"))) found[0] = next;
                }
            }
            if (found[0] == null) main.updateAllFragments();
            return found[0] != null;
        }));
        return follow(found[0]);
    }

    static ActivityChat follow(Intent intent) throws Exception {
        ActivityController<ActivityChat> controller = Robolectric.buildActivity(ActivityChat.class, intent).setup();
        final ActivityChat chat = controller.get();
        CONTROLLERS.put(chat, controller);
        // In touch mode Android gives the message field, the first view that takes focus there, the
        // focus when the screen opens (Robolectric's activity reports only what it is told).
        chat.findViewById(R.id.chatET).requestFocus();
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chatET));
        // The screen's list loads its cursor asynchronously; this wait lets callers read the
        // adapter right away.
        until(() -> chat.adapter.getCursor() != null);
        return chat;
    }

    @SuppressWarnings("unchecked")
    static Activity nextScreen(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        CONTROLLERS.put(controller.get(), controller);
        AppHost.idle();
        return controller.get();
    }

    static void back(Activity screen) {
        screen.onBackPressed();
        // Only a finishing screen is taken down, which needs a controller from follow or
        // nextScreen; a screen that stays open keeps its entry.
        if (screen.isFinishing()) CONTROLLERS.remove(screen).pause().stop().destroy();
        AppHost.idle();
    }

    static void select(ActivityChat chat, int... positions) {
        // Checking items on the multi-choice list starts the selection mode whose bar action then
        // uses.
        for (int position : positions) chat.listview.setItemChecked(position, true);
        AppHost.idle();
    }

    /** Taps an item of the selection mode's bar, if it shows. */
    static void action(ActivityChat chat, int item) {
        // The list keeps its action mode and callback in private fields. Reflection reads them so
        // the bar's item can be clicked as a tap would, once it is shown to be visible.
        ActionMode mode = ReflectionHelpers.getField(chat.listview, "mChoiceActionMode");
        ActionMode.Callback bar = ReflectionHelpers.getField(chat.listview, "mMultiChoiceModeCallback");
        assertTrue(mode.getMenu().findItem(item).isVisible());
        bar.onActionItemClicked(mode, mode.getMenu().findItem(item));
        AppHost.idle();
    }

    static ListView popupMenu(ActivityChat chat) {
        // The toolbar's popup item opens a popup window whose content is a list of menu items,
        // which items reads and tap taps.
        shadowOf(chat).clickMenuItem(R.id.action_popup);
        AppHost.idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static List<Integer> items(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    static void tap(ListView list, int id) {
        int position = items(list).indexOf(id);
        // The row view comes from the adapter rather than the laid-out list, and the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.idle();
    }

    static void type(ActivityChat chat, String text) {
        EditText field = (EditText) chat.findViewById(R.id.chatET);
        // Inserts at the cursor as typing would, so the field's text watchers see it as an edit.
        field.getText().insert(field.getSelectionStart(), text);
    }

    /** Start=end of each image span of the message field, in text order. */
    static String spans(ActivityChat chat) {
        Editable text = ((EditText) chat.findViewById(R.id.chatET)).getText();
        TreeMap<Integer, Integer> bounds = new TreeMap<>();
        // A TreeMap orders spans by their start, so two emoticons at 0 and 7 print as {0=2, 7=9}.
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) bounds.put(text.getSpanStart(span), text.getSpanEnd(span));
        return bounds.toString();
    }

    static void send(ActivityChat chat, String text) {
        type(chat, text);
        chat.findViewById(R.id.sendBtn).performClick();
    }

    /** The other person's app sends to the user: a body, a timestamp and the given extensions. */
    Message text(String body, ExtensionElement... extensions) throws Exception {
        // Addressed to the user's number on the qive domain with the Smack resource; every message
        // carries a timestamp extension.
        Message m = new Message(me + "@qive/Smack", Message.Type.chat);
        m.setBody(body);
        ExtensionTimestamp timestamp = new ExtensionTimestamp();
        timestamp.setTimestamp(String.valueOf(System.currentTimeMillis()));
        m.addExtension(timestamp);
        for (ExtensionElement e : extensions) m.addExtension(e);
        peer.connection.sendStanza(m);
        return m;
    }

    void status(String status, String stanzaId) throws Exception {
        ExtensionMessageStatus ext = new ExtensionMessageStatus();
        ext.setStanzaId(stanzaId);
        ext.setStatus(status);
        // A status travels as a chat message whose body is null and which carries the status
        // extension.
        text("null", ext);
    }

    void presence(String status) throws Exception {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        peer.connection.sendStanza(presence);
    }

    String groupByPeer(String subject) throws Exception {
        // The time in the room name makes each call's room a new one.
        String room = peer.user + "_" + System.currentTimeMillis() + "@conference.qive";
        // The other person creates or joins the room under their JID as nickname, then invites the
        // user with an extension naming the room, the subject and the sender.
        MultiUserChatManager.getInstanceFor(peer.connection).getMultiUserChat(room).createOrJoin(peer.jid);
        ExtensionGroupInvitation invitation = new ExtensionGroupInvitation();
        invitation.setGroupJid(room);
        invitation.setGroupSubject(subject);
        invitation.setGroupInvitationFrom(peer.jid);
        text("null", invitation);
        return room;
    }

    static String column(String jid, String column) {
        // Reads every row of the chat through the provider's select URI, with the JID and 1000 as
        // selection arguments.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{jid, "1000"}, null);
        // Values are joined with |; a null value is written as null, which the forward test's
        // pattern relies on.
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(b.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(column)));
        c.close();
        return b.toString();
    }

    static boolean until(Callable<Boolean> condition) throws Exception {
        // Idles the app for up to thirty seconds until the condition holds, and returns false on
        // timeout so that callers can assert.
        return AppHost.idleUntil(30, condition);
    }
}

/*
 * Gives home-screen tests one set of helpers around the running app. They make accounts on the
 * test server, start a registered user at the launcher, and read rows, texts and counts from a
 * tab's list. They also follow started activities, pick context-menu items and confirm dialogs.
 * Chats, users, groups and favourites are seeded through the app's own provider with the
 * application's resolver. The list, row and choose helpers need the screen that start returns,
 * since they look up that screen's fragments.
 */
package com.briterex.main.host;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smack.roster.Roster;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Base of the home-screen tests: the servers, a registered user's start, and what the screens show. */
public abstract class HomeScreen extends ServerTest {

    /**
     * Runs after each test, so the next one in the class does not inherit this test's network
     * state.
     */
    @After
    public void offline() {
        AppHost.offline();
    }

    /**
     * Only the account is made; it is the one start registers and the app later logs into.
     */
    public static String user() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        return me;
    }

    /** The registered user starts at the launcher, which goes on to the home screen. */
    public static ActivityMainScreen start(String me) {
        // Set before registering, so anything the start records is stamped with today's time.
        clock();
        AppHost.registered(me);
        // The network comes up once the service listens: Robolectric hands a sticky broadcast
        // over inside registerReceiver, Android later on the main thread.
        ActivityMainScreen home = (ActivityMainScreen) AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        return home;
    }

    /** The device's clock shows the time of day (Robolectric's starts near 1970). */
    public static void clock() {
        // Copies the host's wall clock into Robolectric's SystemClock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The peer asks to see the user's presence; the app's roster accepts it on login. */
    public static void askPresence(XmppPeer peer, String me) throws Exception {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        // Addressed to the user's bare JID on the qive domain.
        subscribe.setTo(me + "@qive");
        peer.connection.sendStanza(subscribe);
    }

    public static boolean seesOnline(XmppPeer peer, String me) throws Exception {
        Roster roster = Roster.getInstanceFor(peer.connection);
        // Polls the peer's roster for the user's bare JID until it reports available, with a limit
        // of 40 given to idleUntil. The answer is whatever idleUntil returns.
        return AppHost.idleUntil(40, () -> roster.getPresence(me + "@qive").isAvailable());
    }

    public static Message text(String me, String body, long timestamp) {
        // A chat message to the user's full JID with the Smack resource, as the app's own
        // connection is addressed.
        Message message = new Message(me + "@qive/Smack", Message.Type.chat);
        message.setBody(body);
        ExtensionTimestamp stamp = new ExtensionTimestamp();
        // The timestamp travels as a decimal string in the app's timestamp extension, so a test
        // fixes the time the app sees.
        stamp.setTimestamp(String.valueOf(timestamp));
        message.addExtension(stamp);
        return message;
    }

    public static RecyclerView list(ActivityMainScreen home, int tab) {
        // The pager's fragments are looked up by the tag "android:switcher:<pager id>:<tab>". The
        // tab's fragment and its view must already exist, since the chain dereferences both.
        return (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab)
                .getView().findViewById(R.id.lvContactChat);
    }

    public static View row(RecyclerView list, int position) { // laid out as shown; null when there is none
        // A fixed 480 by 800 measure and layout makes the RecyclerView bind its visible rows. A
        // position below the screen has no holder, so row returns null for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static View row(ActivityMainScreen home, int tab, int position) {
        return row(list(home, tab), position);
    }

    public static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Null when the view or any ancestor is not shown, so a hidden field reads as absent
        // rather than as its stale text.
        return view.isShown() ? view.getText().toString() : null;
    }

    public static int count(ActivityMainScreen home, int tab) {
        RecyclerView list = list(home, tab);
        // A list that is not visible counts as zero even when its adapter holds items.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // from must have started an activity; the intent taken is the next one not yet consumed
        // from its shadow.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A different target fails with the intent itself as the message.
        if (!expected.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
        // The expected screen is built from that very intent and set up. Services are then hosted
        // and the main looper idled, so work it queued on start has run.
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        AppHost.hostServices();
        AppHost.idle();
        return screen;
    }

    public static void contact(String jid, String name, String status) {
        ContentValues user = new ContentValues();
        user.put("user_jid", jid);
        user.put("user_name", name);
        user.put("user_status", status);
        resolver().insert(DBProvider.URI_INSERT_USER, user);
    }

    /** A message the service stored earlier, as processPacket stores one. */
    public static void received(String chatWith, String sender, String text, long timestamp) {
        message(chatWith, "IN", "UNREAD", sender, text, timestamp);
    }

    public static void message(String chatWith, String direction, String status, String sender, String text, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("chat_with", chatWith);
        values.put("direction", direction);
        // The stanza id is derived from the timestamp, e.g. 1000 gives "s1000", so two messages
        // with the same timestamp share an id.
        values.put("stanza_id", "s" + timestamp);
        values.put("type", "TEXT");
        values.put("text", text);
        values.put("status", status);
        values.put("sender", sender);
        values.put("timestamp", timestamp);
        resolver().insert(DBProvider.URI_INSERT_MESSAGE, values);
    }

    public static void group(String room, String subject, String createdBy) {
        ContentValues values = new ContentValues();
        values.put("group_jid", room);
        values.put("group_subject", subject);
        values.put("group_created_by", createdBy);
        // The creation time is the wall clock at the call.
        values.put("group_created_timestamp", System.currentTimeMillis());
        resolver().insert(DBProvider.URI_INSERT_GROUP, values);
    }

    public static void favourite(String jid, Long when) {
        ContentValues values = new ContentValues();
        values.put("in_favourite", when);
        // The JID is passed as the only selection argument; when goes into in_favourite as given,
        // null included.
        resolver().update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT, values, null, new String[]{jid});
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static Cursor query(Uri uri, String... args) {
        // No arguments become null selection arguments rather than an empty array.
        return resolver().query(uri, null, null, args.length == 0 ? null : args, null);
    }

    public static int messages(String chatWith) {
        // Counts the rows the provider returns for the chat, given the arguments chatWith and
        // "50". The cursor is closed before the count is returned.
        Cursor chat = query(DBProvider.URI_SELECT_MESSAGE, chatWith, "50");
        int count = chat.getCount();
        chat.close();
        return count;
    }

    /** Long-presses the row and picks the menu item; false when it is not offered. */
    public static boolean choose(ActivityMainScreen home, int tab, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        // The row must be laid out at that position; row returns null otherwise, and this call
        // would then throw.
        row(home, tab, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the characters, so a styled or spanned title still matches a
            // plain string.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // The item's action runs, then the looper is idled so whatever it posted has
                // happened before returning.
                menu.performItemAction(menu.getItem(i), 0);
                AppHost.idle();
                return true;
            }
        }
        return false;
    }

    /** The shown dialog's message, after tapping its positive button. */
    public static String confirm() {
        // A dialog must have been shown; the latest one is taken.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before the click. -1 is DialogInterface.BUTTON_POSITIVE, and the
        // cast picks getButton from a framework or a support AlertDialog.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(-1)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(-1)).performClick();
        // Idles so the positive button's effects have run before the text is returned.
        AppHost.idle();
        return text;
    }
}

package com.briterex.main.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briterex.main.R;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** A registered user's start at the launcher and what the home screen's tabs show. */
public final class HomeScreen {

    private HomeScreen() {
    }

    /** The registered user starts the app at its launcher, which goes on to the home screen. */
    public static ActivityMainScreen start(String me) {
        clock();
        AppHost.registered(me);
        // The network comes up once the service listens: Robolectric hands a sticky broadcast to a
        // receiver inside registerReceiver, where Android posts it to the main thread later.
        ActivityMainScreen home = (ActivityMainScreen) AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        return home;
    }

    /** The device's clock shows the time of day (Robolectric's starts near 1970). */
    public static void clock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The peer asks to see my presence before the app starts and waits until the app is logged in. */
    public static void askPresence(XmppPeer peer, String me) throws Exception {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(me + "@qive");
        peer.connection.sendStanza(subscribe);
    }

    public static boolean seesOnline(XmppPeer peer, String me) throws Exception {
        final Roster roster = Roster.getInstanceFor(peer.connection);
        final String jid = me + "@qive";
        return AppHost.idleUntil(40, () -> roster.getPresence(jid).isAvailable());
    }

    /** A chat message as the app sends one: body and timestamp, to the app's full JID. */
    public static Message text(String me, String body, long timestamp) {
        Message message = new Message(me + "@qive/Smack", Message.Type.chat);
        message.setBody(body);
        ExtensionTimestamp stamp = new ExtensionTimestamp();
        stamp.setTimestamp(String.valueOf(timestamp));
        message.addExtension(stamp);
        return message;
    }

    public static Fragment tab(ActivityMainScreen home, int position) {
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    public static RecyclerView list(ActivityMainScreen home, int position) {
        return (RecyclerView) tab(home, position).getView().findViewById(R.id.lvContactChat);
    }

    /** The row at the position, laid out as the screen shows it. */
    public static View row(ActivityMainScreen home, int tab, int position) {
        RecyclerView list = list(home, tab);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /** Follows the activity the screen started, as Android starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        AppHost.hostServices();
        AppHost.idle();
        return screen;
    }

    /** A user whom a contact sync found: a phone-book name and a Qive status. */
    public static void contact(String jid, String name, String status) {
        ContentValues user = new ContentValues();
        user.put("user_jid", jid);
        user.put("user_name", name);
        user.put("user_status", status);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_USER, user);
    }

    /** A message the service stored on receipt earlier (as processPacket stores it). */
    public static void received(String chatWith, String sender, String text, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("chat_with", chatWith);
        values.put("direction", "IN");
        values.put("stanza_id", "s" + timestamp);
        values.put("type", "TEXT");
        values.put("text", text);
        values.put("status", "UNREAD");
        values.put("sender", sender);
        values.put("timestamp", timestamp);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_MESSAGE, values);
    }

    /** A group the user joined earlier (as the service stores an invitation's group). */
    public static void group(String room, String subject, String createdBy) {
        ContentValues values = new ContentValues();
        values.put("group_jid", room);
        values.put("group_subject", subject);
        values.put("group_created_by", createdBy);
        values.put("group_created_timestamp", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_GROUP, values);
    }

    /** Long-presses the row and picks the context menu item with the title; false when it is not offered. */
    public static boolean choose(ActivityMainScreen home, int tab, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        row(home, tab, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                AppHost.idle();
                return true;
            }
        }
        return false;
    }

    /** The message of the confirmation dialog now showing, after tapping its positive button. */
    public static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        String text = message.getText().toString();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.idle();
        return text;
    }

    public static int count(ActivityMainScreen home, int tab) {
        RecyclerView list = list(home, tab);
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }
}

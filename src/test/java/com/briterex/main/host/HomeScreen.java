package com.briterex.main.host;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;

/** A registered user's start at the launcher and what the home screen's tabs show. */
public final class HomeScreen {

    private HomeScreen() {
    }

    /** The registered user starts the app at its launcher, which goes on to the home screen. */
    public static ActivityMainScreen start(String me) {
        clock();
        AppHost.registered(me);
        AppHost.networkUp();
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
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    public static int count(ActivityMainScreen home, int tab) {
        RecyclerView list = list(home, tab);
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }
}

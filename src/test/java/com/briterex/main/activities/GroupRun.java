package com.briterex.main.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.adapters.AdapterMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;
import com.briterex.main.services.MessagingService;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The run of a group job: the app of a registered user from its launcher to ActivityMainScreen,
 * the screens it opens in turn, and the other people (plain Smack clients) doing what their own
 * app would do in a group.
 */
final class GroupRun {

    static final String ROOMS = "@conference." + MessagingService.SERVICE;

    final String me = XmppPeer.newNumber();
    final String myJid = me + "@" + MessagingService.SERVICE;
    ActivityController<ActivityMainScreen> main;

    /** The app of a signed-up user whose phone book holds the given people (as the vCard sync stores them). */
    ActivityMainScreen start(XmppPeer[] people, String[] names) throws Exception {
        XmppPeer.createAccount(me);
        AppHost.registered(me);
        for (int i = 0; i < people.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("user_jid", people[i].jid + "/Smack");
            cv.put("user_name", names[i]);
            cv.put("user_status", "no status");
            cv.put("user_nickname", people[i].user);
            RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_USER, cv);
        }
        ActivityController<ActivityAgreeAndContinue> launcher = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(ActivityMainScreen.class, next).setup();
        AppHost.hostServices();
        // the network comes up once the service runs (the sticky broadcast is delivered at once in this host)
        AppHost.networkUp();
        until(30, () -> connection() != null && connection().isAuthenticated());
        return main.get();
    }

    static AbstractXMPPConnection connection() throws Exception {
        Field f = MessagingService.class.getDeclaredField("xmppConnection");
        f.setAccessible(true);
        return (AbstractXMPPConnection) f.get(null);
    }

    static void until(long seconds, Callable<Boolean> condition) throws Exception {
        assertTrue("waited " + seconds + " s", AppHost.idleUntil(seconds, condition));
    }

    /** The screen the given one started, set up as Android would; null when it started none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        AppHost.hostServices();
        AppHost.idle();
        return c;
    }

    /** Back on the home screen: it comes to the front again. */
    void backHome() {
        main.pause().stop().restart().start().resume();
        AppHost.idle();
    }

    /** Taps the row of the given name in AddGroupMembers' list. */
    static void tapContact(AddGroupMembers screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.lvContacts);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tvUserName)).getText().toString())) {
                row.findViewById(R.id.llForwardMessageContact).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The rows of the groups tab as the user sees them: none while the list is hidden, else the row views of its adapter. */
    static View[] groupRows(ActivityMainScreen home) {
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").getView().findViewById(R.id.lvContactChat);
        if (list.getVisibility() != View.VISIBLE) return new View[0];
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<AdapterMainScreen.ViewHolder> adapter = list.getAdapter();
        View[] rows = new View[adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            AdapterMainScreen.ViewHolder vh = adapter.createViewHolder((ViewGroup) list, adapter.getItemViewType(i));
            adapter.bindViewHolder(vh, i);
            rows[i] = vh.itemView;
        }
        return rows;
    }

    static String rowName(View row) {
        return ((TextView) row.findViewById(R.id.tvUserName)).getText().toString();
    }

    /** Opens the group's chat from the groups tab. */
    ActivityController<ActivityChat> openGroupChat(String subject) throws Exception {
        for (View row : groupRows(main.get())) {
            if (subject.equals(rowName(row))) {
                row.performClick();
                main.pause().stop();
                return next(main.get());
            }
        }
        throw new AssertionError(subject + " is not in the groups tab");
    }

    /** Opens group info from the group chat's toolbar. */
    ActivityController<GroupProfile> openGroupProfile(String subject) throws Exception {
        ActivityController<ActivityChat> chat = openGroupChat(subject);
        chat.get().findViewById(R.id.toolbar).performClick();
        chat.pause().stop();
        return next(chat.get());
    }

    /** The names shown in a list of user rows (group members, the groups tab). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static java.util.List<String> names(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(vh, i);
            names.add(rowName(vh.itemView));
        }
        return names;
    }

    /** Creates a group through the home screen menu, CreateGroupMain and AddGroupMembers; returns the room JID. */
    String createGroup(String subject, String... members) throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.menu_main_new_group);
        main.pause().stop();
        ActivityController<CreateGroupMain> create = next(main.get());
        ((TextView) create.get().findViewById(R.id.textGroupSubject)).setText(subject);
        shadowOf(create.get()).clickMenuItem(R.id.menu_ok);
        ActivityController<AddGroupMembers> add = next(create.get());
        for (String m : members) tapContact(add.get(), m);
        String room = me + "_" + add.get().getIntent().getStringExtra("timestamp") + ROOMS;
        add.get().findViewById(R.id.tvSend).performClick();
        until(30, () -> add.get().isFinishing() && create.get().isFinishing());
        add.pause().stop().destroy();
        create.pause().stop().destroy();
        backHome();
        return room;
    }

    // ---- the other people ----

    static MultiUserChat room(XmppPeer p, String room) {
        return MultiUserChatManager.getInstanceFor(p.connection).getMultiUserChat(room);
    }

    /** Joins as the app does: with the bare JID as nickname. */
    static MultiUserChat join(XmppPeer p, String room) throws Exception {
        MultiUserChat muc = room(p, room);
        muc.join(p.jid);
        return muc;
    }

    /** The next message with a body that carries a group invitation to the room, or null. */
    static ExtensionGroupInvitation invitation(XmppPeer p, String room) throws Exception {
        for (Message m; (m = p.nextMessage(20)) != null; ) {
            ExtensionGroupInvitation inv = m.getExtension("group_invitation", "group_invitation:namespace");
            if (inv != null && room.equals(inv.getGroupJid())) return inv;
        }
        return null;
    }

    /** A group made by another person's app: the room with its subject, and the maker recorded at the backend. */
    static MultiUserChat makeGroup(XmppPeer maker, String room, String subject) throws Exception {
        MultiUserChat muc = join(maker, room);
        muc.changeSubject(subject);
        register(room, maker.jid, "1");
        return muc;
    }

    /** What grpregself.php gets from the app for one member. */
    static void register(String room, String jid, String role) throws Exception {
        backend("grpregself.php", "usrDet", "{\"udet\":[{\"grp\":\"" + room + "\",\"uid\":\"" + jid + "\",\"role\":\"" + role + "\"}]}");
    }

    /** The invitation as the app sends it (groupRequestUser): a chat message to the member's full JID. */
    static void invite(XmppPeer from, String memberJid, String room, String subject) throws Exception {
        ExtensionGroupInvitation inv = new ExtensionGroupInvitation();
        inv.setGroupJid(room);
        inv.setGroupSubject(subject);
        inv.setGroupInvitationFrom(from.jid);
        Message m = new Message(memberJid + "/Smack", Message.Type.chat);
        m.addExtension(inv);
        ExtensionTimestamp ts = new ExtensionTimestamp();
        ts.setTimestamp(String.valueOf(System.currentTimeMillis()));
        m.addExtension(ts);
        m.setBody("null");
        from.connection.sendStanza(m);
    }

    /** The device's network goes down or up again, with the broadcast Android sends. */
    static void network(boolean up) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (up) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
    }

    /** A group message as the app sends it: body and timestamp. */
    static void say(MultiUserChat muc, String text) throws Exception {
        Message m = muc.createMessage();
        m.setBody(text);
        ExtensionTimestamp ts = new ExtensionTimestamp();
        ts.setTimestamp(String.valueOf(System.currentTimeMillis()));
        m.addExtension(ts);
        muc.sendMessage(m);
    }

    /** The next group message of the room with the given body, or null. */
    static Message heard(MultiUserChat muc, String body) throws Exception {
        for (Message m; (m = muc.nextMessage(20000)) != null; ) {
            if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    // ---- the backend ----

    static String backend(String page, String key, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/qive/" + page).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((key + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    // ---- the app's database ----

    /** The rows of a query on the app's database, each column as text. */
    static java.util.List<String> rows(String sql, String... args) {
        android.database.sqlite.SQLiteDatabase db =
                new com.briterex.main.data.MessageLocalStoreDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        db.close();
        return rows;
    }
}

package com.briterex.main.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;
import com.briterex.main.services.MessagingService;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The run of a group job: the app of a registered user from its launcher to ActivityMainScreen and
 * the screens it opens in turn, and the other people (plain Smack clients) doing what their app does.
 */
final class GroupRun {

    static final String ROOMS = "@conference." + MessagingService.SERVICE;

    final String me = XmppPeer.newNumber();
    final String myJid = me + "@" + MessagingService.SERVICE;
    ActivityController<ActivityMainScreen> main;

    /** The servers for a test class: TestServers.start() before it, stop() after it. */
    static ExternalResource servers() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                TestServers.start();
            }

            @Override
            protected void after() {
                try {
                    TestServers.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** A contact of the phone book who uses the app, as the vCard sync stores one. */
    static void contact(XmppPeer p, String name) {
        ContentValues cv = new ContentValues();
        cv.put("user_jid", p.jid + "/Smack");
        cv.put("user_name", name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_USER, cv);
    }

    /** The app of a signed-up user, from the launcher to the home screen, logged in. */
    void start(XmppPeer[] people, String[] names) throws Exception {
        XmppPeer.createAccount(me);
        AppHost.registered(me);
        for (int i = 0; i < people.length; i++) contact(people[i], names[i]);
        ActivityController<ActivityAgreeAndContinue> launcher = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup();
        main = Robolectric.buildActivity(ActivityMainScreen.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        AppHost.hostServices();
        // the network comes up once the service runs: this host hands a sticky broadcast to a new receiver at once
        AppHost.networkUp();
        until(30, () -> connection() != null && connection().isAuthenticated());
    }

    static AbstractXMPPConnection connection() throws Exception {
        Field f = MessagingService.class.getDeclaredField("xmppConnection");
        f.setAccessible(true);
        return (AbstractXMPPConnection) f.get(null);
    }

    static void until(long seconds, Callable<Boolean> condition) throws Exception {
        assertTrue("waited " + seconds + " s", AppHost.idleUntil(seconds, condition));
    }

    /** The screen the given one started, set up as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        AppHost.hostServices();
        AppHost.idle();
        return c;
    }

    /** The home screen comes to the front again. */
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
            if (name.equals(rowName(row))) {
                row.findViewById(R.id.llForwardMessageContact).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The rows of a list as its adapter makes them; none while the list is hidden. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(vh, i);
            rows.add(vh.itemView);
        }
        return rows;
    }

    static String rowName(View row) {
        return ((TextView) row.findViewById(R.id.tvUserName)).getText().toString();
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(rowName(row));
        return names;
    }

    /** The list of the groups tab. */
    RecyclerView groups() {
        return (RecyclerView) main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").getView().findViewById(R.id.lvContactChat);
    }

    /** Opens the group's chat from the groups tab, once its loader (off the main thread) has listed the group. */
    ActivityController<ActivityChat> openGroupChat(String subject) throws Exception {
        until(20, () -> names(groups()).contains(subject));
        for (View row : rows(groups())) {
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

    /** Creates a group through the home screen menu, CreateGroupMain and AddGroupMembers; returns the room JID. */
    String createGroup(String subject, String... members) throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.menu_main_new_group);
        main.pause().stop();
        ActivityController<CreateGroupMain> create = next(main.get());
        ((TextView) create.get().findViewById(R.id.textGroupSubject)).setText(subject);
        shadowOf(create.get()).clickMenuItem(R.id.menu_ok);
        ActivityController<AddGroupMembers> add = next(create.get());
        for (String m : members) tapContact(add.get(), m);
        add.get().findViewById(R.id.tvSend).performClick();
        until(30, () -> add.get().isFinishing() && create.get().isFinishing());
        add.pause().stop().destroy();
        create.pause().stop().destroy();
        backHome();
        return me + "_" + create.get().TIME_STAMP + ROOMS;
    }

    // ---- the other people, as their app does it ----

    /** Joins with the bare JID as nickname. */
    static MultiUserChat join(XmppPeer p, String room) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(p.connection).getMultiUserChat(room);
        muc.join(p.jid);
        return muc;
    }

    /** A group made by another person: the room with its subject, the maker recorded at the backend. */
    static MultiUserChat makeGroup(XmppPeer maker, String room, String subject) throws Exception {
        MultiUserChat muc = join(maker, room);
        muc.changeSubject(subject);
        register(room, maker.jid, "1");
        return muc;
    }

    /** What grpregself.php gets for one member. */
    static void register(String room, String jid, String role) throws Exception {
        backend("grpregself.php", "usrDet", "{\"udet\":[{\"grp\":\"" + room + "\",\"uid\":\"" + jid + "\",\"role\":\"" + role + "\"}]}");
    }

    /** The invitation (groupRequestUser): a chat message to the member's full JID. */
    static void invite(XmppPeer from, String memberJid, String room, String subject) throws Exception {
        ExtensionGroupInvitation inv = new ExtensionGroupInvitation();
        inv.setGroupJid(room);
        inv.setGroupSubject(subject);
        inv.setGroupInvitationFrom(from.jid);
        Message m = new Message(memberJid + "/Smack", Message.Type.chat);
        m.addExtension(inv);
        m.addExtension(timestamp());
        m.setBody("null");
        from.connection.sendStanza(m);
    }

    /** The next invitation to the room a person gets, or null. */
    static ExtensionGroupInvitation invitation(XmppPeer p, String room) throws Exception {
        for (Message m; (m = p.nextMessage(20)) != null; ) {
            ExtensionGroupInvitation inv = m.getExtension("group_invitation", "group_invitation:namespace");
            if (inv != null && room.equals(inv.getGroupJid())) return inv;
        }
        return null;
    }

    static ExtensionTimestamp timestamp() {
        ExtensionTimestamp ts = new ExtensionTimestamp();
        ts.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return ts;
    }

    /** A group message: body and timestamp. */
    static void say(MultiUserChat muc, String text) throws Exception {
        Message m = muc.createMessage();
        m.setBody(text);
        m.addExtension(timestamp());
        muc.sendMessage(m);
    }

    /** The next group message with the given body, or null. */
    static Message heard(MultiUserChat muc, String body) throws Exception {
        for (Message m; (m = muc.nextMessage(20000)) != null; ) {
            if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    // ---- the device and the backend ----

    /** The device's network goes down or comes up, with the broadcast Android sends. */
    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.networkUp();
    }

    static String backend(String page, String key, String value) {
        return NetworkHelper.doConnection("http://127.0.0.1/qive/" + page, Collections.singletonMap(key, value));
    }

    /** The rows of a query on the app's database, columns joined by "|". */
    static List<String> rows(String sql, String... args) {
        SQLiteDatabase db = new MessageLocalStoreDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> rows = new ArrayList<>();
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

package com.briterex.main.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.PingManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the chat screen for the attachment jobs: a registered user starts at the launcher, reaches
 * the main screen, the other person (an XmppPeer) writes first, and the user opens the chat from the
 * recent list as the app does. The device's part is done here, as Android would do it.
 */
class ChatRun {

    final String me;
    final XmppPeer peer;
    ActivityChat chat;

    ChatRun(String me, XmppPeer peer) {
        this.me = me;
        this.peer = peer;
    }

    /** Starts the app for a new registered user and opens the chat with a new other person. */
    static ChatRun open() throws Exception {
        String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        ChatRun run = new ChatRun(me, new XmppPeer(XmppPeer.newNumber()));
        AppHost.registered(me);
        // Android hands a sticky broadcast to a new receiver after the registering call returns; Robolectric
        // hands it over within the call, before the service has read the user name. So the network comes up
        // once the service runs.
        final Activity main = AppHost.launch(ActivityAgreeAndContinue.class);
        assertTrue(main instanceof ActivityMainScreen);
        AppHost.networkUp();
        final PingManager ping = PingManager.getInstanceFor(run.peer.connection);
        final String myResource = run.myJid();
        assertTrue("the app logs in", AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                try {
                    return ping.ping(myResource, 2000);
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        run.peerSends("hi", null);
        assertTrue("the chat shows in the recent list", AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.lvContactChat);
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                return list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
            }
        }));
        ((RecyclerView) main.findViewById(R.id.lvContactChat)).getChildAt(0).performClick();
        run.chat = (ActivityChat) startNext(main);
        AppHost.idle();
        return run;
    }

    String myJid() {
        return me + "@qive/Smack";
    }

    /** The other person's app sends a message (timestamped as the app's are) with an optional extension. */
    void peerSends(String body, ExtensionElement extension) throws Exception {
        Message message = new Message(myJid(), Message.Type.chat);
        message.setBody(body);
        ExtensionTimestamp timestamp = new ExtensionTimestamp();
        timestamp.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.addExtension(timestamp);
        if (extension != null) message.addExtension(extension);
        peer.connection.sendStanza(message);
    }

    /**
     * The other person's app sends a file: it uploads it to the backend as the app does (UploadFile.php)
     * and sends the file message with its URL, size, thumbnail and duration.
     */
    void peerSendsFile(String name, byte[] content, String caption, String thumb, String duration) throws Exception {
        ExtensionFile file = new ExtensionFile();
        file.setFileURL(upload(peer.user, name, content));
        file.setFileSize(HelperFile.getFileSize(new File(System.getProperty("java.io.tmpdir"), name).getPath()));
        file.setThumbString(thumb);
        if (duration != null) file.setMediaDuration(duration);
        peerSends(caption, file);
    }

    /** Uploads a file of the given user's app to the backend as the app does; returns its URL. */
    static String upload(String user, String name, byte[] content) throws Exception {
        File local = new File(System.getProperty("java.io.tmpdir"), name);
        FileOutputStream out = new FileOutputStream(local);
        out.write(content);
        out.close();
        String folder = "uploads/" + user + "/uploaded_files/";
        RequestParams params = new RequestParams();
        params.put("path", folder);
        params.put("file", local);
        final String[] answer = {null};
        new SyncHttpClient().post("http://127.0.0.1/qive/UploadFile.php", params, new TextHttpResponseHandler() {
            public void onSuccess(int status, Header[] headers, String body) {
                answer[0] = body;
            }

            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                answer[0] = "HTTP " + status;
            }
        });
        assertTrue(answer[0], "Success".equals(answer[0]));
        return "http://127.0.0.1/qive/" + folder + name;
    }

    /** Waits until the chat screen's list shows the given number of rows. */
    boolean rowsReach(final int count) throws Exception {
        return AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return chat.adapter.getCount() >= count;
            }
        });
    }

    /** The next message from the app that carries the given extension, or null after the timeout. */
    Message peerReceives(String element, String namespace, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            Message m = peer.nextMessage(1);
            if (m != null && m.getExtension(element, namespace) != null) return m;
        }
        return null;
    }

    /** Taps the toolbar's attach item, then the given icon of the attachment popup. */
    void attach(int iconId) {
        View attach = chat.findViewById(R.id.action_attach);
        assertNotNull(attach);
        attach.performClick();
        AppHost.idle();
        if (!latestPopup().isShowing()) {
            // The attach item alternates between showing and hiding its popup: after a pick, a second tap shows it.
            attach.performClick();
            AppHost.idle();
        }
        latestPopup().getContentView().findViewById(iconId).performClick();
        AppHost.idle();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Grants permissions as the user does in the system dialog. */
    static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The newest row of this chat, as the chat's list reads it (message joined with its file, contact, location). */
    String[] lastRow(String... columns) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{peer.jid + "/Smack", "1000"}, null);
        try {
            if (!c.moveToLast()) return null;
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
            return values;
        } finally {
            c.close();
        }
    }

    /** Waits until the newest row of the chat has the given status. */
    boolean lastRowBecomes(final String status) throws Exception {
        return AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                String[] row = lastRow("status");
                return row != null && status.equals(row[0]);
            }
        });
    }

    /** The row of the chat screen's list at the given position, laid out (and so bound) as on a phone. */
    View listRow(int position) {
        AppHost.idle();
        android.widget.ListView list = chat.listview;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Starts the activity the screen asked for and returns it. */
    static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static View find(View root, int id) {
        View v = root.findViewById(id);
        if (v == null && root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount() && v == null; i++) v = find(((ViewGroup) root).getChildAt(i), id);
        }
        return v;
    }

    void close() {
        peer.close();
    }

    /** Hands the picker's result (the chosen item) to the screen that asked for it. */
    static void pick(Activity screen, Uri item) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(item));
        AppHost.idle();
    }
}

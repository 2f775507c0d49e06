package com.briterex.main.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.helpers.xmpp.ExtensionLocation;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;
import com.briterex.main.host.ServerTest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An attachment job: a registered user starts at the launcher, the other person (an XmppPeer) writes first and
 * the user opens the chat from the recent list. The service keeps its connection in a static field: after each
 * test the phone goes offline, so that the service drops it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AttachmentJob extends ServerTest {

    String me;
    XmppPeer peer;
    ActivityChat chat;

    /** The phone goes offline, so the service drops its (static) connection for the next test's app. */
    @After
    public void offline() throws Exception {
        if (peer == null) return;
        AppHost.offline();
        peer.close();
        // A list load that the last change started delivers here, not into the next test's setup.
        AppHost.idleUntil(1, () -> false);
    }

    void openChat() throws Exception {
        me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        peer = new XmppPeer(XmppPeer.newNumber());
        AppHost.registered(me);
        // Android hands a sticky broadcast to a new receiver after registerReceiver returns, Robolectric within
        // the call, before the service has read the user name: so the network comes up once the service runs.
        Activity main = AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        PingManager ping = PingManager.getInstanceFor(peer.connection);
        assertTrue("the app logs in", AppHost.idleUntil(30, () -> {
            try {
                return ping.ping(me + "@qive/Smack", 2000);
            } catch (Exception e) {
                return false;
            }
        }));
        peerSends("hi", null);
        RecyclerView recent = (RecyclerView) main.findViewById(R.id.lvContactChat);
        assertTrue("the chat is in the recent list", AppHost.idleUntil(30, () -> {
            recent.measure(0, 0);
            recent.layout(0, 0, 1080, 1920);
            return recent.getChildCount() > 0;
        }));
        recent.getChildAt(0).performClick();
        chat = (ActivityChat) startNext(main);
        AppHost.idle();
    }

    /** The other person's app sends a timestamped message. */
    void peerSends(String body, ExtensionElement extension) throws Exception {
        Message message = new Message(me + "@qive/Smack", Message.Type.chat);
        message.setBody(body);
        ExtensionTimestamp timestamp = new ExtensionTimestamp();
        timestamp.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.addExtension(timestamp);
        if (extension != null) message.addExtension(extension);
        peer.connection.sendStanza(message);
    }

    /** The other person's app sends its location at 48.8584,2.2945 with a 275 x 175 map. */
    void peerSendsMap() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(275, 175, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ExtensionLocation location = new ExtensionLocation();
        location.setBitmap(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        location.setLatitude("48.8584");
        location.setLongitude("2.2945");
        peerSends("", location);
    }

    /** The other person's app uploads a file and sends its file message. */
    void peerSendsFile(String name, byte[] content, String thumb, String duration) throws Exception {
        ExtensionFile file = new ExtensionFile();
        file.setFileURL(upload(peer.user, name, content));
        file.setFileSize(HelperFile.getFileSize(new File(System.getProperty("java.io.tmpdir"), name).getPath()));
        file.setThumbString(thumb);
        if (duration != null) file.setMediaDuration(duration);
        peerSends("", file);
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
        String[] answer = {null};
        new SyncHttpClient().post("http://127.0.0.1/qive/UploadFile.php", params, new TextHttpResponseHandler() {
            public void onSuccess(int status, Header[] headers, String body) {
                answer[0] = body;
            }

            public void onFailure(int status, Header[] headers, String body, Throwable error) {
            }
        });
        assertTrue("Success".equals(answer[0]));
        return "http://127.0.0.1/qive/" + folder + name;
    }

    /** The extension (element, namespace element:namespace) of the next message from the app that has it. */
    <T> T peerReceives(String element) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            Message m = peer.nextMessage(1);
            if (m != null && m.getExtension(element, element + ":namespace") != null) {
                lastReceived = m;
                return m.getExtension(element, element + ":namespace");
            }
        }
        throw new AssertionError("no " + element + " message reached the other person");
    }

    Message lastReceived;

    /** Taps the attach item (twice after a pick: it alternates showing and hiding), then an icon of its popup. */
    void attach(int icon) {
        View attach = chat.findViewById(R.id.action_attach);
        do {
            attach.performClick();
            AppHost.idle();
        } while (!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(icon).performClick();
        AppHost.idle();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The picker hands the chosen item to the screen that asked. */
    static void pick(Activity screen, Uri item) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(item));
        AppHost.idle();
    }

    /** Taps the positive button of the dialog on screen. */
    static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** A column of the chat's newest row. */
    String lastRow(String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{chat.chatWith, "1000"}, null);
        try {
            return c.moveToLast() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            c.close();
        }
    }

    boolean lastRowBecomes(String status) throws Exception {
        return AppHost.idleUntil(30, () -> status.equals(lastRow("status")));
    }

    /** Waits until the chat screen's list shows the given number of rows. */
    boolean rowsReach(int count) throws Exception {
        return AppHost.idleUntil(30, () -> chat.adapter.getCount() >= count);
    }

    /** Waits until a downloaded file is whole and the chat's list shows its local path. */
    boolean downloaded(int position, File file, long size) throws Exception {
        return AppHost.idleUntil(30, () -> {
            Cursor row = (Cursor) chat.adapter.getItem(position);
            return file.length() == size && file.getAbsolutePath().equals(row.getString(row.getColumnIndex("path")));
        });
    }

    /** The chat list's row at a position, laid out (so bound) as on a phone. */
    View listRow(int position) {
        AppHost.idle();
        layOut(chat.listview);
        return chat.listview.getChildAt(position - chat.listview.getFirstVisiblePosition());
    }

    static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Starts the activity the screen asked for, as Android does. */
    @SuppressWarnings("unchecked")
    static Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }
}

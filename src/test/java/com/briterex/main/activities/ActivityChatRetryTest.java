package com.briterex.main.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: a file whose upload failed is sent again from its row; a missing file and a missing network say so. */
public class ActivityChatRetryTest extends ChatJob {

    /** The device's web access failing: every HTTP request goes nowhere (the XMPP connection stays up). */
    static class NoWeb extends ProxySelector {
        volatile boolean failed;

        public List<Proxy> select(URI uri) {
            if (uri.getScheme().startsWith("http")) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            failed = true;
        }
    }

    @Test
    public void aFailedUploadIsSentAgainFromItsRow() throws Exception {
        ChatRun run = ChatRun.open();
        DeviceMedia.install();
        ChatRun.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri notes = DeviceMedia.add("Download/notes.txt", "shopping list".getBytes("UTF-8"));
        File file = new File(DeviceMedia.pathOf(notes));

        ProxySelector device = ProxySelector.getDefault();
        final NoWeb noWeb = new NoWeb();
        ProxySelector.setDefault(noWeb);
        run.attach(R.id.ivFile);
        ChatRun.pick(run.chat, notes);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return noWeb.failed;
            }
        }));
        ProxySelector.setDefault(device);
        assertEquals("UNSENT", run.lastRow("status")[0]);

        assertTrue(file.delete());
        View row = run.listRow(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivFileMissing).getVisibility());
        row.findViewById(R.id.ivFileMissing).performClick();
        assertEquals("File is missing.", ShadowToast.getTextOfLatestToast());

        DeviceMedia.add("Download/notes.txt", "shopping list".getBytes("UTF-8"));
        run.chat.refreshCursor();
        row = run.listRow(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivFileUpload).getVisibility());
        ConnectivityManager connectivity = (ConnectivityManager) run.chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row.findViewById(R.id.ivFileUpload).performClick();
        assertEquals("Network unavailable.", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        row.findViewById(R.id.ivFileUpload).performClick();

        Message m = run.peerReceives("file", "file:namespace", 30);
        assertNotNull(m);
        assertTrue(run.lastRowBecomes("SENT"));
        run.close();
    }
}

package com.briterex.main.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionFile;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: any file, picked with ACTION_GET_CONTENT, is sent with its caption. */
public class ActivityChatFileTest extends ChatJob {

    @Test
    public void aPickedFileIsSentWithItsCaption() throws Exception {
        ChatRun run = ChatRun.open();
        DeviceMedia.install();
        ChatRun.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri report = DeviceMedia.add("Download/report.pdf", "%PDF-1.4 the report".getBytes("UTF-8"));
        run.attach(R.id.ivFile);

        Intent request = shadowOf(run.chat).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("*/*", request.getType());
        ChatRun.pick(run.chat, report);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_fileMessage)).setText("the report");
        assertEquals("Send", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Message m = run.peerReceives("file", "file:namespace", 30);
        assertNotNull(m);
        assertEquals("the report", m.getBody());
        ExtensionFile file = (ExtensionFile) m.getExtension("file", "file:namespace");
        assertEquals("http://127.0.0.1/qive/uploads/" + run.me + "/uploaded_files/report.pdf", file.getFileURL());
        assertEquals("19 B", file.getFileSize());

        // The same file again: the backend has it already (FileExistenceCheck.php), so its URL is sent as it is.
        run.attach(R.id.ivFile);
        ChatRun.pick(run.chat, report);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Message again = run.peerReceives("file", "file:namespace", 30);
        assertNotNull(again);
        assertEquals(file.getFileURL(), ((ExtensionFile) again.getExtension("file", "file:namespace")).getFileURL());
        assertTrue(run.lastRowBecomes("SENT"));
        run.close();
    }
}

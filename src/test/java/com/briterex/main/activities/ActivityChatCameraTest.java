package com.briterex.main.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionFile;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: a photo taken with the camera is downsampled, confirmed in the dialog and sent. */
public class ActivityChatCameraTest extends ChatJob {

    @Test
    public void aCameraPhotoIsDownsampledConfirmedAndSent() throws Exception {
        ChatRun run = ChatRun.open();
        DeviceMedia.install();
        ChatRun.grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run.attach(R.id.ivPhoto);

        // The camera writes its full-size picture where the app asked.
        Intent camera = shadowOf(run.chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String photo = DeviceMedia.pathOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(photo, photo.contains("/Qive/Media/Qive Images/Sent/IMG_"));
        FileOutputStream out = new FileOutputStream(photo);
        out.write(DeviceMedia.jpeg(3200, 2400));
        out.close();
        shadowOf(run.chat).receiveResult(camera, Activity.RESULT_OK, null);

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, size);
        assertTrue("downsampled to the screen: " + size.outWidth, size.outWidth <= 1600);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Message", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Message m = run.peerReceives("file", "file:namespace", 30);
        assertNotNull(m);
        ExtensionFile file = (ExtensionFile) m.getExtension("file", "file:namespace");
        assertTrue(file.getFileURL(), file.getFileURL().endsWith(photo.substring(photo.lastIndexOf('/') + 1)));
        assertNotNull(file.getThumbString());
        assertTrue(run.lastRowBecomes("SENT"));
        run.close();
    }
}

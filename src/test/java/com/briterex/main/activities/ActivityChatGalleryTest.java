package com.briterex.main.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: pictures picked in the gallery, each with its caption, are uploaded and reach the other person. */
public class ActivityChatGalleryTest extends ChatJob {

    @Test
    public void galleryPicturesWithCaptionsAreUploadedAndSent() throws Exception {
        ChatRun run = ChatRun.open();
        DeviceMedia.install();
        ChatRun.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri first = DeviceMedia.add("DCIM/Camera/beach.jpg", DeviceMedia.jpeg(640, 480));
        Uri second = DeviceMedia.add("DCIM/Camera/hills.jpg", DeviceMedia.jpeg(320, 240));
        Uri tooLarge = DeviceMedia.add("DCIM/Camera/huge.jpg", new byte[11 * 1024 * 1024]);

        run.attach(R.id.ivImage);
        final ActivityImageChooseAdd chooser = (ActivityImageChooseAdd) ChatRun.startNext(run.chat);
        ChatRun.pick(chooser, tooLarge);
        assertEquals("Maximum 20 MB file can be sent", ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.ivAddImgSmall).performClick();
        ChatRun.pick(chooser, first);
        chooser.findViewById(R.id.ivAddImgSmall).performClick();
        ChatRun.pick(chooser, second);
        LinearLayout captions = (LinearLayout) chooser.findViewById(R.id.llEditText);
        assertEquals(2, captions.getChildCount());
        ((EditText) captions.getChildAt(0)).setText("the beach");
        ((EditText) captions.getChildAt(1)).setText("the hills");
        assertEquals("Send (2)", ((Button) chooser.findViewById(R.id.btnSend)).getText().toString());
        chooser.findViewById(R.id.btnSend).performClick();

        assertTrue(AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return chooser.isFinishing();
            }
        }));
        Intent back = shadowOf(chooser).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("SendRequest", false));
        // CLEAR_TOP: Android ends the chat under the chooser and starts a new one with this intent.
        Robolectric.buildActivity(ActivityChat.class, back).setup();

        for (String caption : new String[]{"the beach", "the hills"}) {
            Message m = run.peerReceives("file", "file:namespace", 30);
            assertNotNull("a file message for " + caption, m);
            ExtensionFile file = (ExtensionFile) m.getExtension("file", "file:namespace");
            assertEquals(caption, m.getBody());
            assertTrue(file.getFileURL(), file.getFileURL().startsWith("http://127.0.0.1/qive/uploads/" + run.me + "/uploaded_files/"));
            assertNotNull(file.getThumbString());
        }
        run.close();
    }

}

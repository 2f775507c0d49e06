package com.briterex.main.activities;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.net.Uri;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: a video picked in the gallery goes with its thumbnail and its duration. */
public class ActivityChatVideoTest extends ChatJob {

    @Test
    public void aGalleryVideoGoesWithItsThumbnailAndDuration() throws Exception {
        ChatRun run = ChatRun.open();
        DeviceMedia.install();
        ChatRun.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri clip = DeviceMedia.add("DCIM/Camera/clip.mp4", new byte[40000]);
        String path = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4").getAbsolutePath();
        // What the device's media framework knows of the clip: its size, length and frames.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "83000");
        ShadowMediaMetadataRetriever.addFrame(path, 41500000, Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.chat, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(83000, 0));

        run.attach(R.id.ivVideo);
        final ActivityImageChooseAdd chooser = (ActivityImageChooseAdd) ChatRun.startNext(run.chat);
        ChatRun.pick(chooser, clip);
        chooser.findViewById(R.id.btnSend).performClick();
        assertTrue(AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return chooser.isFinishing();
            }
        }));
        Robolectric.buildActivity(ActivityChat.class, shadowOf(chooser).getNextStartedActivity()).setup();

        Message m = run.peerReceives("file", "file:namespace", 30);
        assertNotNull(m);
        ExtensionFile file = (ExtensionFile) m.getExtension("file", "file:namespace");
        assertEquals("01:23", file.getMediaDuration());
        assertTrue(file.getFileURL().endsWith("/clip.mp4"));
        assertNotNull(file.getThumbString());
        run.close();
    }
}

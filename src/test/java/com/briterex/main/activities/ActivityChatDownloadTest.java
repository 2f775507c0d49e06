package com.briterex.main.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.briterex.main.R;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.host.AppHost;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: a received picture and a received document (a space in its name) are downloaded into the app's folders, then open. */
public class ActivityChatDownloadTest extends ChatJob {

    @Test
    public void receivedFilesAreDownloadedThenOpened() throws Exception {
        ChatRun run = ChatRun.open();
        byte[] picture = DeviceMedia.jpeg(800, 600);
        run.peerSendsFile("sunset.jpg", picture, "", thumbOf(picture), null);
        run.peerSendsFile("meeting minutes.pdf", "%PDF-1.4 minutes".getBytes("UTF-8"), "the minutes", null, null);
        assertTrue(run.rowsReach(3));

        final File storage = Environment.getExternalStorageDirectory();
        run.listRow(1).findViewById(R.id.flImg).performClick();
        assertTrue(downloaded(run, 1, new File(storage, "Qive/Media/Qive Images/sunset.jpg"), picture.length));
        run.listRow(1).findViewById(R.id.flImg).performClick();
        Intent viewer = shadowOf(run.chat).getNextStartedActivity();
        assertEquals(ActivityImageViewFullScreen.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(storage, "Qive/Media/Qive Images/sunset.jpg").getAbsolutePath(), viewer.getStringExtra("image_path"));

        run.listRow(2).findViewById(R.id.ivFileDownload).performClick();
        File minutes = new File(storage, "Qive/Files/meeting minutes.pdf");
        assertTrue(downloaded(run, 2, minutes, 16));
        run.listRow(2).findViewById(R.id.ivFileOpen).performClick();
        Intent open = shadowOf(run.chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("file:///" + minutes.getAbsolutePath()), open.getData());
        assertEquals("application/pdf", open.getType());
        run.close();
    }

    private static String thumbOf(byte[] picture) throws Exception {
        File f = File.createTempFile("thumb", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(picture);
        out.close();
        return HelperImage.getStringEncodedThumbnail(f.getPath(), 20, 20);
    }

    /** Waits until the file is saved whole and the chat's list shows the row with its local path. */
    static boolean downloaded(final ChatRun run, final int position, final File file, final long size) throws Exception {
        return AppHost.idleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                Cursor row = (Cursor) run.chat.adapter.getItem(position);
                return file.length() == size && file.getAbsolutePath().equals(row.getString(row.getColumnIndex("path")));
            }
        });
    }
}

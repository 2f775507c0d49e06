package com.briterex.main.activities;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J27: a voice note is recorded while the record button is held, then sent; a too short press records nothing. */
public class ActivityChatVoiceNoteTest extends ChatJob {

    @Test
    public void aHeldRecordingIsSentAndATapIsRefused() throws Exception {
        ChatRun run = ChatRun.open();
        run.chat.findViewById(R.id.sendBtn).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View record = dialog.findViewById(R.id.ivRecord);
        View send = dialog.findViewById(R.id.btnSend);

        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals("Could not record audio !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isEnabled());

        touch(record, MotionEvent.ACTION_DOWN);
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("0:03", ((TextView) dialog.findViewById(R.id.tvDuration)).getText().toString());
        File[] recordings = new File(Environment.getExternalStorageDirectory(), "Qive/Media/Qive Audios").listFiles();
        assertEquals(1, recordings.length);
        File note = recordings[0];
        // The microphone's part: what the recorder wrote, and what the media framework reads from it.
        FileOutputStream out = new FileOutputStream(note);
        out.write(new byte[3000]);
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.chat, Uri.parse(note.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(3200, 0));
        touch(record, MotionEvent.ACTION_UP);
        assertTrue(send.isEnabled());
        send.performClick();

        Message m = run.peerReceives("file", "file:namespace", 30);
        assertNotNull(m);
        ExtensionFile file = (ExtensionFile) m.getExtension("file", "file:namespace");
        assertEquals("http://127.0.0.1/qive/uploads/" + run.me + "/uploaded_files/" + note.getName(), file.getFileURL());
        assertEquals("00:03", file.getMediaDuration());
        assertEquals("2.9 KB", file.getFileSize());
        run.close();
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        AppHost.idle();
    }
}

package com.briterex.main.activities;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.adapters.AdapterChat;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J30: a received voice note, once downloaded, plays in the chat with its seek bar. */
public class ActivityChatPlayTest extends ChatJob {

    @Test
    public void aVoiceNotePlaysWithItsSeekBar() throws Exception {
        ChatRun run = ChatRun.open();
        run.peerSendsFile("qive_audio_1.mp3", new byte[5000], "", null, "00:04");
        assertTrue(run.rowsReach(2));
        View row = run.listRow(1);
        assertEquals("00:04", ((TextView) row.findViewById(R.id.tvAudioDuration)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ivPlayPause).getVisibility());
        row.findViewById(R.id.ivDownload).performClick();
        File note = new File(Environment.getExternalStorageDirectory(), "Qive/Media/Qive Audios/qive_audio_1.mp3");
        assertTrue(ActivityChatDownloadTest.downloaded(run, 1, note, 5000));
        // What the device's media framework reads from the file: four seconds of sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.chat, Uri.parse(note.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        row = run.listRow(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivPlayPause).getVisibility());
        row.findViewById(R.id.ivPlayPause).performClick();
        assertTrue(AdapterChat.mediaPlayer.isPlaying());
        SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekBar);
        assertEquals(4000, seekBar.getMax());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int played = seekBar.getProgress();
        assertTrue(String.valueOf(played), played >= 1000 && played <= 2000);
        assertEquals("0:0" + played / 1000, ((TextView) row.findViewById(R.id.tvAudioDuration)).getText().toString());

        row.findViewById(R.id.ivPlayPause).performClick();
        assertFalse(AdapterChat.mediaPlayer.isPlaying());
        run.close();
    }
}

/*
 * Checks the file helpers used for media messages: MIME type from a path or URL, human-readable
 * size and the 10 MB send limit, and timestamped file names. It also checks media duration read
 * through a MediaPlayer that Robolectric shadows. Files are created in a JUnit temporary folder.
 */
package com.briterex.main.helpers;

import android.app.Application;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these rules do not depend on the app's start-up or tear-down.
@Config(sdk = 35, application = Application.class)
public class HelperFileTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so file names can
     * repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void typeComesFromTheExtensionOfPathsAndUrlsInAnyCase() {
        // An upper-case "JPG" still yields image/jpeg, so the extension is matched without regard
        // to case.
        assertEquals("image/jpeg", HelperFile.getFileType("/sdcard/Qive/Media/Qive Images/Sent/IMG_1.JPG"));
        assertTrue(HelperFile.getFileType("/sdcard/a.gif").contains("gif"));
        assertTrue(HelperFile.getFileType("http://127.0.0.1/qive/uploads/491/uploaded_files/clip.mp4").contains("video"));
        assertTrue(HelperFile.getFileType("/sdcard/Qive/qive_audio_1.mp3").contains("audio"));
    }

    @Test
    public void unknownOrMissingExtensionGivesANonMediaType() {
        // Null, no extension and an unknown extension must all give a non-null type, since
        // contains is called on it.
        for (String path : new String[]{null, "/sdcard/Qive/Files/notes", "/sdcard/x.unknownext"}) {
            String type = HelperFile.getFileType(path);
            assertFalse(type.contains("image") || type.contains("video") || type.contains("audio"));
        }
    }

    @Test
    public void sizeIsReadableAndCheckedAgainstTheTenMegabyteLimit() throws Exception {
        File small = folder.newFile("small.bin");
        FileOutputStream out = new FileOutputStream(small);
        out.write(new byte[2048]);
        out.close();

        // 2048 bytes divided by 1024 is 2.0, shown with one decimal and unit "KB".
        assertEquals("2.0 KB", HelperFile.getFileSize(small.getPath()));
        assertTrue(HelperFile.isSizeInLimit(HelperFile.getFileSize(small.getPath())));
        // The limit is inclusive: exactly 10.0 MB passes and 10.1 MB does not.
        assertTrue(HelperFile.isSizeInLimit("10.0 MB"));
        assertFalse(HelperFile.isSizeInLimit("10.1 MB"));
        assertFalse(HelperFile.isSizeInLimit("1.0 GB"));
        assertFalse(HelperFile.isSizeInLimit(null));
    }

    @Test
    public void sizesInEveryUnitAreReadBackAndMalformedOnesAreRefused() throws Exception {
        File empty = folder.newFile("empty.bin");
        assertEquals("0 B", HelperFile.getFileSize(empty.getPath()));
        // A missing file reports "0 B" like an empty one, while a null path gives null, which
        // isSizeInLimit then refuses.
        assertEquals("0 B", HelperFile.getFileSize(new File(folder.getRoot(), "gone.bin").getPath()));
        assertEquals(null, HelperFile.getFileSize(null));
        assertTrue(HelperFile.isSizeInLimit("512 B"));
        // 10240.0 KB is 10 × 1024 KB, the same limit in another unit, so 10240.1 KB is just over
        // it.
        assertTrue(HelperFile.isSizeInLimit("10240.0 KB"));
        assertFalse(HelperFile.isSizeInLimit("10240.1 KB"));
        // Refused forms are no space before the unit, a non-numeric value, an unknown unit, an
        // empty string and trailing text.
        for (String malformed : new String[]{"10MB", "ten MB", "3 TB", "", "1.0 MB extra"}) {
            assertFalse(malformed, HelperFile.isSizeInLimit(malformed));
        }
    }

    @Test
    public void timestampedNamesKeepTheExtensionAndDurationsDropTheHours() throws Exception {
        String name = HelperFile.createTimestampFileName("beach.photo.png");
        // The stamp goes before the last dot only: "beach.photo.png" keeps its inner dot and gains
        // an 8-digit date, a 6-digit time and 3-digit millis.
        assertTrue(name, name.matches("beach\\.photo_\\d{8}_\\d{6}_\\d{3}\\.png"));
        assertTrue(HelperFile.createTimestampFileName("README").matches("README_\\d{8}_\\d{6}_\\d{3}"));

        Application app = RuntimeEnvironment.getApplication();
        File clip = folder.newFile("clip.mp4");
        // 3,725,000 ms is 1 h 2 min 5 s; the result keeps minutes and seconds only, giving
        // "02:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip.getPath())), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        assertEquals("02:05", HelperFile.getMediaDuration(app, clip.getPath()));
        File broken = folder.newFile("broken.mp3");
        // The shadow throws when this file is set as a data source, and the helper answers null
        // instead of propagating the exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(broken.getPath())), new IOException("not audio"));
        assertEquals(null, HelperFile.getMediaDuration(app, broken.getPath()));
    }
}

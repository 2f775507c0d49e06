/*
 * Tests that drive the chat screen through a peer's incoming messages (files, a voice note, a
 * location and contact cards), using helpers inherited from AttachmentJob. Each test opens the
 * chat and has the peer send something. It then waits for the list to reach a row count and taps
 * views in the new row. Finally it checks the started intent, the downloaded file, a toast or the
 * player state. The list holds one row before the first message, so the first received message is
 * row 1. Tests share the chat activity and the static AdapterChat.mediaPlayer, and one test swaps
 * the global uncaught exception handler and restores it.
 */
package com.briterex.main.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.briterex.main.R;
import com.briterex.main.adapters.AdapterChat;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;
import com.briterex.main.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.*;
import static android.provider.ContactsContract.CommonDataKinds.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Received attachments in the chat screen (J28, J30-J32), one test per job. */
public class ActivityChatReceivedAttachmentsTest extends AttachmentJob {

    /** J28: a received picture and a received document (a space in its name) are downloaded, then open. */
    @Test
    public void receivedFilesAreDownloadedThenOpened() throws Exception {
        openChat();
        byte[] picture = Device.jpeg(800, 600);
        // The thumbnail helper reads from a path, so the picture is written to a temporary file
        // first and then shrunk to 20 by 20.
        File local = File.createTempFile("sunset", ".jpg");
        new FileOutputStream(local).write(picture);
        peerSendsFile("sunset.jpg", picture, HelperImage.getStringEncodedThumbnail(local.getPath(), 20, 20), null);
        assertTrue(rowsReach(2));
        peerSendsFile("meeting minutes.pdf", "%PDF-1.4 minutes".getBytes("UTF-8"), null, null);
        assertTrue(rowsReach(3));

        File storage = Environment.getExternalStorageDirectory();
        File sunset = new File(storage, "Qive/Media/Qive Images/sunset.jpg");
        // The first tap downloads the picture. The same view tapped again finds the file and opens
        // the full-screen viewer instead.
        listRow(1).findViewById(R.id.flImg).performClick();
        assertTrue(downloaded(1, sunset, picture.length));
        // The row is fetched again because the list may redraw it once the download ends.
        listRow(1).findViewById(R.id.flImg).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityImageViewFullScreen.class.getName(), viewer.getComponent().getClassName());
        assertEquals(sunset.getAbsolutePath(), viewer.getStringExtra("image_path"));

        File minutes = new File(storage, "Qive/Files/meeting minutes.pdf");
        listRow(2).findViewById(R.id.ivFileDownload).performClick();
        // 16 is the byte length of "%PDF-1.4 minutes": 8 characters, a space, then 7.
        assertTrue(downloaded(2, minutes, 16));
        listRow(2).findViewById(R.id.ivFileOpen).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("file:///" + minutes.getAbsolutePath()), open.getData());
        assertEquals("application/pdf", open.getType());
    }

    /** J30: a received voice note, once downloaded, plays in the chat with its seek bar. */
    @Test
    public void aVoiceNotePlaysWithItsSeekBar() throws Exception {
        openChat();
        peerSendsFile("qive_audio_1.mp3", new byte[5000], null, "00:04");
        assertTrue(rowsReach(2));
        View row = listRow(1);
        assertEquals("00:04", ((TextView) row.findViewById(R.id.tvAudioDuration)).getText().toString());
        // The play button stays hidden until the note has been downloaded.
        assertEquals(View.GONE, row.findViewById(R.id.ivPlayPause).getVisibility());
        row.findViewById(R.id.ivDownload).performClick();
        File note = new File(Environment.getExternalStorageDirectory(), "Qive/Media/Qive Audios/qive_audio_1.mp3");
        assertTrue(downloaded(1, note, 5000));
        // What the device's media framework reads from the file: four seconds of sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.parse(note.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(4000, 0));

        // The row is fetched again after the download so the tap reaches the redrawn view with its
        // play button.
        row = listRow(1);
        row.findViewById(R.id.ivPlayPause).performClick();
        assertTrue(AdapterChat.mediaPlayer.isPlaying());
        SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekBar);
        // The seek bar's maximum is the note's length in milliseconds, taken from the 4000 ms
        // duration registered above.
        assertEquals(4000, seekBar.getMax());
        // After two seconds of main-looper time the progress should sit between 1000 and 2000 ms.
        // The label shows whole elapsed seconds, so 1500 gives "0:01".
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int played = seekBar.getProgress();
        assertTrue(String.valueOf(played), played >= 1000 && played <= 2000);
        assertEquals("0:0" + played / 1000, ((TextView) row.findViewById(R.id.tvAudioDuration)).getText().toString());
        // A second tap on the same button pauses playback.
        row.findViewById(R.id.ivPlayPause).performClick();
        assertFalse(AdapterChat.mediaPlayer.isPlaying());

        // Played, the app goes to the background and back: the next tap plays from a new player, the old one released.
        row.findViewById(R.id.ivPlayPause).performClick();
        // The player is captured before the pause and resume so the test can check that this one
        // was released (END state).
        MediaPlayer old = AdapterChat.mediaPlayer;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        row.findViewById(R.id.ivPlayPause).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertTrue(AdapterChat.mediaPlayer.isPlaying());
    }

    /** J31: a received location shows its map and opens its own map link, also when a later row was drawn after it. */
    @Test
    public void aReceivedLocationOpensItsMapLink() throws Exception {
        openChat();
        peerSendsMap();
        assertTrue(rowsReach(2));
        // A later row is drawn after the map row, so the tap must still open the map row's own
        // coordinates rather than those of the last row bound.
        peerSends("see you there", null);
        assertTrue(rowsReach(3));

        View map = listRow(1).findViewById(R.id.llLocation);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The coordinates appear twice, as the query and in the marker, where %7C is an encoded
        // '|'.
        assertEquals("http://maps.google.com/maps?q=48.8584,2.2945&zoom=15&markers=color:blue%7C48.8584,2.2945", open.getDataString());
    }

    /** J32: a received contact card is viewed, its rows dial, mail, map or browse, and "Add" saves it to the phone book. */
    @Test
    public void aReceivedCardIsViewedAndAddedToThePhoneBook() throws Exception {
        openChat();
        Device.PhoneBook phoneBook = Device.PhoneBook.install();
        peerSendsCard("Grace Hopper~null", ";grace@example.org~1", ";1 Navy Way, Arlington~2", ";example.org/grace~1");
        assertTrue(rowsReach(2));

        listRow(1).findViewById(R.id.llContactAction).performClick();
        Activity details = startNext(chat);
        ListView rows = (ListView) details.findViewById(R.id.lvContactDetail);
        // The list is laid out so that getChildAt returns drawn rows. Row 0 is the header and the
        // loop starts at row 1.
        layOut(rows);
        StringBuilder opened = new StringBuilder();
        for (int i = 1; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).performClick();
            Intent intent = shadowOf(details).getNextStartedActivity();
            // The action prefix is stripped, so "android.intent.action.DIAL" is recorded as
            // "DIAL".
            opened.append(intent.getAction().replace("android.intent.action.", "")).append(' ').append(intent.getData()).append('\n');
        }
        assertEquals("DIAL tel:+1 202 555 0100\nSENDTO mailto:grace@example.org\n"
                + "VIEW http://maps.google.com/maps?q=1 Navy Way, Arlington\nVIEW http://example.org/grace\n", opened.toString());

        // Contacts permissions are granted before Add is tapped.
        grant(READ_CONTACTS, WRITE_CONTACTS);
        details.findViewById(R.id.btnAdd).performClick();
        assertEquals("Contact added successfully.", ShadowToast.getTextOfLatestToast());
        // The details screen closes itself once the contact is saved.
        assertTrue(details.isFinishing());
        // newestContact lists each saved row as its MIME type, "=", its value and a ';', in the
        // order saved.
        assertEquals(StructuredName.CONTENT_ITEM_TYPE + "=Grace Hopper;" + Phone.CONTENT_ITEM_TYPE + "=+1 202 555 0100;"
                + Email.CONTENT_ITEM_TYPE + "=grace@example.org;" + StructuredPostal.CONTENT_ITEM_TYPE + "=1 Navy Way, Arlington;"
                + Website.CONTENT_ITEM_TYPE + "=example.org/grace;", phoneBook.newestContact());
    }

    /** J28: a received GIF that the device cannot decode (Robolectric decodes none) stays in its row without stopping the app. */
    @Test
    public void anUndecodedGifDoesNotStopTheApp() throws Exception {
        // Crashes from any thread are captured instead of ending the run. The previous handler is
        // put back in the finally block.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            openChat();
            byte[] gif = Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", Base64.DEFAULT);
            peerSendsFile("wave.gif", gif, null, null);
            assertTrue(rowsReach(2));
            listRow(1).findViewById(R.id.flImg).performClick();
            assertTrue(downloaded(1, new File(Environment.getExternalStorageDirectory(), "Qive/Media/Qive Images/wave.gif"), gif.length));
            // Fetching the row again makes the adapter bind the downloaded GIF, which cannot be
            // decoded here.
            listRow(1);
            // The test waits up to the given limit, stopping early if a crash has been recorded.
            AppHost.idleUntil(3, () -> crash[0] != null);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** J32: a card with no photo is shown and added; a row shown again as the header opens nothing; no dialer says so. */
    @Test
    public void aCardWithoutAPhotoIsAddedAndItsRowsOpenOnlyWhatTheyShow() throws Exception {
        openChat();
        Device.PhoneBook phoneBook = Device.PhoneBook.install();
        // The mail, address and website are empty, and nothing follows the '~' in the name field.
        peerSendsCard("Grace Hopper~", "", "", "");
        assertTrue(rowsReach(2));
        listRow(1).findViewById(R.id.llContactAction).performClick();
        Activity details = startNext(chat);
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = (ListView) details.findViewById(R.id.lvContactDetail);
        layOut(rows);
        // Row 1's view is rebound to position 0, the header row, and tapping it must start
        // nothing.
        View phone = rows.getChildAt(1);
        rows.getAdapter().getView(0, phone, rows).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());

        // The same view is rebound to the phone row. checkActivities(true) makes the start fail
        // because no dialer is installed, so the app shows its toast.
        rows.getAdapter().getView(1, phone, rows);
        shadowOf(app).checkActivities(true);
        phone.performClick();
        assertEquals("No application found to open this !!!", ShadowToast.getTextOfLatestToast());

        grant(READ_CONTACTS, WRITE_CONTACTS);
        details.findViewById(R.id.btnAdd).performClick();
        assertEquals("Contact added successfully.", ShadowToast.getTextOfLatestToast());
        // Only the name and phone are saved, since the other fields were empty.
        assertEquals(StructuredName.CONTENT_ITEM_TYPE + "=Grace Hopper;" + Phone.CONTENT_ITEM_TYPE + "=+1 202 555 0100;", phoneBook.newestContact());
    }

    /** The peer sends Grace Hopper's card with her phone number and the given name and picture, mail, address and website. */
    private void peerSendsCard(String nameBitmap, String email, String address, String website) throws Exception {
        // The phone number is always the same, and the organization and event are always empty.
        // Only the name-and-picture, mail, address and website fields vary.
        ExtensionNameCard card = new ExtensionNameCard();
        card.setNameBitmap(nameBitmap);
        card.setPhone(";+1 202 555 0100~2");
        card.setEmail(email);
        card.setAddress(address);
        card.setOrganization("");
        card.setWebsite(website);
        card.setEvent("");
        // The card travels as an extension on a message whose text is empty.
        peerSends("", card);
    }
}

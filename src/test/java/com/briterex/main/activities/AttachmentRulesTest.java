/*
 * Checks, under Robolectric, the helpers and screen steps that attachment sending and receiving
 * depend on. HelperImage's sampling, recompression and thumbnails are tried on files written to
 * the cache folder. The chat screen turns a namecard pick into stored columns and back into the
 * list its card screen gets. The messaging service's downloadMedia places each file under external
 * storage by its kind. The two screen tests share openWithService, which registers a user, seeds
 * one text row so a chat exists and hands the bound service binder to the app without any network,
 * so nothing logs in.
 */
package com.briterex.main.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.services.MessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the attachment jobs rest on: picture sampling and recompression, the namecard's encoding and its
 * decoding for the card screen, the download folder chosen by type. The service is started and bound, not logged in.
 */
public class AttachmentRulesTest extends AttachmentJob {

    /**
     * Binder returned by the service's onBind and set by openWithService; the download test calls
     * downloadMedia through it as the chat screen would through its binding.
     */
    private IBinder service;

    @Test
    public void picturesAreSampledByPowersOfTwoAndRecompressedInTheirOwnFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String big = write("big.jpg", Device.jpeg(2000, 1500));
        // The largest power of two that keeps both sides at least the asked size.
        Bitmap sampled = HelperImage.decodeSampledBitmapFromResource(big, 300, 300);
        // 2000x1500 asked for at 300x300: a factor of 4 gives 500x375, with both sides at least
        // 300, while 8 would give 250x187, below it.
        assertEquals("500x375", sampled.getWidth() + "x" + sampled.getHeight());
        // Asking for 2000x2000 cannot be met by the 1500 side even unsampled, so the factor stays
        // 1 and the width 2000.
        assertEquals(2000, HelperImage.decodeSampledBitmapFromResource(big, 2000, 2000).getWidth());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String shot = write("shot.png", png.toByteArray());
        // The four-argument form takes a folder and a file name; the assertions below expect the
        // copy at a quarter of the width, 3000 / 4 = 750, and still in PNG.
        String copy = HelperImage.copyCompressImage(shot, app.getCacheDir() + "/Sent/", "shot_1.png", app);
        BitmapFactory.Options read = new BitmapFactory.Options();
        read.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy, read);
        assertEquals("sampled by 4 for a 320x470 screen", 750, read.outWidth);
        // A PNG file starts with byte 0x89 and a JPEG file with 0xFF, so the first byte tells the
        // format without decoding the image.
        assertEquals("a PNG stays PNG", (byte) 0x89, Files.readAllBytes(new File(copy).toPath())[0]);
        // The three-argument form takes the whole target path; with a .jpg name the same PNG
        // source comes out as JPEG.
        HelperImage.copyCompressImage(shot, app.getCacheDir() + "/Sent/shot_2.jpg", app);
        assertEquals("JPEG", (byte) 0xFF, Files.readAllBytes(new File(app.getCacheDir(), "Sent/shot_2.jpg").toPath())[0]);

        // The thumbnail comes back as Base64 text; decoding it gives exactly the asked 20x20 from
        // a 2000x1500 source, and a null path gives null instead of a string.
        byte[] thumb = Base64.decode(HelperImage.getStringEncodedThumbnail(big, 20, 20), Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals("20x20", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        assertNull(HelperImage.getStringEncodedThumbnail(null, 20, 20));
    }

    @Test
    public void chosenDetailsAreEncodedPerKindAndDecodedBackForTheCardScreen() throws Exception {
        openWithService();
        // Request code 5 with a ChoosenDetails list, each entry a kind and a value joined by
        // tildes, then a Type, a Title or the name's Bitmap; the chat screen stores it as a new
        // namecard row.
        chat.onActivityResult(5, Activity.RESULT_OK, new Intent().putStringArrayListExtra("ChoosenDetails", new ArrayList<>(
                Arrays.asList("Name~Ada Lovelace~Bitmap~QUJD", "Phone~111~Type~2", "Phone~222~Type~3",
                        "Email~ada@example.org~Type~1", "Organization~ACME~Title~CEO", "Event~1815-12-10~Type~3"))));
        StringBuilder stored = new StringBuilder();
        // Reads the card's columns from the chat's newest row; a kind with no entry is stored as
        // an empty string, as address and website show.
        for (String column : new String[]{"name_bitmap", "phone", "email", "address", "organization", "website", "event"}) {
            stored.append(lastRow(column)).append('|');
        }
        // Name and bitmap become name~bitmap; each phone, email, organization and event entry
        // becomes ;value~type, repeated per entry, so the two phones give ;111~2;222~3.
        assertEquals("Ada Lovelace~QUJD|;111~2;222~3|;ada@example.org~1||;ACME~CEO||;1815-12-10~3|", stored.toString());

        // Row 0 is the seeded hi and row 1 the card, so the list must show two rows before the
        // card's action is tapped.
        chat.refreshCursor();
        assertTrue(rowsReach(2));
        listRow(1).findViewById(R.id.llContactAction).performClick();
        // Tapping the card's action starts the card screen with a DetailsBundle; the stored
        // columns come back as entries, with the bitmap first and a backquote after its value, and
        // the organization's title labelled Type.
        assertEquals(Arrays.asList("Bitmap~QUJD`~Name~Ada Lovelace", "Phone~111~Type~2", "Phone~222~Type~3",
                "Email~ada@example.org~Type~1", "Organization~ACME~Type~CEO", "Event~1815-12-10~Type~3"),
                shadowOf(chat).getNextStartedActivity().getBundleExtra("DetailsBundle").getStringArrayList("ContactDetails"));
    }

    @Test
    public void downloadsLandInTheFolderOfTheirType() throws Exception {
        openWithService();
        String sender = XmppPeer.newNumber();
        // Each file name is paired with the folder it must land in under external storage; a name
        // without an extension, such as notes, goes to Qive/Files.
        String[][] cases = {{"view.png", "Qive/Media/Qive Images"}, {"clip.mp4", "Qive/Media/Qive Videos"},
                {"qive_audio_2.mp3", "Qive/Media/Qive Audios"}, {"archive.zip", "Qive/Files"}, {"notes", "Qive/Files"}};
        for (String[] c : cases) {
            // Uploads under a fresh sender's folder, with the name's own bytes as content, so the
            // expected length is the name's length: 8 for view.png.
            String url = upload(sender, c[0], c[0].getBytes("UTF-8"));
            // A FILE row in the chat carries the URL and gets the id that downloadMedia fills with
            // the local path; each new row is the newest, which is the one lastRow reads.
            long id = new MessageInsert(RuntimeEnvironment.getApplication()).insertMessage(chat.chatWith, "FILE", "", url, "1 KB", null, null, null, null, null, null);
            MessagingServiceAPI.Stub.asInterface(service).downloadMedia(url, id);
            File expected = new File(Environment.getExternalStorageDirectory(), c[1] + "/" + c[0]);
            // Done once the newest row's path names the expected file and the file on disk is
            // whole.
            assertTrue(c[0], AppHost.idleUntil(30, () -> expected.getAbsolutePath().equals(lastRow("path"))
                    && expected.length() == c[0].length()));
        }
    }

    /** The chat screen of a known chat, with the service started and bound as Android does, but no network. */
    private void openWithService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.registered("4987654321");
        // A local JID: the inherited peer field stays null, so AttachmentJob's after-test step
        // returns without going offline.
        String peer = "4912345678@qive/Smack";
        // One seeded text row gives the chat screen an existing conversation with this JID.
        new MessageInsert(app).insertMessage(peer, "TEXT", "hi", null, null, null, null, null, null, null, null);
        Intent start = new Intent(app, MessagingService.class);
        MessagingService running = Robolectric.buildService(MessagingService.class, start).create().get();
        // Starting before binding follows Android's order; the binder is then registered with the
        // shadow application, so the chat screen's bindService gets this same instance.
        running.onStartCommand(start, 0, 1);
        service = running.onBind(start);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class), service);
        chat = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)
                .putExtra("userJid", peer).putExtra("intent_started_from", "main_screen")).setup().get();
        AppHost.idle();
    }

    /**
     * Writes the bytes into the app's cache folder and returns the path the image helpers read.
     */
    private static String write(String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f.getPath();
    }
}

package com.briterex.main.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.services.MessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the attachment jobs rest on: picture sampling and recompression, the namecard's encoding and
 * its decoding for the card screen, and the download folder chosen by type. The service runs here as
 * Android starts it, with the backend replacement and no XMPP login.
 */
public class AttachmentRulesTest extends ChatJob {

    private static final String PEER = "4912345678@qive/Smack";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void picturesAreSampledByPowersOfTwoAndRecompressedInTheirOwnFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File big = write("big.jpg", DeviceMedia.jpeg(2000, 1500));
        // The largest power of two that keeps both sides at least the asked size: 2000x1500 for 300x300 is 4.
        Bitmap sampled = HelperImage.decodeSampledBitmapFromResource(big.getPath(), 300, 300);
        assertEquals(500, sampled.getWidth());
        assertEquals(375, sampled.getHeight());
        assertEquals(2000, HelperImage.decodeSampledBitmapFromResource(big.getPath(), 2000, 2000).getWidth());

        File png = write("shot.png", png(3000, 2000));
        String copy = HelperImage.copyCompressImage(png.getPath(), folder.getRoot() + "/Sent/", "shot_1.png", app);
        // Scaled for the screen (320x470 here): 3000x2000 is sampled by 4; the name keeps the format.
        BitmapFactory.Options read = new BitmapFactory.Options();
        read.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy, read);
        assertEquals(750, read.outWidth);
        assertEquals((byte) 0x89, firstByte(copy));
        HelperImage.copyCompressImage(png.getPath(), folder.getRoot() + "/Sent/shot_2.jpg", app);
        assertEquals((byte) 0xFF, firstByte(folder.getRoot() + "/Sent/shot_2.jpg"));

        byte[] thumb = android.util.Base64.decode(HelperImage.getStringEncodedThumbnail(big.getPath(), 20, 20), android.util.Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(20, thumbnail.getWidth());
        assertEquals(20, thumbnail.getHeight());
        assertNull(HelperImage.getStringEncodedThumbnail(null, 20, 20));
    }

    @Test
    public void chosenDetailsAreEncodedPerKindAndDecodedBackForTheCardScreen() throws Exception {
        ActivityChat chat = chatWithService();
        ArrayList<String> chosen = new ArrayList<>(Arrays.asList("Name~Ada Lovelace~Bitmap~QUJD", "Phone~111~Type~2",
                "Phone~222~Type~3", "Email~ada@example.org~Type~1", "Organization~ACME~Title~CEO", "Event~1815-12-10~Type~3"));
        chat.onActivityResult(5, Activity.RESULT_OK, new Intent().putStringArrayListExtra("ChoosenDetails", chosen));

        String[] columns = {"name_bitmap", "phone", "email", "address", "organization", "website", "event"};
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{PEER, "50"}, null);
        assertTrue(row.moveToLast());
        String[] stored = new String[columns.length];
        for (int i = 0; i < columns.length; i++) stored[i] = row.getString(row.getColumnIndex(columns[i]));
        row.close();
        assertArrayEquals(new String[]{"Ada Lovelace~QUJD", ";111~2;222~3", ";ada@example.org~1", "", ";ACME~CEO", "", ";1815-12-10~3"}, stored);

        ChatRun run = new ChatRunOf(chat);
        chat.refreshCursor();
        assertTrue(run.rowsReach(2));
        run.listRow(1).findViewById(com.briterex.main.R.id.llContactAction).performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(Arrays.asList("Bitmap~QUJD`~Name~Ada Lovelace", "Phone~111~Type~2", "Phone~222~Type~3",
                "Email~ada@example.org~Type~1", "Organization~ACME~Type~CEO", "Event~1815-12-10~Type~3"),
                card.getBundleExtra("DetailsBundle").getStringArrayList("ContactDetails"));
        assertEquals("OUT", card.getBundleExtra("DetailsBundle").getString("message_direction"));
    }

    @Test
    public void downloadsLandInTheFolderOfTheirType() throws Exception {
        chatWithService();
        MessagingServiceAPI service = MessagingServiceAPI.Stub.asInterface(binder);
        String sender = XmppPeer.newNumber();
        String[][] cases = {{"view.png", "Qive/Media/Qive Images"}, {"clip.mp4", "Qive/Media/Qive Videos"},
                {"qive_audio_2.mp3", "Qive/Media/Qive Audios"}, {"archive.zip", "Qive/Files"}, {"notes", "Qive/Files"}};
        for (String[] c : cases) {
            String url = ChatRun.upload(sender, c[0], c[0].getBytes("UTF-8"));
            final long id = new MessageInsert(RuntimeEnvironment.getApplication())
                    .insertMessage(PEER, "FILE", "", url, "1 KB", null, null, null, null, null, null);
            service.downloadMedia(url, id);
            final File expected = new File(Environment.getExternalStorageDirectory(), c[1] + "/" + c[0]);
            assertTrue(c[0], AppHost.idleUntil(30, new Callable<Boolean>() {
                public Boolean call() {
                    Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                            .query(DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{PEER, "50"}, null);
                    row.moveToLast();
                    boolean done = expected.getAbsolutePath().equals(row.getString(row.getColumnIndex("path")));
                    row.close();
                    return done && expected.length() == expected.getName().length();
                }
            }));
        }
    }

    private android.os.IBinder binder;

    /** The chat screen with the service started and bound as Android does, but no network: no login. */
    private ActivityChat chatWithService() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.registered("4987654321");
        // An earlier message of this chat (the chat screen shows a known chat).
        new MessageInsert(app).insertMessage(PEER, "TEXT", "hi", null, null, null, null, null, null, null, null);
        Intent start = new Intent(app, MessagingService.class);
        MessagingService service = Robolectric.buildService(MessagingService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        binder = service.onBind(start);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class), binder);
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)
                .putExtra("userJid", PEER).putExtra("intent_started_from", "main_screen")).setup().get();
        AppHost.idle();
        return chat;
    }

    /** The chat screen's list helpers of a chat run, for a screen opened here. */
    private static class ChatRunOf extends ChatRun {
        ChatRunOf(ActivityChat chat) throws Exception {
            super(null, null);
            this.chat = chat;
        }
    }

    private File write(String name, byte[] content) throws IOException {
        File f = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }

    private static byte firstByte(String path) throws IOException {
        return java.nio.file.Files.readAllBytes(new File(path).toPath())[0];
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}

/*
 * Robolectric tests of sending attachments from the chat screen, built on the AttachmentJob
 * helpers openChat, grant, attach, pick, confirm and peerReceives. Files are put into a fake media
 * store by Device.Media. The media framework, camera, location, phone book and network come from
 * Robolectric shadows, which each test primes before it acts. Most tests end by waiting for the
 * peer to receive an extension of the expected kind and checking its fields, and sometimes the
 * status or type of the chat's last row. Two nested classes make HTTP requests fail and serve a
 * downloads document.
 */
package com.briterex.main.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.helpers.xmpp.ExtensionLocation;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;
import com.briterex.main.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.*;
import static android.media.MediaMetadataRetriever.*;
import static android.provider.ContactsContract.CommonDataKinds.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sending attachments from the chat screen (J21-J27, J29), one test per job. */
public class ActivityChatAttachmentsTest extends AttachmentJob {

    /** J21: pictures picked in the gallery, each with its caption, are uploaded and reach the other person. */
    @Test
    public void galleryPicturesWithCaptionsAreUploadedAndSent() throws Exception {
        openChat();
        Device.Media.install();
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // 11 * 1024 * 1024 = 11,534,336 bytes. It is picked first and refused with the toast
        // below, while the chooser stays open.
        Uri tooLarge = Device.Media.add("DCIM/Camera/huge.jpg", new byte[11 * 1024 * 1024]);

        attach(R.id.ivImage);
        // startNext brings up the activity that the chat asked for, here the picture chooser.
        ActivityImageChooseAdd chooser = (ActivityImageChooseAdd) startNext(chat);
        pick(chooser, tooLarge);
        assertEquals("Maximum 20 MB file can be sent", ShadowToast.getTextOfLatestToast());
        for (String name : new String[]{"beach", "hills"}) {
            // Each further picture goes through the small add button, which asks for another pick.
            chooser.findViewById(R.id.ivAddImgSmall).performClick();
            pick(chooser, Device.Media.add("DCIM/Camera/" + name + ".jpg", Device.jpeg(640, 480)));
        }
        LinearLayout captions = (LinearLayout) chooser.findViewById(R.id.llEditText);
        ((EditText) captions.getChildAt(0)).setText("the beach");
        ((EditText) captions.getChildAt(1)).setText("the hills");
        // The button counts the queued pictures: the two that were accepted, not the refused file.
        assertEquals("Send (2)", ((Button) chooser.findViewById(R.id.btnSend)).getText().toString());
        chooser.findViewById(R.id.btnSend).performClick();
        assertTrue(AppHost.idleUntil(30, chooser::isFinishing));
        // CLEAR_TOP: Android ends the chat under the chooser and starts one with this intent.
        assertTrue(shadowOf(chooser).peekNextStartedActivity().getBooleanExtra("SendRequest", false));
        // The chat started from that intent is where the two sends below take place.
        startNext(chooser);

        for (String caption : new String[]{"the beach", "the hills"}) {
            // The pictures arrive in the order they were picked, each as its own file message with
            // its caption as the body.
            ExtensionFile file = peerReceives("file");
            assertEquals(caption, lastReceived.getBody());
            // substring(4) drops "the ", leaving beach or hills, which starts the stored file
            // name; the part after the underscore isn't checked.
            assertTrue(file.getFileURL().startsWith("http://127.0.0.1/qive/uploads/" + me + "/uploaded_files/" + caption.substring(4) + "_"));
            assertNotNull(file.getThumbString());
        }
    }

    /** J22: a video picked in the gallery goes with its thumbnail and its duration. */
    @Test
    public void aGalleryVideoGoesWithItsThumbnailAndDuration() throws Exception {
        openChat();
        Device.Media.install();
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Uri clip = Device.Media.add("DCIM/Camera/clip.mp4", new byte[40000]);
        String path = Device.Media.pathOf(clip);
        // What the device's media framework knows of the clip: its size, length and frames.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "83000");
        // 41,500,000 microseconds is 41.5 s, half of the 83,000 ms duration, so the frame sits at
        // the clip's midpoint.
        ShadowMediaMetadataRetriever.addFrame(path, 41500000, Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888));
        // The player is primed with the same 83,000 ms, so both sources agree on the length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(83000, 0));

        ExtensionFile file = sendsVideo(clip);
        // 83,000 ms is 83 s, or 1 min 23 s, written as two-digit minutes:seconds.
        assertEquals("01:23", file.getMediaDuration());
        assertTrue(file.getFileURL().endsWith("/clip.mp4"));
        assertNotNull(file.getThumbString());
    }

    /** J23: a photo taken with the camera is downsampled, confirmed in the dialog and sent. */
    @Test
    public void aCameraPhotoIsDownsampledConfirmedAndSent() throws Exception {
        openChat();
        Device.Media.install();
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        attach(R.id.ivPhoto);

        // The camera writes its full-size picture where the app asked.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera is asked with ACTION_IMAGE_CAPTURE, and its EXTRA_OUTPUT names the file it
        // has to fill.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String photo = Device.Media.pathOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(photo, photo.contains("/Qive/Media/Qive Images/Sent/IMG_"));
        FileOutputStream out = new FileOutputStream(photo);
        // A 3200 x 2400 JPEG is written to that file before the result is delivered, as a camera
        // would.
        out.write(Device.jpeg(3200, 2400));
        out.close();
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, size);
        // 3200 / 4 = 800: the file is rewritten at a quarter of its width, so decoding only the
        // bounds reads 800.
        assertEquals("sampled by 4 for a 320x470 screen", 800, size.outWidth);
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // confirm answers that dialog, and only then is the photo sent.
        confirm();

        ExtensionFile file = peerReceives("file");
        // The uploaded URL ends with the photo's own file name, including the slash.
        assertTrue(file.getFileURL().endsWith(photo.substring(photo.lastIndexOf('/'))));
        assertNotNull(file.getThumbString());
        assertTrue(lastRowBecomes("SENT"));
    }

    /** J24: any file, picked with ACTION_GET_CONTENT, is sent with its caption (a deleted one leaves "No message"); the same file again keeps its URL. */
    @Test
    public void aPickedFileIsSentWithItsCaption() throws Exception {
        openChat();
        Device.Media.install();
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Uri report = Device.Media.add("Download/report.pdf", "%PDF-1.4 the report".getBytes("UTF-8"));
        attach(R.id.ivFile);
        Intent request = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // Action and type are joined so that one assertion checks both: a file of any type may be
        // picked.
        assertEquals(Intent.ACTION_GET_CONTENT + " */*", request.getAction() + " " + request.getType());
        pick(chat, report);
        EditText caption = (EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.et_fileMessage);
        // Text is entered and then removed, so the button is checked in the state that follows an
        // edit.
        caption.setText("x");
        caption.setText("");
        assertEquals("No message", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        caption.setText("the report");
        // confirm returns the dialog; with a caption the button reads Send.
        assertEquals("Send", confirm().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        ExtensionFile file = peerReceives("file");
        assertEquals("the report", lastReceived.getBody());
        assertEquals("http://127.0.0.1/qive/uploads/" + me + "/uploaded_files/report.pdf", file.getFileURL());
        // "%PDF-1.4" is 8 bytes, plus a space, plus 10 for "the report", making 19, shown in bytes
        // with the B unit.
        assertEquals("19 B", file.getFileSize());

        // The backend has it already (FileExistenceCheck.php): the same URL goes without an upload.
        attach(R.id.ivFile);
        pick(chat, report);
        confirm();
        // The second message carries the same URL as the first, so no renamed copy was stored.
        assertEquals(file.getFileURL(), ((ExtensionFile) peerReceives("file")).getFileURL());
        assertTrue(lastRowBecomes("SENT"));
    }

    /** J25: the last known location goes with its map image; with none, the code's messages show. */
    @Test
    public void myLocationIsSentWithItsMapAndANoFixAttemptGivesUp() throws Exception {
        openChat();
        grant(INTERNET, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) chat.getSystemService(LocationManager.class));
        // GPS is reported as enabled but has no last known location yet, so the first attempt has
        // to wait for a fix.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // No fix yet: the hint shows, and the attempt is given up after 20 seconds.
        attach(R.id.ivLocation);
        assertTrue(AppHost.idleUntil(30, () -> "Please check location services in settings".equals(ShadowToast.getTextOfLatestToast())));
        // Moving the main looper's clock 20 seconds ahead runs the delayed give-up straight away.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("Please try again...", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        // With a last known location set, the second attempt can send at once.
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        attach(R.id.ivLocation);

        ExtensionLocation location = peerReceives("location");
        // Latitude and longitude are joined so one string checks both, and the values arrive
        // unchanged.
        assertEquals("52.52,13.405", location.getLatitude() + "," + location.getLongitude());
        // The map travels as Base64 text of a JPEG; decoding it gives back the image whose size is
        // checked.
        byte[] jpeg = Base64.decode(location.getBitmap(), Base64.DEFAULT);
        Bitmap map = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("275x175", map.getWidth() + "x" + map.getHeight());
        assertEquals("LOCATION", lastRow("type"));
    }

    /** J26: a phone-book contact's chosen details are sent as a namecard; fewer than two are refused. */
    @Test
    public void chosenDetailsOfAContactAreSentAsANamecard() throws Exception {
        openChat();
        grant(READ_CONTACTS, WRITE_CONTACTS);
        // Each detail is a MIME type, a value and a type code. The codes 2 and 1 come back after
        // the ~ in the namecard fields.
        android.net.Uri ada = Device.PhoneBook.install().addContact("Ada Lovelace",
                new String[]{Phone.CONTENT_ITEM_TYPE, "+44 20 7946 0001", "2"},
                new String[]{Email.CONTENT_ITEM_TYPE, "ada@example.org", "1"},
                new String[]{Website.CONTENT_ITEM_TYPE, "example.org/ada", "1"});
        attach(R.id.ivContact);
        Intent picker = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_URI, picker.getAction() + " " + picker.getData());
        pick(chat, ada);

        ShadowActivity.IntentForResult selection = shadowOf(chat).getNextStartedActivityForResult();
        // The selection screen is built by hand from the intent the chat started, because
        // Robolectric only records started activities.
        Activity details = Robolectric.buildActivity(ActivityContactDetailsSelection.class, selection.intent).setup().get();
        ListView rows = (ListView) details.findViewById(R.id.lvContactDetail);
        // A ListView creates its child rows only when it is laid out, so layOut is needed before
        // rows can be counted.
        layOut(rows);
        // Four rows: the name, then the phone, the email and the website.
        assertEquals(4, rows.getChildCount());
        // The phone, chosen at first, unchosen: only the name is left.
        rows.getChildAt(1).findViewById(R.id.cbSelection).performClick();
        details.findViewById(R.id.btnSend).performClick();
        assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast());

        // The phone is chosen again and the email is chosen, so two details go with the name and
        // the website is left out.
        rows.getChildAt(1).findViewById(R.id.cbSelection).performClick();
        rows.getChildAt(2).findViewById(R.id.cbSelection).performClick();
        details.findViewById(R.id.btnSend).performClick();
        // The selection screen's result is handed to the chat by hand, because Robolectric doesn't
        // pass results between activities.
        shadowOf(chat).receiveResult(selection.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppHost.idle();

        ExtensionNameCard card = peerReceives("namecard");
        // Each field is value~type. The name has no type, which shows as null, and each chosen
        // detail starts with a semicolon.
        assertEquals("Ada Lovelace~null", card.getNameBitmap());
        assertEquals(";+44 20 7946 0001~2", card.getPhone());
        assertEquals(";ada@example.org~1", card.getEmail());
        // The website that was not chosen gives an empty string, not null.
        assertEquals("", card.getWebsite());
        assertEquals("CONTACT", lastRow("type"));
    }

    /** J27: a voice note is recorded while the record button is held, then sent; a too short press records nothing. */
    @Test
    public void aHeldRecordingIsSentAndATapIsRefused() throws Exception {
        openChat();
        chat.findViewById(R.id.sendBtn).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View record = dialog.findViewById(R.id.ivRecord);
        View send = dialog.findViewById(R.id.btnSend);

        touch(record, MotionEvent.ACTION_DOWN);
        // Released at once: nothing is recorded, the toast says so, and the send button stays
        // disabled.
        touch(record, MotionEvent.ACTION_UP);
        assertEquals("Could not record audio !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isEnabled());

        // Held for three seconds: recording starts after the first second (the ticks read the wall clock).
        touch(record, MotionEvent.ACTION_DOWN);
        for (int second = 0; second < 3; second++) {
            // Each pass sleeps 1.1 s of real time and then runs one second of the main looper, so
            // three passes cover three ticks.
            Thread.sleep(1100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("0:03", ((TextView) dialog.findViewById(R.id.tvDuration)).getText().toString());
        // The recorder created its file in the audio folder, and the first file listed is taken as
        // the recording.
        File note = new File(Environment.getExternalStorageDirectory(), "Qive/Media/Qive Audios").listFiles()[0];
        // The microphone's part: what the recorder wrote, and what the media framework reads from it.
        FileOutputStream out = new FileOutputStream(note);
        out.write(new byte[3000]);
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.parse(note.getPath())), new ShadowMediaPlayer.MediaInfo(3200, 0));
        touch(record, MotionEvent.ACTION_UP);
        assertTrue(send.isEnabled());
        send.performClick();

        ExtensionFile file = peerReceives("file");
        assertEquals("http://127.0.0.1/qive/uploads/" + me + "/uploaded_files/" + note.getName(), file.getFileURL());
        // The 3200 ms shows as 00:03, and 3000 / 1024 = 2.93 shows as 2.9 KB.
        assertEquals("00:03 2.9 KB", file.getMediaDuration() + " " + file.getFileSize());
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at the view's point (10, 10), with equal down time and event time; the
        // idle that follows lets its handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        AppHost.idle();
    }

    // J29: a file whose upload failed is sent again from its row; a missing file and a missing network say so.

    /** The device's web access failing: HTTP requests go nowhere (the XMPP connection stays up). */
    static class NoWeb extends ProxySelector {
        /**
         * Written by connectFailed on whatever thread opens the connection and read by the test's
         * wait, hence volatile.
         */
        volatile boolean failed;

        public List<Proxy> select(URI uri) {
            // Every http or https request goes through a proxy at local port 1, where the
            // connection is refused, while other schemes connect directly.
            return Collections.singletonList(uri.getScheme().startsWith("http")
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
        }

        /**
         * The URL connection machinery calls this when the proxy can't be reached, which tells the
         * test that the upload was tried and failed.
         */
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            failed = true;
        }
    }

    @Test
    public void aFailedUploadIsSentAgainFromItsRow() throws Exception {
        openChat();
        Device.Media.install();
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Uri notes = Device.Media.add("Download/notes.txt", "shopping list".getBytes("UTF-8"));

        ProxySelector web = ProxySelector.getDefault();
        NoWeb noWeb = new NoWeb();
        // The default selector is replaced for the whole process, so every HTTP client that
        // consults it fails until it is put back.
        ProxySelector.setDefault(noWeb);
        attach(R.id.ivFile);
        pick(chat, notes);
        confirm();
        assertTrue(AppHost.idleUntil(30, () -> noWeb.failed));
        // Put back right after the failure, so later requests in this test reach the web again.
        ProxySelector.setDefault(web);
        assertEquals("UNSENT", lastRow("status"));

        File file = new File(Device.Media.pathOf(notes));
        assertTrue(file.delete());
        // Once the list holds two rows, the file's row is at index 1.
        assertTrue(rowsReach(2));
        // With the file deleted, its row shows the missing-file icon, and tapping it only shows a
        // toast.
        listRow(1).findViewById(R.id.ivFileMissing).performClick();
        assertEquals("File is missing.", ShadowToast.getTextOfLatestToast());

        Device.Media.add("Download/notes.txt", "shopping list".getBytes("UTF-8"));
        // Once the file exists again, the re-read rows show the upload icon instead of the
        // missing-file icon.
        chat.refreshCursor();
        assertTrue(AppHost.idleUntil(30, () -> listRow(1).findViewById(R.id.ivFileUpload).getVisibility() == View.VISIBLE));
        View upload = listRow(1).findViewById(R.id.ivFileUpload);
        ConnectivityManager connectivity = chat.getSystemService(ConnectivityManager.class);
        // The real network info is kept so it can be restored after the offline tap.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        upload.performClick();
        assertEquals("Network unavailable.", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, the same icon uploads the file and the message is sent.
        upload.performClick();

        peerReceives("file");
        assertTrue(lastRowBecomes("SENT"));
    }

    /** J25: while my location waits for a fix, a received map still shows. */
    @Test
    public void aReceivedMapShowsWhileMyLocationWaitsForAFix() throws Exception {
        openChat();
        grant(INTERNET, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) chat.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        attach(R.id.ivLocation);

        // The peer's map arrives while the location attempt is still waiting.
        peerSendsMap();
        try {
            assertTrue(rowsReach(2));
            assertTrue(AppHost.idleUntil(10, () -> {
                ImageView map = (ImageView) listRow(1).findViewById(R.id.ivLocation);
                return map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap() != null;
            }));
        } finally {
            // The attempt is given up.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        }
    }

    /** The picture chooser keeps its queue: a picture that can't be decoded, its thumbnail tapped; a pick cancelled; a file from the downloads provider. */
    @Test
    public void theChooserKeepsWhatWasQueued() throws Exception {
        Device.Media.install();
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ActivityImageChooseAdd chooser = Robolectric.buildActivity(ActivityImageChooseAdd.class,
                new Intent().putExtra("MediaType", "image")).setup().get();
        // Invalid data no longer decodes to a placeholder bitmap, so the torn file really fails to
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick(chooser, Device.Media.add("DCIM/Camera/torn.jpg", "not a picture".getBytes("UTF-8")));
        ((ViewGroup) ((ViewGroup) chooser.findViewById(R.id.llImageSmall)).getChildAt(0)).getChildAt(0).performClick();
        AppHost.idle();

        chooser.findViewById(R.id.ivAddImgSmall).performClick();
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // A cancelled pick leaves the chooser open with its queue as it was.
        shadowOf(chooser).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(chooser.isFinishing());

        // The provider returns this path in _data for every document it is asked about.
        Downloads.file = Device.Media.pathOf(Device.Media.add("Download/sunset.jpg", Device.jpeg(640, 480)));
        Robolectric.setupContentProvider(Downloads.class, Downloads.AUTHORITY);
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = Downloads.AUTHORITY;
        // Registering the provider under PROVIDER_INTERFACE lets the document URI below be
        // recognised as belonging to this authority.
        shadowOf(chooser.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        chooser.findViewById(R.id.ivAddImgSmall).performClick();
        // The document id 7 doesn't matter, because the provider's query ignores the URI.
        pick(chooser, DocumentsContract.buildDocumentUri(Downloads.AUTHORITY, "7"));
        // Caption field 1 is tagged with the resolved file path, because the undecodable picture
        // still holds field 0.
        assertEquals(Downloads.file, ((LinearLayout) chooser.findViewById(R.id.llEditText)).getChildAt(1).getTag());
        // The undecodable picture stays queued next to the downloaded one, which makes two.
        assertEquals("Send (2)", ((Button) chooser.findViewById(R.id.btnSend)).getText().toString());
    }

    /** The downloads' documents provider: a document names its file in "_data". */
    public static class Downloads extends Device.Provider {
        /**
         * The authority of the platform's downloads documents provider; the document URI and the
         * resolve info both name it.
         */
        static final String AUTHORITY = "com.android.providers.downloads.documents";
        /**
         * Static, so the test can set it before Robolectric creates the provider instance.
         */
        static String file;

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row in the single _data column, whatever URI, projection or selection is asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file});
            return cursor;
        }
    }

    /** A video that the media framework cannot open goes all the same, without a duration. */
    @Test
    public void aVideoThePlayerCannotOpenIsSentWithoutADuration() throws Exception {
        openChat();
        Device.Media.install();
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Uri clip = Device.Media.add("DCIM/Camera/odd.mp4", new byte[40000]);
        // The player throws IOException for this clip, so no duration can be read from it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(chat, Uri.parse(Device.Media.pathOf(clip))), new IOException("unsupported"));

        ExtensionFile file = sendsVideo(clip);
        assertTrue(file.getFileURL().endsWith("/odd.mp4"));
        // The clip is sent anyway, with its duration left null.
        assertNull(file.getMediaDuration());
    }

    /** The clip is picked in the video chooser and sent; returns the file message that the peer receives. */
    private ExtensionFile sendsVideo(Uri clip) throws Exception {
        attach(R.id.ivVideo);
        ActivityImageChooseAdd chooser = (ActivityImageChooseAdd) startNext(chat);
        pick(chooser, clip);
        chooser.findViewById(R.id.btnSend).performClick();
        // Sending finishes the chooser; the wait ends there, and the chat that it restarts is
        // brought up next.
        assertTrue(AppHost.idleUntil(30, chooser::isFinishing));
        startNext(chooser);
        return peerReceives("file");
    }
}

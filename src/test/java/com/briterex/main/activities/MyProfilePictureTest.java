/*
 * Follows a gallery picture through MyProfile: the photo dialog, the pick result, CropImage and
 * its result back to MyProfile, then the checks on the saved file, the backend's copy, the blurred
 * background and the vCard a contact loads. The same file is then deleted and MyProfile is opened
 * again, so the only way the picture can come back is by fetching it. Each started screen is built
 * through ProfileHost.follow, which takes the next started intent, so the steps must run in this
 * order.
 */
package com.briterex.main.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.imagecropper.CropImage;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.host.ServerTest;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J42: a picture from the gallery is cropped, compressed into the profile folder, saved in my vCard,
 * uploaded through myprofile.php and shown blurred; MyProfile fetches it again when the local copy is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfilePictureTest extends ServerTest {

    @Test
    public void aGalleryPictureBecomesMyProfilePictureEverywhere() throws Exception {
        final String me = XmppPeer.newNumber();
        XmppPeer.createAccount(me);
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        ProfileHost.contact(other.jid, "Other", other.user, "no status");
        ActivityMainScreen home = ProfileHost.start(me);
        shadowOf(home).clickMenuItem(R.id.menu_main_my_profile);
        final MyProfile profile = ProfileHost.follow(home);
        RecyclerView rows = (RecyclerView) profile.findViewById(R.id.listDetails);
        // The three rows are checked first so that a changed row layout fails here and not later
        // in the picture flow.
        assertEquals("Favourite message", ((TextView) rows.getChildAt(0).findViewById(R.id.tvSubMenuTitle)).getText().toString());
        assertEquals("My Groups", ((TextView) rows.getChildAt(1).findViewById(R.id.tvSubMenuTitle)).getText().toString());
        assertEquals("Blocklist", ((TextView) rows.getChildAt(2).findViewById(R.id.tvSubMenuTitle)).getText().toString());

        profile.findViewById(R.id.imgCircle).performClick();
        ShadowAlertDialog choice = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 of the photo dialog must start a gallery pick, which the next assert checks.
        choice.clickOnItem(1);
        AppHost.idle();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The content resolver serves a 400x300 JPEG for this URI, so MyProfile reads real image
        // bytes when the pick result arrives.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(ProfileHost.jpeg(400, 300)));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // Peek leaves the crop intent in place for follow to take, and keeps it to match the
        // result delivered back to MyProfile.
        Intent cropRequest = shadowOf(profile).peekNextStartedActivity();
        CropImage crop = ProfileHost.follow(profile);
        crop.findViewById(R.id.btnCropSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(profile).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        final File mine = new File(Environment.getExternalStorageDirectory(), "/Qive/profile/" + me + ".jpg");
        Bitmap saved = BitmapFactory.decodeFile(mine.getPath());
        // The 400x300 source is cropped and scaled to 192x192 before it is compressed into the
        // profile folder.
        assertEquals(192, saved.getWidth());
        assertEquals(192, saved.getHeight());
        assertNotNull(((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageBg)).getDrawable()).getBitmap());
        // The upload runs off the main thread, so this polls until the backend serves exactly the
        // bytes written locally; served returns null until then, and Arrays.equals is false
        // against null.
        assertTrue(AppHost.idleUntil(20, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return java.util.Arrays.equals(Files.readAllBytes(mine.toPath()), served(me));
            }
        }));
        // Any message to Other will do; its vCard is then loaded from the server and its avatar
        // must be the 192-pixel picture.
        assertNotNull(other.nextMessage(20));
        VCard vCard = VCardManager.getInstanceFor(other.connection).loadVCard(me + "@qive");
        assertNotNull(vCard.getAvatar());
        assertEquals(192, BitmapFactory.decodeByteArray(vCard.getAvatar(), 0, vCard.getAvatar().length).getWidth());
        other.close();

        // The bytes are kept before the delete so the copy MyProfile fetches back can be compared
        // with what was uploaded.
        byte[] uploaded = Files.readAllBytes(mine.toPath());
        assertTrue(mine.delete());
        shadowOf(home).clickMenuItem(R.id.menu_main_my_profile);
        final MyProfile again = ProfileHost.follow(home);
        assertTrue(AppHost.idleUntil(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) again.findViewById(R.id.imageBg)).getDrawable() instanceof BitmapDrawable;
            }
        }));
        // The fetched file must match the uploaded bytes exactly, not just decode as an image.
        assertArrayEquals(uploaded, Files.readAllBytes(mine.toPath()));
    }

    /** What the backend serves as my profile picture, or null. */
    private static byte[] served(String me) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1/qive/profile/" + me + ".jpg").openConnection();
        // Any status other than 200 counts as no picture yet, so the caller's poll keeps waiting.
        if (http.getResponseCode() != 200) return null;
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the buffer is never
            // empty, so 0 does not occur.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}

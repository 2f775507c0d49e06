package com.briterex.main.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.briterex.main.R;

import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.xmpp.ExtensionProfileUpdate;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.XmppPeer;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the profile jobs: a registered user who granted the app its permissions at sign-up, on a
 * device with its storage mounted; a contact as the vCard sync stores it; the screens the app starts, followed as
 * Android does.
 */
final class ProfileHost {

    private ProfileHost() {
    }

    /** Starts the app at its launcher and waits until its service is logged in and listening; returns the home screen. */
    static ActivityMainScreen start(String me) throws Exception {
        AppHost.registered(me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The network comes up once the service listens: Robolectric hands a sticky broadcast to a receiver
        // inside registerReceiver, before the service's onStartCommand has read who is signed in; Android posts it.
        Activity home = AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        // The service notes last_time when it has rejoined the groups, the last step of its login.
        assertTrue(AppHost.idleUntil(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getSharedPreferences("QIVE_SP", 0).contains("last_time");
            }
        }));
        return (ActivityMainScreen) home;
    }

    /** A phone-book contact who uses the app, as the vCard sync stores them. */
    static void contact(String jid, String name, String nickname, String status) {
        ContentValues values = new ContentValues();
        values.put("user_jid", jid + "/Smack");
        values.put("user_name", name);
        values.put("user_nickname", nickname);
        values.put("user_status", status);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_USER, values);
    }

    /** Creates the activity the given one started last, as Android does, and hands it the service. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        AppHost.hostServices();
        AppHost.idle();
        return screen;
    }

    /** Opens MyProfile from the home screen's menu, taps the given field and confirms its dialog with the text. */
    static MyProfile editMyProfile(ActivityMainScreen home, int field, String text) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_main_my_profile);
        MyProfile profile = follow(home);
        profile.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return profile;
    }

    /** Waits for the profile update that announces my change to the contact, then loads my vCard as they would. */
    static VCard announcedVCard(XmppPeer contact, String me) throws Exception {
        Message update = contact.nextMessage(20);
        assertNotNull(update);
        ExtensionProfileUpdate ext = update.getExtension("profile_update", "profile_update:namespace");
        assertEquals(me + "@qive", ext.getjId());
        return VCardManager.getInstanceFor(contact.connection).loadVCard(me + "@qive");
    }

    /** A picture as a camera or gallery gives it: JPEG bytes. */
    static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}

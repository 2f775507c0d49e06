/*
 * Checks group icons both ways. First Bina sends a group_image message with a JPEG in Base64, and
 * the app must store that exact text as the group's photo. Then the user picks a gallery picture
 * in group info and crops it. The app must then send the result to the room as a group_image
 * message from its own nickname, with a decodable bitmap and a timestamp extension.
 */
package com.briterex.main.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.briterex.main.R;
import com.briterex.main.helpers.imagecropper.CropImage;
import com.briterex.main.helpers.xmpp.ExtensionGroupImage;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.XmppPeer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J49: a new group icon picked in group info goes to the members, and a member's new icon is stored. */
@RunWith(RobolectricTestRunner.class)
public class GroupIconTest {

    /**
     * As a class rule, the servers are set up once before the class runs and taken down after it.
     */
    @ClassRule
    public static final ExternalResource SERVERS = GroupRun.servers();

    /**
     * A 120 by 120 bitmap filled with one colour and compressed to JPEG at quality 90; each call
     * gets its own colour, so Bina's icon and the picked picture differ.
     */
    private static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void theIconGoesToTheMembersAndAMembersIconBecomesTheGroupPhoto() throws Exception {
        XmppPeer bina = new XmppPeer(XmppPeer.newNumber());
        GroupRun run = new GroupRun();
        run.start(new XmppPeer[]{bina}, new String[]{"Bina"});
        String room = run.createGroup("Trip", "Bina");
        MultiUserChat binas = GroupRun.join(bina, room);

        // another member's app sends a new icon: the app stores it as the group's photo
        String binasIcon = Base64.encodeToString(jpeg(0xff00ff00), Base64.DEFAULT);
        // Built from Bina's room object, so it goes out as a group message through the room.
        Message m = binas.createMessage();
        ExtensionGroupImage image = new ExtensionGroupImage();
        image.setBitmap(binasIcon);
        image.setImageUrl("");
        image.setGroupId(room);
        image.setUserId(bina.jid);
        m.addExtension(image);
        m.addExtension(GroupRun.timestamp());
        binas.sendMessage(m);
        // The test waits until the photo column holds exactly the Base64 string Bina sent, so the
        // app stores it as received.
        GroupRun.until(20, () -> GroupRun.rows("SELECT photo FROM user WHERE user_jid=?", room).equals(Arrays.asList(binasIcon)));

        // the user picks a picture from the gallery for the group and crops it
        ActivityController<GroupProfile> profile = run.openGroupProfile("Trip");
        // The storage permission is granted before the tap, so the tap can start the gallery pick
        // checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.get().findViewById(R.id.imgCircle).performClick();
        Intent pick = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The content resolver shadow serves a red JPEG for the made-up gallery URI, as if the
        // picture were on the device.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(jpeg(0xffff0000)));
        shadowOf(profile.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Handing back the pick starts the crop screen with its own intent, which is then built
        // directly below.
        Intent cropping = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
        ActivityController<CropImage> crop = Robolectric.buildActivity(CropImage.class, cropping).setup();
        crop.get().findViewById(R.id.btnCropSave).performClick();
        // The crop screen's own result code and intent are fed back to the profile, as a real
        // return from cropping would.
        shadowOf(profile.get()).receiveResult(cropping, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());

        // the members get it as a group message that their apps take up: the picture and a timestamp
        Message icon = null;
        // Reads Bina's queue, waiting up to 20000 for each message, until a group_image arrives
        // that is not from her own nickname, so the room's echo of her earlier icon is skipped.
        for (Message g; icon == null && (g = binas.nextMessage(20000)) != null; ) {
            if (g.getExtension("group_image", "group_image:namespace") != null && !g.getFrom().endsWith("/" + bina.jid)) icon = g;
        }
        assertNotNull(icon);
        assertEquals(room + "/" + run.myJid, icon.getFrom());
        ExtensionGroupImage sent = icon.getExtension("group_image", "group_image:namespace");
        // The extension must carry the room as group and the app's JID as user.
        assertEquals(room + "|" + run.myJid, sent.getGroupId() + "|" + sent.getUserId());
        byte[] bytes = Base64.decode(sent.getBitmap(), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        assertNotNull(icon.getExtension(ExtensionTimestamp.ELEMENT, ExtensionTimestamp.NAMESPACE));
        bina.close();
    }
}

package com.briterex.main.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionLocation;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31: a received location shows its map and opens the map link in whatever app Android offers. */
public class ActivityChatOpenLocationTest extends ChatJob {

    @Test
    public void aReceivedLocationOpensItsMapLink() throws Exception {
        ChatRun run = ChatRun.open();
        Bitmap map = Bitmap.createBitmap(275, 175, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        map.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ExtensionLocation location = new ExtensionLocation();
        location.setBitmap(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        location.setLatitude("48.8584");
        location.setLongitude("2.2945");
        run.peerSends("", location);
        assertTrue(run.rowsReach(2));

        View row = run.listRow(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llLocation).getVisibility());
        row.findViewById(R.id.llLocation).performClick();
        Intent open = shadowOf(run.chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://maps.google.com/maps?q=48.8584,2.2945&zoom=15&markers=color:blue%7C48.8584,2.2945", open.getDataString());
        run.close();
    }
}

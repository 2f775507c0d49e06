package com.briterex.main.activities;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionLocation;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J25: the last known location goes with its map image; with none, the code's messages show. */
public class ActivityChatLocationTest extends ChatJob {

    @Test
    public void myLocationIsSentWithItsMapAndANoFixAttemptGivesUp() throws Exception {
        ChatRun run = ChatRun.open();
        ChatRun.grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) run.chat.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // No fix yet: the hint shows, and the attempt is given up after 20 seconds.
        run.attach(R.id.ivLocation);
        assertEquals("Please check location services in settings", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("Please try again...", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        run.attach(R.id.ivLocation);

        Message m = run.peerReceives("location", "location:namespace", 30);
        assertNotNull(m);
        ExtensionLocation location = (ExtensionLocation) m.getExtension("location", "location:namespace");
        assertEquals("52.52", location.getLatitude());
        assertEquals("13.405", location.getLongitude());
        byte[] jpeg = Base64.decode(location.getBitmap(), Base64.DEFAULT);
        Bitmap map = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(275, map.getWidth());
        assertEquals(175, map.getHeight());
        assertEquals("LOCATION", run.lastRow("type")[0]);
        run.close();
    }
}

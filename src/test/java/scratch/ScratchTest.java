package scratch;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import java.io.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        String path = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "83000");
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 41500000, 512, 384, Bitmap.createBitmap(512, 288, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 41500000, Bitmap.createBitmap(512, 288, Bitmap.Config.ARGB_8888));
        try {
            System.out.println("THUMB " + ThumbnailUtils.createVideoThumbnail(f, new android.util.Size(512,384), null));
        } catch (Throwable e) { e.printStackTrace(System.out); }
        System.out.println("THUMB2 " + ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
        System.out.println("MILLIS " + System.currentTimeMillis());
    }
}

package com.briterex.main.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: MIME type, readable size and the size limit for sending, media duration and
 * timestamped file names.
 */
public class HelperFile {

    /** Type given to a path whose extension names no known type (and to a null path). */
    public static final String UNKNOWN_TYPE = "application/octet-stream";

    /** Largest file that may be sent, in bytes. */
    public static final long SIZE_LIMIT = 10L * 1024 * 1024;

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * MIME type of a local path or URL, from the extension of its last segment (any case),
     * e.g. "image/jpeg" for ".../IMG_1.JPG". Never null.
     */
    public static String getFileType(String path) {
        if (path == null) {
            return UNKNOWN_TYPE;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return UNKNOWN_TYPE;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? UNKNOWN_TYPE : type;
    }

    /**
     * Size of the file as shown to the user: "512 B", "14.2 KB", "3.5 MB", "1.1 GB".
     * A missing file reads "0 B"; a null path gives null.
     */
    public static String getFileSize(String path) {
        if (path == null) {
            return null;
        }
        double size = new File(path).length();
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return String.format(Locale.US, "%d %s", (long) size, UNITS[unit]);
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /**
     * @param fileSize a size as written by {@link #getFileSize(String)}
     * @return true when that size is at most {@link #SIZE_LIMIT}; false for null or unreadable text.
     */
    public static boolean isSizeInLimit(String fileSize) {
        if (fileSize == null) {
            return false;
        }
        String[] parts = fileSize.trim().split(" ");
        if (parts.length != 2) {
            return false;
        }
        double bytes;
        try {
            bytes = Double.parseDouble(parts[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        int unit = 0;
        while (unit < UNITS.length && !UNITS[unit].equals(parts[1])) {
            unit++;
        }
        if (unit == UNITS.length) {
            return false;
        }
        for (int i = 0; i < unit; i++) {
            bytes *= 1024;
        }
        return bytes <= SIZE_LIMIT;
    }

    /**
     * Play length of an audio or video file as "mm:ss" (whole hours are not shown), or null when
     * the file cannot be played.
     */
    public static String getMediaDuration(Context context, String path) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(path));
        if (mediaPlayer == null) {
            return null;
        }
        long millis = mediaPlayer.getDuration();
        mediaPlayer.release();
        long belowHour = millis % (1000 * 60 * 60);
        int minutes = (int) (belowHour / (1000 * 60));
        int seconds = (int) ((belowHour % (1000 * 60)) / 1000);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A new file name made from the original one and the current time, keeping the extension:
     * "beach.png" becomes "beach_20170412_153012_123.png".
     */
    public static String createTimestampFileName(String originalFileName) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        int dot = originalFileName.lastIndexOf('.');
        if (dot < 0) {
            return originalFileName + "_" + timestamp;
        }
        return originalFileName.substring(0, dot) + "_" + timestamp + originalFileName.substring(dot);
    }
}

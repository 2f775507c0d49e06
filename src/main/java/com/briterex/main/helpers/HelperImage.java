package com.briterex.main.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap helpers: sampled decoding, round and blurred copies, thumbnails and recompressed copies
 * of pictures, and the file path behind a media URI.
 */
public class HelperImage {

    /** Longest side a picture is blurred at; larger pictures are scaled down first. */
    private static final int BLUR_MAX_SIDE = 400;

    /** JPEG quality of recompressed pictures and thumbnails. */
    private static final int JPEG_QUALITY = 80;

    public HelperImage() {
    }

    /**
     * A blurred copy of bitmap (for backgrounds), or null for a null bitmap. The blur spreads over
     * about radius pixels of the original picture.
     */
    public Bitmap createBlurredBitmap(Context context, Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, (float) BLUR_MAX_SIDE / Math.max(width, height));
        if (scale < 1f) {
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        // Three box blurs in a row come close to a Gaussian blur.
        int boxRadius = Math.max(1, Math.round(0.4f * radius * scale));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[width * height];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, boxRadius, true);
            boxBlur(buffer, pixels, width, height, boxRadius, false);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel of in with its neighbours up to radius away along rows (horizontal) or
     * columns, into out. Edge pixels are repeated beyond the border.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /**
     * A copy of bitmap cut to the largest centred circle, transparent outside; null for null.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        return output;
    }

    /**
     * Decodes the picture file at path, shrunk by the largest power of two that keeps it at least
     * reqWidth x reqHeight. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A new name for a camera picture, "IMG_yyyyMMdd_HHmmss.jpg". Makes sure the folder the chat
     * stores sent pictures in, /Qive/Media/Qive Images/Sent, exists.
     */
    public static String createPhotoName() {
        File sentFolder = new File(Environment.getExternalStorageDirectory() + "/Qive/Media/Qive Images/Sent/");
        if (!sentFolder.exists()) {
            sentFolder.mkdirs();
        }
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * The file path (the "_data" column) of the first row of uri that matches selection, or null
     * when there is none.
     */
    public static String getMediaPath(Uri uri, String selection, String[] selectionArgs, Context context) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes a copy of the picture at srcPath, scaled down to the screen size, into destDir (created
     * if needed) as destName, and returns the copy's path.
     */
    public static String copyCompressImage(String srcPath, String destDir, String destName, Context context) throws IOException {
        File folder = new File(destDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File destFile = new File(folder, destName);
        writeCompressed(srcPath, destFile, context);
        return destFile.getPath();
    }

    /**
     * Writes a copy of the picture at srcPath, scaled down to the screen size, to destFilePath.
     */
    public static void copyCompressImage(String srcPath, String destFilePath, Context context) throws IOException {
        writeCompressed(srcPath, new File(destFilePath), context);
    }

    /**
     * Saves the picture in the format its name names: PNG for ".png", WEBP for ".webp", JPEG else.
     */
    private static void writeCompressed(String srcPath, File destFile, Context context) throws IOException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = decodeSampledBitmapFromResource(srcPath, metrics.widthPixels, metrics.heightPixels);
        if (bitmap == null) {
            throw new IOException("Cannot decode the picture " + srcPath);
        }
        String name = destFile.getName().toLowerCase(Locale.US);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (name.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (name.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
        }
        FileOutputStream out = new FileOutputStream(destFile);
        try {
            if (!bitmap.compress(format, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write the picture " + destFile.getPath());
            }
        } finally {
            out.close();
        }
    }

    /**
     * A small JPEG preview, Base64 encoded: for width and height above 0 the picture at path cut
     * to width x height; for 0 x 0 a frame of the video at path. Null when there is no picture.
     */
    public static String getStringEncodedThumbnail(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        Bitmap thumbnail;
        if (width == 0 && height == 0) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            Bitmap bitmap = decodeSampledBitmapFromResource(path, width, height);
            thumbnail = bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        if (thumbnail == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }
}

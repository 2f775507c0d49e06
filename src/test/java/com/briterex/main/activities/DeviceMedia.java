package com.briterex.main.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, as a gallery or file picker hands its items to the app: a content URI whose
 * "_data" column names the file on the device's storage.
 */
public class DeviceMedia extends ContentProvider {

    private static final Map<String, String> FILES = new HashMap<>();
    private static int nextId = 1;

    static void install() {
        FILES.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Puts a file on the device's storage and gives the content URI a picker would return for it. */
    static Uri add(String relativePath, byte[] content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        Uri uri = Uri.parse("content://media/external/file/" + nextId++);
        FILES.put(uri.toString(), file.getAbsolutePath());
        return uri;
    }

    /** A photo as a camera or gallery keeps it: a JPEG of the given size. */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = FILES.get(uri.toString());
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        if (path != null) cursor.addRow(new Object[]{path});
        return cursor;
    }

    /** The media scan Android asks for when a file URI goes to the camera: the file gets a content URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = Uri.parse("content://media/external/images/media/" + nextId++);
        FILES.put(uri.toString(), arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    /** The file behind a content URI, as the camera or a picker opens it. */
    static String pathOf(Uri uri) {
        return FILES.get(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

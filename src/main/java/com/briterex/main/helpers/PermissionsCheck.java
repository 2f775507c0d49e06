package com.briterex.main.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.briterex.main.interfaces.PermissionCallback;

import java.util.List;

/**
 * Runtime permissions by numeric code. Each code stands for one permission:
 * 1 INTERNET, 2 READ_PHONE_STATE, 3 WRITE_EXTERNAL_STORAGE, 4 READ_EXTERNAL_STORAGE, 5 CAMERA,
 * 6 READ_CONTACTS, 7 WRITE_CONTACTS, 9 ACCESS_FINE_LOCATION, 10 ACCESS_COARSE_LOCATION,
 * 13 RECEIVE_BOOT_COMPLETED.
 * A code whose permission is already held is reported at once to the activity's
 * {@link PermissionCallback#permissionGranted(int)}; for any other code the permission is requested
 * on its own with the code as request code, and the activity's onRequestPermissionsResult reports it.
 * The activity must implement PermissionCallback.
 */
public class PermissionsCheck {

    private final Activity activity;

    public PermissionsCheck(Activity activity) {
        this.activity = activity;
    }

    public void getPermissions(List<Integer> codes) {
        for (Integer code : codes) {
            String permission = permissionOf(code);
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                ((PermissionCallback) activity).permissionGranted(code);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
            }
        }
    }

    private static String permissionOf(int code) {
        switch (code) {
            case 1:
                return Manifest.permission.INTERNET;
            case 2:
                return Manifest.permission.READ_PHONE_STATE;
            case 3:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case 4:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case 5:
                return Manifest.permission.CAMERA;
            case 6:
                return Manifest.permission.READ_CONTACTS;
            case 7:
                return Manifest.permission.WRITE_CONTACTS;
            case 9:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case 10:
                return Manifest.permission.ACCESS_COARSE_LOCATION;
            case 13:
                return Manifest.permission.RECEIVE_BOOT_COMPLETED;
            default:
                throw new IllegalArgumentException("No permission has the code " + code);
        }
    }
}

/*
 * Declares a callback that is handed the request code of a granted permission.
 */
package com.briterex.main.interfaces;

public interface PermissionCallback {
    void permissionGranted(int requestCode);
}

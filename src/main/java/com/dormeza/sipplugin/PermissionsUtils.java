/*
 * Checks and requests the Android runtime permissions the SIP plugin needs. verifyPermissions
 * reports whether every entry of PERMISSIONS_WE_NEED is granted. requestPermissions asks only for
 * the ones still missing and tags the request with PERMISSIONS_REQUEST, so the answer can be
 * matched in the activity's permission result callback.
 */
package com.dormeza.sipplugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {

    /**
     * Request code passed to the system permission dialog. The plugin also sends it to JavaScript
     * as the error code meaning permissions were just requested.
     */
    public static final int PERMISSIONS_REQUEST = 1610;
    public static final String[] PERMISSIONS_WE_NEED = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String TAG = PermissionsUtils.class.getSimpleName();

    public static boolean verifyPermissions(Activity activity) {
        // Stops at the first permission that is not granted, so only that one is logged even when
        // several are missing.
        for (String permission : PERMISSIONS_WE_NEED) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permission require" + permission);
                return false;
            }
        }
        return true;
    }

    /**
     * Requests every permission from PERMISSIONS_WE_NEED that is still missing. Called only after
     * verifyPermissions has found at least one missing, so the list is never empty there.
     */
    public static void requestPermissions(Activity activity) {
        List<String> permissionsWeWereNotGranted = new ArrayList<>(PERMISSIONS_WE_NEED.length);
        for (String permission : PERMISSIONS_WE_NEED) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsWeWereNotGranted.add(permission);
            }
        }

        // The list becomes an array sized to the missing count. For example, if only RECORD_AUDIO
        // is missing, the dialog asks for that one alone.
        ActivityCompat.requestPermissions(activity, permissionsWeWereNotGranted.toArray(new String[permissionsWeWereNotGranted.size()]), PERMISSIONS_REQUEST);
    }

}

/*
 * Checks and requests the storage, contacts and camera permissions for an activity, and tests
 * whether another app is installed. One shared instance is kept and is rebuilt whenever a
 * different activity asks for it.
 */
package com.galtetor.wikimind.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
    public static final int REQUEST_PERMISSION_CHECK = 100;
    private static PermissionChecker instance = null;
    private Activity mActivity = null;

    private PermissionChecker(Activity activity) {
        mActivity = activity;
    }

    public static PermissionChecker getInstance(Activity activity) {
        // The instance holds on to its activity, so a call from another activity replaces it
        // instead of acting on the old one.
        if (null == instance || instance.mActivity != activity) {
            instance = new PermissionChecker(activity);
        }

        return instance;
    }

    public boolean checkPermission() {
        boolean isOk = true;

        if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // All four permissions are requested together even if only one is missing. The answer
            // arrives in the activity's onRequestPermissionsResult with code
            // REQUEST_PERMISSION_CHECK.
            ActivityCompat.requestPermissions(mActivity, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CAMERA
            }, REQUEST_PERMISSION_CHECK);

            // A false result means a request is now pending, not that permission was refused.
            isOk = false;
        }

        return isOk;
    }

    public static boolean isAvailableInstalledApp(Context context, String packageName) {
        boolean isAvailable = true;

        PackageManager pm = context.getPackageManager();

        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the only way this returns false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        }

        return isAvailable;
    }
}

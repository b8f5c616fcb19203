/*
 * Runtime permission helpers built on the support library. hasPermissions checks permissions, one
 * of the requestPermissions overloads asks for them, and onRequestPermissionsResult sorts the
 * answer into granted and denied lists for a PermissionCallbacks. After a denial,
 * somePermissionPermanentlyDenied tells whether a prompt could still appear. When it could not,
 * goToAppSetting opens the system page for this app, and its result comes back under
 * REQUEST_CODE_APP_SETTING.
 */
package com.htc.dnatransfer.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Runtime permission helpers: checking, asking, sorting the answer, and the app settings page. */
public class PermissionUtils {

    /** Request code of the app settings page opened by goToAppSetting. */
    public static final int REQUEST_CODE_APP_SETTING = 152;

    /**
     * Receives the sorted answer: exactly one of the two methods is called per result.
     */
    public interface PermissionCallbacks {
        void onPermissionsAllGranted(int requestCode, List<String> perms, boolean isAllGranted);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Stops at the first permission not granted. With no permissions passed it returns true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /** Asks through the fragment, so the fragment's onRequestPermissionsResult gets the answer. */
    public static void requestPermissions(Activity activity, Fragment fragment, int requestCode, String... perms) {
        // The activity argument is not used here; the request goes through the support Fragment
        // only.
        fragment.requestPermissions(perms, requestCode);
    }

    /**
     * Nothing denied: onPermissionsAllGranted, with isAllGranted false only when the request was
     * interrupted and came back empty. Otherwise onPermissionsDenied with the denied permissions.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            PermissionCallbacks callbacks) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        // permissions and grantResults are parallel arrays, so index i of one answers index i of
        // the other.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            // An empty result array (an interrupted request) lands here with an empty granted list
            // and false.
            callbacks.onPermissionsAllGranted(requestCode, granted, grantResults.length > 0);
        } else {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    /** True when one of the permissions is denied with "don't ask again": no prompt would show. */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        for (String perm : perms) {
            // shouldShowRequestPermissionRationale is false after "don't ask again", but it is
            // also false for a permission that has never been requested. A call made before the
            // first request can therefore return true as well.
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    /** Opens this app's settings page; the result comes back with request code 152. */
    public static void goToAppSetting(Activity activity) {
        // The "package" scheme URI with this app's package name points the details screen at this
        // app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE_APP_SETTING);
    }
}

/*
 * Checks and requests Android runtime permissions. Below API 23, both methods act as if every
 * permission were granted. ensurePermission asks only when hasPermissions finds a permission
 * missing, and it passes PERMISSION_ALL as the request code.
 */
package com.dravator.softportals.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {

    public static final int PERMISSION_ALL = 1;
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // A null context, a null array or an empty array skips the loop and reports true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void ensurePermission(Context context, Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!hasPermissions(context, permissions)) {
            // The whole array is requested, including any permissions already granted, and the
            // result arrives in the activity's permission callback.
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_ALL);
        }

    }
}

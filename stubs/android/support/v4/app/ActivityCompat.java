/*
 * Small stand-in for the Android Support Library's ActivityCompat: runtime permission requests,
 * handed on to the framework (before Android M permissions are granted at install).
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before API 23 no answer ever arrives, whereas the library still calls
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}

package com.mivorio.dev468896.app479696;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * How this platform level sets a wallpaper: through the "set as" chooser of ACTION_ATTACH_DATA,
 * or through the system wallpaper picker.
 */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /** The "set as" chooser takes a MediaStore image from API 9 on. */
    public static boolean useChooser() {
        // GINGERBREAD is API 9.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * The picker is started through a chooser of ACTION_SET_WALLPAPER, a platform action since
     * API 1, and a chooser always opens, so every level can open it.
     */
    public static boolean canOpenPicker() {
        return true;
    }

    public static void openPicker(Activity activity) {
        // The chooser lets the user pick among the apps that handle ACTION_SET_WALLPAPER.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}

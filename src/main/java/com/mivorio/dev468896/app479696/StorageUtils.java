package com.mivorio.dev468896.app479696;

import android.os.Environment;

/**
 * External storage helpers.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        // Read-only storage reports MEDIA_MOUNTED_READ_ONLY, so it gives false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

package com.mivorio.dev468896.app479696;

/**
 * Plain switches of the app's optional features.
 */
public final class FeatureFlags {
    /** Downloading episodes into the audio cache (and deleting them from it). */
    private static final boolean CACHE_ENABLED = true;
    /** Restarting downloads still QUEUED from before, without the user asking again. */
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private FeatureFlags() {
    }

    /**
     * Returns the cache switch only. Auto download is read separately through
     * isAutoDownloadEnabled().
     */
    public static boolean isEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}

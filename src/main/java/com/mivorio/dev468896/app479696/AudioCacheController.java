package com.mivorio.dev468896.app479696;

/**
 * What the screens and the episode list read from the audio cache: the cache state and the saved
 * playback position of an item, by its uri.
 */
public interface AudioCacheController {
    CacheItem.CacheState getStatus(String key);

    /**
     * @return the saved playback position in milliseconds, or -1 when none is saved
     */
    int getProgress(String key);

    /**
     * Told each time the cache state of an item changes.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this while holding its own lock, and only when the state really
         * changed.
         */
        void setStatus(String key, CacheItem.CacheState state);
    }
}

package com.mivorio.dev468896.app479696;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache state of a uri, whether its file is a finished
 * download (pinned), the bare name of that file in the cache folder, and the saved playback
 * position in milliseconds (-1 when none).
 */
public class CacheItem {
    public enum CacheState {
        /**
         * A label id of 0 marks a state without text. getLabel returns an empty string for it and
         * never calls getString.
         */
        NONE(0),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The text shown for this state; NONE has none.
         */
        public String getLabel(Context context) {
            return (labelResId != 0) ? context.getString(labelResId) : "";
        }
    }

    /**
     * A new item is NONE, not pinned, with an empty file name and no saved position. empty()
     * returns exactly this.
     */
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field. The enum and String values cannot change, so the copy and the original
     * change independently afterwards.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}

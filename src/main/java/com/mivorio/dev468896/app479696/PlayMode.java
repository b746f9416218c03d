package com.mivorio.dev468896.app479696;

/**
 * How a remote episode that is not cached yet is played: streamed at once, or downloaded into
 * the cache first and played when the download completes. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * The names are stored as preference values, so renaming a constant leaves saved values
     * unreadable.
     */
    STREAM,
    DOWNLOAD_AND_PLAY
}

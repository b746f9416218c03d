package com.mivorio.dev468896.app479696;

/**
 * Status of the playlist manager's last load, save or expand, persisted by name in its
 * preferences and sent as the STATUS extra of its broadcasts.
 */
public enum ExpandStatus {
    /**
     * Saved by name, so renaming a constant leaves earlier saved values unreadable.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}

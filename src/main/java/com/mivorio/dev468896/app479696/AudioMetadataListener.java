package com.mivorio.dev468896.app479696;

/**
 * Receives, on the main thread, the tags AssetMetadataTask or RemoteMetadataTask read from an
 * audio file: first the parts as they are known, then all of them, or an error instead.
 */
public interface AudioMetadataListener {
    /**
     * Called instead of all the others: AssetMetadataTask's deliver sends either this or the four
     * tag calls, in the order declared below.
     */
    void onError(String message);

    /** The MIME type of the file's container, e.g. "audio/mpeg". */
    void onHeaderReceived(String mimeType);

    /** The title tag. */
    void onTitleTagReceived(String title);

    /** The title shown for the track: "artist - title". */
    void onDisplayTitleReceived(String title);

    /** Every tag read; a missing tag is "". */
    void onMetadataReceived(String extendedTitle, String album, String artist, String year,
                            String genre, String description);
}

package com.mivorio.dev468896.app479696;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of an audio file bundled in the assets with MediaMetadataRetriever and gives
 * them to an AudioMetadataListener. The helpers read() and deliver() serve RemoteMetadataTask too.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, String[]>
        implements TrackInfoTask {
    private final AudioMetadataListener listener;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground.
     */
    private String error;

    public AssetMetadataTask(AudioMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor file = files[0];
            // An asset can sit inside a larger file, so the offset and length limit the read to
            // this one entry.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null", so after any caught exception error
            // is never null.
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            // Runs on success and failure alike; the descriptor is closed here, so the caller must
            // not use it afterwards.
            release(retriever);
            try {
                files[0].close();
            } catch (java.io.IOException e) {
                // Nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread, so the listener is always called there.
        deliver(listener, tags, error);
    }

    /** The tags mime, title, album, artist, year, genre; null when the file has no title, artist or album. */
    static String[] read(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR,
                MediaMetadataRetriever.METADATA_KEY_GENRE};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            // Values are trimmed, so a tag of only spaces counts as missing.
            tags[i] = value != null ? value.trim() : "";
        }
        // Indexes 1 to 3 are title, album and artist; for example a file with only a genre tag
        // gives null.
        return (tags[1] + tags[2] + tags[3]).length() > 0 ? tags : null;
    }

    static void deliver(AudioMetadataListener listener, String[] tags, String error) {
        if (tags == null) {
            listener.onError(error != null ? error : "No metadata");
            return;
        }
        String title = tags[1];
        // Artist "A" and title "T" give "A - T"; with either empty the other stands alone, with no
        // dash.
        String extendedTitle = tags[3].length() > 0 && title.length() > 0
                ? tags[3] + " - " + title : tags[3] + title;
        listener.onHeaderReceived(tags[0]);
        listener.onTitleTagReceived(title);
        listener.onDisplayTitleReceived(extendedTitle);
        // The retriever reads no comment tag, so there is no description
        listener.onMetadataReceived(extendedTitle, tags[2], tags[3], tags[4], tags[5], "");
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Already released
        }
    }
}

package com.mivorio.dev468896.app479696;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server (its URL) with MediaMetadataRetriever and gives
 * them to an AudioMetadataListener, as AssetMetadataTask does for bundled files.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, String[]> implements TrackInfoTask {
    private final AudioMetadataListener listener;
    private String error;

    public RemoteMetadataTask(AudioMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that reads a network URL; the empty map
            // adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // String.valueOf leaves a non-null error text even when the exception has no message.
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        AssetMetadataTask.deliver(listener, tags, error);
    }
}

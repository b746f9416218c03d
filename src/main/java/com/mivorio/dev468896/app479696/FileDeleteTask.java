package com.mivorio.dev468896.app479696;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and tells the callback, on the main thread,
 * whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after one fails. A missing file
            // counts as a failure because delete() returns false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}

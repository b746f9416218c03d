package com.mivorio.dev468896.app479696;

/**
 * A running fetch of track information (one of the metadata AsyncTasks), kept by the episode
 * list so that it can be cancelled.
 */
public interface TrackInfoTask {
    /** AsyncTask.cancel: stops the fetch; its listener is then not called. */
    boolean cancel(boolean mayInterruptIfRunning);
}

package com.mivorio.dev468896.app479696;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This service can download a file from an HTTP or HTTPS URL.
 *
 * It will broadcast the following messages:
 *
 * {@link #BROADCAST_DOWNLOADING}: When a download begins.
 * {@link #EXTRA_FROM_URI}: String extra containing the full URI that is being downloaded.
 * {@link #EXTRA_TO_PATH}: String extra containing the full path of the file where data is being written.
 * {@link #BROADCAST_DOWNLOADED}: When a download completes.
 * {@link #EXTRA_FROM_URI}: String extra containing the full URI that was downloaded.
 * {@link #EXTRA_TO_PATH}: String extra containing the full path of the downloaded file.
 * {@link #BROADCAST_PROGRESS}: During download progress is occurring, broadcasts are regularly sent to indicate progress
 * {@link #EXTRA_FROM_URI}: String extra containing the full URI that is being downloaded.
 * {@link #EXTRA_PROGRESS_BYTES}: Long extra containing the total number of bytes that have been downloaded so far.
 * {@link #EXTRA_TOTAL_BYTES}: Long extra containing the total number of bytes to be downloaded (the 'Content-Length').
 * {@link #BROADCAST_ERROR}: When an error occurs.
 * {@link #EXTRA_FROM_URI}: String extra containing the full URI that is being downloaded.
 * {@link #EXTRA_ERROR_MESSAGE}: String extra containing the error message.
 * {@link #BROADCAST_CANCELLED}: When a cancellation has been requested.
 * {@link #EXTRA_FROM_URI}: String extra containing the full URI that is being downloaded.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev468896.app479696.extra.";

    public static final String BROADCAST_PREFIX = "com.mivorio.dev468896.app479696.FileDownloader.broadcast.";

    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";

    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";

    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";

    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";


    private static final String ACTION_PREFIX = "com.mivorio.dev468896.app479696.FileDownloader.action.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, so it must be volatile.
     */
    private volatile String sourceUri; // The cancel method must be able to examine this variable, and it may be being accessed in different threads here
    /**
     * Zero means no timestamp was supplied, and cancel requests then match on the URI alone.
     */
    private volatile long requestTimestamp;
    /**
     * Set from the main thread by cancel or destroy; onHandleIntent checks it after the download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Set once a cancel request was broadcast, so the download's end does not broadcast it again.
     */
    private volatile boolean cancelBroadcast;
    ProgressBroadcaster progressListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Runs the broadcast to call back when progress has been updated.
     */
    final class ProgressBroadcaster implements DownloadUtils.DownloadCallback {
        private long totalBytes;
        /**
         * Written from the main thread by cancelDownload and read during the download; returning
         * it from onProgress is what stops the transfer.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public int getBufferSize() {
            // Aims for about 20 chunks (5% of the length) but never less than 2 MiB, e.g. a 100
            // MiB file gives 5 MiB chunks. An unknown or zero length gives the 2 MiB floor.
            int evenChunk = (int) (totalBytes * 0.05);
            return Math.max(evenChunk, 2048 * 1024);
        }

        @Override
        public boolean onProgress(long totalBytesRead) {
            if (!cancelled) {
                FileDownloader.broadcastProgress(localBroadcastManager, fromUri, totalBytesRead, totalBytes, requestIntent);
            }
            // Returning true tells the download loop to stop.
            return cancelled;
        }

        @Override
        public void setTotalBytes(long contentLength) {
            totalBytes = contentLength;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * @return the downloaded file on success, or null
     */
    private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toFile == null) {
            return null;
        }
        File targetFile = new File(toFile);
        // With a directory target, the file name is guessed from the URL.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }
        // An existing file counts as a finished download when overwriting is off, and no network
        // request is made.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }
        File returnValue = null;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally always frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPath = targetFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPath, requestIntent);
            // The request intent is copied so progress broadcasts carry the caller's extras.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(requestIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection still ends with the target file returned as success, even though
            // nothing was written.
            if (connection != null) {
                if (unacceptableMimeTypes != null && DownloadUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.writeToFile(connection, targetFile, progressListener);
            }
            returnValue = targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return returnValue;
    }

    /**
     * This broadcast is performed when a download begins.
     */
    private static void broadcastDownloading(
            LocalBroadcastManager localBroadcastManager,
            String fromUri,
            String toPath,
            Intent requestIntent
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // The caller's extras are copied first so that the fixed keys put after them take
            // precedence.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This broadcast is performed when a download begins.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        broadcastDownloading(localBroadcastManager, fromUri, toPath, requestIntent);
    }

    /**
     * This broadcast is performed when the download completes.
     */
    private static void broadcastDownloaded(
            LocalBroadcastManager localBroadcastManager,
            String fromUri,
            String toPath,
            Intent requestIntent
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This broadcast is performed when the download completes.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        broadcastDownloaded(localBroadcastManager, fromUri, toPath, requestIntent);
    }

    /**
     * Broadcasts the number of bytes downloaded so far.
     */
    private static void broadcastProgress(
            LocalBroadcastManager localBroadcastManager,
            String fromUri,
            long bytesRead,
            long totalBytes,
            Intent requestIntent
            ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks both the service and any running download; the listener sees it at its next progress
     * callback.
     */
    private void cancelDownload() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Copies from the intent, which takes a cancel request that has no extras at all.
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This error is broadcast when the URI is unable to be downloaded.
     */
    private static void broadcastError(
            LocalBroadcastManager localBroadcastManager,
            String fromUri,
            String errorMessage,
            Intent requestIntent
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This error is broadcast when the URI is unable to be downloaded.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        broadcastError(localBroadcastManager, fromUri, errorMessage, requestIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops any download still running when the service is destroyed.
        cancelDownload();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was already acted on in onStartCommand; it is queued only so the
        // service stops after its last start.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri == null || toFile == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(sourceUri, toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a cancelled download never sends a downloaded
        // broadcast; a cancel request already said so.
        if (cancelled) {
            if (!cancelBroadcast) {
                broadcastCancelled(sourceUri, intent);
            }
            return;
        }
        if (downloadedFile != null) {
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled on the main thread here, so they reach the running download
        // and do not wait behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel matches unless both timestamps are set and the cancel is older than
                    // the current request, so a stale cancel cannot stop a newer download.
                    boolean timestampsMatch = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                    // A cancel without a URI stops any download; an empty URI never matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampsMatch)) {
                        cancelDownload();
                        broadcastCancelled(sourceUri, intent);
                        cancelBroadcast = true;
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

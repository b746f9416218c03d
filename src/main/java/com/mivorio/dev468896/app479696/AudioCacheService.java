/*
 * Keeps an in-memory map of cached audio files, keyed by URL, for whichever named cache file is
 * current. It starts downloads, saves and loads through separate services, and reports each
 * outcome to the app as a local broadcast. Callers reach it by binding or through start intents;
 * downloadWithAutoplay raises a foreground notification per queued download and records the key in
 * pendingDownloads. FileDownloaderReceiver and AudioCacheUpdaterReceiver undo each raise when its
 * download ends, then save and leave the foreground once the count reaches zero. A static registry
 * maps file names to map instances, so the saver, loader and later openCache calls can share one
 * map per name. A cache is saved only when the time of the latest status change is later than the
 * time of the latest confirmed save.
 */
package com.mivorio.dev468896.app479696;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Assigned in onCreate; every broadcast method below sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used to create the notification channel and to post progress updates under the foreground
     * notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or an ERROR broadcast carrying
     * a formatted message. Every map this service creates or adopts is given this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * deleteListener is declared above, so it is already assigned when this initializer runs;
     * moving this field above it would pass null. onCreate replaces the map only if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * currentFile and pendingFile start empty. savingFile and loadingFile are null until onCreate
     * registers the receivers and sets them to "". While a save or load is in flight they hold its
     * name, so a repeat request for the same name is ignored and results for other names are
     * filtered out.
     */
    private String currentFile = "", pendingFile = "", savingFile, loadingFile;
    /**
     * Runs on every status change of the attached map. It stamps lastChangeTime, which makes
     * hasUnsavedChanges true, broadcasts STATUS_CHANGE and forwards to externalListener when that
     * is set. It reads lastChangeTime at call time, so the later declaration of that field does
     * not matter.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void setStatus(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalListener != null) {
                externalListener.setStatus(key, state);
            }
        }
    };
    /**
     * Optional second receiver of status changes; forwarding is skipped while it is null.
     */
    private AudioCacheController.StatusListener externalListener;
    /**
     * Number of foreground raises not yet matched by a finished, cancelled or failed download.
     * Each handler decrements it and clamps it at 0; on reaching 0 the cache is saved if changed
     * and the notification is removed. For example, two queued downloads give 2, the first
     * completion gives 1 and keeps the notification, and the second gives 0 and stops it.
     */
    private int foregroundCount;
    /**
     * Created lazily and set back to null whenever the last key is removed, so null means nothing
     * is pending; isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * These four receivers are registered in onCreate and unregistered in onDestroy; a non-null
     * field means its receiver is currently registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives this service instance and is shared with any component that calls
     * registerCache or getCache. It is created lazily on the first registration, and as a
     * ConcurrentHashMap it allows concurrent puts and gets.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Both start at 0, so a fresh instance reports no unsaved changes. For example, a status
     * change at 5000 followed by a SAVED broadcast at 5200 leaves nothing to save, and a new
     * change at 5300 makes a save due again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Built once and reused, so text and progress set for one notification carry over into the
     * next build until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity passed to every AudioCacheMap this service creates. It is static because the field
     * initializer for currentCache calls it before the instance is set up.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Uses channel "audio_cache", which onCreate creates on API 26 and above. Ongoing and
     * alert-once, so the frequent progress updates posted under the same id do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // The same builder is returned on every call, so callers that set content text change the
        // shared builder.
        return notificationBuilder;
    }

    /**
     * True only for a non-null, non-empty string; for example, "" gives false and "a" gives true.
     */
    private static boolean isValidPath(String path) {
        return (path != null && path.length() > 0);
    }

    /**
     * ArraySet ignores duplicates, so a key reported both by downloadWithAutoplay and by a
     * DOWNLOADING broadcast is held once and needs only one removal.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    // uses the registered cache map if there is one, otherwise creates a new map and loads it from file
    private void openCache(String filename, boolean saveCurrent) {
        // When the name is already registered, that instance is reused and the listeners are
        // reattached, because the map may have been registered by another component or detached in
        // onDestroy. A new map is registered before loadFile runs, so a later openCache for the
        // same name finds this instance instead of making another. With saveCurrent, entries of
        // the map being replaced are merged in, so items added before a file was chosen are kept.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            if (saveCurrent && previous != null) {
                currentCache.mergeFrom(previous);
            }
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (saveCurrent && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set only after the map switch, so code running during openCache still sees the old name.
        currentFile = filename;
    }

    /**
     * Saves whatever map is current under the given name; the name is not checked against
     * currentFile.
     */
    private void saveFile(String filename) {
        startSaving(filename, currentCache);
    }
    /**
     * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences,
     * and preload checks that key to skip the file. A null or empty name writes nothing, and
     * apply() commits asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor prefEdit = pref.edit();
                if (prefEdit != null) {
                    prefEdit.putBoolean("notfound_" + filename, true);
                    prefEdit.apply();
                }
            }
        }
    }


    /**
     * Skips an empty name, a null map, or a name already being saved; savingFile is cleared again
     * by AudioCacheSaverReceiver. The intent carries only the name, so the map is put in the
     * registry under that name first. The saver is started with startForegroundService, the form
     * required for starting a service from the background on newer Android versions.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFile))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            saveIntent.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Every call counts one raise that a later download result must undo. All calls use the same
     * notification id, so repeated calls replace the notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. For example,
     * registerCache("a", null) drops "a", while registerCache("", m) does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Compares the two timestamps, so one status change after the last confirmed save is enough to
     * make this true.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFile. While currentFile is still "", startSaving ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFile);
        }
    }

    /**
     * With a live instance the save is checked directly. Otherwise a SAVE_CACHE start intent with
     * ONLY_IF_CHANGED and no FILENAME is sent, so onStartCommand falls back to currentFile. A
     * service that has just been created by this intent has both times at 0 and therefore saves
     * nothing.
     */
    static void saveCache(Context context, AudioCacheService instance) {
        if (instance != null) {
            instance.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev468896.app479696.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Tells listeners the URL already has a file on disk and no download was started.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent on completion, both for downloads into the current map and, through
     * AudioCacheUpdaterReceiver, for downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that the transfer for a URL has begun.
     */
    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key is put under both FILE and FROM_URI, so listeners reading either extra can match the
     * error to an item.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FILE", key);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, so listeners cannot tell which item failed; used for
     * save, load and unlabelled download errors.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded file has become or been merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent only for the name held in savingFile, after lastSaveTime is updated.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by save and load cancellations; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isDownloading(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Sent by both the map's delete listener and the completion callback in deleteFile.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * status must not be null, because name() is called on it; listeners receive the enum
     * constant's name as a string.
     */
    final void broadcastStatusChange(String url, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev468896.app479696.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    // service interface

    public final boolean download(String url, boolean autoplay) {
        // No overwrite and no autoplay intent. The autoplay flag is still forwarded to the
        // downloader.
        return downloadWithAutoplay(url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, already has its file on disk, or a download
     * was queued. It returns false for a null or empty URL, a missing map, or when
     * FeatureFlags.isEnabled() is false. A cached entry whose file is missing falls through and is
     * downloaded again.
     */
    public final boolean downloadWithAutoplay(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for a pending URL raises no second foreground
        // notification and starts no second download.
        if (isDownloading(url)) {
            return true;
        }
        if (currentCache != null && (url != null) && (url.length() > 0)) {
            // overwrite skips this check, so the file is fetched again even when it exists.
            if (!overwrite && currentCache.isCached(url)) {
                String path = currentCache.getFilePath(url);
                if (new File(path).exists()) {
                    // Setting READY also goes through statusListener and stamps lastChangeTime.
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if (FeatureFlags.isEnabled()) {
                // QUEUED is set before the path is reserved, so listeners see the item as queued
                // before the downloader starts.
                currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
                // make sure the cache directory exists
                new File(currentCache.getCachePath()).mkdirs();
                // The reserved path is stored in the entry and then read back for TO_PATH, so the
                // downloader writes where the map expects the file.
                String path = currentCache.reserveFilePath(url);
                currentCache.setFilePath(url, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.TO_PATH", currentCache.getFilePath(url));
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it was queued;
                // FileDownloaderReceiver compares this tag with currentFile to decide where the
                // result belongs.
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.OVERWRITE", false);
                // Passed to the downloader as a list of MIME types to refuse; here the list holds
                // only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev468896.app479696.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a queued download goes to the foreground, so every raise has its result to
                // take it back off.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Added to pendingDownloads only after the service is started; isDownloading then
                // blocks duplicates until a result handler removes the key.
                startService(downloadIntent);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        // NONE is returned when there is no map, for example after onDestroy.
        if (currentCache != null) {
            return currentCache.getStatus(key);
        }
        return CacheItem.CacheState.NONE;
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final int getProgress(String key) {
        // -1 marks that no map is available.
        if (currentCache != null) {
            return currentCache.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressWithStatus(key, progress, status);
        }
    }

    /**
     * The path-style getters below return "" and the boolean ones return false when there is no
     * map.
     */
    public final String getCachePath() {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getCachePath();
        }
        return path;
    }

    public final String getFilePath(String key) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(key);
        }
        return path;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (currentCache != null) {
            filename = currentCache.getFileName(key);
        }
        return filename;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(key);
        }
        return result;
    }

    public final boolean containsEntry(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.containsEntry(key);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean deleteFile(String key) {
        // Returns true once the key is cached and deletion is allowed, before any file is removed;
        // the outcome arrives later as a DELETED or ERROR broadcast. An entry with an empty path
        // also returns true without doing anything.
        if (currentCache != null && key != null && key.length() > 0 && FeatureFlags.isEnabled() && currentCache.isCached(key)) {
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is removed through FileDeleteTask, and onResult runs when it
                    // finishes. It updates whichever map is current at that time and reports
                    // through the same broadcasts the map's delete listener uses.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                currentCache.setPinned(key, false);
                                currentCache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is only unpinned and reset, and no
                    // DELETED broadcast is sent.
                    currentCache.setPinned(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request. Status, pending keys and the
        // foreground count change later, when the downloader's CANCELLED broadcast reaches
        // FileDownloaderReceiver.
        if (currentCache != null && (key != null && key.length() > 0)) {
            CacheItem.CacheState status = currentCache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev468896.app479696.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev468896.app479696.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final void setCurrentFile(String filename) {
        // filename must not be null, because length() is called on it; an empty name is ignored.
        if (filename.length() > 0) {
            if (currentCache != null) {
                // Re-selecting the current file does nothing, and in particular does not start a
                // save.
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // new/blank cache case
                    openCache(filename, true);
                    return;
                }
                // The outgoing map is registered under its old name before the save, so the saver
                // can find it. For example, switching from "a" to "b" registers and saves the map
                // as "a", then opens "b" without merging.
                registerCache(currentFile, currentCache);
                saveFile(currentFile);
            }
            // Also reached with no current map, in which case nothing is saved first.
            openCache(filename, false);
        }
    }

    public final void preload(String filename) {
        // Skips names previously marked not found by markNotFound and the current file.
        // MERGE_AND_DELETE makes AudioCacheLoaderReceiver fold the loaded entries into the current
        // map and remove the file.
        if (filename.length() > 0) {
            boolean doPreload = true;
            if (filename.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (pref != null) {
                    doPreload = !pref.getBoolean("notfound_" + filename, false);
                }
            }
            if (doPreload && !filename.equals(currentFile)) {
                // loadingFile is not set here, so a preload never blocks a loadFile call and its
                // results are matched by the MERGE_AND_DELETE extra instead.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev468896.app479696.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    final void loadFile(String filename) {
        // Skips an invalid name or one already loading; loadingFile is cleared when the loader
        // reports LOADED, CANCELLED or an error for it.
        if (isValidPath(filename) && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // A pendingFile matching the started load is cleared, so the saver receiver does not
            // load it a second time.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }


    // service framework
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind and gives clients direct access to this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the framework call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because the status listener and every broadcast method depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map already; this replaces it only if it is
        // null or the shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Attached here because the map built by the field initializer has no status listener yet.
        currentCache.statusListener = statusListener;

        // Each receiver is registered at most once per instance; the null checks guard against a
        // repeat onCreate registering duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registration, so no save appears to be in progress when
                // results can first arrive.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset for the same reason for loads.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // These actions come from AudioCacheUpdater, which records downloads that belong to a
            // cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before currentCache is set to null; FileDownloaderReceiver
        // dereferences currentCache without a null check.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so this instance gets no SAVED broadcast for this
        // save and lastSaveTime is not updated.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay reachable through the static registry, so its listeners are
            // detached to stop it calling into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with a non-null action, because equals is called on the
        // action.
        final String action = intent.getAction();
        // START and SET_ITEM have empty branches, so their only effect is that the service gets
        // created if it is not running.
        if (action.equals("com.mivorio.dev468896.app479696.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev468896.app479696.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                // save the currently-selected cache
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only if
            // hasUnsavedChanges is true. A null or empty name with no current file reaches
            // startSaving, which ignores it.
            if (!intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev468896.app479696.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                // reload the currently-selected cache
                filename = currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev468896.app479696.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev468896.app479696.AudioCache.action.DOWNLOAD")) {
            // The return value is dropped, so a refused download produces no broadcast.
            downloadWithAutoplay(
                intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev468896.app479696.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives null, which deleteFile rejects.
            deleteFile(intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI"));
        } else {
            // A message was sent without a recognized action
        }
        // START_NOT_STICKY stops the system from recreating a killed service just to redeliver
        // work.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Acts only on results for the name in savingFile, so results of saves started elsewhere are
     * ignored. On any outcome it clears savingFile so the next save can start, and loads a waiting
     * pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save updates lastSaveTime; after CANCELLED or ERROR the
                    // changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // load the pending file, if any
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // load the pending file, if any
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // load the pending file, if any
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load comes from preload: the loaded map is
     * merged with the current one, becomes current under currentFile, and the source file is
     * deleted and marked not found. A plain load is accepted only for currentFile and is adopted
     * through openCache with merging.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Marks a result of preload, whose errors are not broadcast and whose
                    // completion leaves loadingFile unchanged.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.MERGE_AND_DELETE", false);
                    boolean wasLoadedOK = false;
                    if (mergeAndDelete) {
                        // Preload never loads the current file, so a matching name is ignored
                        // here.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The map is taken from the registry under the loaded name, and
                            // nothing happens if that name is not registered.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Entries of the current map are merged into the loaded one, which
                                // then takes over as the map for currentFile.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFile, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is stored under its name.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    // The delete result is ignored; markNotFound below already
                                    // stops another preload of this name.
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null && filename.length() > 0) {
                                    // After the merge the map stays reachable as currentCache and
                                    // under currentFile, so the loaded name's entry is dropped.
                                    cacheRegistry.remove(filename);
                                }
                                wasLoadedOK = true;
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // openCache finds the registered map for this name and merges in the
                        // entries already in memory.
                        openCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        wasLoadedOK = true;
                    }
                    if (wasLoadedOK) {
                        // Stamping a change makes the merged result count as unsaved, so the next
                        // saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        if (!mergeAndDelete) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                // Cancellations are matched only against loadingFile, so a cancelled preload sends
                // no broadcast.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing preload file is marked so preload skips it from then on.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.MERGE_AND_DELETE", false);
                // Errors from preload loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater after it records a download in a non-current cache
     * file. For keys still pending here, it removes the key and undoes one foreground raise, as
     * the downloader handlers do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;
            if ("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.PATH");

                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent travels in the extras copied into the updater
                            // intent; a cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A download that is not pending here only gets the broadcast; the
                        // foreground count is left alone.
                        if (AudioCacheService.this.isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Saved before leaving the foreground, while the service is still
                                // foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only the pending-set and foreground bookkeeping runs here; no CANCELLED
                // broadcast is sent for the key.
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        if (isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as CANCELLED, also without a broadcast.
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        if (isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every downloader broadcast. A result is applied to the current map when it was
     * queued for the current file or the map already has the key. For other cache files,
     * DOWNLOADED also forwards the result to AudioCacheUpdater. Each action is tested in its own
     * if, so at most one block runs for a given broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // broadcast messages:
            //     "com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADED"
            //     "com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADING"
            //     "com.mivorio.dev468896.app479696.FileDownloader.broadcast.PROGRESS"
            //     "com.mivorio.dev468896.app479696.FileDownloader.broadcast.CANCELLED"
            //     "com.mivorio.dev468896.app479696.FileDownloader.broadcast.ERROR"
            final String action = intent.getAction();

            // Map key
            String key;
            // Native path to a cached file
            String path;

            // Holds the name of the cache file that was current when the download was queued, as
            // set by downloadWithAutoplay and passed back by the downloader.
            String filenameIntentExtra = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.AUDIO_CACHE_FILENAME");

            // isCurrentFile means the download belongs to the current cache file
            final boolean isCurrentFile = ((filenameIntentExtra != null) && filenameIntentExtra.equals(currentFile));

            if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // containsEntry also admits downloads tagged for another file whose key
                    // happens to be in the current map.
                    if (isCurrentFile || currentCache.containsEntry(key)) {
                        path = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // The key is recorded as pending here without a foreground raise, so a
                        // download started elsewhere still passes isDownloading later.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.containsEntry(key)) {
                        path = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.TO_PATH");
                        // Completed downloads are pinned before the status change, so listeners
                        // notified of DOWNLOADED see the entry pinned.
                        currentCache.setPinned(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // start playback if requested
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because the removal would make
                        // isDownloading false and skip the foreground decrement.
                        boolean isFromForegroundAction = (isCurrentFile || AudioCacheService.this.isDownloading(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if (isFromForegroundAction) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above updated the current map because it held
                    // the key, so both the current map and the tagged file record the result.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; ask the updater to record it there
                        path = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.TO_PATH");

                        // An untagged download or one missing a path is not forwarded.
                        if (isValidPath(filenameIntentExtra) && isValidPath(key) && isValidPath(path)) {
                            Intent updaterIntent = new Intent("com.mivorio.dev468896.app479696.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied before KEY and PATH are added for
                                // the updater.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUDIO_CACHE_FILENAME", filenameIntentExtra);
                            updaterIntent.putExtra("com.mivorio.dev468896.app479696.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev468896.app479696.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress updates only the notification, not the map.
            if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.containsEntry(key)) {
                        long progress = intent.getLongExtra("com.mivorio.dev468896.app479696.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev468896.app479696.extra.TOTAL_BYTES", 0);
                        String dest = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.TO_PATH");
                        // Shows the last path segment: "/cache/a/song.mp3" gives "song.mp3",
                        // "c:\\x\\t.ogg" falls back to the backslash and gives "t.ogg", and a name
                        // with no separator is shown whole.
                        String displayName = "";
                        if (dest != null) {
                            displayName = dest;
                            int separatorIndex = dest.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = dest.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                displayName = dest.substring(separatorIndex + 1);
                            }
                        }
                        // Byte counts are cast to int for the notification's progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posted under the foreground notification's id, so it replaces that
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.containsEntry(key)) {
                        // The map is marked before the foreground bookkeeping, so listeners see
                        // CANCELLED even when this service did not start the download.
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                        // Only downloads for the current file or pending keys undo a foreground
                        // raise.
                        if (isCurrentFile || AudioCacheService.this.isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.containsEntry(key)) {
                        // The downloader's message is broadcast when present; otherwise the
                        // untagged broadcastError is sent.
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(key, error);
                        } else {
                            broadcastError();
                        }

                        // The same bookkeeping as for cancellations, so a failed download also
                        // releases its foreground raise.
                        if (isCurrentFile || AudioCacheService.this.isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

package com.mivorio.dev468896.app479696;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the registered AudioCacheMap of the FILENAME extra to that app file, and answers with
 * the SAVED or ERROR broadcast carrying the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start command, before the work is queued, so the service is in the
        // foreground while it writes.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the cache services show while they run in the foreground. */
    static Notification savingNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel must exist for this notification to
        // show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
        // Only a map already registered can be saved; an unknown name answers ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            File file = getFileStreamPath(filename);
            File tempFile = new File(file.getPath() + ".tmp");
            try {
                // written aside first, so a failed save keeps the previous file
                cache.save(tempFile);
                // When the rename fails, the previous file is left and the answer stays ERROR.
                if (tempFile.renameTo(file)) {
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clears a temporary file the rename did not consume; after a rename it no longer
            // exists and this does nothing.
            tempFile.delete();
        }
        Intent broadcast = new Intent("com.mivorio.dev468896.app479696.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.mivorio.dev468896.app479696;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * the AUDIO_CACHE_FILENAME, KEY and PATH extras): the file's map, taken from the registry or read
 * from the file, marks the key downloaded and pinned at that path, and is written back. Answers
 * with SAVED or ERROR carrying all the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.PATH");
        String result = "ERROR";
        // Any other action answers ERROR and changes nothing.
        if ("com.mivorio.dev468896.app479696.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A missing file starts an empty map, so the first download recorded for a new
                    // cache file still works.
                    cache = file.exists() ? AudioCacheMap.load(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    // Registered so later requests for the same file use this map rather than
                    // reading the file again.
                    AudioCacheService.registerCache(filename, cache);
                }
                // Makes the key's entry if absent; pinning next takes it out of the capacity count
                // and away from eviction.
                cache.setFilePath(key, path);
                cache.setPinned(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Written in place, with no temporary file.
                cache.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev468896.app479696.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets the file name, KEY and PATH back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

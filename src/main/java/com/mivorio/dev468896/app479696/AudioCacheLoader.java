package com.mivorio.dev468896.app479696;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved in the app file of the FILENAME extra, registers it with
 * AudioCacheService under that name, and answers with LOADED, FILE_NOT_FOUND or ERROR, carrying
 * the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
        // The name is resolved in the app's private files folder; a name holding a path separator
        // makes this throw.
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Receivers pick the outcome by the action's suffix; IntentService handles one request at
        // a time, so answers come in request order.
        Intent broadcast = new Intent("com.mivorio.dev468896.app479696.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev468896.app479696.extra.FILENAME", filename);
        // The flag is only echoed here; whoever receives the answer decides what to do with it.
        broadcast.putExtra("com.mivorio.dev468896.app479696.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev468896.app479696.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.mivorio.dev468896.app479696;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least recently used map of uri to CacheItem, holding at most capacity entries besides the
 * pinned ones (finished downloads). An unpinned entry pushed out drops its file, which is told to
 * the deleteListener. Downloaded files live in the audio_cache folder of the app's directory on
 * external storage. Methods are synchronized because the loader, saver, updater and the list's
 * sync task use maps from other threads.
 */
public class AudioCacheMap {
    /**
     * A shared empty map; it must never receive listeners or writes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    // access order, so the eldest entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the key, made if absent. A null key gets a throwaway item.
     */
    private CacheItem obtain(String key) {
        // A null key is never stored, so whatever is written for it goes to this throwaway item
        // and is lost.
        if (key == null) {
            return new CacheItem();
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Each insertion may push the map over capacity. The new entry is the most recent, so
            // it is evicted last; with capacity 0 an unpinned one is dropped at once and the
            // caller writes to a detached item.
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used unpinned entries while more than capacity are unpinned.
     */
    private void trim() {
        // Pinned entries do not count toward capacity, so the unpinned ones are counted first.
        int unpinned = 0;
        for (CacheItem item : items.values()) {
            if (!item.pinned) {
                unpinned++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from least to most recently used, skipping pinned entries. Example: capacity 2 and
        // unpinned A, B, C in that order removes only A.
        while (unpinned > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (!item.pinned) {
                // Removing through the iterator keeps the ongoing iteration valid.
                it.remove();
                unpinned--;
                if (item.fileName.length() > 0) {
                    File file = new File(getCachePath(), item.fileName);
                    // Only a file that exists is deleted and reported; success is false when the
                    // delete itself failed.
                    if (file.exists()) {
                        boolean success = file.delete();
                        if (deleteListener != null) {
                            deleteListener.onDelete(entry.getKey(), file.getPath(), success);
                        }
                    }
                }
            }
        }
    }

    public synchronized boolean containsEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * @return a copy of the entry, or an empty item
     */
    public synchronized CacheItem getCacheItem(String key) {
        // With access order even get counts as a use, so reading an entry moves it away from
        // eviction.
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the stored entry outside the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // The listener hears only of real changes, never of a repeated state.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.setStatus(key, state);
            }
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 marks no saved position, as AudioCacheController.getProgress promises.
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressWithStatus(String key, int progress, CacheItem.CacheState state) {
        // Both calls take this object's lock again, which Java allows for the thread that already
        // holds it.
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * True when the key's file is a finished download.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.pinned);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        // Unpinning can leave more than capacity unpinned, so trim runs; pinning only lowers the
        // count.
        obtain(key).pinned = pinned;
        if (!pinned) {
            trim();
        }
    }

    /**
     * Not synchronized, as it reads no map state; the folder is built from this class's package
     * name, not from a Context.
     */
    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";
    }

    /**
     * The path of the key's file; a key with no entry is taken as a bare file name in the cache
     * folder. Empty when there is no file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        // Without an entry the key is used as a file name only if it has no '/', so a uri key with
        // no entry gives "".
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getCachePath(), name).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Stores the bare name of the path, which must lie in the cache folder.
     */
    public synchronized void setFilePath(String key, String path) {
        // Only the last part of the path is kept; readers always put it back under getCachePath().
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder for the uri: the key's own file if it has one, else a name taken
     * from the uri and numbered so no other entry or existing file has it.
     */
    public synchronized String reserveFilePath(String url) {
        CacheItem own = items.get(url);
        if (own != null && own.fileName.length() > 0) {
            return new File(getCachePath(), own.fileName).getPath();
        }
        // The last segment is decoded: ".../ep%2012.mp3" gives "ep 12.mp3", then "ep_12.mp3", then
        // "ep_12-1.mp3", "ep_12-2.mp3" while taken.
        String name = Uri.parse(url).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" becomes ".mp3-1" rather than
        // "-1.mp3".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        // Nothing is recorded until setFilePath, so two reservations made before it can return the
        // same name.
        for (int i = 1; isNameTaken(candidate); i++) {
            candidate = base + "-" + i + ext;
        }
        return new File(getCachePath(), candidate).getPath();
    }

    /**
     * Only called from reserveFilePath, which holds the lock.
     */
    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getCachePath(), name).exists();
    }

    /**
     * Copies under this map's lock, so callers can walk the result without holding it.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Takes in the entries of a newer map: its states, positions and file names win where set, and
     * an entry pinned in either stays pinned.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map's lock is taken inside this one only while copying; merging a map into
        // itself works, as the lock is reentrant and the loop walks a copy.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem item = obtain(entry.getKey());
            // NONE, -1 and "" mean unset in the other map, so they never erase values here.
            if (from.state != CacheItem.CacheState.NONE) {
                item.state = from.state;
            }
            if (from.progress >= 0) {
                item.progress = from.progress;
            }
            if (from.fileName.length() > 0) {
                item.fileName = from.fileName;
            }
            // A merge never unpins an entry.
            item.pinned |= from.pinned;
        }
        trim();
    }

    /**
     * Writes the entries, least recently used first, as JSON.
     */
    public void save(File file) throws IOException {
        // Not synchronized: the snapshot is a consistent copy, and the file is written without
        // holding the lock.
        JSONArray array = new JSONArray();
        try {
            // The snapshot keeps iteration order, so load restores the same use order.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("state", item.state.name())
                        .put("pinned", item.pinned)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // Written in place; AudioCacheSaver writes to a temporary file first and renames it.
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save, with the service's default capacity.
     */
    public static AudioCacheMap load(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        byte[] data;
        try {
            data = new byte[(int) file.length()];
            int read = 0, n;
            // A read may return fewer bytes than asked, so it loops until the array is full or the
            // stream ends.
            while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
                read += n;
            }
        } finally {
            in.close();
        }
        // Capacity is not stored in the file, so a loaded map takes the current default, and it
        // has no delete listener.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, turned into
                // IOException below like the JSON errors.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.pinned = object.getBoolean("pinned");
                item.fileName = object.getString("fileName");
                item.progress = object.getInt("progress");
                // Put directly, past obtain, so a file with more unpinned entries than capacity
                // loads in full and is trimmed only on the next insertion or unpin.
                cache.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        return cache;
    }
}

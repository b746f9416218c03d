package com.mivorio.dev468896.app479696;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), the playback state of the
 * service playing it, and its shuffle and repeat modes. Two playlists are the same playlist when
 * id and name agree. Built with PlaylistBuilder, stored in an app file with PlaylistStore.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistOrigin { MANUAL }

    /**
     * One generator shared by all playlists.
     */
    private static final Random random = new Random();

    public final String id;
    public final String name;
    public final String title;
    public final String author;
    public final String imageUrl;
    public final String description;
    public final String category;
    public final String sourceUrl;
    /**
     * Asset folder of the ASSET tracks. Unless set, the folder part of the name: a playlist named
     * "Podcast12990/podcast_playlist_1" finds its tracks under assets/Podcast12990/.
     */
    public final String folder;
    /** Full and simple class name of the screen that built the playlist ("" when unknown). */
    public final String activityClassName;
    public final String activityName;
    public final PlaylistOrigin origin;
    public final long timestamp;
    public final List<AudioItem> items;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Volatile so other threads see the service's latest state.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; otherwise always a valid index into items.
     */
    private volatile int currentIndex;

    private Playlist(PlaylistBuilder b) {
        id = b.id;
        name = b.name;
        title = b.title;
        author = b.author;
        imageUrl = b.imageUrl;
        description = b.description;
        category = b.category;
        sourceUrl = b.sourceUrl;
        // An explicit folder wins. "Podcast12990/podcast_playlist_1" gives "Podcast12990"; a name
        // without "/" leaves the folder null.
        folder = b.folder != null || b.name == null || b.name.lastIndexOf('/') < 0
                ? b.folder : b.name.substring(0, b.name.lastIndexOf('/'));
        activityClassName = b.activityClassName != null ? b.activityClassName : "";
        activityName = b.activityName != null ? b.activityName : "";
        origin = b.origin != null ? b.origin : PlaylistOrigin.MANUAL;
        timestamp = b.timestamp;
        // A copy, so later changes to the builder's list do not reach the playlist, and no one can
        // change it through items.
        items = Collections.unmodifiableList(b.items != null
                ? new ArrayList<AudioItem>(b.items) : new ArrayList<AudioItem>());
        shuffleMode = b.shuffleMode != null ? b.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = b.repeatMode != null ? b.repeatMode : RepeatMode.OFF;
        // isValidIndex reads items, so items must be set before this line; an index out of range
        // becomes -1.
        currentIndex = isValidIndex(b.currentIndex) ? b.currentIndex : -1;
    }

    /**
     * The playlist a PlaylistStore has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store must hold a playlist, from a load or its constructor; the context is not used.
        this(store.data);
    }

    /**
     * Whether the episode list comes from the saved playlist file, refreshed by expanding the
     * resource arrays through the playlist manager (true), or is built in place from them.
     */
    public static boolean isExpandable(Context context) {
        // Always true.
        return true;
    }

    /**
     * Called before two playlists are compared field by field. The fields compared are final or
     * written only on the main thread, so there is nothing to settle first.
     */
    public static void beforeCompare() {
    }

    public int getSize() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, null when the index is out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the first item with this uri, -1 when none has it. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Calls equals on each item's uri, so every item needs one; a null uri argument finds
            // nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves the cursor; an index out of range clears it to -1. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayingIndex(int index) {
        // -1 is never "playing", even while the cursor is cleared.
        return index != -1 && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * Moves the cursor to the next track: a random one when shuffling, the same one when a track
     * ends under ONE_TRACK, the first after the last under ALL_TRACKS. Returns false, cursor
     * unchanged, when there is no next track.
     */
    public boolean advance(AdvanceMode mode) {
        final int size = items.size();
        // An empty list has no next track in any mode.
        if (size == 0) {
            return false;
        }
        // ONE_TRACK only repeats when a track ends by itself; a skip by the user still moves on.
        // The cursor stays put.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index, the current one included; shuffle never reports an end, whatever the
            // repeat mode.
            next = random.nextInt(size);
        } else {
            // From -1 this is 0, so a cleared cursor starts at the first track.
            next = currentIndex + 1;
            if (next >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves the cursor to the track before; from the first it goes to the last only under
     * ALL_TRACKS. Returns false, cursor unchanged, when there is none.
     */
    public boolean movePrevious() {
        final int size = items.size();
        // From -1 this is -2, so a cleared cursor goes to the last track under ALL_TRACKS. Shuffle
        // does not apply here.
        int prev = currentIndex - 1;
        if (prev < 0) {
            // The size check keeps an empty list from giving -1.
            if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
                return false;
            }
            prev = size - 1;
        }
        currentIndex = prev;
        return true;
    }

    /**
     * Collects the values of a playlist. Its status tells how far the tracks were added; cancel()
     * may be called from another thread and stops addTracks.
     */
    public static class PlaylistBuilder {
        public enum BuilderStatus { PENDING, STARTED, RUNNING, COMPLETED, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String category;
        public String sourceUrl;
        public String folder;
        public String activityClassName;
        public String activityName;
        public PlaylistOrigin origin;
        public long timestamp;
        public List<AudioItem> items;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public volatile BuilderStatus status = BuilderStatus.PENDING;
        /**
         * -1 means no current track; the playlist's constructor checks it against the items.
         */
        int currentIndex = -1;

        /** A builder for the playlist of the given screen. */
        public PlaylistBuilder(Context context) {
            // Meaningful when the context is the screen itself.
            activityClassName = context.getClass().getName();
            activityName = context.getClass().getSimpleName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the parallel arrays (uri, title, description,
         * AudioItemType name) and stamps the time; arrays of differing lengths add nothing.
         * Stops early, status CANCELLED, when cancelled; otherwise ends COMPLETED.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the start adds nothing and stays CANCELLED.
            if (status == BuilderStatus.CANCELLED) {
                return this;
            }
            status = BuilderStatus.RUNNING;
            // Tracks are appended to any items already set.
            if (items == null) {
                items = new ArrayList<AudioItem>();
            }
            // Arrays of differing lengths add nothing, yet the builder still ends COMPLETED.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (status == BuilderStatus.CANCELLED) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException, leaving status RUNNING
                    // and the tracks before it added.
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // Stamped even when no track was added.
            timestamp = System.currentTimeMillis();
            status = BuilderStatus.COMPLETED;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            status = BuilderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == BuilderStatus.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. The file also holds the time of
     * saving, read back into timestamp. state may be set to CANCELLED from another thread; a
     * running load then stops.
     */
    public static class PlaylistStore {
        public enum LoadState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;
        private PlaylistBuilder data;

        public PlaylistStore() {
        }

        /** A store for saving the given playlist. */
        public PlaylistStore(Playlist playlist) {
            // The items list is shared, not copied; the playlist's list cannot be changed.
            data = new PlaylistBuilder(playlist.id, playlist.name);
            data.title = playlist.title;
            data.author = playlist.author;
            data.imageUrl = playlist.imageUrl;
            data.description = playlist.description;
            data.category = playlist.category;
            data.sourceUrl = playlist.sourceUrl;
            data.folder = playlist.folder;
            data.activityClassName = playlist.activityClassName;
            data.activityName = playlist.activityName;
            data.origin = playlist.origin;
            data.timestamp = playlist.timestamp;
            data.items = playlist.items;
            data.shuffleMode = playlist.shuffleMode;
            data.repeatMode = playlist.repeatMode;
            // The cursor is saved, -1 included.
            data.currentIndex = playlist.getCurrentIndex();
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Loads the file. A missing file throws FileNotFoundException; unreadable content sets
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), Charset.forName("UTF-8")));
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // save leaves out null fields (JSONObject.put with null removes the key), and the
                // null fallback reads them back as null.
                PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                b.title = json.optString("title", null);
                b.author = json.optString("author", null);
                b.imageUrl = json.optString("imageUrl", null);
                b.description = json.optString("description", null);
                b.category = json.optString("category", null);
                b.sourceUrl = json.optString("sourceUrl", null);
                b.folder = json.optString("folder", null);
                b.activityClassName = json.optString("activityClassName", null);
                b.activityName = json.optString("activityName", null);
                // Required keys: a missing key or unknown enum name sends the load to FAILED.
                b.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                b.timestamp = json.getLong("timestamp");
                // Not checked here; Playlist's constructor clears an index out of range to -1.
                b.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                b.items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    // A cancelled load returns with data unchanged and state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
                    ib.uri = o.getString("uri");
                    ib.title = o.optString("title", null);
                    ib.description = o.optString("description", null);
                    ib.artist = o.optString("artist", null);
                    ib.album = o.optString("album", null);
                    ib.date = o.optString("date", null);
                    ib.duration = o.optInt("duration", 0);
                    ib.type = AudioItem.AudioItemType.valueOf(o.getString("type"));
                    b.items.add(ib.build());
                }
                // Read after the items, so a file without savedAt fails with data untouched.
                timestamp = json.getLong("savedAt");
                // Data is replaced even if a cancel arrives now; state then stays CANCELLED.
                data = b;
                if (!isCancelled()) {
                    state = LoadState.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs data: a store built from a playlist or loaded; an empty store has none.
            state = LoadState.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", data.id);
                json.put("name", data.name);
                json.put("title", data.title);
                json.put("author", data.author);
                json.put("imageUrl", data.imageUrl);
                json.put("description", data.description);
                json.put("category", data.category);
                json.put("sourceUrl", data.sourceUrl);
                json.put("folder", data.folder);
                json.put("activityClassName", data.activityClassName);
                json.put("activityName", data.activityName);
                // Never null in a built playlist, since its constructor supplies defaults.
                json.put("origin", data.origin.name());
                json.put("shuffleMode", data.shuffleMode.name());
                json.put("repeatMode", data.repeatMode.name());
                json.put("timestamp", data.timestamp);
                json.put("currentIndex", data.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : data.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("date", item.date);
                    o.put("duration", item.duration);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // Set before writing, so it changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("savedAt", timestamp);
                // The text is complete before the file is opened; openFileOutput empties the file,
                // so a JSON failure never wipes the saved playlist.
                text = json.toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Only a JSON failure sets FAILED; a failed write throws with state left RUNNING.
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
            state = LoadState.COMPLETED;
        }
    }
}

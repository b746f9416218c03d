package com.mivorio.dev468896.app479696;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Service that plays the tracks of a Playlist with one MediaPlayer: a bundled asset, a local file,
 * or a remote file, from its cached copy when the cache holds it and streamed otherwise. Screens
 * bind to it, send it the actions below, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into the playlist's playbackState and, through updateCacheState, into the cache
     * states the screens read.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.mivorio.dev468896.app479696.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    /** The cache file the screens make current; its map sits in AudioCacheService's registry. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The live service, for the playlist manager's static calls from its worker thread. */
    private static volatile AudioService instance;

    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /** Index of the current item in the playlist, -1 when the playlist does not hold it. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    private MediaPlayer player;
    /**
     * prepared holds only while player is non-null; releasePlayer clears it together with
     * streaming and playingCached.
     */
    private boolean prepared, streaming, playingCached, playRequested, started;
    /**
     * Position in ms applied in onPrepared; 0 means from the start.
     */
    private int pendingSeek;
    /** Track to play once the playlist asked for with PLAYLIST_LOAD_INTENT arrives, else -1. */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Everything posted here runs on the main thread, where the player is made, so its callbacks
     * arrive there too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback leaves Playing; startPlayer starts it again.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                // One position broadcast per second while playing.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Called by the playlist manager once it loaded the saved playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist manager once it expanded the playlist from the resource arrays.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * A service waiting for a playlist takes this one and plays the track it was asked for.
     */
    private static void deliverPlaylist(final Playlist newPlaylist) {
        // Read once into a local, since onDestroy may clear the field meanwhile.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            // Called from the manager's worker thread; posting moves the change onto the main
            // thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist nobody waits for is dropped, so a delivery arriving after stop
                    // does nothing.
                    if (service.pendingTrack != -1) {
                        int index = service.pendingTrack;
                        service.pendingTrack = -1;
                        service.setPlaylist(newPlaylist);
                        service.playTrack(index);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The current item keeps playing; its index is looked up again in the new playlist, whose
     * cursor moves there.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Looked up by uri, so the same track in a reloaded playlist keeps playing at its new
        // index.
        trackIndex = (playlist != null && currentItem != null) ? playlist.indexOfUri(currentItem.uri) : -1;
        if (playlist != null) {
            if (trackIndex != -1) {
                playlist.setCurrentIndex(trackIndex);
            }
            // A playlist without the current item shows Stopped.
            playlist.playbackState = trackIndex != -1 ? state : PlaybackState.Stopped;
        }
    }

    /**
     * An active service is started as well as bound, so playback outlives the screen that binds it.
     */
    public void setActive(boolean active) {
        if (active && !started) {
            started = true;
            // Being started keeps the service alive after the last unbind; stop() calls stopSelf
            // and clears the flag.
            startService(new Intent(this, AudioService.class));
        }
    }

    public void setPlayRequested(boolean requested) {
        playRequested = requested;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or it holds no mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Never null: AudioItem.empty() when no track was played yet.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The title the last PLAY gave, else the current item's title, else the no_track text.
     */
    public String getTitle() {
        if (title != null && title.length() > 0) {
            return title;
        }
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the service is idle and nobody asked it to play.
     */
    public boolean isStarting() {
        return state == PlaybackState.Stopped && !playRequested;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCached() {
        return playingCached;
    }

    /**
     * Position in ms, -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, 0 when nothing is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    /**
     * Before the player is prepared, the position is kept for when it is.
     */
    public void seekTo(int msec) {
        if (isPrepared()) {
            player.seekTo(msec);
            // the player may still report the old position until the seek completes
            broadcastPosition(msec);
        } else {
            // Kept until onPrepared; a play that opens a new track replaces it.
            pendingSeek = msec;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the playlist manager's static calls reach this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start command, even one without an action, marks the service started.
        started = true;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(Playlist.AdvanceMode.MANUAL, false);
        } else if (ACTION_PREV.equals(action)) {
            skip(Playlist.AdvanceMode.MANUAL, true);
        }
        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only if it still points here, so a newer instance is not wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (the playlist's current track when absent) from SEEK_TO, or resumes it when
     * it is the paused track. Without the playlist PLAYLIST_ID names, PLAYLIST_LOAD_INTENT is sent
     * and the track is played when the manager delivers the playlist.
     */
    private void play(Intent intent) {
        playRequested = true;
        // The previous player type stays when the extra is absent.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String newTitle = intent.getStringExtra(EXTRA + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);

        boolean hasPlaylist = playlist != null && playlist.getSize() > 0;
        // A playlist is loaded when there is none, or when the request names a different one.
        if (!hasPlaylist || (playlistId != null && !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    // From here this play waits for deliverPlaylist; TRACK_INDEX -1 becomes track
                    // 0 there, not the playlist's current track.
                    pendingTrack = Math.max(index, 0);
                    pendingSeek = Math.max(seek, 0);
                    title = newTitle;
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // Play from the playlist at hand, if any
                }
            }
            // A cancelled or missing load intent still plays from the playlist at hand, even one
            // with another id.
            if (!hasPlaylist) {
                fail(getString(R.string.error_no_playlist));
                return;
            }
        }
        if (index == -1) {
            // A current index of -1 becomes track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        title = newTitle;
        // The same prepared track, playing or paused, is sought and resumed instead of being
        // opened again.
        if (index == trackIndex && isPrepared() && state != PlaybackState.Stopped) {
            if (seek >= 0) {
                seekTo(seek);
            }
            startPlayer();
        } else {
            pendingSeek = Math.max(seek, 0);
            playTrack(index);
        }
    }

    /**
     * Opens the track at index and prepares it; it starts once prepared, at pendingSeek.
     */
    private void playTrack(int index) {
        // The old player goes before the item is checked, so a bad index leaves nothing playing.
        releasePlayer();
        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Runs while currentItem still names the old item, so its playing state in the cache
        // becomes STOPPED.
        updateCacheState(currentItem, PlaybackState.Stopped);
        currentItem = item;
        trackIndex = index;
        playlist.setCurrentIndex(index);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        // getTitle prefers the PLAY title, which skip clears, so a skipped-to track shows its own
        // title.
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "TITLE", getTitle()));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder when it has one: folder "ep"
                // and uri "a.mp3" open "ep/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource returns; the player keeps its
                // own handle.
                afd.close();
            } else if (item.isRemote()) {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                // A finished download in the current cache plays from disk; anything else, live
                // streams included, streams from the uri.
                playingCached = cache != null && cache.isCached(item.uri);
                streaming = !playingCached;
                player.setDataSource(playingCached ? cache.getFilePath(item.uri) : item.uri);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing is set before prepareAsync so onPrepared knows to start; a pause meanwhile
            // turns it into Paused and the track waits.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure opening the source releases the player and broadcasts ERROR.
            fail(getString(R.string.error_message, String.valueOf(e.getMessage())));
        }
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        // Removed first so two position loops never run at once.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused player paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        playRequested = false;
        pendingTrack = -1;
        setState(PlaybackState.Stopped);
        stopSelf();
        // Cleared so setActive starts the service again next time.
        started = false;
    }

    /**
     * Moves the playlist's cursor from the current track, as Playlist.advance (NEXT, or a finished
     * track as the repeat mode says) or movePrevious (PREV) do, and plays the track there.
     * Returns false, playing nothing new, when there is no such track.
     */
    private boolean skip(Playlist.AdvanceMode mode, boolean back) {
        if (playlist == null) {
            return false;
        }
        // The move is counted from the track that plays, whatever the playlist's cursor held.
        playlist.setCurrentIndex(trackIndex);
        if (back ? playlist.movePrevious() : playlist.advance(mode)) {
            // A new track shows its own title, not the one a PLAY gave for the old one.
            title = null;
            pendingSeek = 0;
            playTrack(playlist.getCurrentIndex());
            return true;
        }
        return false;
    }

    private void releasePlayer() {
        // Stops the position broadcasts before the player goes away.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so these flags never outlive one.
        prepared = false;
        streaming = false;
        playingCached = false;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist mirrors the state only while it holds the current item.
        if (playlist != null && trackIndex != -1) {
            playlist.playbackState = newState;
        }
        // Runs on every change, so the cache states follow playback.
        updateCacheState(currentItem, newState);
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (currentItem != null) {
            // Absent before the first track.
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        broadcast(intent);
    }

    /**
     * Keeps the cache state of an item in step with playback, as the screens read it there:
     * PLAYING or STREAMING, PAUSED, and STOPPED once a playing state ends.
     */
    private void updateCacheState(AudioItem item, PlaybackState playbackState) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache == null || item == null) {
            return;
        }
        CacheItem.CacheState old = cache.getStatus(item.uri);
        if (playbackState == PlaybackState.Playing) {
            // STREAMING marks a track played from the network, PLAYING one from a local, asset or
            // cached copy.
            cache.setStatus(item.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (playbackState == PlaybackState.Paused) {
            cache.setStatus(item.uri, CacheItem.CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped && (old == CacheItem.CacheState.PLAYING
                || old == CacheItem.CacheState.STREAMING || old == CacheItem.CacheState.PAUSED)) {
            cache.setStatus(item.uri, CacheItem.CacheState.STOPPED);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A position of 0 needs no seek.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // After a pause during preparation state is Paused, so the player stays prepared but
        // unstarted until PLAY resumes it.
        if (state == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    /**
     * Goes on as the repeat mode says: the same track again, the next one, or the first after the
     * last; with repeat off it stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With trackIndex -1 the playlist does not hold the item, so there is nothing to advance
        // from and playback stops.
        if (mp == player && (trackIndex == -1 || !skip(Playlist.AdvanceMode.AUTOMATIC, false))) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.error_message, what + "/" + extra));
        }
        // Returning true marks the error handled, so onCompletion is not called after it.
        return true;
    }
}

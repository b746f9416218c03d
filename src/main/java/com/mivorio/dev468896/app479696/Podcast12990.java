/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * for them. It works with three services: AudioService for playback, AudioCacheService for
 * downloads and saved positions, and Podcast12990_PlaylistManager to load, expand and save the
 * playlist. The playlist either comes from the manager, handed over through its static
 * current-playlist slot and announced by local broadcast, or is built inline from resource arrays
 * in onCreate. Both services are bound and four broadcast receivers are registered in onStart, and
 * all of them are released in onStop. Each episode's context menu uses the action as its group ID
 * and the track index as its item ID, and onContextItemSelected relies on that split.
 */
package com.mivorio.dev468896.app479696;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.RefreshAnimation;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast12990 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.EpisodeMenuListener {

    /**
     * Cache file name given to audioCacheService.preload. The LOADED broadcast handler matches it,
     * along with "audio_cache.dat", to decide when to resync cache state.
     */
    private static final String CACHE_NAME = "Podcast12990_cache.dat";
    /**
     * Playlist file name passed to the manager service for every load, save and expand request,
     * and into the nested load intent built by buildPlayIntent.
     */
    private static final String PLAYLIST_FILE = "Podcast12990_playlist.json";

    // Keys for savedInstanceState
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Unlike its neighbours, this key stores the trackInfoItem parcelable, not a boolean. If
     * onCreate finds it, a metadata fetch was in progress, and the playlist is then loaded with a
     * max age of zero.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_STATUS = "StatusText";
    /**
     * Key under which lastBadUri is saved and restored. The key text differs from the field name,
     * so search for the constant, not the string.
     */
    private static final String STATE_LAST_BAD_URI = "LastBad7Html";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Dialog IDs for the legacy showDialog, onCreateDialog and onPrepareDialog trio. They must
     * differ from each other and from any IDs the superclass handles in its default branch.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These request codes are used for runtime storage-permission requests and are also kept in
     * pendingPermissionRequest. setRingtoneOrRequestPermission and onRequestPermissionsResult map
     * each one to a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell this return from a permission prompt result.
     */
    private static final int PERMISSION_RESULT_WRITE_SETTINGS = 50;

    // Player type passed to the audio service
    static final int AUDIO_TYPE_FILE = 2;

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context-menu group IDs, one per action. populateEpisodeMenu adds each entry with one of
     * these as group and the track index as item ID, and onContextItemSelected switches on the
     * group to choose the action.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD = 12;
    static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_MENU_STREAM = 14;
    static final int CONTEXT_MENU_PLAY = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_REWIND = 18;
    static final int CONTEXT_MENU_DELETE = 19;

    // Playlist refresh interval: one day
    private static final long PLAYLIST_VALID_TIMESPAN = DateUtils.DAY_IN_MILLIS;

    /**
     * Static switch shared by all instances. Only when it is true does populateEpisodeMenu add the
     * download entries for remote, uncached episodes.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether a parent screen
     * exists for the "material" style.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Set to -1 until onCreate resolves the theme resource. Share messages pass it to
     * AppInfo.getName to get the fallback app name.
     */
    int appThemeId = -1;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is reset to 0 whenever new
     * info is shown, captured in onSaveInstanceState, and reapplied by a posted runnable in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, in onServiceConnected or refreshAdapter, whichever has both a playlist and a service
     * first, and is reset to -1 right after.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // UI elements
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    private int primarySwatchColor = 0xdfffffff;
    private int secondarySwatchColor = 0xdfffffff;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Obtained in onCreate. Receivers registered through it only get broadcasts sent through
     * LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Activity state
    boolean showingTrackInfo;

    /**
     * Text shown in the track info dialog. The posted runnables in showTrackInfoDialog and
     * showMetaDataDialog set these on the main thread, and they survive recreation through the
     * state bundle. A null or empty value hides its row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null from the track-info menu action until
     * the results or an error arrive, and is saved as a parcelable so a recreated activity fetches
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared only through isNewBadUri and carried across recreation in the state bundle. A live
     * item whose uri equals it skips the network statistics query.
     */
    volatile String lastBadUri;

    /**
     * When true and autoPlayTrack is -1, the first track is played once both the playlist and the
     * service are ready. onCreate sets it to false.
     */
    private boolean autoStartPending;
    /**
     * True when the playlist is managed by the manager service (load, expand, save) and not built
     * inline. onCreate decides it from Playlist.isExpandable. It controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept. When false, onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
     * then starts the animation once the item is found.
     */
    private boolean refreshAnimating;

    /**
     * Last primary toolbar colour reported to onToolbarSwatchReady. A value of -1 is ignored, so
     * the previous colour is kept.
     */
    private int toolbarSwatchColor;
    private String statusText;

    /**
     * Gate the ringtone, notification and alarm context actions. When a gate is false the action
     * is still reported as handled but does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareItemEnabled controls the per-episode share menu entry. shareMenuEnabled keeps or
     * removes the share item in the options menu.
     */
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * The list this screen shows. It is null until built or loaded, replaced by manager
     * broadcasts, and swapped for the service's own instance when the service already holds an
     * equivalent playlist.
     */
    private Playlist playlist;

    // Service bindings
    private AudioService audioService;
    /**
     * audioBindRequested stops onStart and playTrackAt from calling bindService again while a bind
     * is pending. onStop resets both flags together when it unbinds.
     */
    private boolean audioBound;
    private boolean audioBindRequested;

    /**
     * Null whenever the cache service is unbound. Several menu actions then fall back to starting
     * the service with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheSnapshot;
    /**
     * Same pattern as the audio flags: cacheBindRequested suppresses duplicate binds, and both
     * flags are reset in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The most recent sync task. startCacheSync cancels the previous one before replacing it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is created and registered in onStart only if its field is null, and
     * unregistered and nulled in onStop. A non-null field therefore means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Carry a ringtone request across the explanation dialog, the permission prompt and the
     * write-settings screen. A value of -1 means nothing is pending. Every decline, cancel or
     * completion resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Decides what the newly bound service should play. If it has no playlist, ours is given
        // to it. If it holds the same playlist, we adopt its instance, which keeps its current
        // index and state. If it holds a different playlist, it is left alone. Cache sync and any
        // pending auto-play then run.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference that can yield null, so every use
            // below checks for null first.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if(playlist != null && audioService != null) {
                // Hand the service our playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated the same as none, so ours replaces it.
                if(servicePlaylist == null || servicePlaylist.getSize() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_TYPE_FILE;
                    audioService.setActive(true);

                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    // Sync our local playlist with that of the service
                    playlist = servicePlaylist;

                    // The service's copy is kept and the adapter is pointed at it, so list rows
                    // show the live current index and state.
                    audioService.playerType = AUDIO_TYPE_FILE;
                    audioService.setActive(true);

                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
                // Cache statuses depend on which item the service is playing, so they are
                // reconciled again now that the service is known.
                startCacheSync();
                // An explicit track wins over the generic auto-start. For example, a launch with
                // AutoPlayTrack 3 plays index 3, then both markers are cleared so a later bind
                // does not start playback again.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if(autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // The "go to current track" item depends on audioService, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference and
            // audioBindRequested stays set.
            audioBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at its files, reactivates the audio service if it holds our
        // playlist, gives the cache to the adapter so rows can show download state, and reconciles
        // statuses.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Once the cache is loaded, the service sends a LOADED broadcast for these names, and
            // AudioCacheServiceReceiver answers it with another sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload(CACHE_NAME);

            // The cache service can connect before the audio service, so audioService may still be
            // null here.
            if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // recyclerView is assigned in onCreate, before onStart binds anything.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Nothing cached from the service stays usable after it goes away, so the adapter is
            // detached too.
            cacheSnapshot = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

     /**
      * Each run applies blinkVisible to the current time view and then flips it. Starting from
      * false, the first run hides the view and the next shows it.
      */
     private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        };
    });

    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from metadata callbacks
     * run on the main thread, where dialogs may be shown.
     */
    final private Handler handler = new Handler();

    /**
     * Polls the service's position into the seek bar and time label. It reposts itself on the seek
     * bar every second while the service reports playing, and stops once playback stops or onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();

                // A position of -1 means none is available. The bar is still set to that value and
                // the label reads 0:00.
                if(progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(FormatUtils.formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }

                // Update again in 1000 msec if still playing
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. PendingIntents that differ only in extras
     * are treated as the same one, so each caller passes a fresh requestId to keep one track's
     * index and title from replacing another's.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
                                              int index, String description, int requestId) {
        Intent intent = buildPlayIntent(context, playlist, index, description);
        return PendingIntent.getService(context, requestId,
                intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index,
                                          String description) {
        // Explicit PLAY intent aimed at AudioService and carrying the track index and player type.
        Intent intent = new Intent("com.mivorio.dev468896.app479696.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE",
                AUDIO_TYPE_FILE);
        // The playlist ID and the title are added only when present, so the service gets no empty
        // values.
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12990_PlaylistManager.getKeyPrefix());
        if(description != null && !description.isEmpty()) {
            intent.putExtra("com.mivorio.dev468896.app479696.extra.TITLE",
                    description);
        }

        // Stash a copy of the currently valid playlist
        final Intent loadIntent = Podcast12990_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // A nested PendingIntent the service can fire to reload the saved playlist file. It takes
        // its own fresh request code so it does not match earlier load intents.
        PendingIntent pendingLoad = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri", skipping missing parts and their
     * commas, and wraps it in R.string.listening_to. For example, title "Intro" with album "Season
     * 1" and nothing else gives "Intro (Season 1) " plus the uri. With no title, only the uri is
     * used, and a null item gives an empty argument.
     */
    private String getNowPlayingText(AudioItem trackItem) {
        String nowPlaying = "";
        if(trackItem != null) {
            String title = trackItem.title;
            if(title != null && title.length() > 0) {
                boolean hasArtist = false, hasAlbum = false, hasDate = false;
                String artist = trackItem.artist, album = trackItem.album, date = trackItem.date;

                nowPlaying = title;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if(date != null && date.length() > 0) {
                    hasDate = true;
                }
                if(hasArtist || hasAlbum || hasDate) {
                    nowPlaying += " (";
                    if(hasArtist) {
                        nowPlaying += artist;
                        if(hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if(hasDate) {
                            // The date string goes through DateParser, and the result is formatted
                            // as an abbreviated date for the current locale.
                            Date parsedDate = DateParser.parse(date);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        nowPlaying += album;
                        if(hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if(hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            nowPlaying += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    nowPlaying += ")";
                }
                // A non-empty title has already been written here, so this check adds the space
                // before the uri.
                if(nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += trackItem.uri;
            } else {
                String uri = trackItem.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlaying = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Only fully mounted storage counts, so read-only media fail here, unlike the check in
     * CacheSyncTask.
     */
    private static boolean isExternalStorageMounted()  {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * First stores the request code and index, because the permission result comes back later. If
     * storage write permission is missing, it shows an explanation dialog or asks directly, and
     * onRequestPermissionsResult finishes the job. If the permission is granted, it sets the sound
     * at once and clears the pending values.
     */
    private void setRingtoneOrRequestPermission(int permissionRequestCode, int trackIndex) {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response. After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system prompt. The
                                // negative, neutral and any other button drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // Reads the field, not the parameter. The two match unless
                                        // another request overwrote the field while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Podcast12990.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL :
                                    default :
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or outside touch counts as a decline.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);

                // The callback method gets the result of the request.

            }
        } else {
            // Request code 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and 3 gives
            // TYPE_ALARM. Any other code sets nothing but still clears the pending values.
            switch (permissionRequestCode) {
                case PERMISSION_SET_RINGTONE :
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION :
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM :
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Resolves the cached file name to a path through the cache service and checks that the file
     * exists. It returns false with no service or an empty name. CacheSyncTask calls it on its
     * worker thread.
     */
    private boolean isDownloadedFile(String fileName) {
        if(audioCacheService == null) {
            return false;
        }

        if((fileName != null) && (fileName.length() > 0)) {
            File sourceFile = new File(audioCacheService.getFilePath(fileName));
            return sourceFile.exists();
        }

        return false;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing how old, in milliseconds,
     * the file may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.LOAD", null,
                this, Podcast12990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Shows the track info dialog for a stream, with its statistics if available.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamStats stats) {
        // Get rid of the task
        trackInfoTask = null;

        // We no longer need the audio item
        trackInfoItem = null;

        // The metadata callbacks that call this may not run on the main thread, so all dialog and
        // field work is posted to the handler. The progress dialog is removed before the info
        // dialog is shown.
        if(handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String shoutcast = "";
                    // With statistics, the stream name goes below the item title after a blank
                    // line. For example, "Episode" and "Live feed" give "Episode", an empty line,
                    // then "Live feed". Online state, listener counts and bitrate each take one
                    // line.
                    if (stats != null && stats != StreamStats.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if(stats.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    stats.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(stats.online ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.totalListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info has no tags, so these rows are emptied and onPrepareDialog hides
                    // them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top, whatever the last dialog was scrolled to.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadUri(item.uri);
                }
            });
        }
    }

    /**
     * Shows the track info dialog with the given metadata.
     */
    private void showMetaDataDialog(final String title, final String album, final String artist,
                                    final String year, final String shoutcast, final String description) {
        // Same hand-off as showTrackInfoDialog: the task and item are dropped at once, and the
        // dialog fields are set on the main thread before the info dialog is shown.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Shows a message with the same listener on both buttons.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument. Back or
        // outside cancel goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * True for any non-null uri that differs from lastBadUri, false for null. While lastBadUri is
     * null, every non-null uri counts as new.
     */
    private boolean isNewBadUri(String uri) {
        return ((uri != null) && !uri.equals(lastBadUri));
    }

    /**
     * Explains, then opens the system page where the user can allow this app to change system
     * settings. The result comes back to onActivityResult with PERMISSION_RESULT_WRITE_SETTINGS,
     * which goes on to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response. After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE :
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE :
                                // The package: data URI opens this app's own entry, not the full
                                // list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev468896.app479696"));
                                startActivityForResult(intent, PERMISSION_RESULT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL :
                            default :
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Gives a freshly loaded playlist to the service while keeping its place. If the service holds
     * an equivalent playlist, the new copy takes over the current index and playback state. If the
     * service holds an unrelated playlist, nothing is handed over.
     */
    private void applyServicePlaylist(final Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                Playlist.beforeCompare();
                // Equivalent means the same object, or the same title, ID, origin, folder, modes,
                // source URL, timestamp, items and name. In that case the new playlist keeps its
                // own index.
                boolean same = (playlist == servicePlaylist);
                if(!same) {
                    if(playlist != null) {
                        same = (ObjectUtils.equal(servicePlaylist.title, playlist.title) &&
                                ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                                ObjectUtils.equal(servicePlaylist.origin, playlist.origin) &&
                                ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                                ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtils.equal(servicePlaylist.sourceUrl, playlist.sourceUrl) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp) &&
                                ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                                ObjectUtils.equal(servicePlaylist.name, playlist.name));
                    }
                }

                if(same) {
                    // Keep the current index
                } else {
                    int currentIndex;

                    // Returning here leaves the service with its unrelated playlist.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is reused only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by equals and then by uri. For example, if one episode was inserted before
                    // the one playing at 4, the search finds it at 5.
                    currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.isSameItem(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Try to find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = -1;
                            if (newPlaylist.items != null && currentItem != null) {
                                final int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Reached whenever the service had a playlist, equivalent or not, so the list rows
                // show the service's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new one is adopted
            // as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_TYPE_FILE;
        }
    }

    /**
     * The message is kept in statusText so it survives recreation. The view is looked up lazily
     * and the text is dropped if the layout has no track_title view.
     */
    private void setStatusText(final String message) {
        statusText = message;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The index is an adapter position: the item is fetched through the adapter, then the playlist
     * is given to the service and a PLAY intent is sent with the index and any saved resume point.
     * Nothing plays if the adapter has no item at that index or the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_TYPE_FILE;
                audioService.setActive(true);

                // Play it!!!
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", index);

                // Resume from the saved position
                if(audioCacheService != null) {
                    // A negative saved progress means none, so no SEEK_TO is added and playback
                    // starts at the service's default.
                    final int progress = audioCacheService.getProgress(item.uri);
                    if(progress >= 0) {
                        intent.putExtra("com.mivorio.dev468896.app479696.extra.SEEK_TO", progress);
                    }
                }

                startService(intent);

                // Force the title to be recalculated
                trackTitleView = null;

                // The intent that was just started is also used to bind, so a later playTrackAt
                // reuses the binding.
                if(!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: mounted
     * storage, a playlist, a valid index, a non-live item, and, for ringtones only, a
     * phone-capable device. If all pass, SetRingtoneService gets the item, its folder and the
     * sound type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Not supported
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without phone service.
                    // Only the ringtone type is refused there.
                    if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev468896.app479696.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev468896.app479696.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev468896.app479696.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the kind of Ringtone we're setting - Ringtone, Notification or Alarm
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Callers pass only the three RingtoneManager constants. Any other value throws
        // IllegalArgumentException.
        String ringtoneName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    private static String getAnalyticsEventName() {
        return "podcast_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Every branch sets handled. A false value sends the item on to the superclass at the end.
        switch (item.getItemId()) {
            case R.id.stop :
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh :
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveScrollPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Opens the episode screen only when the service holds this playlist and has a current
            // index, the same test onPrepareOptionsMenu uses for visibility. The playlist goes
            // through the manager's static slot, not the intent.
            case R.id.goto_current_track : {
              if (playlist != null && audioService != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        int trackIndex = playlist.getCurrentIndex();
                        if (isSamePlaylist && (trackIndex != -1)) {
                            Intent intent = new Intent(this, Podcast12990_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackIndex);
                            Podcast12990_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                            handled = true;
                        } else {
                            handled = true;
                            Toast.makeText(this, R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        handled = true;
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Each repeat choice is reported as handled only when a playlist exists. Otherwise the
            // superclass gets a chance at it.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off :
                handled = false;
                break;

            case R.id.shuffle_mode_on :
                handled = false;
                break;

            case R.id.preferences :
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;

            // Prefers the service's title, unless it is the no-track placeholder, with the current
            // item's uri after it. Next it tries the playlist's current item, and finally
            // "listening to" plus the app name.
            case R.id.share : {

                    String message = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getTitle();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            if(message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + audioItem.uri;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(playlist.getCurrentItem());
                    }
                    if(message.length() == 0) {
                        message = getString(R.string.listening_to,
                                AppInfo.getName(this, appThemeId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            default :
                handled = false;
                break;
        }

        // Unhandled items, including the shuffle choices, go to the superclass.
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The share item is kept as an always-visible action or removed. The refresh item is kept only
     * when needRefreshAction is set, and refreshMenuItem is captured so animations have a target.
     * A refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "go to current track" item is visible only when the service holds this playlist and
        // a current index exists, matching the check in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean shouldShow = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && (trackIndex != -1)) {
                    shouldShow = true;
                }
            }
            item.setVisible(shouldShow);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always call the superclass first
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title of activity
        setToolbarTitle(R.string.Podcast12990_activity_title);

        // The list and its layout manager are set up before any path below can call
        // refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appThemeId == -1) {
            appThemeId = AppInfo.getThemeResId(this);
        }

        boolean restoreTrackInfo = false;
        // Restores the track info dialog text, the last bad uri, the status text and the refresh
        // flags. A stored trackInfoItem means a fetch was interrupted and must be redone.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(STATE_LAST_BAD_URI);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if(trackInfoItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS);
            if(statusText != null) {
                setStatusText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // An absent extra gives -1, which means no automatic playback.
        if(intent != null) {
            // Try to launch the player
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoStartPending = false;

        // If the manager is already loading, its result arrives by broadcast and nothing is
        // started here. An expandable playlist is loaded from file, with a max age of zero while
        // track info is shown or being restored and one day otherwise. A fixed playlist is built
        // inline from four resource arrays.
        if(!Podcast12990_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || restoreTrackInfo) ? 0L :
                        PLAYLIST_VALID_TIMESPAN;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast12990/podcast_playlist_1";
                builder.status = Playlist.PlaylistBuilder.BuilderStatus.STARTED;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast12990_track_files);
                String[] titles = res.getStringArray(R.array.Podcast12990_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast12990_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast12990_track_types);

                // Build the playlist
                builder.items = null;
                boolean keepGoing = true;
                builder.status = Playlist.PlaylistBuilder.BuilderStatus.STARTED;
                // The four arrays must all be present and the same length. If not, no items are
                // added and the playlist is built with null items.
                if ((files != null) &&
                        (titles != null) &&
                        (descriptions != null) &&
                        (types != null) &&
                        (files.length == titles.length) &&
                        (files.length == descriptions.length) &&
                        (files.length == types.length)) {
                    builder.items = new ArrayList<AudioItem>(files.length);
                    final int len = files.length;
                    // Entry i becomes an item with uri files[i], its title, its description and
                    // type types[i]. valueOf throws IllegalArgumentException for a type name the
                    // enum does not define.
                    for(int i = 0; i < len && keepGoing; i++) {
                        if(builder.status == Playlist.PlaylistBuilder.BuilderStatus.CANCELLED) {
                            keepGoing = false;
                            break;
                        }
                        String file = files[i];
                        AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);

                        AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                        itemBuilder.uri = file;
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = type;
                        AudioItem item = itemBuilder.build();

                        builder.items.add(item);
                    }
                }

                // Only a completed build gets a timestamp and the COMPLETED status.
                if(keepGoing) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.PlaylistBuilder.BuilderStatus.COMPLETED;
                }

                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The name and ID match those set in refreshPlaylist, so inline and manager-built
                // playlists carry the same identity.
                builder.id = "com.mivorio.dev468896.app479696.Podcast12990_Episode";
                playlist = builder.build();

                // Creates the adapter now, because this path gets no manager broadcast.
                refreshAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start. A restored bundle already carried
            // them.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if(Podcast12990_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner?
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The view is inflated once and kept. Its fields are filled in onPrepareDialog
                // before each showing.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Dialog title
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or cancel clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                // An indeterminate spinner shown while metadata loads. onPrepareDialog starts the
                // actual fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Stop the metadata retriever
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Interrupts a running fetch and drops the item and service references before the activity
        // goes away.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the list position survives leaving the screen or a refresh.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set whenever a configuration change retains an instance. onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad banner is loaded again once the superclass reports a delayed ad load.
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onStart() {
        super.onStart();

        // Starts the audio binding, starts and binds the cache service, or reselects its files if
        // already bound, and registers the four local receivers. Every step is guarded by a flag
        // or null check, so repeated onStart calls do not duplicate bindings or registrations.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Get a service
        if(!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev468896.app479696.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE",
                    AUDIO_TYPE_FILE);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache intent uses the application context and also starts the service. A started
        // service keeps running after onStop unbinds, so downloads can go on.
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are selected and preloaded again, which leads to a
            // LOADED broadcast and a resync.
            if(cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload(CACHE_NAME);
            }
        }

        // Cache broadcasts cover download progress, deletion, loading, cancellation and errors,
        // all handled by AudioCacheServiceReceiver.
        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Playback broadcasts: state, position, track and error changes from the audio service.
        if(audioServiceReceiver == null) {

            // Register to receive audio broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app479696.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            // Listen for setting ringtone
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app479696.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev468896.app479696.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Results of manager load, expand and save requests.
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back unless a save is already running.
        if (playlistExpandable) {
            // Save this playlist for later
            if(!Podcast12990_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is stopped before the services it reads are released.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release from the music service
        if(audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // Detach the cache from the adapter
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // The cache is saved while audioCacheService still holds the bound instance.
        AudioCacheService.saveCache(this, audioCacheService);

        // Release from the cache service
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Stop listening for audio cache broadcasts
        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stop listening for audio broadcasts, even if we're still bound
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping seekBar makes progressUpdater stop reposting itself. trackTitleView is looked
        // up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item ID is the track index and the group ID is the action, as set in
        // populateEpisodeMenu. An ID of -1 marks an item that is not an episode entry.
        int trackIndex = item.getItemId();

        if(trackIndex == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                // Write-settings access is checked first, then storage permission. On Android 6 or
                // later without it, the chain runs: settings screen, onActivityResult, storage
                // prompt, onRequestPermissionsResult, then setRingtone.
                case CONTEXT_MENU_RINGTONE: {
                    if (canSetRingtone) {
                        if(canWriteSettings()) {
                            setRingtoneOrRequestPermission(PERMISSION_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(PERMISSION_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }

                // Builds the share text for the chosen episode. If no item is found, a toast is
                // shown and nothing is shared.
                case CONTEXT_MENU_SHARE: {
                    if (shareItemEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = getNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getName(this, appThemeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Plays a local or cached episode at once, the same call as Stream.
                case CONTEXT_MENU_PLAY: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause, stop and rewind act only when the service holds this playlist and is on
                // this exact index.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isSamePlaylist && (playlist.isPlayingIndex(trackIndex));
                        if (isPlaying) {
                            audioService.playerType = AUDIO_TYPE_FILE;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isSamePlaylist && (playlist.isPlayingIndex(trackIndex));
                        if (isPlaying) {
                            audioService.playerType = AUDIO_TYPE_FILE;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // If the track is playing, it seeks to the start and resets the saved progress.
                // Otherwise only the saved progress is reset, when the cache is bound. Either way
                // the list is refreshed so the progress display updates.
                case CONTEXT_MENU_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isSamePlaylist && (playlist.isPlayingIndex(trackIndex));
                        if (isPlaying) {
                            audioService.playerType = AUDIO_TYPE_FILE;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;

                    break;
                }

                // Only remote, non-live items are downloaded: directly through the bound cache
                // service, or by a DOWNLOAD intent with AUTOPLAY false when it is unbound.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // A play PendingIntent with a fresh request code is given to the cache service,
                // which fires it once the download is done, so playback starts from the local
                // file.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            int requestId = RequestCodes.next();
                            PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, trackIndex,
                                    audioItem.title, requestId);
                            boolean playIntentStarted = false;
                            if (pendingIntent != null) {
                                playIntentStarted = true;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithAutoplay(audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            if(!playIntentStarted) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_STREAM: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Deleting uses the bound service if there is one, otherwise a DELETE intent. The
                // DELETED broadcast then shows a toast.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs the bound cache service. When it is unbound, this action does
                // nothing.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                // Only records the item and shows the progress dialog. onPrepareDialog starts the
                // fetch for trackInfoItem.
                case CONTEXT_MENU_TRACK_INFO: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, not code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Figures out whether the parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's stored status decides what happens.
        // EXPANDED triggers a fresh expand, SAVED a load of the file if under a day old, and any
        // other status nothing.
        if(playlistExpandable) {
            AdBannerLoader.resume();

            ExpandStatus expandStatus = Podcast12990_PlaylistManager.readStatus(this);
            if(expandStatus == ExpandStatus.EXPANDED) {
                refreshPlaylist();
            } else if(expandStatus == ExpandStatus.SAVED) {
                loadPlaylist(PLAYLIST_VALID_TIMESPAN);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves any information specific to this activity. Called before the activity can be destroyed due to orientation changes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass first
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is in progress, so onCreate can tell a fetch to
        // resume from a finished one.
        if(trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_URI, lastBadUri);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, since the field is only set when
        // content changes.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS, statusText);
    }

    // This is overridden so we can get a dialog with the requested
    // title each time it's displayed
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each display of a dialog created through showDialog. The info dialog gets
        // its fields filled, and the progress dialog starts the metadata fetch that suits the
        // item's type.
        super.onPrepareDialog(id, dialog);

        if(id == TRACK_INFO_DIALOG_ID) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // An empty or null title shows a placeholder, never a blank header.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each optional row is a heading, a divider line and a text field. All three are
                // shown together when the value is non-empty and set to GONE otherwise. Artist,
                // album, year, statistics and description follow this pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out. Run at
                        // once, the scroll view could still be too short to reach the saved
                        // offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == GETTING_TRACK_INFO_DIALOG_ID) {
            // A null item means nothing to fetch, and an error dialog is posted instead.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                // Live streams get listener statistics over HTTP unless their uri equals
                // lastBadUri. In that case, or on a fetch error, the dialog shows with empty
                // statistics.
                if(item.type.isLive()) {
                    // A live URI equal to lastBadUri skips the HTTP query and shows the dialog
                    // with empty statistics.
                    if(isNewBadUri(item.uri)) {
                        trackInfoItem = item;

                        HttpMetadataTask.OnMetadataListener metadataListener = new HttpMetadataTask.OnMetadataListener() {
                            @Override
                            public void onError(String message) {
                                showTrackInfoDialog(item, StreamStats.empty());
                            }

                            @Override
                            public void onHeaderReceived(String html) {}

                            @Override
                            public void onMetadataReceived(String metadata, StreamStats stats) {
                                showTrackInfoDialog(item, stats);
                            }
                        };
                        trackInfoTask = new HttpMetadataTask(metadataListener);
                        ((HttpMetadataTask) trackInfoTask).execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamStats.empty());
                    }
                } else {
                    // Files get their tags read. The genre is passed in the fifth field slot, so
                    // it appears in the statistics row. On error, only the item's own title and
                    // description are shown.
                    trackInfoItem = item;

                    AudioMetadataListener metadataListener = new AudioMetadataListener() {

                        @Override
                        public void onError(String message) {
                            showMetaDataDialog(item.title, "", "", "", "", item.description);
                        }

                        @Override
                        public void onHeaderReceived(String mimeType) {}

                        @Override
                        public void onTitleTagReceived(String title) {}

                        @Override
                        public void onDisplayTitleReceived(String title) {}

                        @Override
                        public void onMetadataReceived(String extendedTitle, String album,
                                                       String artist, String year,
                                                       String genre, String description) {
                            showMetaDataDialog(extendedTitle, album, artist, year, genre,
                                    description);
                        }
                    };
                    // Bundled assets are opened by file descriptor, with the playlist folder
                    // prefixed when set. For example, folder "audio" and uri "ep1.mp3" give
                    // "audio/ep1.mp3". openFd throws IOException if the asset cannot be opened
                    // that way, and an error dialog is posted instead.
                    if(item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(metadataListener);
                        try {
                            String fileUri;

                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileUri = assetFolder + "/" + item.uri;
                            } else {
                                fileUri = item.uri;
                            }

                            ((AssetMetadataTask) trackInfoTask).execute(getAssets().openFd(fileUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMetaDataDialog("Unable to retrieve track information",
                                                "", "",
                                                "", "", "");

                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read from their uri by the remote metadata task.
                        trackInfoTask = new RemoteMetadataTask(metadataListener);
                        ((RemoteMetadataTask)trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMetaDataDialog(getString(R.string.error_no_playlist),
                                    "", "",
                                    "", "", "");
                        }
                    });
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Android versions prior to 6.0 did not need special permission
            return true;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // Ignore missing colors
        if(primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted right continues the pending request into
        // the storage-permission step. A refused right drops it.
        if(requestCode == PERMISSION_RESULT_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each code maps to its sound type, as in setRingtoneOrRequestPermission. Empty result
        // arrays mean the prompt was cancelled. The pending values are cleared afterwards in every
        // case.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
        // The user has pressed HOME or the RECENT apps button

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the superclass, which calls this when building the screen.
        setContentView(R.layout.audio_main);


    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // The transport buttons send service actions when the service holds this playlist.
            // Without that, next and previous only move the local current index and redraw the
            // list.
            switch (view.getId()) {
                case R.id.next: {
                    if(isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.pause: {
                    if(audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                // Hands our playlist to the service first, so PLAY always targets it. With no
                // playlist the index sent is 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE_FILE;
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE",
                                AUDIO_TYPE_FILE);
                        startService(playIntent);

                        // Log play button is hit
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.prev: {
                    if(isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(prevIntent);
                    } else if(playlist != null) {
                        playlist.movePrevious();

                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.stop: {
                    if(audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // the new mode. A missing playlist counts as OFF.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode;
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode;
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Tests whether the service holds an equivalent playlist, not whether it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
           playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache,
     * then restores the scroll position. Pending auto-play runs only when the service is starting,
     * or paused on another playlist, so an active session here is not interrupted. The markers are
     * cleared either way.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }

        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        if(baseAdapter == null) {
            EpisodeAdapter newAdapter = new EpisodeAdapter(this, this,
                    this, playlist, audioCacheService);
            recyclerView.setAdapter(newAdapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) baseAdapter;
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStarting() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if(autoStartPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStarting() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * The view is looked up once and kept. Updates are skipped if the layout has no time_current
     * view.
     */
    private void setTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE.
     * commit writes synchronously. One Toast is reused, so quick taps replace its text and do not
     * queue.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPref = getSharedPreferences(
                "com.mivorio.dev468896.app479696.SoundBoardActivity", MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Uses this activity's private preferences and defaults to the top of the list.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's playback
     * state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is recorded in refreshAnimating for
     * onCreateOptionsMenu to carry out. Otherwise the animation starts and the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshAnimation.start(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start is cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshAnimation.stop(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The playlist goes through the manager's static slot, with only the file name in the intent.
     * The reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.SAVE", null,
                this, Podcast12990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        Podcast12990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void openEpisode(int index) {
        // A negative index is ignored. Otherwise the episode screen is started after any
        // interstitial ad, through EpisodeLauncher, with CLEAR_TOP so an older episode screen is
        // reused.
        if(index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast12990_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast12990_PlaylistManager.setCurrentPlaylist(playlist);
        AdBannerLoader.showInterstitial(this, new EpisodeLauncher(this, intent));
    }

    @Override
    public void populateEpisodeMenu(ContextMenu contextMenu, int trackIndex) {
        if(playlist == null) {
            return;
        }

        if(playlist.isValidIndex(trackIndex)) {
            boolean isPlayingThis, isTrackCached;

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null) {
                isTrackCached = (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() &&
                        audioCacheService.isCached(audioItem.uri));
                if (audioItem == null || !audioItem.isRemote() || audioItem.isLocal() || isTrackCached) {
                    // Local or already cached file
                    isPlayingThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayingIndex(trackIndex));
                    // Play is offered unless this very track is playing. Pause is offered while
                    // playing or preparing, stop whenever not stopped, and rewind when there is a
                    // position or saved progress above zero.
                    if (!isPlayingThis || (playlist.playbackState != AudioService.PlaybackState.Playing)) {
                        contextMenu.add(CONTEXT_MENU_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThis) {
                        if ((playlist.playbackState == AudioService.PlaybackState.Playing) ||
                                (playlist.playbackState == AudioService.PlaybackState.Preparing)) {
                            contextMenu.add(CONTEXT_MENU_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(CONTEXT_MENU_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            contextMenu.add(CONTEXT_MENU_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if(audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(CONTEXT_MENU_REWIND,
                                trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(CONTEXT_MENU_DELETE,
                                trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;

                        boolean canDownload = false;
                        if(audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while
                            // streaming. For example, a STREAMING item gets Download but not
                            // Download and play.
                            canDownload =
                                    (state != CacheItem.CacheState.QUEUED &&
                                            state != CacheItem.CacheState.DOWNLOADING &&
                                            state != CacheItem.CacheState.DOWNLOADED &&
                                            state != CacheItem.CacheState.PLAYING);
                        }
                        if(canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                        trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(CONTEXT_MENU_DOWNLOAD,
                                    trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    boolean isDownloading = false;
                    if(audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri);
                        isDownloading = (state == CacheItem.CacheState.DOWNLOADING);
                    }
                    // Cancel download appears only while the state is DOWNLOADING.
                    if(isDownloading) {
                        contextMenu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
                                trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if(audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        canStream =
                                (state != CacheItem.CacheState.STREAMING &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING);
                    }
                    if(canStream) {
                        contextMenu.add(CONTEXT_MENU_STREAM,
                                trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    isPlayingThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayingIndex(trackIndex));
                    // For remote items, pause, stop and rewind follow the service's live playing
                    // and paused flags, not the playlist's stored playback state.
                    if(isPlayingThis) {
                        if (audioService.isPlaying()) {
                            contextMenu.add(CONTEXT_MENU_PAUSE,
                                    trackIndex,
                                    0, R.string.audio_context_menu_pause);
                        }

                        if (audioService.isPlaying() || audioService.isPaused()) {
                            contextMenu.add(CONTEXT_MENU_STOP,
                                    trackIndex,
                                    0, R.string.audio_context_menu_stop);

                            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                                contextMenu.add(CONTEXT_MENU_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else if(audioCacheService.getProgress(audioItem.uri) > 0) {
                            contextMenu.add(CONTEXT_MENU_REWIND,
                                    trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if(audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(CONTEXT_MENU_REWIND,
                                trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            }
            if (shareItemEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs on a worker thread and brings cache entries in line with the files on storage and with
     * what the service is playing. It returns a Boolean that says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // The pass works on the fields as they were when it began, since the main thread may
            // null or replace them while it runs.
            final Playlist playlist = Podcast12990.this.playlist;
            final AudioCacheService audioCacheService = Podcast12990.this.audioCacheService;
            final AudioService audioService = Podcast12990.this.audioService;
            final boolean sdCardAvailable;
            final boolean autoDownloadEnabled;
            boolean playlistChanged;
            final AudioItem currentItem;
            final boolean isSamePlaylist;

            playlistChanged = false;
            if((playlist != null) && (audioCacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // Read-only media count as available here, since only the existence of files is
                // checked.
                sdCardAvailable = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                autoDownloadEnabled = FeatureFlags.isAutoDownloadEnabled();
                if(audioService != null) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.getSize();
                    // Each entry is checked in turn. The loop also stops as soon as the task is
                    // cancelled, so a superseded pass ends early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if(playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSame(currentItem);
                            if(audioCacheService.containsEntry(playlistUri)) {
                                CacheItem item =
                                        audioCacheService.getCacheItem(playlistUri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned. An unpinned DOWNLOADED entry is pinned
                                // if its file exists and reset to NONE if not. For example, with
                                // the card removed every pinned entry is unpinned.
                                if(item.pinned) {
                                    boolean isDownloaded =
                                            sdCardAvailable && isDownloadedFile(item.fileName);
                                    if(!isDownloaded) {
                                        audioCacheService.setPinned(playlistUri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    // Check whether the file has been downloaded
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded =
                                                sdCardAvailable && isDownloadedFile(item.fileName);
                                        if (isDownloaded) {
                                            audioCacheService.setPinned(playlistUri, true);
                                        } else {
                                            audioCacheService.setStatus(playlistUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                // Queued items are downloaded again only when the auto-download
                                // flag is on. PLAYING or STREAMING entries that are no longer the
                                // service's current item are reset to STOPPED.
                                CacheItem.CacheState cacheState = item.state;
                                if(autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Re-download
                                    if(playlistItem.isRemote() && !playlistItem.type.isLive()) {
                                        audioCacheService.download(playlistItem.uri, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Are we still playing this one? If not reset it to STOPPED
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(playlistUri,
                                                CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current item's status follows the live service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if(isSamePlaylist && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setStatus(playlistUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(playlistUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setStatus(playlistUri,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. Playback-related states
                    // are left as they are.
                    final int count = playlist.getSize();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if(playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            if (audioCacheService.containsEntry(playlistUri)) {
                                CacheItem item = audioCacheService.getCacheItem(playlistUri);
                                if (item.pinned) {
                                    boolean isDownloaded =
                                            sdCardAvailable && isDownloadedFile(item.fileName);
                                    if (!isDownloaded) {
                                        audioCacheService.setPinned(playlistUri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    // Check whether the file has been downloaded
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded =
                                                sdCardAvailable && isDownloadedFile(item.fileName);
                                        if (isDownloaded) {
                                            audioCacheService.setPinned(playlistUri, true);
                                        } else {
                                            audioCacheService.setStatus(playlistUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, and the list is redrawn only for a finished pass that
            // changed something.
            Boolean changed = (Boolean) result;

            if(!isCancelled() && changed && recyclerView != null) {
                // We may have changed the status of the audio item, so update the view
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Kicks off a task to determine the new state of cache items
     */
    private void startCacheSync() {
        // A new task is started on each call; the previous one is cancelled, so onStop can stop
        // the one that runs.
        if(cacheSyncTask != null) {
            // cancel(false) does not interrupt. The old pass sees isCancelled at its next loop
            // check, and AsyncTask then skips its onPostExecute.
            cacheSyncTask.cancel(false);
        }
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Whether the device can make phone calls; true if the telephony service is unavailable
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a tablet reporting PHONE_TYPE_NONE returns false, and setRingtone refuses
        // the ringtone type.
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Puts an empty template with this playlist's name, ID and modes in the manager's static slot,
     * then asks the manager to expand it from the four resource arrays and save the result. The
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12990_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast12990/podcast_playlist_1";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.mivorio.dev468896.app479696.Podcast12990_Episode";
        Podcast12990_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12990_track_files);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12990_track_titles);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12990_track_descriptions);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12990_track_types);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Gets updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a playlist other than ours are ignored, so they cannot redraw this
            // list or move its seek bar.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev468896.app479696.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev468896.app479696.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress, displaying the time
                if((seekBar != null)) {
                    // A missing position extra counts as 0, which resets the bar and shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev468896.app479696.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(FormatUtils.formatTime(position));
                }
            } else if("com.mivorio.dev468896.app479696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We changed the text describing what we're playing
            } else if("com.mivorio.dev468896.app479696.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev468896.app479696.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.ERROR_MESSAGE");
                if(message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Status changes only redraw the list. The adapter reads each row's state from the
            // cache service.
            if("com.mivorio.dev468896.app479696.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev468896.app479696.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if((uri != null) && (uri.length() > 0)) {
                    if(playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if("com.mivorio.dev468896.app479696.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
                if((uri != null) && (uri.length() > 0)) {
                    if(playlist != null) {
                        // The deletion toast is shown only for uris that belong to this playlist.
                        final int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast12990.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if("com.mivorio.dev468896.app479696.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
                // When either cache file finishes loading, statuses are reconciled in the
                // background and the list is redrawn at once with what is known.
                if((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals(CACHE_NAME))) {
                    // The cache state is resolved in a background task
                    startCacheSync();

                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
            } else if("com.mivorio.dev468896.app479696.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if("com.mivorio.dev468896.app479696.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.ERROR_MESSAGE");
                // Error text from the cache service is toasted only when non-empty.
                if(message != null && message.length() > 0) {
                    Toast.makeText(Podcast12990.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous list. A service with no playlist counts as holding the same one.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot. Repeat is forced to
                // OFF and shuffle to the activity's mode before it is merged with the service
                // state.
                Playlist newPlaylist = Podcast12990_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE_FILE;
                    }

                    // Possibly now have an item
                    supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // The same steps as after a load, except that no save is sent here, because
                // refreshPlaylist asked the manager to save after expanding.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast12990_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);

                    refreshAdapter();

                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE_FILE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stopped on every expanded broadcast, even when the manager slot held no
                // playlist.
                stopRefreshAnimation();
            } else if("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status string is turned into an enum with valueOf, which throws for a
                    // name ExpandStatus does not define. Only ERROR_EXPANDING has an effect: it
                    // ends the refresh animation.
                    ExpandStatus expandStatus = ExpandStatus.valueOf(status);
                    switch(expandStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev468896.app479696.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev468896.app479696.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
}

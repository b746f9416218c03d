package com.mivorio.dev468896.app479696;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev468896.app479696.CacheItem.CacheState;

import java.util.Date;

/**
 * The lifecycle and menu callbacks below override hooks of MivorioActivity. The toolbar, window
 * colour, detail and parent-navigation answers are fixed values or simple delegations.
 */
public class Podcast12990_Episode extends MivorioActivity {

  /**
   * Static and initially true, and nothing in this class changes it. While it is false,
   * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu leaves
   * out both download entries.
   */
  private static boolean downloadEnabled = true;
  private AudioService audioService;
  /**
   * Set to true only in onServiceConnected, and only once the service reference resolves to a
   * service. Most helpers check audioService for null rather than this flag.
   */
  private boolean audioServiceBound;
  /**
   * Set when a bind is requested and cleared only in onStop. Because onStart binds only when both
   * flags are false, it does not request a second bind while one is pending or established.
   */
  private boolean audioServiceBinding;
  /**
   * A single static helper that is shared by every instance and used only by isParentReachable.
   */
  private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
  @Override
  protected boolean isToolbarEnabled() { return true; }
 
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Marks that onStart has already started and bound the cache service. Together with
   * cacheServiceBound it keeps onStart from doing that twice, and onStop clears both flags.
   */
  private boolean cacheServiceStarted;
  
  // The receivers below listen to the broadcasts of the audio, download and cache services
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  
  // Starts playback of the current track
  private class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
          // Plays in the default mode that onStart reads from the preferences, not always in
          // STREAM mode.
          playItem(playerMode);
          getActivityTitleForAnalytics();
      }
  }
  /**
   * A single listener instance, so setPlayPauseVisible can switch the buttons container between
   * the play and pause listeners without allocating new ones.
   */
  private final PlayClickListener playClickListener = new PlayClickListener();
  
  // Pauses playback of the current track
  private class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
          pausePlayback();
      }
  }
  private final PauseClickListener pauseClickListener = new PauseClickListener();
  
  // Index of this activity's parent class in the parent class list
  int parentClassIndex = -1;

  /*
   * The index of the shown episode in the playlist
   * This value is saved so the activity can be restored 
   * if it is destroyed by the Android system
   */
  private int currentIndex  = -1;
  
  // Hook to the audio service
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
      // The binder is cast to ServiceBinder and its serviceReference yields the service. When that
      // yields null the method returns before marking the service as bound, so audioServiceBound
      // stays false and audioService stays null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      
      if (audioService == null) {
         return;
      }
      
      audioServiceBound = true;
      
      // Update the progress as soon as we can
      updateProgressUi();
      
      // When the screen already has a playlist, the code decides which object both sides use. The
      // service's own instance is adopted when it is the same playlist. Nothing is changed when
      // the service is preparing, playing or paused on a different playlist. Otherwise the service
      // is handed this playlist as a file player.
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist(); 
        if (servicePlaylist != null && servicePlaylist.getSize() != 0) {
          // Use the service's playlist if it is the same one
          if (playlist.isSamePlaylist(servicePlaylist)) {
             // From here on, reads of the playlist's current index come from the object that the
             // service holds. isCurrentTrack and the goto-current menu item depend on those reads.
             playlist = servicePlaylist;
          }
          else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing 
              || servicePlaylist.playbackState == AudioService.PlaybackState.Playing 
              || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
              // Service is playing something else, don't change anything
          } else  {
              // set the playlist as the playlist of the service
              audioService.setPlaylist(playlist);
              audioService.playerType = Podcast12990.AUDIO_TYPE_FILE;
          }
        } else {
            // initialize the service with the current playlist we got
            audioService.setPlaylist(playlist);
            audioService.playerType = Podcast12990.AUDIO_TYPE_FILE;
        }
        
        // The options menu is rebuilt because the goto-current and download entries depend on a
        // service that is now known.
        supportInvalidateOptionsMenu();

        // Show the paused state if the service is paused on the shown track
        if (audioService != null) {
          // This repeats the Paused handling of AudioServiceReceiver for a screen that connects
          // after the pause broadcast was sent. The time blinks only when the playlist's current
          // track is the shown one and the service's item matches it.
          boolean isCurrentIndex =  playlist.getCurrentIndex() == currentIndex;
          if (isCurrentIndex && audioService.state == AudioService.PlaybackState.Paused) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null && item.isSame(audioService.getCurrentItem())) {
              startBlink();
            }
          }
        }
      } else {
          // --- Playlist == null
          Playlist servicePlaylist = audioService.getPlaylist(); 
          if (servicePlaylist != null && servicePlaylist.getSize() > 0) {
            // Only a file-player playlist is adopted. A service busy with another player type
            // leaves the screen empty.
            int playerType = audioService.getPlayerType();
            if (playerType == Podcast12990.AUDIO_TYPE_FILE) {
                // Take over the service's playlist if it belongs to this activity
                String className = Podcast12990_Episode.this.getClass().getName();
                // The service's playlist is taken over only when this activity created it. That
                // holds when the full class name equals activityClassName or contains
                // activityName. The screen then shows the track the service is on.
                if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
                    playlist = servicePlaylist;
                    // Load the currently playing episode here
                    loadTrack(playlist.getCurrentIndex());
                }
            } 
          }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName component) {
      // called when the connection with the service disconnects unexpectedly
      audioServiceBound = false;
      // audioServiceBinding stays true here, so onStart does not request another bind. The binding
      // is still held, and the platform calls onServiceConnected again if the service comes back.
      audioService = null;
   }
  };

  private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
        // Unlike the audio connection, cacheServiceBound is set even when the reference yields
        // null. In that case the rest of the setup is skipped.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

        cacheServiceBound = true;
        
        if (audioCacheService != null) {
            // make sure that it has the current file set
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast12990_cache.dat");
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentIndex); 
                if (item != null) {
                    updateStatus(item.uri);
                    // restore seek position
                    // unless it is playing
                    if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex)) {
                        restoreSeekProgress(item.uri);
                    }
                }
                // The download, cancel and delete items depend on the cache status, which is
                // readable only from now on.
                updateMenuItems();
            }
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName component) {
        // called when the connection with the service disconnects unexpectedly
        cacheServiceBound = false;
        audioCacheService = null;
     }
    };
  
  /**
   * Holds the visibility that the next blink step applies. The runnable flips it after each step,
   * so successive runs alternate between visible and invisible.
   */
  private boolean blinkVisible;
  // Toggles the visibility of the current time text
  private BlinkController blinkController = new BlinkController(new Runnable() {
      @Override
      public final void run() {
          if (timeCurrentText != null) {
              timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible;
          }
      }
  });
  private TextView statusText;
  private SeekBar seekBar;
  private TextView timeCurrentText;
  private TextView timeTotalText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsLayout;
  private ProgressBar downloadProgress;
  
  /**
   * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists. That
   * is why every use in onPrepareOptionsMenu, updateMenuItems and updateMenuVisibility checks
   * them.
   */
  private MenuItem gotoCurrentTrackItem; 
  private MenuItem downloadItem; 
  private MenuItem cancelDownloadItem; 
  private MenuItem deleteItem; 

  /**
   * When false, onCreateOptionsMenu removes the share item. Nothing in this class sets it to
   * false.
   */
  private boolean showShareOption = true;

  /**
   * STREAM applies only until onStart replaces it with the default mode from the preferences.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  
  private final Handler handler = new Handler(); // Make sure to define the Handler in the UI thread to update the UI with broadcast messages 

  private int toolbarColor;
  /**
   * Replaced in applyColorScheme, either by a colour derived from the toolbar theme or by a swatch
   * colour. It is then applied to the play and pause icons and to the time, status, track and date
   * texts.
   */
  private int toolbarTint = 0xdfffffff;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * The playlist may be the same object that the audio service holds (see onServiceConnected). It
   * stays null when the playlist manager has none, and every helper checks for that.
   */
  private Playlist playlist;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Used to register the three receivers in onStart and unregister them in onStop. As a
    // LocalBroadcastManager it only delivers broadcasts sent inside this process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Podcast12990_activity_title); 
    
    // Get reference to the music controls stub
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // Define layout for here
      controlsStub.setLayoutResource(R.layout.episode_controls);
      // With View.NO_ID the inflated controls keep the ids from their own layout. The lookups of
      // play, pause and buttons below rely on those ids.
      controlsStub.setInflatedId(View.NO_ID);
      
      // Inflation replaces the stub with the episode_controls layout. The stub is used only once,
      // because onCreate runs once per instance.
      View inflated = controlsStub.inflate();
      if (inflated == null) {
         // When inflation yields no view the stub is hidden. The play, pause and buttons lookups
         // below then find nothing, and their listeners are skipped.
         controlsStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
       // The fields are still null on the first pass through onCreate, so these lookups always run
       // here. setPlayPauseVisible uses the same lazy pattern later.
       playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
       playButton.setOnClickListener(playClickListener);
        // A long press on play, pause or the buttons container opens the menu that
        // onCreateContextMenu builds and onContextItemSelected handles.
        registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
     }
    if (pauseButton != null) {
       pauseButton.setOnClickListener(pauseClickListener);
        registerForContextMenu(pauseButton);      
    }
    
    if (buttonsLayout == null) { 
       buttonsLayout = findViewById(R.id.buttons); 
    } 
    
    if (buttonsLayout != null) {
       registerForContextMenu(buttonsLayout);
    }
    
    // Each array entry is a class name relative to the app package. Prefixing it with the package
    // name and comparing the result to the fixed full name finds the entry's position. For
    // example, if the package name is com.mivorio.dev468896.app479696 and the third entry is
    // Podcast12990, foundIndex becomes 2.
    if (parentClassIndex == -1) {
        // find the index of this activity's parent class in the parent class lists
        int[] classesResourceIds = {R.array.activity_000_classes};
        int foundIndex = -1;
        search:
        for (int classesResourceId : classesResourceIds) {
           String[] parentClassNames = getResources().getStringArray(classesResourceId);
           String packagePrefix = getPackageName() + ".";
           for (int i = 0, count = parentClassNames.length; i < count; i++) {
               if ("com.mivorio.dev468896.app479696.Podcast12990".equals(packagePrefix + parentClassNames[i])) {
                   foundIndex = i;
                   // The labelled break leaves both loops at the first match, so when an entry
                   // appears twice the lower index wins.
                   break search;
               }
           }
        }
        // foundIndex stays -1 when no entry matches, and that value is stored as it is.
        parentClassIndex = foundIndex;
    }
    
    // restore activity from saved state
    if (savedInstanceState != null) {
       // onSaveInstanceState always writes this key, and Bundle.getInt returns 0 for a missing
       // key. The restored index is loaded in onStart, which calls loadTrack whenever currentIndex
       // is not -1 and a playlist is present.
       currentIndex = savedInstanceState.getInt("Track"); 
       if (playlist != null && currentIndex != -1) {
           loadTrack(currentIndex);
       }
    }
    
    if (playlist != null && currentIndex == -1) {
        // try to load the track index from the intent
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
          playlist = Podcast12990_PlaylistManager.getCurrentPlaylist(); 
          loadTrack(trackIndex);
        }
    }
    
    // The banner loads into contentAdLayout here, and again when onDelayedAdLoad fires.
    AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // Volume buttons control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Passing -1 makes applyColorScheme derive the tint from the toolbar theme instead of using a
    // swatch colour.
    applyColorScheme(-1);
  }

  @Override
  protected boolean getHandleCustomWindowColor() 
  { 
    return false;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    // Pick up the current playlist
    if (playlist == null) {
        // The manager's playlist is used only while the screen has none. onNewIntent is the one
        // place that replaces an existing playlist.
        playlist = Podcast12990_PlaylistManager.getCurrentPlaylist();
    }
    
    if (playlist != null) {
        // currentIndex survives a stop and restart and is restored from the saved state, so the
        // same track comes back. The intent's TRACK_INDEX is used only while no track has been
        // shown, and a missing extra (-1) leaves the screen empty.
        if (currentIndex != -1) {
            loadTrack(currentIndex);
        } else {
            // try to load the track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
              int trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
              if (trackIndex != -1) {
                  loadTrack(trackIndex);
              }
            }
        }
    }
    
    // Load the default player mode
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      
      // The START action carries the file player type. BIND_AUTO_CREATE creates the service when
      // needed, and the result arrives in audioServiceConnection.onServiceConnected.
      Intent intent = new Intent("com.mivorio.dev468896.app479696.audio.action.START",
              null,
              getApplicationContext(),
              AudioService.class);
      
      intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE", Podcast12990.AUDIO_TYPE_FILE);
          
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;
      
      Intent intent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.START",
              null,
              getApplicationContext(),
              AudioCacheService.class);
          
      // The service is started as well as bound, so it keeps running after onStop unbinds it. A
      // started service runs until it is stopped. The same intent serves both calls.
      startService(intent);
      
      bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
        // set the current file to be used in this activity 
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preload("Podcast12990_cache.dat");
    }
        
    // Each receiver is created and registered only while its field is null. onStop unregisters it
    // and clears the field, so each start registers exactly one instance of each.
    if (audioServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app479696.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
          broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
      }

    if (fileDownloaderReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app479696.FileDownloader.broadcast.DOWNLOADED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.PROGRESS");
        intentFilter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        fileDownloaderReceiver = new FileDownloaderReceiver();
        if (fileDownloaderReceiver != null) {
          broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
      }

    if (audioCacheServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.STATUS_CHANGE");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.LOADED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADING");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.DELETED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev468896.app479696.AudioCache.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
        if (audioCacheServiceReceiver != null) {
          broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
      }
    // This call returns early while the audio service is not connected yet. onServiceConnected
    // repeats it once the service arrives.
    updateProgressUi();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Only the shown index is saved. The playlist itself comes back from the playlist manager in
    // onStart.
    savedInstanceState.putInt("Track", currentIndex);
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onStop() {
    super.onStop();

    // Save current caches and download queue
    AudioCacheService.saveCache(this, audioCacheService);

    if (audioServiceBound) {
      // Unbinding and clearing both flags lets the next onStart bind again. Clearing
      // cacheServiceStarted makes that onStart start the cache service again as well.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
      audioService = null;
    }
    if (cacheServiceBound) {
        unbindService(audioCacheConnection);
        cacheServiceBound = false;
        cacheServiceStarted = false;
        audioCacheService = null;
      }

    // Unregistering here means broadcasts that arrive while the screen is stopped are not handled.
    // onStart registers fresh receivers.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    
    // lose references to UI widgets to avoid unnecessary UI updates
    statusText = null;
    // getSeekBar and setStatusMessage find these views again on demand. A progressUpdater run that
    // is still pending finds no seek bar and no service, and does nothing.
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // These references are kept for onPrepareOptionsMenu, updateMenuItems and
    // updateMenuVisibility, which change visibility without inflating the menu again.
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (!showShareOption) {
       menu.removeItem(R.id.share);  
    } else {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // Share is pinned to the action bar with its own icon whenever the option is enabled.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
       // setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
       setIntent(intent);
       Playlist managerPlaylist = Podcast12990_PlaylistManager.getCurrentPlaylist();
       // The old playlist is kept when the manager has none. A TRACK_INDEX of -1 keeps the track
       // that is already shown.
       if (managerPlaylist != null) {
          playlist = managerPlaylist;
       }
       int trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
       if (trackIndex != -1) {
         loadTrack(trackIndex);
       }
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.stop: {
        // The stop request goes to the service as an intent, and only when the service holds this
        // playlist.
        if (isPlayingPlaylist()) {
            Intent intent = new Intent("com.mivorio.dev468896.app479696.audio.action.STOP",
                null,
                getApplicationContext(),
                AudioService.class);

            startService(intent);
        }
        return true;
      }
      case R.id.rewind: {
        if (isPlayingPlaylist()) {
            // restart from the beginning of the song
            audioService.seekTo(0);
            if (audioCacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getCurrentItem();
                if (currentItem != null) {
                    audioCacheService.setProgress(currentItem.uri, 0);
                }
            }
            if (getSeekBar() != null && isPlayingCurrent()) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
        return true;
      }
      case R.id.cancel_download: {
        // Cancelling needs a bound cache service. Unlike delete and download, this item has no
        // intent fallback.
        if (audioCacheService != null) {
           audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }
      case R.id.delete: {
        if (audioCacheService != null) {
           // Without a bound service, the delete request goes as a DELETE intent that names the
           // file in FROM_URI. startService creates the service first if it is not running.
           audioCacheService.deleteFile(getCurrentFile());
        } else {
             Intent deleteIntent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
             deleteIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", getCurrentFile());
             startService(deleteIntent);
        }
        return true;
      }
      case R.id.download: {
        if (audioCacheService != null) {
           // The fallback intent carries AUTOPLAY false, so the file is only stored in the cache
           // and is not played when the download finishes.
           audioCacheService.download(getCurrentFile(), false);
        } else {
             Intent downloadIntent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
             downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", getCurrentFile());
             downloadIntent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", false);
             startService(downloadIntent);
        }
        return true;
      }
      case R.id.goto_current_track: {
          String errorMsg = null;
          // The screen jumps to the playlist's current track. A toast explains why when the
          // playlist has no current track or there is no playlist at all.
          if (playlist != null) {
             int currentTrackIndex = playlist.getCurrentIndex();
             if (currentTrackIndex != -1) {
                 loadTrack(currentTrackIndex);
                 return true;
             } else {
                 errorMsg = getString(R.string.no_current_track);
             }
          } else {
                 errorMsg = getString(R.string.error_no_playlist);
          }
          Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.share: {

        // The share text is the title followed by the available parts in parentheses and then the
        // URI. For example, title "Ep 5", artist "A", no album and a date that parses give "Ep 5
        // (A, <formatted date>) <uri>". With only an album, "Ep 5 (Album) <uri>".
        String message = "";
        String shareText = getTitle().toString();
        if (playlist != null) {
           AudioItem currentItem = playlist.getItem(currentIndex);
           if (currentItem != null) {
               String text = currentItem.title;
               String artist = currentItem.artist;
               String album = currentItem.album;
               String date = currentItem.date;
               boolean hasArtist = artist != null && artist.length() > 0;
               boolean hasAlbum = album != null && album.length() > 0;
               boolean hasDate = date != null && date.length() > 0;
               if (hasArtist || hasAlbum || hasDate) {
                   text += " (";
                   if (hasArtist) {
                       text += artist;
                       if (hasAlbum) {
                          text += ", " + album;  
                       }
                       if (hasDate) {
                           // The date is added only when DateParser can parse it, formatted as an
                           // abbreviated date. An unparsable date is left out of the text.
                           Date parsedDate = DateParser.parse(date);
                           if (parsedDate != null) {
                              text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                       }
                   } else if (hasAlbum) {
                       text += album;
                       if (hasDate) {
                           Date parsedDate = DateParser.parse(date);
                           if (parsedDate != null) {
                                text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                       }
                   } else if (hasDate) {
                       Date parsedDate = DateParser.parse(date);
                       if (parsedDate != null) {
                           text += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                       }
                   }
                   text += ")";
               }
               
               message = text + " " + currentItem.uri;
           }
           // Once a playlist exists, the title fallback is no longer used. The message replaces it
           // even when no item is found, and in that case the message is empty.
           shareText = message;
        }
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The text is wrapped in the listening_to format string and handed to any app that accepts
        // plain text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        startActivity(sendIntent);
        return true;
      }
      case R.id.preferences: {
          Intent intent = new Intent(this, PodcastPreferences.class);
          startActivity(intent);
          return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    
    // Go to current track is shown only when the service holds this playlist, the playlist has a
    // current track and that track is not the one on screen.
    if (gotoCurrentTrackItem != null) {
        if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            gotoCurrentTrackItem.setVisible(samePlaylist && trackIndex != -1 && trackIndex != currentIndex);
        }
        else {
            gotoCurrentTrackItem.setVisible(false);
        }
    }

    // Download is shown for a remote file that is not cached and is not queued, downloading,
    // downloaded or playing. Cancel is shown for a remote file that is not cached while it is
    // queued or downloading. Delete is shown for a remote file that is cached. All three are
    // hidden while the cache service or the playlist is missing.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String filePath = getCurrentFile();
      AudioItem currentTrack = playlist.getItem(currentIndex);
      boolean isCachable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(filePath);
      if (downloadItem != null) {
         downloadItem.setVisible(isCachable && isDownloadable(filePath));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isCachable && isQueuedOrDownloading(filePath));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && audioCacheService.isCached(getCurrentFile()));
      }
    } else {
        if (downloadItem != null) {
           downloadItem.setVisible(false);
        }
        if (cancelDownloadItem != null) {
           cancelDownloadItem.setVisible(false);
        }
        if (deleteItem != null) {
        deleteItem.setVisible(false);
        }
    }
    
    // This pass also runs after each supportInvalidateOptionsMenu call made by updateMenuItems and
    // updateMenuVisibility. It recomputes their rules from the current service state.
    return super.onPrepareOptionsMenu(menu); 
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu != null) {
      // Set the title of the dialog window
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      
      // This method may be called multiple times
      // so we need to check if the items are already there
      
      if (audioCacheService != null && playlist != null) {
          AudioItem currentTrack = playlist.getItem(currentIndex); 
          // Remote files that are not cached get the download, cancel and stream actions. Local
          // files and cached files fall through to the play, pause and stop actions.
          boolean isCachable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(getCurrentFile());
          
          if (isCachable) {
              // Download and play and plain download are offered only while a new download can
              // start, that is, when the status is not queued, downloading, downloaded or playing.
              if (downloadEnabled && isDownloadable(getCurrentFile())) {
                  addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                  addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                
                String filePath = getCurrentFile();
                
                // Streaming is blocked while the file is streaming, downloading, already
                // downloaded, playing or paused. A file that is queued or cancelled can still be
                // streamed.
                boolean canStream = false;
                if (audioCacheService != null) {
                  CacheState cacheState = audioCacheService.getStatus(filePath);
                  // Do not allow to stream if it is already streaming, downloading or playing
                  canStream = !(cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED
                        || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED);
                }
                
                if (canStream) {
                    addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                  }
                
                // isPlayingCurrent is true only when audioService is set, so the isPlaying and
                // isPaused calls that follow always have a service to ask.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                   }
                if (isPlayingCurrent()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
          } else {
            if (audioService == null) {
                // With audioService null, isPlayingCurrent is false, so this branch always adds
                // Play.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                } else { 
                   addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is hidden only while the shown track is actively playing. A paused or
                // stopped shown track can be started again.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    // do not allow to play
                } else {
                   addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                 addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent()) {
                 if (audioService.isPlaying() || audioService.isPaused()) {
                     addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                 }
                }
            }
          }
          // Add standard actions that we can perform from this context menu
          if (seekBar != null && seekBar.getProgress() > 0) {
              addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
          }
          if (audioCacheService.isCached(getCurrentFile())) {
             addMenuItemIfAbsent(menu, Podcast12990.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
          }
      }
    }
  }

  /**
   * Receives STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts from the audio
   * service and keeps the controls of the shown track in step with it. A broadcast about another
   * track resets the controls instead of updating them.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
      String action = intent.getAction();
      if ("com.mivorio.dev468896.app479696.broadcast.STATE_CHANGED".equals(action)) {
          // Change the play/stop state
          String stateName = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.STATE");
          int playerType = intent.getIntExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE", 0);
          AudioItem item = intent.getParcelableExtra("com.mivorio.dev468896.app479696.extra.CURRENT_ITEM");
          // Process the change only if it is the same player type and the same track
          // Otherwise reset the interface into the initial state
          if (playerType == Podcast12990.AUDIO_TYPE_FILE && playlist != null && item != null &&
                playlist.getCurrentIndex() == currentIndex && item.isSame(playlist.getCurrentItem())) {
              // Enum.valueOf throws when the state name is missing or does not name a
              // PlaybackState.
              AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
              // Hide the play button and show the pause button
              setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
              
              if (playbackState == AudioService.PlaybackState.Playing) {
                  updateProgressUi();
                  stopBlink();
                  // The cache status is shown when the cache knows the file, for example
                  // DOWNLOADED. PLAYING is shown only when the status is NONE.
                  setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
              } else if (playbackState == AudioService.PlaybackState.Paused) {
                   startBlink();
                   setStatusState(CacheState.PAUSED);
              } else if (playbackState == AudioService.PlaybackState.Stopped) {
                   // A stopped track goes back to 0:00 on the seek bar and in the time text. The
                   // status falls back to STOPPED, which setStatusState shows as empty text.
                   resetProgress();
                   stopBlink();
                   setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
              } else if (playbackState == AudioService.PlaybackState.Preparing) {
                   stopBlink();

                   if (playlist != null) {
                     // Buffering...
                     AudioItem shownItem = playlist.getItem(currentIndex);
                     if (shownItem != null && shownItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isCached(shownItem.uri)) {
                           // the file is streamed, not played from the cache
                           setStatusMessage(getString(R.string.buffering));
                        }
                     }
                   }
              }
              if (playbackState == AudioService.PlaybackState.Playing) {
                  // The goto-current item can only change while playing, because the shown track
                  // has just become the service's track.
                  updateMenuVisibility();
              }
          } else {
                resetProgress();
                setPlayPauseVisible(false);
                stopBlink();
          }
      } else if ("com.mivorio.dev468896.app479696.broadcast.POSITION_CHANGED".equals(action)) {
          // Only follow the position of the file that is shown here
          String fileName = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILE");
          int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app479696.extra.SEEK_POSITION", 0);
          // isCurrentFile rejects null and empty names, so a position for another file, or a
          // screen with no track, never moves this seek bar.
          if (isCurrentFile(fileName)) {
            if (getSeekBar() != null) {
               seekBar.setProgress(seekPosition);
               setCurrentTime(
                  FormatUtils.formatTime(seekPosition)
              );
            }
            if (audioCacheService != null) {
                // Every position broadcast is stored in the cache. restoreSeekProgress and the
                // next playItem call therefore resume from the last reported position.
                audioCacheService.setProgress(fileName, seekPosition);
            }
           }
      } else if ("com.mivorio.dev468896.app479696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // the now playing text is not shown here
      } else if ("com.mivorio.dev468896.app479696.broadcast.TRACK_CHANGED".equals(action)) {
          // Show the track that the service switched to
          int trackIndex = intent.getIntExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", -1);
          // The track is reloaded only when the service moved to a different index of this
          // screen's playlist. A TRACK_CHANGED broadcast without an index passes -1, and loadTrack
          // ignores it because the playlist has no item there.
          if (trackIndex != currentIndex && isPlayingPlaylist() && audioService.getPlayerType() == Podcast12990.AUDIO_TYPE_FILE) {
              loadTrack(trackIndex);
          }
      } else if ("com.mivorio.dev468896.app479696.broadcast.ERROR".equals(action)) {
          // The error label is shown only while the audio service is connected. The broadcast
          // carries no file name, so it is not matched against the shown track.
          if (audioService != null) {
              setStatusState(CacheState.ERROR);
          }
      }
    }
  }

  /**
   * Shows the progress, cancellation and errors of file downloads for the shown file only.
   * Broadcasts for any other URI are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
        
      @Override
      public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.PROGRESS".equals(action)) {
          // display the progress of the downloaded file
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              long progressBytes = intent.getLongExtra("com.mivorio.dev468896.app479696.extra.PROGRESS_BYTES", 0);
              long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app479696.extra.TOTAL_BYTES", 0);
              // A positive total gives an "x of y" message and a determinate progress bar. A total
              // of 0 or less shows only the bytes received so far.
              if (totalBytes > 0) {
                 String progressMessage = FormatUtils.formatProgress(context, progressBytes, totalBytes, 
                         context.getString(R.string.downloading_x_of_y_bytesize));
                 setStatusMessage(progressMessage);
                 int progress = FormatUtils.scaleBytes(progressBytes);
                 // Both sizes go through the same scaleBytes, so the bar's maximum and its
                 // progress are in one unit and fit the int range of ProgressBar.
                 int total = FormatUtils.scaleBytes(totalBytes);
                 if (downloadProgress == null) {
                     downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                 }
                 if (downloadProgress != null) {
                      downloadProgress.setMax(total);
                      downloadProgress.setProgress(progress);
                      // The bar disappears once the scaled progress is no longer below the scaled
                      // total, that is, when the download is complete.
                      downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                }
              } else {
                  String progressMessage = FormatUtils.formatSize(context, progressBytes, 
                         context.getString(R.string.downloading_x_bytesize));
                  setStatusMessage(progressMessage);
              }
              // The cancel and download items are re-evaluated on each progress step, because the
              // file's cache status may have changed.
              updateMenuItems();
          }
        } else if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.CANCELLED".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              setStatusState(CacheState.CANCELLED);
              hideDownloadProgress();
              updateMenuItems();
          }
        } else if ("com.mivorio.dev468896.app479696.FileDownloader.broadcast.ERROR".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.ERROR_MESSAGE");
              // A service message is shown in the error_message format. Without one, the generic
              // ERROR label is shown.
              if (errorMessage != null && errorMessage.length() > 0) {
                   setStatusMessage(context.getString(R.string.error_message, errorMessage));
              } else {
                  setStatusState(CacheState.ERROR);
              }
              hideDownloadProgress();
              updateMenuItems();
          }
        }
      }
    }

  /**
   * Receives the cache service's broadcasts and updates the status text, the download progress bar
   * and the download menu items. Apart from LOADED, each branch acts only when the broadcast names
   * the shown file.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
      @Override
      public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.LOADED".equals(action)) {
            // make sure that it is the cache that we are using
            String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILENAME");
            // Only loads of the two cache files that this screen sets in onServiceConnected and
            // onStart refresh the menu.
            if (filename != null
             && (filename.equals("audio_cache.dat")
                     || filename.equals("Podcast12990_cache.dat"))) {
                updateMenuItems();
            }
        } else if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADING".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              // A download that has just started only changes which menu items apply. The progress
              // itself arrives through FileDownloaderReceiver.
              updateMenuItems();
          }
        } else if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev468896.app479696.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              hideDownloadProgress();
              updateMenuItems();
              // A finished or already cached download stores the service's current position
              // together with the DOWNLOADED status when the service plays this episode. This keeps
              // a position that is playing from being lost. Otherwise only the status is stored.
              setStatusState(CacheState.DOWNLOADED);
              if (audioCacheService != null && playlist != null) {
                  int progress = -1;
                  // isPlayingCurrent guarantees that audioService is set before getCurrentPosition
                  // is called. Otherwise the progress stays -1 and only the status is stored.
                  if (isPlayingCurrent()) progress = audioService.getCurrentPosition();
                  if (progress != -1) {
                     audioCacheService.setProgressWithStatus(fromUri, progress, CacheState.DOWNLOADED);
                  } else {
                     audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                  }
              }
          }
        } else if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.DELETED".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              // The deleted message replaces the status for 4500 ms. The posted runnable then
              // restores the normal status and refreshes the menu.
              setStatusMessage(context.getString(R.string.status_deleted));
              
              // restore the regular status after a delay
              if (handler != null) {
                  // The handler runs the runnable on the thread it was created on, so the delayed
                  // status update runs where the views can be touched.
                  handler.postDelayed(new Runnable() {
                      @Override
                      public final void run() {
                          // Live playback wins over the stored cache status: playing first, then
                          // paused, then whatever the cache service reports for the file.
                          if (audioService != null) {
                              if (audioService.isPlaying()) {
                                  setStatusState(CacheState.PLAYING);
                              } else if (audioService.isPaused()) {
                                  setStatusState(CacheState.PAUSED);
                              } else if (audioCacheService != null) {
                                  setStatusState(audioCacheService.getStatus(getCurrentFile()));
                              }
                          } else if (audioCacheService != null) {
                              setStatusState(audioCacheService.getStatus(getCurrentFile()));
                          }
                          updateMenuItems();
                      }
                  }, 4500);
              }
              // The toast confirms the deletion even when the status text is not visible.
              Toast.makeText(Podcast12990_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        } else if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.CANCELLED".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              // A cancelled cache download shows the CANCELLED label and brings back the menu
              // actions that the download had hidden.
              setStatusState(CacheState.CANCELLED);
              updateMenuItems();
          }
        } else if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.ERROR".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
              String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.ERROR_MESSAGE");
              if (errorMessage != null && errorMessage.length() > 0) {
                   setStatusMessage(context.getString(R.string.error_message, errorMessage));
              } else {
                  setStatusState(CacheState.ERROR);
              }
              updateMenuItems();
          }
        } else if ("com.mivorio.dev468896.app479696.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
          String fileName = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.FILE");
          if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
              String stateName = intent.getStringExtra("com.mivorio.dev468896.app479696.extra.STATUS");
              if (stateName != null) {
                  // Enum.valueOf throws when the status name does not name a CacheState. A missing
                  // name is skipped by the null check above.
                  CacheState status = CacheState.valueOf(stateName);
                  setStatusState(status);
                  updateMenuItems();
              }
          }
        }
      }
    }

  /*
   * Add the context menu item, if it is not already there
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int textResourceId) {
      // A lookup by id decides whether to add the item. New items go into no group with no
      // ordering, so they appear in the order they are added.
      MenuItem item = menu.findItem(menuId); 
      if (item == null) {
         menu.add(Menu.NONE, menuId, Menu.NONE, textResourceId);
      }
  }
  
  /**
   * Shows free text such as buffering, progress or error messages. setStatusState shows a
   * CacheState label instead.
   */
  private void setStatusMessage(String message) {
         if (statusText == null) {
             statusText = (TextView) findViewById(R.id.status_text);
         }
         if (statusText != null) {
             statusText.setText(message);
         }
  }

  /**
   * The status text view is found on demand here, because onStop clears the field.
   */
  private void setStatusState(CacheState state) {
      if (statusText == null) {
          statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) {
          // Hide the text when the file is stopped or ready
          String message = state == CacheState.STOPPED
                  || state == CacheState.READY 
                         ? "" : state.getLabel(this);
          // STOPPED and READY show empty text. Every other state shows its label.
          statusText.setText(message);
      }
  }

  /*
   * Shows the total duration of the current track
   */
  private void setTotalTime(String total) {
     // The total-time view is found once and then reused, so repeated calls only replace its text.
     if (timeTotalText == null) {
       timeTotalText = (TextView) findViewById(R.id.time_total);
     }
     if (timeTotalText != null) {
       timeTotalText.setText(total);
     }
  }

  /*
   * Shows the current time of the track
   */
  private void setCurrentTime(String time) {
      if (timeCurrentText == null) {
          timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
  }

  /**
   * The seek bar is found again after onStop clears it. Callers use the returned check, then read
   * the field directly.
   */
  private SeekBar getSeekBar() {
      if (seekBar == null) {
           seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      return seekBar;
  }
 
  private void updateProgressUi() {
        // The seek bar is looked up on every call. Without a connected service nothing is updated,
        // and the listener and button state below are not set either.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
           return;
        }

        // The live position applies only when the service holds this playlist and is on the shown
        // index, and also reports itself prepared below.
        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
            && audioService.trackIndex == currentIndex;
        if (audioService.isPrepared() && isCurrent) { 
           int duration = audioService.getDuration();
           seekBar.setMax(duration);
           int currentProgress = audioService.getCurrentPosition();
           String timeText;
           // A position of zero or less is shown as 0:00 rather than as formatted time.
           if (currentProgress > 0) {
             seekBar.setProgress(currentProgress);
             timeText = FormatUtils.formatTime(currentProgress);
           } else {
               seekBar.setProgress(0);
               timeText = "0:00";
           }
           setCurrentTime(timeText);
           if (duration > 0) {
              timeText = FormatUtils.formatTime(duration);
           } else {
              timeText = "0:00";
           }
           setTotalTime(timeText);

           // Keep updating the progress while playing
           if (audioService.isPlaying()) {
               // This is the first scheduling of progressUpdater. It then reschedules itself every
               // second while playback continues.
               seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
           }
         } else {
              // When the service is not on the shown track, the seek bar shows the position saved
              // for this file in the cache. Without a cache service or an item it shows 0.
              String timeText;
              AudioItem item = null;
              if (playlist != null) {
                 item = playlist.getItem(currentIndex);
              }

              // Restore the seek bar from the cache
              if (audioCacheService != null && item != null) {
                  int savedProgress = audioCacheService.getProgress(item.uri);
                  if (savedProgress > 0) {
                     seekBar.setProgress(savedProgress);
                     timeText = FormatUtils.formatTime(savedProgress);
                  } else {
                      seekBar.setProgress(0);
                      timeText = "0:00";
                  }
                  setCurrentTime(timeText);
              } else {
                  seekBar.setProgress(0);
              }
        }
              
        // A new listener replaces the previous one on each call, so at most one is ever attached.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {

           }

           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {

           }

           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act here. The setProgress calls from broadcasts, the
                // updater and the restore code report fromUser as false, so they do not loop back
                // into seekTo.
                if (fromUser && audioService != null) {
                   // skip to the new position                 
                   boolean isCurrentIndex = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
                       && audioService.trackIndex == currentIndex;
                   // Seeking the service only when it is on the shown track keeps a drag on
                   // another episode's screen from moving the track that is playing.
                   if (isCurrentIndex) {
                     audioService.seekTo(progress);
                    }
                   setCurrentTime(
                        FormatUtils.formatTime(progress)
                   );
                   if (audioCacheService != null) {
                      // The dragged position is stored for the shown file even when nothing plays.
                      // The next playItem call sends it as SEEK_TO, through getSeekPosition.
                      audioCacheService.setProgress(getCurrentFile(), progress);
                   }
                 }
           }
        });
        
        // The pause button is shown only when the service is playing the shown track.
        boolean isPlaying = audioService.isPlaying() && isCurrent;
        setPlayPauseVisible(isPlaying);
   }

  /*
   * Shows either the pause button (while playing) or the play button
   */
  private void setPlayPauseVisible(boolean playing) {
      if (playButton == null) {
          playButton = (ImageButton) findViewById(R.id.play);
      }
      if (pauseButton == null) {
          pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (buttonsLayout == null) {
          buttonsLayout = findViewById(R.id.buttons);
      }
      if (buttonsLayout != null) {
          // A tap anywhere on the buttons container does what the visible button does: it pauses
          // while playing and plays otherwise.
          buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }
      if (playButton != null) {
          playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
          pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
      }
  }

  /*
   * Play the current track
   */
  private void playItem(PlayMode playMode) {
    // Nothing happens without a playlist or with an index outside it.
    if (playlist != null && playlist.isValidIndex(currentIndex)) {
        Intent intent;
        if (audioService != null) {
          // Set the playlist as current
          audioService.setPlaylist(playlist);
          audioService.playerType = Podcast12990.AUDIO_TYPE_FILE;
          audioService.setPlayRequested(true); 
        }
        
        AudioItem item = playlist.getItem(currentIndex);
        if (item != null) {
                
              // Local files and assets always play directly, starting from the seek bar position.
              if (item.isLocalFile() || item.isAsset())
              {
                  intent = new Intent("com.mivorio.dev468896.app479696.audio.action.PLAY",
                          null,
                          getApplicationContext(),
                          AudioService.class);

                  intent.putExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", currentIndex);
                  intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE", Podcast12990.AUDIO_TYPE_FILE);
                  // The seek bar position becomes the start position. For example, a position of
                  // 120000 restored from the cache is sent as SEEK_TO 120000 and also stored back
                  // into the cache.
                  int seekTo = getSeekPosition();
                  intent.putExtra("com.mivorio.dev468896.app479696.extra.SEEK_TO", seekTo);
                  if (audioCacheService != null) {
                      // Save current progress too
                      audioCacheService.setProgress(item.uri, seekTo);
                  }
                  setStatusState(CacheState.PLAYING);
                  startAudioService(intent);
              } else if (item.isExternalLink())
              {
                  // nothing to play here
              } else if (item.isRemote())
              {
                   if (audioCacheService != null) {
                       // A cached remote file plays from the cache. The status shows STREAMING
                       // only when the service is already on this URI and reports that it is
                       // streaming.
                       if (audioCacheService.isCached(item.uri)) {
                           intent = new Intent("com.mivorio.dev468896.app479696.audio.action.PLAY",
                                     null,
                                     getApplicationContext(),
                                     AudioService.class);
                          intent.putExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", currentIndex);
                          intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE", Podcast12990.AUDIO_TYPE_FILE);
                          int seekTo = getSeekPosition();
                          intent.putExtra("com.mivorio.dev468896.app479696.extra.SEEK_TO", seekTo);
                          
                          // Save current progress too
                          audioCacheService.setProgress(item.uri, seekTo);
                          // Immediately update the status
                         setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                  && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                          
                          startAudioService(intent);
                          return;
                       }
                       else if (playMode == PlayMode.STREAM) {
                           intent = new Intent("com.mivorio.dev468896.app479696.audio.action.PLAY",
                                     null,
                                     getApplicationContext(),
                                     AudioService.class);
                          intent.putExtra("com.mivorio.dev468896.app479696.extra.TRACK_INDEX", currentIndex);
                          intent.putExtra("com.mivorio.dev468896.app479696.extra.PLAYER_TYPE", Podcast12990.AUDIO_TYPE_FILE);
                          int seekTo = getSeekPosition();
                          intent.putExtra("com.mivorio.dev468896.app479696.extra.SEEK_TO", seekTo);

                          // Save current progress too
                          audioCacheService.setProgress(item.uri, seekTo);
                          // Immediately update the status
                          setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                  && audioService.isPlayingCached() ? CacheState.PLAYING : CacheState.STREAMING);
                          startAudioService(intent);
                          return;
                       } 
                       else if (isDownloadable(item.uri)) {
                           // Download the file to the cache and play it when it is complete
                           String filePath = item.uri;
                           if (filePath != null && filePath.length() > 0) {
                              // Downloading needs external storage. Without it only a toast
                              // appears and the saved position is left alone.
                              if (StorageUtils.isExternalStorageAvailable())
                              {
                                  audioCacheService.setProgress(item.uri, getSeekPosition());
                                  // The pending intent plays this index of this playlist once the
                                  // download completes. A false result from downloadWithAutoplay
                                  // means the download did not start and is reported with a toast.
                                  PendingIntent playIntent = Podcast12990.getPlayPendingIntent(this, playlist,
                                          currentIndex, item.title, RequestCodes.next());
                                  if (!audioCacheService.downloadWithAutoplay(filePath, false, true, playIntent)) {
                                     Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                  }
                              }
                              else
                              {
                                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                              }
                           }
                       }
                 
                 } else {
                     // report an error because the cache is not available
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                 }
              }
        }
    }
  }

  /**
   * Returns 0 when there is no seek bar, so playback then starts at the beginning.
   */
  private int getSeekPosition() {
     if (getSeekBar() != null) {
         return seekBar.getProgress();
     }
     return 0;
  }

  /*
   * Pause the current playback
   */
  private void pausePlayback() {
    // A pause applies only when the service is on the shown track of this playlist. Otherwise the
    // request is dropped.
    boolean isShownTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
        && audioService.trackIndex == currentIndex;
    if (!isShownTrack) return;
    
    if (audioCacheService != null) {
        // The cache status is set to PAUSED before the PAUSE intent is sent, so the stored status
        // is already PAUSED when the service reports its new state.
        audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
    }
    
    startService(new Intent("com.mivorio.dev468896.app479696.audio.action.PAUSE",
        null,
        getApplicationContext(),
        AudioService.class));
 }

  /**
   * Colours the play and pause icons and the time, status, track and date texts with one tint. The
   * views are looked up afresh on each call.
   */
  private void applyColorScheme(int schemeColor) {
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        
        // -1 means no swatch colour is known. The tint is then derived from the toolbar theme
        // attribute.
        if (schemeColor == -1) {
           // derive the tint from the toolbar theme
           int toolbarThemeResId = ScreenUtils.getAttributeResource(this, R.attr.toolbar_theme);
           // When the theme attribute resolves to 0, the previous tint is kept. On the first call
           // that is the field's initial value.
           if (toolbarThemeResId != 0) {
               int themeColor = ScreenUtils.getThemeColor(this, toolbarThemeResId);
               toolbarTint = ScreenUtils.getTintColor(themeColor);
           }
        } else {
          toolbarTint = schemeColor;
        }
        
        // SRC_IN replaces the icon's colour with the tint while keeping the icon's shape and
        // transparency.
        if (playIcon != null)    playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        if (pauseIcon != null)   pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        if (currentTimeText != null) currentTimeText.setTextColor(toolbarTint);
        if (statusTextView != null) statusTextView.setTextColor(toolbarTint);
        if (totalTimeText != null) totalTimeText.setTextColor(toolbarTint);
        if (trackText != null)   trackText.setTextColor(toolbarTint);
        if (dateText != null)    dateText.setTextColor(toolbarTint);
   }
  
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
      
      // A swatch of -1 leaves the backgrounds unchanged. The text colours are still applied below.
      if (toolbarSwatchColor != -1) {
          this.toolbarColor = toolbarSwatchColor;
          
            // The controls and the header take the toolbar swatch as their background, but only
            // when a LinearLayout with that id exists in the layout.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
              layout = (LinearLayout)findViewById(R.id.episode_header);
              if (layout != null) {
                  layout.setBackgroundColor(toolbarColor);
              }
      }
      // When textSwatchColor is -1, applyColorScheme derives the tint from the theme instead.
      applyColorScheme(textSwatchColor);
  }

  private void startBlink() {
      if (this.blinkController != null) {
          // Starts the controller that repeatedly runs the visibility toggle on the current time.
          blinkController.start();
        }
  } 

  private void stopBlink() {
      // The time is forced visible after stopping, because the last blink step may have hidden it.
      // Without the time view the controller is not stopped here.
      if (blinkController != null && timeCurrentText != null) {
          blinkController.stop();
          timeCurrentText.setVisibility(View.VISIBLE);
        }
  } 
      
  /**
   * Go to current track is shown when the service holds this playlist, a track is on screen and
   * that track is not the playlist's current one. The menu is invalidated only when the visibility
   * actually changes.
   */
  private void updateMenuVisibility() { 
       if (gotoCurrentTrackItem != null) {
           boolean wasVisible = gotoCurrentTrackItem.isVisible(); 
           boolean canShow = audioService != null && currentIndex != -1 
               && isPlayingPlaylist()
               && !isCurrentTrack();
           if (wasVisible != canShow) {
               gotoCurrentTrackItem.setVisible(canShow);
               supportInvalidateOptionsMenu();
           }
       }
  }

  private void updateStatus(String filePath) {
     if (audioCacheService != null) {
        // The status is shown only while the cache service is connected. Otherwise the previous
        // text stays.
        setStatusState(audioCacheService.getStatus(filePath));
     }
  }
  
  private void restoreSeekProgress(String filePath) {
      if (audioCacheService != null) {
          // Only a position above 0 is restored, so a file with no saved position keeps the seek
          // bar where it was.
          int savedProgress = audioCacheService.getProgress(filePath);
          if (savedProgress > 0 && getSeekBar() != null) {
           seekBar.setProgress(savedProgress);
           setCurrentTime(FormatUtils.formatTime(savedProgress));
          }
       }
  }

  private void hideDownloadProgress() {
      if (downloadProgress == null) {
          downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      }
      // The bar is found once on demand and hidden whenever a download finishes, fails or is
      // cancelled.
      if (downloadProgress != null) {
           downloadProgress.setVisibility(View.GONE);
      }
  }

  /*
   * Returns an empty string if there is no current track
   */
  private String getCurrentFile() { 
     // Callers compare the result with the URIs in broadcasts, and every comparison requires a
     // non-empty name. A screen with no track therefore never matches a broadcast.
     String filePath = "";
     
     if (playlist != null) {
        AudioItem item = playlist.getItem(currentIndex);
        if (item != null) {
           filePath = item.uri; 
        }
     }
        
     return filePath;
  }

  private boolean isCurrentFile(String filePath) {
      // An empty or null path never matches, even when no track is shown.
      return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile());
  }

  /*
   * Returns true if the service is on the shown track of this playlist
   */
  private boolean isPlayingCurrent() {
     return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
        && audioService.trackIndex == currentIndex;
  }

  /*
   * Returns true if the service has this playlist
   */
  private boolean isPlayingPlaylist() {
     return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /*
   * Returns true if the shown track is the playlist's current track
   */
  private boolean isCurrentTrack() {
     // Unlike the two checks above, this one does not look at the service. It only compares the
     // playlist's current track with the shown one.
     return playlist != null && playlist.getCurrentIndex() == currentIndex;
  }

  /**
   * Applies the same download, cancel and delete rules as onPrepareOptionsMenu to the stored
   * items, and invalidates the menu only when at least one visibility changed. This avoids
   * rebuilding the menu on every progress broadcast.
   */
  private void updateMenuItems() {
    if (audioCacheService != null && playlist != null) {
      String filePath = getCurrentFile();
      AudioItem currentTrack = playlist.getItem(currentIndex); 
      boolean isCachable = currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(filePath);
      boolean visibilityChanged = false;

      if (downloadItem != null) {
         boolean wasVisible = downloadItem.isVisible(); 
         boolean canShow = isCachable && isDownloadable(filePath);
         if (wasVisible != canShow) {
          downloadItem.setVisible(canShow);
          visibilityChanged = true;
        }
      }
        
      if (cancelDownloadItem != null) {
         boolean wasVisible = cancelDownloadItem.isVisible(); 
         // Here cancel is shown only for DOWNLOADING. onPrepareOptionsMenu, which runs after the
         // invalidation, also shows it for QUEUED.
         boolean canShow = isCachable && isDownloading(filePath);
         if (wasVisible != canShow) {
            cancelDownloadItem.setVisible(canShow);
            visibilityChanged = true;
        }
      }
      if (deleteItem != null) {
          boolean wasVisible = deleteItem.isVisible(); 
          boolean canShow = currentTrack != null && currentTrack.isRemote() && audioCacheService.isCached(getCurrentFile());
          if (wasVisible != canShow) {
            deleteItem.setVisible(canShow);
            visibilityChanged = true;
          }
      }

      if (visibilityChanged) {
          supportInvalidateOptionsMenu();
       }
    } else {
        boolean visibilityChanged = false;
        // Without the cache service none of the download actions can be offered
        if (downloadItem != null && downloadItem.isVisible()) {
           downloadItem.setVisible(false);
           visibilityChanged = true;
        }
        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
           visibilityChanged = true;
         }
        if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
           visibilityChanged = true;
         }
        if (visibilityChanged) {
           supportInvalidateOptionsMenu();
         }
    }
  }

  /*
   * Shows the current state of the audio service
   */
  private void updatePlaybackState() {
      // Applies the service's current playback state without the track matching that
      // AudioServiceReceiver uses. loadTrack calls it, so a newly shown track reflects what the
      // service is doing.
      if (audioService != null) {
          setPlayPauseVisible(audioService.isPlaying());
          AudioService.PlaybackState playbackState = audioService.getPlaybackState();
          if (playbackState == AudioService.PlaybackState.Playing) {
              updateProgressUi();
              stopBlink();
              setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
              startBlink();
              setStatusState(CacheState.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
              resetProgress();
              stopBlink();
              setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
              stopBlink();
              if (playlist != null) {
                  AudioItem item = playlist.getItem(currentIndex);
                  // Buffering is shown only for a remote file that is not cached, because only
                  // such a file has to be fetched before playing.
                  if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                      setStatusMessage(getString(R.string.buffering));
                  }
              }
          }
      }
  }

  /*
   * Restore the default state of the UI
   */
  private void resetProgress() {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            // Only the seek bar and the current time are reset. The total time and the status text
            // stay as they are.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
  }

  /**
   * Lookup the activity heading. This heading will be used in analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast12990_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
        // A fixed category label that is reported alongside the activity title.
        return "Podcast Episode";
      }
  
  // Start the player service  
  private void startAudioService(Intent intent)
  {
      // The service is started first, so it receives the PLAY action. It is bound only once, with
      // the same intent, and onServiceConnected then refreshes the controls. An existing binding
      // just refreshes the progress.
      startService(intent);
      
      // Bind to the service if it isn't bound yet, otherwise just update the UI
      if (!audioServiceBound) {
          audioServiceBinding = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
          updateProgressUi();
      }
  }

  /**
   * Check if the file can be downloaded
   */
  private boolean isDownloadable(String filePath) {
      // Without a cache service, no download can be requested.
      if (audioCacheService == null) {
          // do not allow to download - we cannot write to the cache
          return false;
      }
      // Check the current state
      CacheState status = audioCacheService.getStatus(filePath);
      // A file can be downloaded unless it is queued, downloading, downloaded or playing. For
      // example, CANCELLED and ERROR both return true, so a failed or cancelled download can be
      // retried.
      if (status == CacheState.QUEUED 
             || status == CacheState.DOWNLOADING 
              || status == CacheState.DOWNLOADED
              || status == CacheState.PLAYING) {
          return false;
      }

      return true;
  } 

  /**
   * Check if the download is in progress
   */
  private boolean isDownloading(String filePath) {
      if (audioCacheService == null) {
          return false;
      }
      // Check the current state
      CacheState status = audioCacheService.getStatus(filePath);
      // Only an active download counts here. A queued file returns false.
      if (status == CacheState.DOWNLOADING) {
          return true;
      }
      return false;
  } 

  /**
   * Check if the download is in progress or queued
   */
  private boolean isQueuedOrDownloading(String filePath) {
      if (audioCacheService == null) {
          return false;
      }
      // Check the current state
      CacheState status = audioCacheService.getStatus(filePath);
      // Both a queued and an active download count, which matches the cases in which a cancel
      // makes sense.
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
          return true;
      }
      return false;
  } 

  /**
   * Load a track to the screen
   */
  private void loadTrack(int trackIndex)
  {
    if (playlist != null) {
        
        // An index with no item, such as -1, leaves the screen and currentIndex unchanged.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Start showing the track and its info
            this.currentIndex = trackIndex;
                
            String title = item.title;
            String description = item.description;
            String date = "";
            if (item.date != null && item.date.length() > 0) {
              Date parsedDate = DateParser.parse(item.date);
              Date now = new Date();
              if (parsedDate != null) {
                // A parsable date is shown relative to now, in abbreviated form, to the minute. An
                // unparsable date is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
              }
              else {
                date = item.date;
              }
            }
            
            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(title);
            }
            
          TextView textView;
          // Set the textview with the current position information
          TextView trackTxtView = (TextView)findViewById(R.id.track_text);
          if (currentIndex != -1 && playlist != null) { 
              // The position is one-based. Index 0 of a 12-item playlist is formatted as 1 and 12.
              String positionText = getString(R.string.x_of_y, currentIndex + 1, playlist.getSize()); 
              if (trackTxtView != null) {
                  trackTxtView.setText(positionText);
                  trackTxtView.setVisibility(View.VISIBLE);
              }
          } else {
              if (trackTxtView != null) {
                  trackTxtView.setVisibility(View.GONE);
              }
          }

          textView = (TextView)findViewById(R.id.date_text);
          if (date != null && date.length() > 0) {
              if (textView != null) {
                  textView.setText(date);
                  textView.setVisibility(View.VISIBLE);
              }
          } else {
              if (textView != null) {
                  textView.setVisibility(View.GONE);
              }
          }
          
          textView = (TextView)findViewById(R.id.description_text);
          if (textView != null) {
              // A missing description is replaced by the no_description text, so the view never
              // keeps text left over from the previous track.
              if (description == null) description = getString(R.string.no_description);
              textView.setText(description);
          }
            
            textView =(TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            
            String artistHeading = "";
            
            if (artistHeading.length() > 0) {
              if (textView != null) {
                 textView.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                  artistText.setText(artistHeading);
                  artistText.setVisibility(View.VISIBLE);
              }
             } else {
              if (textView != null) {
                  textView.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                  artistText.setVisibility(View.GONE);
              }
             }
            
            // The cache status of the new file replaces the previous track's status text.
            updateStatus(item.uri);
            
            // Hide the download progress unless the file is downloading
            if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                // The download bar stays visible only when the new file is itself downloading, so
                // progress from the previous track does not linger.
                hideDownloadProgress();
            }
            
            // The saved position is applied first. updatePlaybackState below then overrides it:
            // the live position while playing, or 0 when the service reports Stopped.
            restoreSeekProgress(item.uri);
            
            // Only a positive duration sets the total time. The seek bar's maximum is the duration
            // times 1000, so a duration of 90 gives a maximum of 90000. updateProgressUi later
            // replaces it with the service's own duration when the service is prepared on this
            // track.
            if (item.duration > 0) {
               setTotalTime(
                  FormatUtils.formatDuration(item.duration)
               );
               if (getSeekBar() != null) {
                   seekBar.setMax(item.duration * 1000);
               }
            }

            // The menus are re-evaluated for the new track before the playback state is applied.
            updateMenuVisibility();
            updateMenuItems();
            updatePlaybackState();

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AppInfo.getParentName(this, parentClassIndex)).append(")");
        }
    }
  }
  
  private CacheState resolveCacheState(String filePath, CacheState fallback) {
          // The cache status wins, and the fallback is used only for NONE. For example, a file
          // that was never cached and is playing shows PLAYING, while a downloaded file that is
          // playing shows DOWNLOADED.
          CacheState status = audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheState.NONE;
          if (status == CacheState.NONE) {
              status = fallback;
          }
          return status;
  }

  private CacheState getCacheState(String filePath) {
          // Returns NONE while the cache service is not connected.
          return audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheState.NONE;
  }

  @Override
  protected void setContentView() {
        // This layout holds the seek bar, the texts and the music_controls stub that onCreate
        // inflates.
        setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onBackPressed() {
      finish();
      super.onBackPressed();
  }


  @Override
  protected boolean isDetailActivity() {
    return true; 
  }

  /**
   * Refreshes the seek bar and the time once a second. It only moves them while the service is on
   * the shown track, and it stops rescheduling itself once the service is no longer playing.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (seekBar != null && audioService != null) {
           // A paused service still gets one refresh, so the shown position matches where playback
           // paused.
           if (audioService.isPlaying() || audioService.isPaused()) {
               boolean isCurrentIndex =  playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex;
               if (isCurrentIndex) {
                     int progress = audioService.getCurrentPosition();
                     // A position of zero or less is shown as 0:00.
                     if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatTime(progress));
                      } else {
                          seekBar.setProgress(0);
                          setCurrentTime("0:00");
                        }
                   }
               if (audioService.isPlaying()) { 
                   // Rescheduling happens only while playing. A pause or stop ends the loop until
                   // updateProgressUi starts it again.
                   seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
               }
           }
        }
      }
  };
  
  /**
   * Handles the actions that onCreateContextMenu offered. Most cases return true directly. Stream,
   * play and the download-and-play case that has an item leave the switch with break and reach the
   * shared return at the end.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      
      switch (item.getItemId()) {
      case Podcast12990.CONTEXT_MENU_DOWNLOAD:
      {
           if (audioCacheService != null) {
              // The intent fallback carries AUTOPLAY false, the same choice as the download item
              // in the options menu.
              audioCacheService.download(getCurrentFile(), false);
           } else {
               intent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(),
                      AudioCacheService.class);
                intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", false);
                startService(intent);
           }
          return true;
      }
      case Podcast12990.CONTEXT_MENU_CANCEL_DOWNLOAD:
      {
           if (audioCacheService != null) {
              // Cancelling needs a bound cache service. Without one the selection is consumed and
              // nothing happens.
              audioCacheService.cancelDownload(getCurrentFile());
           }
          return true;
      }
      case Podcast12990.CONTEXT_MENU_DOWNLOAD_AND_PLAY:
      {  
          if (playlist != null) {
              AudioItem audioItem = playlist.getItem(currentIndex);
              if (audioItem != null) {
                  // Each selection takes a request code from RequestCodes for the pending intent
                  // that later plays this index.
                  int requestCode = RequestCodes.next();
                  PendingIntent playIntent = Podcast12990.getPlayPendingIntent(this, playlist, currentIndex, audioItem.title, requestCode);

                  if (audioCacheService != null) {
                      audioCacheService.downloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                  } else {
                      intent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                      intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", getCurrentFile());
                      // Without a bound service, the DOWNLOAD intent carries AUTOPLAY true and the
                      // pending intent, so the cache service can start playback itself once the
                      // file arrives.
                      intent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY", true);
                      // The intent that plays the downloaded file when it becomes available
                      intent.putExtra("com.mivorio.dev468896.app479696.extra.AUTOPLAY_INTENT", playIntent);
                      startService(intent);
                  }
                  break;
              }
          }
          return true;
      }
      case Podcast12990.CONTEXT_MENU_STREAM:
      {  
          // Stream ignores the preferred mode. The context menu offers it only when the file may
          // be streamed.
          playItem(PlayMode.STREAM);
          break;
      }
      case Podcast12990.CONTEXT_MENU_PLAY:
      {
        // Play uses the default mode from the preferences, like the play button.
        playItem(playerMode);
        break;
      }
      case Podcast12990.CONTEXT_MENU_PAUSE:
      {
        // The pause is requested only when the shown track is the one playing. pausePlayback
        // checks the same condition again.
        if (isPlayingCurrent()) {
            pausePlayback();
        }
        return true;
      }
      case Podcast12990.CONTEXT_MENU_STOP:
      {
        if (isPlayingPlaylist()) {
            intent = new Intent("com.mivorio.dev468896.app479696.audio.action.STOP",
                null,
                getApplicationContext(),
                AudioService.class);

            startService (intent);
        }
        return true;
      }
      case Podcast12990.CONTEXT_MENU_REWIND:
      {
        // The same rewind as the options menu. The position reset goes to the playlist's current
        // item, and the seek bar is reset only for the shown track.
        if (isPlayingPlaylist()) {
            // restart from the beginning of the song
            audioService.seekTo(0);
            if (audioCacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getCurrentItem();
                if (currentItem != null) {
                    audioCacheService.setProgress(currentItem.uri, 0);
                }
            }
            if (getSeekBar() != null && isPlayingCurrent()) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
        return true;
      }
      case Podcast12990.CONTEXT_MENU_DELETE:
      {
               // As in the options menu, the delete request falls back to a DELETE intent when the
               // cache service is not bound.
               if (audioCacheService != null) {
                  audioCacheService.deleteFile(getCurrentFile());
               } else {
                 intent = new Intent("com.mivorio.dev468896.app479696.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                intent.putExtra("com.mivorio.dev468896.app479696.extra.FROM_URI", getCurrentFile());
                startService(intent);
               }
        return true;
      }
      default: {
          return super.onContextItemSelected(item);
      }
      
      }
    
      // Only the cases that end with break reach this point.
      getActivityTitleForAnalytics();
      
      return true;
  }
  
  @Override
  protected boolean isParentReachable() 
  { 
    // Whether the parent is reachable is left to the shared NavigationHelper, with "material" as
    // its second argument.
    return navHelper.isParentReachable(this, "material");
  }

  /*
   * Get the list of parent activities from the string-array activity_000_classes
   */
  @Override
  public String[] getParentClassNamesArray() { 
    // The same array that onCreate searches to find parentClassIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  public void onDelayedAdLoad() {
       super.onDelayedAdLoad();
       // The banner is loaded into the same container as in onCreate, once the base class signals
       // the delayed load.
       AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
}

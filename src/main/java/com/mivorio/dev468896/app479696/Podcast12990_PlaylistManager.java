/*
 * Runs playlist load, save and expand requests on a background worker thread, one intent at a
 * time. Each step records an ExpandStatus both in a field and in private SharedPreferences, so
 * other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * checks. Results go out as local broadcasts. The Playlist that was last loaded or expanded is
 * kept in a static field, and save and expand both operate on it, so a load or expand must come
 * first. Cancel requests are handled in onStartCommand, on the main thread, so they can reach the
 * loader or builder while the worker is still busy.
 */
package com.mivorio.dev468896.app479696;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12990_PlaylistManager extends IntentService {
	/**
	 * Action strings matched in onHandleIntent and onStartCommand; the expand action is written
	 * inline in onHandleIntent instead.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.CANCEL";
	
	/**
	 * Obtained in onCreate, before any intent is handled; every broadcast helper sends through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * change it on the main thread; saving reuses this same field.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent in onStartCommand, and nothing shown clears it, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded reply read it, so
	 * setStatus must run before they do.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is shared with every caller of the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	
	public Podcast12990_PlaylistManager() {
		super("Podcast12990_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf accepts only exact enum names,
	 * which setStatus always writes via name().
	 */
	static ExpandStatus readStatus(ContextWrapper context) {
		ExpandStatus result = ExpandStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = ExpandStatus.valueOf(prefs.getString("STATUS", ExpandStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Creates an intent to load the playlist stored under the given file name.
	 * A max age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; passing 0 matters because onHandleIntent falls
		// back to one day when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12990_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is stale, failed, cancelled or throws, leaving the status at
	 * STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed load without an exception leaves
	 * the caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		ExpandStatus failureStatus;
		Playlist result = null;
		
		// Kept in the field so a cancel arriving mid-load can mark this loader cancelled.
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				final long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				boolean isValid = !loader.isCancelled() 
					&& (loader.state != Playlist.PlaylistStore.LoadState.FAILED);
				
				if (isValid) {
					long ageMilliSecs =  currentDate - loader.timestamp;
					// Example: maxAge 86,400,000 (one day) and a timestamp two days old give an
					// age of 172,800,000, which is over the limit, so the result is STALE with
					// null; a timestamp in the future gives a negative age and is also stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(ExpandStatus.STALE);
						return result;
					}
					result = new Playlist(loader, this);
					setStatus(ExpandStatus.FRESH);
					// The audio service hears about the playlist before onHandleIntent broadcasts
					// it or stores it as current.
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch (FileNotFoundException fnfe) {
				failureStatus = ExpandStatus.NOT_FOUND;
			}  catch (IOException ioe) {
				failureStatus = ExpandStatus.ERROR_LOADING;
				ioe.printStackTrace();
			}
			
			setStatus(failureStatus);
		}
		return result;
	}
	
	/**
	 * Prefix for every broadcast action this service sends; it equals the prefs file name plus a
	 * trailing dot.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.";
	}
	
	private void saveStatusPref(String key, ExpandStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	// Broadcast an error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getKeyPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it stands, so callers set the failure status first.
		intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	

	private void setStatus(ExpandStatus theStatus) {
		// Field and preference are always updated together, so in-process checks and readStatus
		// agree.
		status = theStatus;
		saveStatusPref("STATUS", theStatus);
	}

	
	/**
	 * A null playlist, or a null or empty filename, ends immediately with ERROR_SAVING and an
	 * error broadcast; otherwise the outcome is SAVED with PLAYLIST_SAVED, or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		boolean savedSuccessfully = false;

		if (thePlaylist != null && filename != null && !("".equals(filename))) {
			setStatus(ExpandStatus.SAVING);
	
			// Reuses the loader field, which makes a save in progress reachable by cancel;
			// onDestroy skips the loader while the status is SAVING.
			loader = new Playlist.PlaylistStore(thePlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedSuccessfully = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				
				if (savedSuccessfully) {
					setStatus(ExpandStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
				} else {
					setStatus(ExpandStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(ExpandStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent omits the extra; createLoadIntent always
				// supplies 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					
					// A cancel takes priority over any result and replaces whatever status
					// loadPlaylist set with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (loadedPlaylist == null) {
						// Reached when nothing was cancelled; the status sent is STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						Intent loadReply = new Intent();
						loadReply.setAction(getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						loadReply.addCategory(Intent.CATEGORY_DEFAULT);
						loadReply.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.STATUS", status.name());
						loadReply.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(loadReply);
					} else {
						if (loadedPlaylist != null) {
							// Notify listeners that the playlist was loaded
							Intent loadedReply = new Intent();
							loadedReply.setAction(getKeyPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedReply.addCategory(Intent.CATEGORY_DEFAULT);
							// Store in local singleton
							setCurrentPlaylist(loadedPlaylist);
							loadedReply.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME", filename);
							loadedReply.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedReply);
						}
					}
				} else {
					// Null or empty filename: no load is attempted.
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently stored statically; savePlaylist sets SAVING
				// again itself.
				setStatus(ExpandStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			} else if ("com.mivorio.dev468896.app479696.Podcast12990.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(ExpandStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				Playlist currentPl = getCurrentPlaylist();
				String playlistId;
				
				// Expanding builds on the current playlist, so without one it fails at once with
				// ERROR_EXPANDING.
				if (currentPl != null) {
					playlistId = currentPl.id;
				} else {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Resource ids of the arrays used to expand the playlist
				int fileResId = intent.getIntExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILES_RES_ID", 0);
				// Each id must name a string-array resource, because a missing extra yields 0,
				// which getStringArray rejects with Resources.NotFoundException.
				int titleResId = intent.getIntExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null filename passes this test and savePlaylist
				// later reports ERROR_SAVING for it.
				boolean saveAfterExpanding = (!("".equals(filename))
					&& intent.getBooleanExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// Checked before any building starts, so a cancel that arrived earlier skips the
				// work.
				if (cancelled) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);
					return;
				} else if (currentPl != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						// Kept in the field so onStartCommand or onDestroy can cancel the build
						// while it runs.
						expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.name);
	
						if (expander != null) {
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copy values from currentPl to PlaylistBuilder
							expander.author = currentPl.author;
							expander.imageUrl = currentPl.imageUrl;
							expander.description = currentPl.description;
							expander.category = currentPl.category;
							
							expandedPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				} 

				// The builder may have been cancelled during build even though it returned a
				// playlist; cancellation wins.
				if ((expander != null && expander.isCancelled())) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 
				
				if (expandedPlaylist != null) {
					// EXPANDED is set and the audio service is told before the current playlist is
					// replaced and the broadcast goes out.
					setStatus(ExpandStatus.EXPANDED);
					// Notify the audio service about the playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					// Notify listeners that the playlist was expanded
					Intent expandedReply = new Intent();
					expandedReply.setAction(getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedReply.addCategory(Intent.CATEGORY_DEFAULT);
					// Store in local singleton
					setCurrentPlaylist(expandedPlaylist);
					// The expanded reply carries only the playlist id, not a filename.
					expandedReply.putExtra("com.mivorio.dev468896.app479696.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedReply);
				}
				
				if (saveAfterExpanding) {
					// Saves the expanded playlist, which is now also the current one, under the
					// filename from the intent.
					savePlaylist(expandedPlaylist, filename);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still handed to super and queued, but onHandleIntent does
				// nothing for it.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	@Override
	public void onDestroy() {
		// A load that is pending or running is cancelled only when the service is not saving, so a
		// save in progress is left to finish; the builder is cancelled under the same pending or
		// running rule.
		if (status != ExpandStatus.SAVING) {
			if (loader != null && 
					(loader.state == Playlist.PlaylistStore.LoadState.PENDING
					|| loader.state == Playlist.PlaylistStore.LoadState.RUNNING)) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (expander != null && (
				expander.status == Playlist.PlaylistBuilder.BuilderStatus.PENDING
				|| expander.status == Playlist.PlaylistBuilder.BuilderStatus.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
}

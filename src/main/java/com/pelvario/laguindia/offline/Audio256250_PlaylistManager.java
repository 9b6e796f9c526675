/*
 * Runs playlist work on an IntentService worker thread: intents with the LOAD, EXPAND or SAVE
 * action drive a Playlist.PlaylistLoader or Playlist.PlaylistExpander, and the outcome is
 * announced through broadcasts. LOAD puts its result in the static loadedPlaylist. EXPAND builds a
 * new playlist from that one plus four string-array resources and puts it in loadedPlaylist in its
 * place. SAVE writes whatever loadedPlaylist holds, so callers send LOAD, then EXPAND, then SAVE.
 * Progress is kept in the volatile status field and in shared preferences, where static helpers
 * let other components read it. CANCEL is caught in onStartCommand on the main thread so it can
 * stop a task the worker thread is still running.
 */
package com.pelvario.laguindia.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio256250_PlaylistManager extends IntentService {

	// ********** CONSTANTS ***********************************************************************************


	protected static final String					PREFERENCES_FILENAME					= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager";

	/**
	 * setStatus stores the enum name under this key and readStatus turns it back into a
	 * PlaylistStatus, so the status outlives this service instance.
	 */
	protected static final String					KEY_STATUS							= "STATUS";


	// Intent actions:
	public static final String						ACTION_SAVE							= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.SAVE";

	public static final String						ACTION_LOAD							= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.LOAD";

	public static final String						ACTION_EXPAND						= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.EXPAND";

	public static final String						ACTION_CANCEL						= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.CANCEL";




	// Parameter names:
	public static final String						PARAM_PLAYLIST_ID					= "com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID";

	public static final String						PARAM_SAVE_AFTER_EXPANDING			= "com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String						PARAM_FILENAME						= "com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME";

	public static final String						PARAM_MAX_AGE_MILLISECS				= "com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String						PARAM_FILES_RES_ID					= "com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID";

	public static final String						PARAM_TITLES_RES_ID					= "com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID";

	public static final String						PARAM_DESCRIPTIONS_RES_ID			= "com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String						PARAM_TRACK_TYPES_RES_ID			= "com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String						PARAM_STATUS						= "com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS";


	// Broadcast IDs:
	public static final String						BROADCAST_PLAYLIST_EXPANDED			= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String						BROADCAST_PLAYLIST_LOADED			= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String						BROADCAST_PLAYLIST_NOT_LOADED		= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String						BROADCAST_PLAYLIST_SAVED			= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String						BROADCAST_ERROR						= "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.ERROR";


	// ********** VARIABLES ***********************************************************************************

	

	// Playlist loader/expander
	private volatile Playlist.PlaylistLoader		loader;

	private volatile Playlist.PlaylistExpander		expander;

	// Playlist status variable
	private volatile PlaylistStatus					status								= PlaylistStatus.UNKNOWN;

	// Track loading cancel
	private volatile boolean						cancelRequested						= false;

	// Loaded playlist:
	private static Playlist							loadedPlaylist						= null;

	
	// ********** CONSTRUCTOR *********************************************************************************

	public Audio256250_PlaylistManager() {
		// IntentService uses this name for its single worker thread, so intents are handled one at
		// a time in arrival order.
		super("Audio256250_PlaylistManager");
	}


	// ********** ACCESSORS ***********************************************************************************
	/**
	 * Gets the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		// Static, so the playlist stays shared between service instances and other classes of the
		// package while the process lives; EXPAND and SAVE read it from here.
		return loadedPlaylist;
	}
	
	/**
	 * Sets the currently loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Updates the in-memory field used in broadcast extras and persists the name with commit(),
	 * which writes synchronously, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		// Write preferences:
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws for a string that is not
	 * an enum name, which the name() values written by setStatus avoid.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			return PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return defaultStatus;
	}

	/**
	 * EXPANDING counts as loading here, and isSavingOrExpanding also counts it, so during an
	 * expand both helpers return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	// ********** ANDROID ****************************************************************************************

	/**
	 * Called on service creation
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called on service destruction
	 */
	@Override
	public void onDestroy() {
		
		// Cancel all loading and expanding tasks, if any
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// A loader that is saving is left alone so a save in progress still finishes; only
			// load work is marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called when issuing a startService intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// See if it's a cancel intent
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so this flag and
			// the cancel calls reach work that onHandleIntent is running right now; the cancel
			// intent is still queued and later ignored there.
			cancelRequested = true;
			// Cancel all loading and expanding tasks, if any
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Requests a stop, which leads to onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on new intent - enqueued by the service, so this is called in service thread context
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Process intent:
		if (intent != null) {
			final String action = intent.getAction();

			// ACTION_SAVE:
			if (ACTION_SAVE.equals(action)) {
				
				// Save a playlist previously loaded with ACTION_EXPAND or ACTION_LOAD:
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(PARAM_FILENAME));
			}
			// ACTION_EXPAND:
			else if (ACTION_EXPAND.equals(action)) {
				
				// Expand a playlist previously loaded with ACTION_LOAD:
				setStatus(PlaylistStatus.EXPANDING);

				// The base must have come from an earlier LOAD; if it is null the else branch
				// reports ERROR_EXPANDING with no playlist id.
				Playlist basePlaylist = loadedPlaylist;
				String basePlaylistId;
				Playlist expandedPlaylist = null;

				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					final int params_files = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int params_titles = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int params_descriptions = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int params_tracktypes = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// An empty filename forces saving off. A null filename passes through, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

					// Expand playlist:
					if (cancelRequested) {
						// A cancel that arrived before the expander was created ends here without
						// touching resources.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (expander != null) {
									// Each of the four extras must be a string-array resource id;
									// an extra that is absent reads as 0.
									String[] dest_files = resources.getStringArray(params_files);
									String[] dest_titles = resources.getStringArray(params_titles);
									String[] dest_descriptions = resources.getStringArray(params_descriptions);
									String[] dest_tracktypes = resources.getStringArray(params_tracktypes);

									expander.description = basePlaylist.description;
									expander.baseUrl = basePlaylist.baseUrl;
									expander.version = basePlaylist.version;
									expander.lastModified = basePlaylist.lastModified;

									// expand() fills the expander from the four arrays and build()
									// produces the playlist; a null result is reported below as
									// ERROR_EXPANDING.
									expandedPlaylist = expander.expand(dest_files, dest_titles, dest_descriptions, dest_tracktypes).build();
								}
							}
						}
					}

					// Checked after expand() returns because a CANCEL from the main thread can
					// call expander.cancel() while expand() runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							// Broadcast event that playlist has been expanded:
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the base, so a later ACTION_SAVE
								// writes the expanded version.
								setLoadedPlaylist(expandedPlaylist);
								loadedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(loadedIntent);
							}
							// Runs after the EXPANDED broadcast, so receivers first get EXPANDED
							// and then SAVED or ERROR for the same work.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					basePlaylistId = null;
					broadcastError(null, basePlaylistId);
				}
			}
			// ACTION_LOAD:
			else if (ACTION_LOAD.equals(action)) {
				
				// Process the playlist loading:
				setStatus(PlaylistStatus.LOADING);
				// Both null and empty filenames go to the else branch and report ERROR_LOADING.
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// How fresh the remote playlist must be? If older than this amount, it is reported as stale
				long max_age = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L); // max age: 1 day

				if ((filename != null) && !"".equals(filename)) {
					// This local shadows the static field; the static is only updated through
					// setLoadedPlaylist below, and only when the load succeeded.
					Playlist loadedPlaylist = loadPlaylist(filename, max_age);

					// A cancel seen on any of these three paths turns the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null)
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(loadedPlaylist);
								loadedIntent.putExtra(PARAM_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							// Status is STALE, NOT_FOUND or ERROR_LOADING.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, so receivers can tell
							// STALE from NOT_FOUND or ERROR_LOADING.
							loadedIntent.putExtra(PARAM_STATUS, status.name());
							loadedIntent.putExtra(PARAM_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
				else {
					// Reached for a null or empty filename; the error broadcast then has no
					// filename extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	// ********** GENERAL **************************************************************************************

	private void savePlaylist(Playlist playlistToSave, String filename) {
		
		// Save playlist to local storage:
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			
			// Mark playlist as being saved:
			setStatus(PlaylistStatus.SAVING);

			// Use the loader to save the given playlist to local storage
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}

			// An IOException from save() skips the success broadcast and falls through to the
			// ERROR_SAVING report below.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast event that playlist was saved:
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(PARAM_FILENAME, filename);
				sendBroadcast(savedIntent);
				
				// Success:
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null unless the load succeeded and the playlist is fresh enough. Status is left as
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String uriString, long max_age) {
		
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open() so the age is measured from when the request
				// started, not from after a slow open.
				long currentTime = System.currentTimeMillis();

				// open() is expected to set the loader's timestamp and its cancelled or failed
				// state that the checks below read.
				loader.open(this, uriString);

				// Check if load was cancelled
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check if remote playlist is fresh enough:
					long age = (currentTime - loader.timestamp);
					// A max_age of 0 or less turns the freshness check off. Example: with the
					// default 86400000 ms and a timestamp two days old, age is 172800000, which is
					// more than max_age, so the status becomes STALE and null is returned. A
					// timestamp later than the current time gives a negative age and also counts
					// as stale.
					if ((max_age > 0) && ((age < 0) || (age > max_age))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only the fresh path reads the playlist body, so a stale playlist is
						// never returned to the caller.
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					// When the loader was cancelled and not failed, neither branch runs and the
					// status stays LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, which
				// lets a missing file be told apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Sends the current status name, so receivers learn whether the work was cancelled or failed.
	 * The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}

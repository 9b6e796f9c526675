/*
 * Shows one built-in playlist in a list with transport controls, and drives playback by sending
 * start-service intents to a bound audio service whose broadcasts feed back into the seek bar,
 * title and play/pause buttons. The playlist comes from a separate manager service, which loads a
 * saved copy or expands the track resource arrays and answers by broadcast; the activity then
 * hands the result to the audio service, keeping the service's current track when both lists
 * match. A bound cache service and a background task keep each row's download and playing state in
 * line with the files and the player. Shuffle and repeat choices live in shared preferences, the
 * list position and player state in the activity's own preferences, and the track info dialog
 * survives recreation through the saved instance state. Receivers and bindings are set up in
 * onStart and torn down in onStop.
 */
package com.pelvario.laguindia.offline;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of a playlist and controls their playback through the audio service.
 */
public class Audio256253 extends AndromoActivity
			implements View.OnClickListener, AudioListAdapter.TrackClickListener,
			AudioListAdapter.TrackMenuListener {
	/**
	 * Ids of the two managed dialogs: onCreateDialog builds each once, and onPrepareDialog fills
	 * or starts it on every showDialog call. The progress dialog (3) is shown first while track
	 * details load; showTrackInfo removes it and then shows the info dialog (2).
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending ringtone, notification or alarm request. It lies outside 1 to 3, the
	 * codes used for the storage-permission requests, so the two kinds of answer cannot be
	 * confused.
	 */
	private final static int WRITE_SETTINGS_CHANGE_REQUEST = 50;

	/**
	 * Text last put in the title by setTrackTitle. The receivers compare it with the no-track
	 * string to decide whether a stop should blank the title, and it is saved and restored across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; most callers check it
	 * for null, so commands given before the bind completes are dropped.
	 */
	private AudioService audioService;

	/**
	 * True once bindService accepts the cache bind or the cache service connects; onStop unbinds
	 * only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Each receiver is non-null only while registered, between onStart and onStop, so onStart
	 * registers a new one after every stop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState for its texts and scroll position.
	 */
	private View trackInfoView;

	/**
	 * True while the info dialog is meant to be on screen; its OK button and cancel clear it. It
	 * is saved so a recreated activity knows the dialog was open, which also makes onCreate load
	 * the playlist with a 0 age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * -1 until onCreate fills it from AppThemes.getLanguageId; the share fallbacks pass it to
	 * AppThemes.getAppName.
	 */
	int themeIndex = -1;
	/**
	 * Swatch color from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;

	// Strings used in Track Info dialog:
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched. It is set before the progress dialog is shown, read
	 * in onPrepareDialog to choose the fetch, cleared when the result arrives or the fetch is
	 * cancelled, and saved so a recreated activity keeps it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	LoadTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch came back as LoadedTrack.empty();
	 * onPrepareDialog skips the server fetch for that same URI. It is saved across recreation
	 * under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Stores whether the playlist has tracks that must be expanded.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView with a bound service, or the next service
	 * connection, starts the first track; onCreate clears it, and both places clear it after
	 * acting.
	 */
	private boolean pendingPlaylistLoad;
	/**
	 * Set while the activity is being recreated for a configuration change.
	 */
	private boolean retainingConfig;

	/**
	 * List of tracks; its adapter is created by the first refreshPlaylistView and afterwards only
	 * given new playlists.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row when saving and to scroll back to it when the list
	 * is rebuilt.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action in the options menu, or null before the menu is built or when the refresh
	 * item was removed; the refresh animation works through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Stores whether we should show the progress icon in the action bar
	 * when the action bar becomes available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; set in onCreate when the playlist can be
	 * expanded, and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Playlist shown in the list. It may be replaced by the manager's copy after a load or
	 * expansion, or by the service's own object when the service already holds a matching list, so
	 * comparisons use matches rather than references.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheTask;
	/**
	 * Background cache-state check; onStop cancels it.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Control views, looked up lazily and cached; onStop drops the seek bar and title references
	 * so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Request code and track index of a ringtone, notification or alarm request waiting for a
	 * permission answer; -1 in both means none is waiting. The codes 1, 2 and 3 equal the context
	 * menu groups for the three sounds.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;

	/**
	 * Single Toast reused by showToast, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next buttons, the time texts and the title, replaced
	 * by applyThemeColors. activeColor, used for the inactive shuffle and repeat states, starts
	 * equal to it and becomes the toolbar's secondary text color.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = normalColor;

	/**
	 * Flag indicating that the service is bound to the activity.
	 */
	private boolean serviceBound = false;

	/**
	 * Flag indicating we are waiting to receive the results of the
	 * bindService() call.
	 */
	private boolean bindRequested = false;

	/**
	 * Each of these flags gates both the context menu entry in onCreateContextMenu and its handler
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true; // Needs WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions
	private boolean notificationAllowed = true; // Needs WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions
	private boolean alarmAllowed = true; // Needs WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility for the next blink step: a run shows the current time when true and hides it when
	 * false, then flips the flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread, so runnables posted to it, such as the dialog
	 * work in showTrackInfo, run on that thread.
	 */
	private final Handler handler = new Handler();

	private static boolean sReadyFlag = true;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Blinks the current time while playback is paused:
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		// Each run shows or hides the current time according to blinkVisible and flips the flag.
		// The Paused state starts the helper; the other states stop it and then force the time
		// visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		// These overrides feed the base activity: the title and type name for analytics, the
		// parent class names from resources, and fixed layout choices (not a detail screen,
		// toolbar shown, no custom window color).
		return getString(R.string.Audio256253_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether a parent screen can be reached, passing the style
		// name it checks against.
		return sParentChecker.isReachable(this, "material");
	}

	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	//// Receives responses from the audio service that we can use to update the
	//// seekbar and other UI elements:
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the broadcast action. Every branch first requires the service to hold a
		 * playlist matching this one, so broadcasts about another screen's playlist leave these
		 * controls untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// We are only interested in broadcasts from our service that apply to the
			// currently loaded playlist:
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pelvario.laguindia.offline.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE",0);

				// The state extra must be the exact name of a PlaybackState constant; valueOf
				// throws on any other name or a missing one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state) {
					// A new track is being prepared: take its title from the service, show the
					// pause button, end the blink with the time visible, and put the seek bar and
					// time back to 0:00.
					case Preparing:
						if(audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);

						// blinker.stop can leave the time hidden mid-blink, so it is made visible
						// explicitly; the Playing and Stopped cases do the same.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused shows the play button and starts blinking the current time; the next
					// Preparing, Playing or Stopped state ends the blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;

					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stop blanks the title unless it already shows the no-track text, which
						// then stays in place.
						if(statusText != null &&
										!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws all rows so each shows its new playing or paused
				// mark. recyclerView is used without a null check, which relies on onCreate having
				// set it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar takes from getDuration; TimeFormat turns it into the time
					// text.
					int seekPosition =
							intent.getIntExtra("com.pelvario.laguindia.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}

			} else if ("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelvario.laguindia.offline.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. While the service is stopped,
				// any other text gives an empty title unless the title already shows no-track;
				// example: a stopped service announcing a track title while the bar reads that
				// title leaves the bar blank.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pelvario.laguindia.offline.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a broadcast without a message leaves
				// the title alone.
				String message = intent.getStringExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	//// Receives broadcasts from the audio cache service:
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//// Receives responses from the SetRingtone service:
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelvario.laguindia.offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//// Receives responses from the PlaylistManager service:
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's answers to loadPlaylist, expandPlaylist and savePlaylist. A loaded
		 * or expanded playlist replaces the field, keeps the modes chosen here, is pushed to the
		 * service and redrawn; a missing saved playlist falls back to expansion; an expansion
		 * error ends the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean serviceSameAsPlaylist = true;

			String action = intent.getAction();
			if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// False when there is no service, or when the service holds a playlist that does
				// not match this one; true when the service holds none or a matching one. Because
				// a null service gives false, the setPlaylist call below is not reached without a
				// service.
				if(audioService == null ||
								audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)) {
					serviceSameAsPlaylist = false;
				} else {
					serviceSameAsPlaylist = true;
				}

				// Save the modes chosen in this activity:
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// The modes were read before the field is replaced, so the choices stored in
				// preferences, not those in the loaded file, are applied to the new list.
				Playlist playlistFromManager = Audio256253_PlaylistManager.getCurrentPlaylist();
				if(playlistFromManager != null) {
					playlist = playlistFromManager;

					// Apply the modes to the playlist fetched by PlaylistManager:
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the load path saves here; the expand request already asks the manager
					// to save after expanding.
					savePlaylist();

					// The service receives the list again only when it held no playlist or a
					// matching one, with its start position reset to 0.
					if(serviceSameAsPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Make sure the pause indicator is blinking:
					if(audioService != null) {
						// A load can arrive while this playlist is paused in the service;
						// restarting the blink keeps the paused display after the list is redrawn.
						if(isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: build one from the track resources instead; that
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(audioService == null ||
								audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)) {
					serviceSameAsPlaylist = false;
				} else {
					serviceSameAsPlaylist = true;
				}

				// Save the modes chosen in this activity:
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist playlistFromManager = Audio256253_PlaylistManager.getCurrentPlaylist();
				if(playlistFromManager != null) {
					playlist = playlistFromManager;

					// Apply the modes to the playlist fetched by PlaylistManager:
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(serviceSameAsPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not the manager returned a playlist, so the spinner started by
				// expandPlaylist ends on this broadcast.
				stopRefreshAnimation();
			} else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusString =
								intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// is acted on, by ending the refresh spinner; other statuses are ignored.
					status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	//// Brings the cache states of the playlist's tracks in line with the player
	//// and the cached files:
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owning activity; it must be set before execute, since doInBackground reads the playlist,
		 * both services and the list through it.
		 */
		Audio256253 activity;

		/**
		 * Runs off the UI thread and returns a Boolean telling onPostExecute whether any cache
		 * entry changed. With no playlist or cache service yet it returns false at once. Tracks
		 * are checked in order and the loop ends early once the task is cancelled. Entries marked
		 * cached lose the mark when caching is off or the file is gone; queued downloads restart
		 * when auto-download is on; rows marked playing or streaming that are not the current
		 * track become stopped; the current track gets PLAYING, STREAMING or PAUSED from the
		 * player.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean needsUpdate = false;

			if(activity.playlist == null || activity.cacheService == null) {
				// Wait for data to be ready
				return needsUpdate;
			}

			boolean cacheEnabled = CachePolicy.isCacheEnabled();
			boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

			if(activity.audioService != null) {
				boolean isCurrentPlaylist =
					activity.playlist.matches(activity.audioService.getPlaylist());
				int trackIndex;
				AudioItem currentTrack;

				// For another playlist currentTrack is AudioItem.empty(), and every use of
				// trackIsCurrentTrack below is also guarded by isCurrentPlaylist.
				if(isCurrentPlaylist) {
					// The playlist loaded is the playlist currently playing
					currentTrack = activity.audioService.getCurrentItem();
				} else {
					currentTrack = AudioItem.empty();
				}

				int playlistSize = activity.playlist.size();

				for(trackIndex = 0; trackIndex < playlistSize && !isCancelled();
												trackIndex++) {
					AudioItem track = activity.playlist.getItem(trackIndex);
					if (track == null) {
						continue;
					}

					String trackUri = track.uri;
					boolean trackIsCurrentTrack =
											track.matches(currentTrack);

					if(activity.cacheService.contains(trackUri)) {
						// The track is cached or queued. See if it
						// shouldn't be cached or queued:
						CacheItem cacheItem =
									activity.cacheService.getCacheItem(trackUri);
						boolean isCached = cacheItem.cached;
						if(isCached) {
							boolean exists = false;

							if(activity.cacheService != null &&
											trackUri != null &&
											trackUri.length() > 0) {
								String cachedFile =
										activity.cacheService.getFilePath(trackUri);
								File cacheFile = new File(cachedFile);
								exists = cacheFile.exists();
							}

							// Example: caching turned off in CachePolicy, or the file at
							// getFilePath deleted, clears the completed mark so the row no longer
							// shows the track as cached.
							if(!cacheEnabled || !exists) {
								activity.cacheService.setCompleted(trackUri, false);
								needsUpdate = true;
							}
						}

						CacheItem.CacheStatus status = cacheItem.status;
						// A queued download is restarted only for downloadable, non-live tracks,
						// with the same two false flags as the plain download in context menu
						// group 12.
						if(autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
							// Start the queued download back up
							if(track.isDownloadable() &&
										!track.type.isLiveStream()) {
								activity.cacheService.download(track.uri, false, false);
							}
						} else if (status == CacheItem.CacheStatus.PLAYING ||
											status == CacheItem.CacheStatus.STREAMING) {
							// A row still marked playing or streaming that is not the current
							// track of this playlist is reset to STOPPED.
							if(!isCurrentPlaylist || !trackIsCurrentTrack) {
								activity.cacheService.
													setStatus(trackUri,
														CacheItem.CacheStatus.STOPPED);
								needsUpdate = true;
							}
						}
					}

					if(isCurrentPlaylist && trackIsCurrentTrack) {
						// The track is the current track. See if we need to
						// update its current status:
						if(activity.audioService.isPlaying()) {
							// isStreaming chooses between STREAMING and PLAYING; a player that is
							// neither playing nor paused leaves the current track's status
							// unchanged.
							if(activity.audioService.isStreaming()) {
								activity.cacheService.
													setStatus(trackUri,CacheItem.CacheStatus.STREAMING);
								needsUpdate = true;
							} else {
								activity.cacheService.
													setStatus(trackUri,CacheItem.CacheStatus.PLAYING);
								needsUpdate = true;
							}
						} else if(activity.audioService.isPaused()) {
							activity.cacheService.
												setStatus(trackUri,CacheItem.CacheStatus.PAUSED);
							needsUpdate = true;
						}
					}
				}
			} else {
				// Without a bound audio service no track is treated as current, so only the
				// cached-file check runs.
				int trackIndex;
				int playlistSize = activity.playlist.size();

				for(trackIndex = 0;
								trackIndex < playlistSize && !isCancelled(); trackIndex++) {
					AudioItem track =
										activity.playlist.getItem(trackIndex);
					if (track == null) {
						continue;
					}

					String trackUri = track.uri;

					if (activity.cacheService.contains(trackUri)) {
						// The track is cached or queued. See if it
						// shouldn't be cached or queued:
						CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
						boolean isCached = cacheItem.cached;
						if (isCached) {
							boolean exists = false;

							if (activity.cacheService != null &&
											trackUri != null &&
											trackUri.length() > 0) {
								String cachedFile = activity.cacheService.getFilePath(trackUri);
								File cacheFile = new File(cachedFile);
								exists = cacheFile.exists();
							}

							if(!cacheEnabled || !exists) {
								activity.cacheService.setCompleted(trackUri, false);
								needsUpdate = true;
							}
						}
					}
				}
			}

			return needsUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Refreshes the list when cache states have changed.
		 * @see AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected final void onPostExecute(Object output) {
			// A cancelled task leaves the list alone; otherwise the whole list redraws when any
			// entry changed.
			Boolean needsUpdate = (Boolean)output;
			if(isCancelled() == false) {
				// Now update the tracks in the list:
				if(needsUpdate.booleanValue() == true) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * @return The "listening to" text for the given track
	 */
	private String describeTrack(AudioItem item) {
		// Builds the share text. Example: title Song, artist A, no album, year 1999 gives Song (A,
		// 1999); a remote item then gets a space and its URI. With no title the URI alone is used,
		// and with neither the text is empty. The result is passed into the listening_to resource
		// string.
		String trackDescription = "";
		if(item != null) {
			trackDescription = item.title;
			if(trackDescription != null && trackDescription.length() > 0) {
				String extraInfo = "";
				String artistName = item.artist;
				String albumName = item.album;
				String yearName =	item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if(artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}
				if(albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}
				if(yearName != null && yearName.length() > 0) {
					hasYear = true;
				}

				// The parentheses appear only when at least one of artist, album and year is
				// present, and the present parts are joined with commas in that order.
				if(hasArtist || hasAlbum || hasYear) {
					extraInfo += " (";
					if(hasArtist) {
						extraInfo += artistName;

						if(hasAlbum) {
							extraInfo += ", " + albumName;
						}

						if(hasYear) {
							extraInfo += ", " + yearName;
						}
					} else if(hasAlbum) {
						extraInfo += albumName;

						if(hasYear) {
							extraInfo += ", " + yearName;
						}
					} else if(hasYear) {
						extraInfo += yearName;
					}

					extraInfo += ")";

					trackDescription += extraInfo;
				}

				if(item.isRemote()) {
					// Add the track's address
					if(trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += item.uri;
				}
			} else {
				// Just the track's address:
				String trackUri = item.uri;
				if(trackUri != null && trackUri.length() > 0) {
					trackDescription = item.uri;
				} else {
					trackDescription = "";
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Makes sure we may write to external storage before setting a ringtone,
	 * notification sound or alarm sound.
	 */
	private void ensureStoragePermission(int requestCode, int itemId) {
		// The pending codes are stored first, since the dialog buttons and
		// onRequestPermissionsResult run later and read them back. Request codes 1, 2 and 3 mean
		// ringtone, notification and alarm.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Asks with the stored code so onRequestPermissionsResult can tell
								// which sound to set.
								ActivityCompat.requestPermissions(Audio256253.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the pending request.
								pendingRequestCode = -1;
								pendingItemId = -1;

								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
										dialogButtonListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
									new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									requestCode);
			}
		} else {
			// Permission has already been granted
			switch(requestCode) {
				// With the permission already held the sound is set at once and the pending
				// request cleared; an unknown code does nothing.
				case 1:
					startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads a playlist from the device.
	 *
	 * @param maxAge Maximum age in milliseconds of a saved playlist
	 */
	private void loadPlaylist(long maxAge) {
		// The manager reads the named file and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles; maxAge is passed through as
		// the age limit in milliseconds.
		Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.LOAD",
										null, this, Audio256253_PlaylistManager.class);

		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
										"Audio256253_playlist.json");

		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
										maxAge);

		startService(intent);
	}

	/**
	 * Shows the track info dialog for the given track.
	 */
	private void showTrackInfo(final AudioItem item, final LoadedTrack loadedTrack) {
		// The fetch is over once this runs, so its task and item are forgotten first. The dialog
		// work is posted to the handler so it runs on the UI thread whichever thread calls this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					// Details are used only when the fetch returned something other than
					// LoadedTrack.empty(); otherwise the dialog shows just the item title and
					// description.
					if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
						String separator = System.getProperty("line.separator");

						// Example: item title Radio and song title Tune give Radio, a blank line,
						// then Tune, because two line separators join them.
						if(loadedTrack.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator +
											loadedTrack.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = "";
						// A streamStatus of 0 reads as offline and anything else as online. The
						// text then lists listeners, peak, maximum and bitrate, one per line.
						if(loadedTrack.streamStatus != 0) {
							trackInfoShoutcast += getString(R.string.metadata_status_online);
						} else {
							trackInfoShoutcast += getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast += separator +
														getString(R.string.metadata_current_listeners,
																		loadedTrack.currentListeners, loadedTrack.uniqueListeners);

						trackInfoShoutcast += separator +
														getString(R.string.metadata_peak_listeners,
																		loadedTrack.peakListeners);

						trackInfoShoutcast += separator +
														getString(R.string.metadata_max_listeners,
																		loadedTrack.maxListeners);

						trackInfoShoutcast += separator +
														getString(R.string.metadata_bitrate,
																		loadedTrack.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new track opens at the top of its description.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog creates the dialog on first use and runs onPrepareDialog every
					// time, which copies these fields into its views.
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the track info dialog for the given track; the form the helper classes call.
	 */
	static void showTrackInfo(Audio256253 activity, AudioItem item, LoadedTrack loadedTrack) {
		// Calls the instance method, which posts the dialog work to this activity's handler.
		activity.showTrackInfo(item, loadedTrack);
	}

	/**
	 * Ends the track info lookup, as showTrackInfo does, so saved state no longer names it.
	 */
	void clearTrackInfoState() {
		// Does the same as the first two steps of showTrackInfo, so onSaveInstanceState stops
		// storing the pending item.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Drops a built info dialog, so the next showDialog builds its views from the fields.
	 */
	void refreshTrackInfoViews() {
		// Removing the managed dialog makes the next showDialog call onCreateDialog again and
		// inflate a fresh trackInfoView.
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * Makes the info dialog open at its top.
	 */
	void ensureTrackInfoDialogReady() {
		// onPrepareDialog posts a scrollTo with this value, so 0 shows the top of the description.
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the shuffle mode on the shuffle button.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Shuffling tints the button with normalColor; sequential play restores the shuffle icon
		// tinted with activeColor. Both colors come from applyThemeColors, so it must have run for
		// the tint to match the theme.
		ImageButton shuffleIndicator =
						(ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(shuffleMode) {
				case SHUFFLE:
					// Highlight the icon while shuffling:
					shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies and stores the shuffle mode.
	 *
	 * @param shuffleMode
	 * @param toastMessage Message to show, or null for none
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Shuffling reorders the local playlist right away; sequential mode only records the mode.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's copy gets the same mode. It is shuffled only when its order differs from
		// the local list, so a list already in the local order is not reshuffled into a different
		// one.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = false;
				if(playlist != null) {
					doShuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					doShuffle = true;
				}

				if(doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back;
		// commit writes it before returning.
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and show nothing; the shuffle button passes a message.
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows the repeat mode on the repeat indicator.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// One-track repeat swaps in the repeat-one icon; repeating one or all tracks tints with
		// normalColor, repeat off with activeColor.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
									ThemeUtils.resolveColor(this,
													R.attr.colorPrimary));
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies and stores the repeat mode.
	 *
	 * @param repeatMode
	 * @param toastMessage Message to show, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the local playlist, the icon and the REPEAT_MODE
		// preference, so a later getRepeatMode returns it even when no playlist is loaded.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener buttonHandler,
									DialogInterface.OnCancelListener cancelHandler) {
		// One listener serves both buttons and tells them apart by its which argument; backing out
		// of the dialog calls the cancel listener instead.
		AlertDialog.Builder builder =
						new AlertDialog.Builder(this);

		builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, buttonHandler)
						.setNegativeButton(android.R.string.cancel, buttonHandler)
						.setOnCancelListener(cancelHandler)
						.create().show();
	}

	/**
	 * Shows status text as a Toast. Clears any previous Toast.
	 * @param statusText
	 */
	private void showToast(String statusText) {
		// Null or empty text shows nothing.
		if (statusText != null && statusText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * Colors the music controls.
	 *
	 * @param color The color to use, or -1 for the toolbar theme's color
	 */
	private void applyThemeColors(int color) {
		// With -1 the tint is the text color of the toolbar theme; if that theme attribute does
		// not resolve (0), normalColor keeps its previous value, at first 0xdfffffff.
		if(color == -1) {
			int toolbarThemeID =
							ThemeUtils.resolveResourceId(this,
											R.attr.toolbar_theme);
			if(toolbarThemeID != 0) {
				normalColor = ThemeUtils.getTextColor(
								ThemeUtils.getThemedContext(this, toolbarThemeID));
			}
		} else {
			normalColor = color;
		}

		// activeColor is derived from normalColor, so normalColor is settled first; without a
		// toolbar theme both stay equal.
		activeColor = normalColor;

		int toolbarThemeID = ThemeUtils.resolveResourceId(this,
										R.attr.toolbar_theme);
		if(toolbarThemeID != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(
							ThemeUtils.getThemedContext(this, toolbarThemeID), normalColor);
		}

		// Set the play button color:
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if(playIndicator != null) {
			playIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the pause button color:
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if(pauseIndicator != null) {
			pauseIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the track title color:
		TextView titleIndicator = (TextView)findViewById(R.id.track_title);
		if(titleIndicator != null) {
			titleIndicator.setTextColor(normalColor);
		}

		// Set the current time color:
		TextView currentTimeIndicator = (TextView)findViewById(R.id.time_current);
		if(currentTimeIndicator != null) {
			currentTimeIndicator.setTextColor(normalColor);
		}

		// Set the previous track color:
		ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
		if(prevIndicator != null) {
			prevIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the next track color:
		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		if(nextIndicator != null) {
			nextIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle color:
		ImageView shuffleIndicator =
						(ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in activeColor here; updateShuffleIcon and updateRepeatIcon
		// switch an active mode to normalColor.
		if(shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the repeat mode color:
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the total time color:
		TextView totalTimeIndicator = (TextView)findViewById(R.id.time_total);
		if(totalTimeIndicator != null) {
			totalTimeIndicator.setTextColor(normalColor);
		}
	}

	/**
	 * @return true if the device can make phone calls.
	 */
	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as capable; only a phone type of NONE rules calls out.
		// This gates the ringtone entry and the ringtone check in startSetRingtone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks if the given page differs from the last bad one.
	 * @param html
	 * @return true if the given page is not the last bad one
	 */
	private boolean isNewBadHtml(String html) {
		// A null argument gives false; otherwise true unless it equals lastBadHtml. Example: with
		// lastBadHtml holding a stream URI, asking about that URI gives false and onPrepareDialog
		// skips the server fetch.
		boolean newBadHtml = false;

		if (html != null && !html.equals(lastBadHtml)) {
			newBadHtml = true;
		}

		return newBadHtml;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed;
		// from API 23 on Settings.System.canWrite decides.
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		// Stores the pending request, then asks the user. OK opens the system write-settings
		// screen for this package; onActivityResult, seeing WRITE_SETTINGS_CHANGE_REQUEST, checks
		// the grant and moves on to the storage permission.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvario.laguindia.offline"));
						startActivityForResult(intent, WRITE_SETTINGS_CHANGE_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						dialogButtonListener, cancelListener);
	}

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param canPause true to show the pause button while this playlist plays
	 */
	private void updatePlayPauseButtons(boolean canPause) {
		// True means the pause button is shown: playback is active and the
		// service holds this playlist. While another playlist plays, the play button shows.
		boolean showPause = (canPause && isPlayingCurrentPlaylist());

		// The buttons are looked up once and cached; afterwards exactly one of play and pause is
		// visible when both exist.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Plays the given track in the list.
	 */
	private void playTrackAt(int trackIndex) {
		// The index is applied to the local playlist before the list is handed to the service, and
		// the intent names the same index, so both agree on the track. recyclerView must exist;
		// without an adapter item or a service nothing plays.
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if(item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playIntent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX",
												trackIndex);

				// The service is started, not only bound, so playback can continue after onStop
				// unbinds.
				startService(playIntent);

				// Look up the title view again on the next update:
				trackTitleView = null;

				// If no bind is in place yet, bind now with the play intent; bindRequested keeps
				// onStart from binding a second time, and onServiceConnected updates the seek bar
				// once connected.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays: copies the position into the seek bar and
	 * time text, then posts itself again. It stops rescheduling as soon as isPlaying is false, and
	 * updateSeekBar starts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormat.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * @param progressText
	 */
	private void setCurrentTimeText(String progressText) {
		// The view is looked up on first use; the blinker toggles the same cached reference.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(progressText);
		}
	}

	/**
	 * @param progressText
	 */
	private void setTotalTimeText(String progressText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(progressText);
		}
	}

	/**
	 * Saves the list position and the playback state of the playlist.
	 */
	private void savePlaybackState() {
		// Saves to the activity's own preferences: listIndex, the first fully visible row or 0
		// when none is, which refreshPlaylistView scrolls back to; and, with a playlist, its
		// player state name and current index. Nothing is saved before layoutManager exists.
		if(layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					// Also save the position and state:
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Updates the seekbar, the times and the title from the audio service.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up on each call since onStop drops it. It is enabled only while
		// the service holds this playlist; otherwise it is disabled and its progress left as is.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Until the player is prepared its duration is unknown, so only the progress is
				// reset.
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only while the cached title view is
					// null, as after playTrackAt or onStop.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormat.format(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progressUpdater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only drags by the user seek, and only while
				// this playlist is the one playing, though the time text follows the thumb
				// whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
													boolean fromUser) {
						if (fromUser) { // Seek was triggered by the seek bar!
							if (audioService != null) {
								if(isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * @param trackTitle
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText is kept even while the view is missing, so onSaveInstanceState and the
		// receivers see the latest title.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Saves the current playlist.
	 */
	private void savePlaylist() {
		// The intent carries only the file name, so the playlist object reaches the manager
		// through setCurrentPlaylist, which is done before the service starts. The manager answers
		// with PLAYLIST_SAVED.
		Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.SAVE",
										null, this, Audio256253_PlaylistManager.class);

		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
										"Audio256253_playlist.json");

		Audio256253_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Expands a new playlist.
	 */
	private void expandPlaylist() {
		// Sets the manager's current playlist to one built without loadTracks but carrying this
		// screen's name, source, modes and activity class, then asks the manager to fill it from
		// the four resource arrays of files, titles, descriptions and types and save it to the
		// playlist file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.EXPAND",
										null, getApplicationContext(),
										Audio256253_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio256253/playlist_736955_633959_256253";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio256253_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio256253_track_files);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio256253_track_titles);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio256253_track_descriptions);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio256253_track_types);

		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
										"Audio256253_playlist.json");

		// After we complete the expansion, we should save it to the device:
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * @return The display name of the given ringtone type
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		String type;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException(
								"Invalid type: " + ringtoneType);
		}

		return type;
	}

	/**
	 * @param itemId
	 * @param ringtoneType
	 */
	private void startSetRingtone(int itemId, int ringtoneType) {
		// Checks, in order, that external storage is mounted, that a playlist exists, that itemId
		// is a valid index with an item, that the item is not a live stream, and, for ringtones
		// only, that the device can make calls; each failed check shows its own toast. When all
		// pass, SetRingtoneService gets the item, the playlist folder and the type, and reports
		// back to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(
										Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if(playlist.isValidIndex(itemId)) {
					selectedItem = playlist.getItem(itemId);
				}
				if (selectedItem != null) {
					if(!selectedItem.type.isLiveStream()) {
						if (isPhoneCapable() ||
									ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
											SetRingtoneService.class);

							intent.putExtra(
											"com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_ITEM",
											selectedItem);
							intent.putExtra(
											"com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							intent.putExtra(
											"com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE",
											ringtoneType);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream,
														getSoundTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
								getString(R.string.unable_to_set_no_external_storage,
												getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index plays nothing.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		AudioItem item;

		// The group id selects the action and the item id carries the track index, which
		// onContextItemSelected reads back. Track info is offered only when the row has an item,
		// while the sound and share entries depend only on their flags, the ringtone entry also on
		// isPhoneCapable.
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// The menu parts are stored in groups, which makes responding easier.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when an item in the context menu is selected.
	 *
	 * @param item The selected MenuItem.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		int selectedItemRow = item.getItemId();
		// The item id is the track index set in onCreateContextMenu; -1 goes to the superclass.
		if (selectedItemRow != -1) {
			// Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 cover
			// downloading, cache removal and per-track play, pause, stop, rewind and delete. Every
			// handled group returns true even when a check inside skips the action.
			int group = item.getGroupId();

			switch (group) {
				case 1: // Set ringtone
					if (ringtoneAllowed) {
						// Setting a sound needs write-settings access first; once that is held,
						// ensureStoragePermission checks storage and sets the sound. The group
						// number is also the request code.
						if (canWriteSettings() == true) {
							ensureStoragePermission(1, selectedItemRow);
						} else {
							requestWriteSettingsPermission(1, selectedItemRow);
						}
					}

					result = true;
					break;
				case 2: // Set notification sound
					if (notificationAllowed) {
						if (canWriteSettings() == true) {
							ensureStoragePermission(2, selectedItemRow);
						} else {
							requestWriteSettingsPermission(2, selectedItemRow);
						}
					}

					result = true;
					break;
				case 3: // Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings() == true) {
							ensureStoragePermission(3, selectedItemRow);
						} else {
							requestWriteSettingsPermission(3, selectedItemRow);
						}
					}

					result = true;
					break;
				case 4: // Share
					if (shareAllowed) {
						// Shares describeTrack's text for the row, falling back to the app name
						// when that text is empty; with no playlist or no item a toast is shown
						// instead and nothing is shared.
						String nowPlayingText = "";
						Intent share = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(selectedItemRow);
							if (selectedItem != null) {
								nowPlayingText = describeTrack(selectedItem);
								if (nowPlayingText.length() == 0) {
									// Just the app name
									nowPlayingText =
											getString(R.string.listening_to,
															AppThemes.getAppName(this, themeIndex));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}

					result = true;
					break;

				case 6: // Track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItemRow);
						if (track != null) {
							track.type.isLiveStream();

							// Only the item is stored here; onPrepareDialog for the progress
							// dialog chooses and starts the fetch.
							pendingTrackInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}

					result = true;
					break;

				case 11: // Download to the cache and play
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItemRow);
						if (track != null && track.isDownloadable() &&
											!track.type.isLiveStream()) {
							// With the cache service bound the download starts directly; otherwise
							// an intent starts the cache service with the URI and an autoplay
							// flag, true in this group and false in group 12.
							if(cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent intent = new Intent(
												"com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);

								intent.putExtra(
												"com.pelvario.laguindia.offline.extra.FROM_URI",
												track.uri);

								intent.putExtra(
												"com.pelvario.laguindia.offline.extra.AUTOPLAY",
												true);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					result = true;
					break;

				case 12: // Download to the cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItemRow);
						if (track != null && track.isDownloadable() &&
											!track.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intent = new Intent(
												"com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);

								intent.putExtra(
												"com.pelvario.laguindia.offline.extra.FROM_URI",
												track.uri);

								intent.putExtra(
																"com.pelvario.laguindia.offline.extra.AUTOPLAY",
																false);

								startService(intent);
							}
						}
					}

					result = true;
					break;

				case 13: // Un-cache
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(selectedItemRow);
						if (track != null) {
							// Cancels the track's download through the bound cache service;
							// without that service nothing happens.
							cacheService.cancelDownload(track.uri);
						}
					}

					result = true;
					break;

				case 14: // Play
					{
						playTrackAt(selectedItemRow);
						getEventName();
						getActivityTitleForAnalytics();
					}

					result = true;
					break;

				case 15: // Play
					{
						playTrackAt(selectedItemRow);
						getEventName();
						getActivityTitleForAnalytics();
					}

					result = true;
					break;

				case 16: // Pause this track
					if(audioService != null && playlist != null) {
						boolean isCurrentPlaylist =
										playlist.matches(audioService.getPlaylist());
						// Starts equal to isCurrentPlaylist, so a row of another playlist is not
						// treated as current; for this playlist it becomes whether the row is the
						// current index. Stop and rewind below use the same test.
						boolean isCurrentTrack = isCurrentPlaylist;

						if(isCurrentPlaylist) {
							// The playlist loaded is the currently playing playlist.
							// See if this is the currently playing track:
							isCurrentTrack = playlist.isCurrentIndex(selectedItemRow);
						}

						if(isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							// Pause goes through an intent to the service, as the pause button
							// does.
							startService(new Intent(audioService.getPauseAction(), null, this,
																					audioService.getClass()));
						}
					}

					result = true;
					break;

				case 17: // Stop this track
					if(audioService != null && playlist != null) {
						boolean isCurrentPlaylist =
										playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist;

						if(isCurrentPlaylist) {
							// The playlist loaded is the currently playing playlist.
							// See if this is the currently playing track:
							isCurrentTrack = playlist.isCurrentIndex(selectedItemRow);
						}

						if(isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getStopAction(), null, this,
																					audioService.getClass()));
						}
					}

					result = true;
					break;

				case 18: // Rewind this track to its start
					if(audioService != null && playlist != null) {
						boolean isCurrentPlaylist =
									playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist;
						// The current track is rewound in the player and its cache progress reset;
						// any other track only has its cache progress reset when the cache service
						// is bound. The list redraws when either happened.
						boolean doUpdate = false;

						if(isCurrentPlaylist) {
							// The playlist loaded is the currently playing playlist.
							// See if it is the currently playing track:
							isCurrentTrack = playlist.isCurrentIndex(selectedItemRow);
						}
						if(isCurrentTrack) {
							// The track is the current track.
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);
							doUpdate = true;

							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(selectedItemRow), 0);
								doUpdate = true;
							}
						} else if(cacheService != null) {
							// The track is not the current track, so just
							// modify the cache
							cacheService.setProgress(playlist.getUri(selectedItemRow), 0);
							doUpdate = true;
						}

						if(doUpdate == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					result = true;
					break;

				case 19: // Delete this track from the cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(selectedItemRow);
						if(track != null) {
							if(cacheService != null) {
								// Deletes through the bound cache service, or starts the cache
								// service with a delete intent and the URI.
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent(
												"com.pelvario.laguindia.offline.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);

								intent.putExtra(
												"com.pelvario.laguindia.offline.extra.FROM_URI",
												track.uri);

								startService(intent);
							}
						}
					}

					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int dialogType) {
		final Dialog dialog;
		switch (dialogType) {
			case DIALOG_TRACK_INFO_ID:
				// The inflated view is kept in trackInfoView, since onPrepareDialog and
				// onSaveInstanceState read the texts and scroll position from it.
				trackInfoView = LayoutInflater.from(this)
											  .inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder =
								new AlertDialog.Builder(this);

				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel clears showingTrackInfo, so onPrepareDialog
						// stops filling it and a recreated activity no longer treats it as open.
						showingTrackInfo = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = dialogBuilder.create();

				break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running fetch and forgets the item,
				// so no info dialog follows.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});

				dialog = progress;

				break;

			default:
				dialog = super.onCreateDialog(dialogType);

				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		if (dialogType == DIALOG_TRACK_INFO_ID) {
			// Fields are copied only while showingTrackInfo is set. Each section for artist,
			// album, year, server statistics and description is shown with its heading and rule
			// line when its text is non-empty and hidden otherwise; the title falls back to the
			// no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view;

				view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after the new description text has been laid
						// out.
						if (scrollView != null) {
							// Restore the saved scroll position:
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogType == DIALOG_GETTING_TRACK_INFO_ID) {
			// The progress dialog starts the fetch matching the item's kind: a live stream reads
			// metadata from its server, a packaged asset is read through a file descriptor, and
			// anything else is read from its URI. Each listener ends in showTrackInfo, which
			// closes this dialog and opens the info dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream: read the metadata from the stream's server,
					// unless its page was the last bad one.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
							@Override
							public final void onTrackMetadata(LoadedTrack loadedTrack) {
								// Stored when the fetch failed, so later requests for the same
								// stream URI skip the server fetch.
								if (loadedTrack == LoadedTrack.empty()) {
									lastBadHtml = item.uri;
								}

								showTrackInfo(item, loadedTrack);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
							}
						};
						MetadataFetchTask task =
								new MetadataFetchTask(listener);
						trackInfoTask = task;

						task.execute(new String[]{
								item.uri
						});

					} else {
						// The same URI failed last time, so the dialog opens with the basic
						// details and no server statistics.
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
						@Override
						public final void onTrackMetadata(LoadedTrack loadedTrack) {
							showTrackInfo(item, loadedTrack);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
						}
					};
					// The asset path is the playlist folder, when set and non-empty, plus a slash
					// plus the item URI; example: folder audio and URI a.mp3 give audio/a.mp3.
					if (item.isAsset()) {
						AssetInfoTask task =
								new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String fileName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							String path;
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + fileName;
							} else {
								path = fileName;
							}

							task.execute(new AssetFileDescriptor[]{
											getAssets().openFd(path)
							});
						} catch(IOException ex) {
							// A missing or unreadable asset ends the fetch, closes the progress
							// dialog and names the file in a toast.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										showToast(getString(R.string.error_reading_track_file, item.uri));
									}
								});
							}
						}
					} else {
						RemoteInfoTask task =
								new RemoteInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[]{
										item.uri
						});
					}
				}
			} else {
				// With no pending item the progress dialog is closed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							showToast(getString(R.string.audio_error_could_not_get_track_info));
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the grant, continue to the storage check for
		// the stored request; without it, drop the request. Every result is also passed to the
		// superclass.
		if (requestCode == WRITE_SETTINGS_CHANGE_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					ensureStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				// The user denied WRITE_SETTINGS permission:
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the controls and the list and loads the playlist.
	 *
	 * @param savedInstanceState The saved state, or null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio256253_activity_title);

		// The controls layout is inflated into the stub; the stub is hidden if inflation returns
		// nothing.
		ViewStub controls =
								(ViewStub)findViewById(R.id.music_controls);
		if(controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			controls.setInflatedId(View.NO_ID);

			View view = controls.inflate();
			if(view == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Music player controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Play, pause, previous, next, shuffle and repeat all report to onClick, which switches on
		// the view id.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list must exist before any playlist or broadcast arrives, since the receivers and
		// playTrackAt use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppThemes.getLanguageId(this);
		}

		boolean trackInfoPending = false;
		// Restores the info dialog state, the title and the menu flags. trackInfoPending is true
		// when a fetch was running or the dialog was open, and decides the age limit of the load
		// below.
		if (savedInstanceState != null) {
		  showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		  lastBadHtml = savedInstanceState.getString("LastBad7Html");
		  // Resurrect the item in-place:
		  pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		  trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;

		  trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		  trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		  trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		  trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		  trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		  trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		  trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

		  startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		  needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

		  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistLoad = false;

		// With the manager idle, an expandable playlist is loaded from its saved file with a
		// one-day limit (1000 × 60 × 60 × 24 = 86,400,000 ms) on a fresh start, or 0 while the
		// info dialog is being restored; a fixed playlist is built from the resource arrays at
		// once and shown. With the manager busy, its answer arrives by broadcast once onStart has
		// registered the receiver.
		if(Audio256253_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio256253_track_types,
											R.array.Audio256253_track_files);
			if(playlistExpandable) {
				boolean freshStart = true;
				needRefreshAction = true;
				if(showingTrackInfo || trackInfoPending) {
					freshStart = false;
				}
				// While restoring the track info, do not download a fresh playlist.
				if(freshStart == true) {
					// Time in milliseconds to invalidate an old cached version:
					long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
					loadPlaylist(maxAgeMillis);
				} else {
					loadPlaylist(0);
				}
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio256253/playlist_736955_633959_256253";

				expander = expander.loadTracks(this,
											R.array.Audio256253_track_files,
											R.array.Audio256253_track_titles,
											R.array.Audio256253_track_descriptions,
											R.array.Audio256253_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// Without saved state the refresh flag is worked out here; with it, the restored value
			// is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio256253_track_types,
											R.array.Audio256253_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio256253_PlaylistManager.isExpanding(this)) {
				// Show the "busy" spinner.
				startRefreshAnimation();
			}
		}

		// Let the volume keys control the music stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
										(LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		// Save the current display rotation.
		WindowManager windowManager =
						(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a running fetch, then forgets the pending item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Release the service reference:
		audioService = null;
	}

	/**
	 * Initialize the contents of the Activity's options menu.
	 * @param menu
	 * Holds the references to the available menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the bar with its icon, or removed when sharing is turned
		// off.
		if(shareMenuEnabled == true) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be expanded. A spinner requested
		// before the menu existed was recorded in startProgressWhenReady and is started now.
		if(needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady == true) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean showMenuIcons = false;
		return super.onCreateOptionsMenu(inflater, menu, showMenuIcons);
	}

	/**
	 * Checks the current shuffle and repeat modes in the options menu.
	 * @param menu
	 * Holds the references to the available menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffleMenu;
		MenuItem shuffleItem =
						menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// The checked radio items follow the stored preferences: any mode other than
				// SEQUENTIAL checks shuffle on, and an unknown repeat mode checks repeat off.
				int playlistModeID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem playlistModeItem =
								shuffleMenu.findItem(playlistModeID);
				if(playlistModeItem != null) {
					playlistModeItem.setChecked(true);
				}
			}
		}

		SubMenu repeatMenu;
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				int repeatModeID = R.id.repeat_mode_off;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch(currentMode) {
					case OFF:
						repeatModeID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeID = R.id.repeat_mode_all;
						break;
					default:
						repeatModeID = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeID);
				if(repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to proceed,
	 * true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		//// Add custom menu handlers:
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";
				// With a prepared player the text is the service's now-playing title, unless empty
				// or the no-track string, plus the URI of a remote current item; otherwise the
				// current item of the local playlist is described; if nothing results, the app
				// name is used.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
									trackTitle.length() > 0 &&
									!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = describeTrack(currentItem);
					}
				}
				if (nowPlayingText.length() == 0) {
					// Just the app part
					nowPlayingText =
									getString(R.string.listening_to,
													AppThemes.getAppName(this, themeIndex));
				}

				Intent share = new Intent(Intent.ACTION_SEND);

				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(share);
				result = true;

				break;
			}

			case R.id.refresh:
				// Save the list position and playback state:
				savePlaybackState();

				// Expand the playlist and refresh the UI:
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;

				break;

			case R.id.shuffle_mode_off:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;

			case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;

			case R.id.repeat_mode_off:
				// Repeat choices take effect only with a loaded playlist.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
																								audioService.getClass()));
				}
				result = true;

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
				result = true;

				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and sends its current index, or 0
					// with no playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
																								null, this, audioService.getClass());

					int playerType = 0;
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX",
																											trackIndex);

					playIntent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE",
																											playerType);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
																								audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
																								audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next go to it; otherwise
				// only the local current index moves and the list redraws, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
																								null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
																								null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
				// stored mode, and announces the new mode with a toast.
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
													getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
													getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
				// each mode with a toast.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
														getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
														getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * @return true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Uses matches rather than reference equality, so a reloaded copy of the same playlist
		// still counts as the one playing.
		return (audioService != null && playlist != null &&
										playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Makes the audio service use the given playlist, keeping the service's current
	 * track selected when the playlists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no playlist in the service, newPlaylist is handed over as is. When the service's
		// list is not the same object as the playlist field and does not match newPlaylist, the
		// method returns and the service keeps its list. The receivers set the field to
		// newPlaylist first, so both tests concern the same list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.debugCheck();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept only when its item equals the service's
					// current item; otherwise that item is searched in newPlaylist, first as an
					// item and then by URI. Example: service index 3 while the playing track sits
					// at position 5 of the reloaded list gives 5; a track absent from the new list
					// gives -1, and the new list's index is left unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the player's state, so savePlaybackState records the
				// service's state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * This method fetches the RepeatMode from the shared
	 * 'com.pelvario.laguindia.offline.AudioActivity' SharedPreferences.
	 * @return The RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name wins, with OFF as the default when nothing is stored. A stored name that
		// is not a RepeatMode constant makes valueOf throw. The playlist, service and OFF
		// fallbacks are reached only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs =
						getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
						prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * This method fetches the ShuffleMode from the shared
	 * 'com.pelvario.laguindia.offline.AudioActivity' SharedPreferences.
	 * @return The ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs =
						getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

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
	 * The activity is no longer in the foreground; save the list state.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the list position and player state even if the activity is stopped or
		// killed afterwards.
		savePlaybackState();

		// Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity
		// is recreated for a configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 * @return application state
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog and the UI state.
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is running; onCreate treats its presence as
		// a pending dialog.
		if (pendingTrackInfoItem != null) {
		  outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog, since trackInfoScrollY otherwise
		// changes only when a new track opens.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		// Coming back to a stopped screen refreshes an expandable playlist: a list last expanded
		// is expanded again and a saved one is reloaded under the one-day limit; other manager
		// states leave it alone.
		super.onRestart();

		// Check if we must get a new or fresh version of the playlist:
		if(playlistExpandable == true) {
			AdHelper.reset();
			PlaylistStatus status =
								Audio256253_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED) {
				// Time in milliseconds to invalidate an old cached version:
				long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the playlist, unbinds from the service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding, then cancels the
		// cache check, unbinds both services, unregisters the receivers and stops the spinner. The
		// receivers are nulled so onStart registers new ones.
		if(playlistExpandable == true) {
			if(Audio256253_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if(syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// A bind still pending is undone as well, through the same connection.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so updateSeekBar and setTrackTitle look them up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Binds to the audio service and registers the receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the audio service unless it is bound or a bind is pending:
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent =
								new Intent("com.pelvario.laguindia.offline.audio.action.START",
												null, this, AudioService.class);
			int playerType = 0;
			intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE",
											playerType);
			bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step; cacheBound records whether bindService
			// accepted the request.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register to receive broadcasts from the audio service when UI
			// elements should be updated, such as the seekbar position:
			IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone results and playlist manager answers are received only between this point and
		// onStop.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
											"com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.pelvario.laguindia.offline.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
										"com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
										"com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
										"com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
										"com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
										"com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Brings the seek bar up to date; before the service connects it is disabled, and
		// onServiceConnected calls this again.
		updateSeekBar();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		* Called when the connection with the audio service has been established.
		*/
		@Override
		public void onServiceConnected(ComponentName className,
										IBinder serviceBinder) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance.
			audioService =
							(AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service found paused resumes the blinking time.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// With a non-empty service list that matches, the activity adopts the service's object
			// so both share position and order; with a non-empty list that does not match, each
			// keeps its own; with no list or an empty one, the service receives this playlist.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's copy of the same playlist:
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter =
										(AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give the service this activity's playlist:
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A playlist load that was waiting for the service starts its first track now.
				if(pendingPlaylistLoad == true) {
					playTrackAt(0);
					pendingPlaylistLoad = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		/**
		 * This is only called when the service crashed or was killed,
		 * not if we called unbindService().
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		* Called when the connection with the cache service has been established.
		*/
		@Override
		public void onServiceConnected(ComponentName className,
										IBinder serviceBinder) {
			// Once connected, the cache service loads this screen's cache file.
			cacheService =
										(AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;

			cacheService.loadCache("Audio256253_cache.dat");
		}

		/**
		 * This is only called when the service crashed or was killed,
		 * not if we called unbindService().
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	private static String getEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts the refresh animation. Called from the main thread.
	 */
	private void startRefreshAnimation() {
		// With the refresh item present its action view becomes the progress layout; before the
		// menu exists the request is recorded in startProgressWhenReady for onCreateOptionsMenu to
		// apply.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the refresh animation. Called from the main thread.
	 */
	private void stopRefreshAnimation() {
		// Restores the plain refresh item and clears any deferred start, so a menu built later
		// shows no spinner.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shows the current playlist in the list.
	 */
	private void refreshPlaylistView() {
		if(recyclerView != null) {
			// The first call creates the adapter with this activity as click and menu listener;
			// later calls only give it the current playlist.
			if(recyclerView.getAdapter() == null) {
				AudioListAdapter adapter =
								new AudioListAdapter(this, this, this,
												playlist, R.layout.audio_list_row_audio256253);

				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter =
								(AudioListAdapter)recyclerView.getAdapter();

				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row saved by savePlaybackState, or 0 when none is stored.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstItem = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(firstItem);
				}
			}

			// A waiting load starts the first track when the service is stopped, or paused on a
			// different playlist; either way the wait ends here.
			if(pendingPlaylistLoad == true && playlist != null && audioService != null) {
				boolean areServiceAndNewPlaylistSame = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() ||
								audioService.isPaused() && !areServiceAndNewPlaylistSame) {
					playTrackAt(0);
				}

				pendingPlaylistLoad = false;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
					String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the storage requests from ensureStoragePermission; a grant sets the
		// matching sound for pendingItemId, and the empty result of a cancelled request does
		// nothing. The pending request is cleared after every code.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int calculatedColor) {
		// -1 means no swatch, leaving the controls' background as it was. calculatedColor goes to
		// applyThemeColors, where -1 again falls back to the toolbar theme's text color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if(mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(calculatedColor);
	}
}

/*
 * Shows one playlist as a track list with play, pause, seek, previous, next, shuffle and repeat
 * controls. Playback runs through a bound audio service, cache work through a bound cache service,
 * and loading, expanding and saving through a playlist manager service. onCreate either asks the
 * manager for the playlist or builds it at once from resource arrays. onStart binds both services
 * and registers receivers, and onStop saves, unbinds and unregisters them. In between, broadcasts
 * update the controls or replace the shared playlist field, which is then handed to the audio
 * service.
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
 * Receives clicks from the control buttons through onClick, and row clicks and per-row context
 * menus through the adapter listener interfaces onItemClick and onCreateContextMenu.
 */
public class Audio256239 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {

	/**
	 * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog refreshes it every time it is shown. As a result, the progress dialog starts
	 * a fresh info fetch on each showing.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It must not
	 * collide with menu group ids 1 to 3, which are reused as permission request codes.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Group ids of context menu items, whose own item id is the track position. The ringtone,
	 * notification and alarm ids also serve as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups for cache and playback actions handled by onContextItemSelected; their item id again
	 * carries the track position.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_FROM_CACHE = 14;
	private static final int MENU_GROUP_PLAY_FROM_NETWORK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra. getSoundTypeName maps
	 * each one to a display name and throws IllegalArgumentException for any other value.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The item under
	 * STATE_GETTING_TRACKINFO is stored only while an info fetch is pending. onCreate uses its
	 * presence to pass a maximum age of 0 to loadPlaylist.
	 */
	private static final String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String STATE_LAST_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_PROGRESS_ANIMATION_PENDING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list index
	 * and player state go to getPreferences instead, which is private to this activity.
	 */
	private static final String AUDIO_PREFERENCES = "com.pelvario.laguindia.offline.AudioActivity";

	private static boolean sEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	/**
	 * Set when the audio service connects and cleared in onDestroy. Binding completes
	 * asynchronously after onStart, so every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Taken from bindService's return value in onStart, so onStop unbinds only when the bind was
	 * accepted; also set once the connection arrives.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop. Its loop checks isCancelled between rows, so cancelling
	 * stops the scan early.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, created in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog. It is saved across recreation, applied after
	 * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The title shown in the track info dialog.
	 */
	String trackInfoTitle;

	/**
	 * The album shown in the track info dialog.
	 */
	String trackInfoAlbum;

	/**
	 * The artist shown in the track info dialog.
	 */
	String trackInfoArtist;

	/**
	 * The year shown in the track info dialog.
	 */
	String trackInfoYear;

	/**
	 * The stream statistics shown in the track info dialog.
	 */
	String trackInfoShoutcast;

	/**
	 * The description shown in the track info dialog.
	 */
	String trackInfoDescription;

	/**
	 * The audio item whose info is being fetched (when selected in context menu).
	 */
	AudioItem trackInfoItem;

	/**
	 * The fetch started for trackInfoItem. The progress dialog's cancel listener and onDestroy
	 * cancel it, and showTrackInfo sets it to null once a result or error arrives.
	 */
	LoadTask infoTask;
	/**
	 * Compared by isNewHtml with a live stream's uri before fetching. RemoteListener stores the
	 * fetched content here, and it is saved with the instance state.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. Only then is the
	 * playlist loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the next service connection or adapter refresh starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a start request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the animation once the item is there.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and survives
	 * recreation through the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is meant to be visible. onPrepareDialog fills the dialog only
	 * when it is set, and both OK and cancel clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheStore pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fetches it once, and the share fallbacks use it to look
	 * up the app name.
	 */
	private int languageId = -1;
	/**
	 * Request code and row of a sound-setting flow that is waiting on a permission; -1 means none.
	 * Both are set together and reset together when the flow ends or is refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	private PlaybackMode podcastMode = PlaybackMode.STREAM;

	/**
	 * One toast created lazily by showToast and reused, so each new message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;

	/**
	 * Start values only. applyToolbarColors always sets iconTint, and sets accentColor when the
	 * theme or a swatch supplies one.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;

	/**
	 * serviceBindRequested keeps onStart and playTrack from binding again while a connection is
	 * pending. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Each flag gates both adding the matching context menu entry and acting on it when chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuItemVisible = true;

	/**
	 * Blink phase: a tick shows the time when true and hides it when false, then flips the flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;

	/** Defines callbacks for audio service binding. */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs once the bind from onStart or playTrack completes. It starts seek bar updates and
		// blinks the time if the service is paused. It then reconciles playlists: an equivalent
		// service playlist replaces ours, so both share one object, and a service with no tracks
		// receives ours.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service instance, read here once per
			// connection.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Start updating position bar
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				// If paused, start blinking the current time
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// Fetch playlist from audio service
				Playlist playlist = audioService.getPlaylist();

				if (playlist != null && playlist.size() != 0) {
					// Taking the service's own matching object keeps the index and state it
					// already tracks.
					if (Audio256239.this.playlist.matches(playlist)) {
						// Audio service has an equivalent playlist; update our
						// playlist and adapter to use the service's
						Audio256239.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update adapter
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						// The adapter exists only after the playlist was built or loaded;
						// refreshPlaylistAdapter creates it otherwise.
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// Audio service has no playlist so give it ours as-is
					audioService.setPlaylist(Audio256239.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Honours a deferred request to start the first track now that the service is
				// available.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			// The indicators read both modes from preferences, so they are right even before a
			// playlist exists.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}

	};

	/** Defines callbacks for cache service binding. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Points the cache service at this activity's own cache file, so later lookups,
			// downloads and deletions refer to this playlist's store.
			audioCacheService.switchCache("Audio256239_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The pending loader is dropped together with the lost connection.
			pendingLoader = null;
		}

	};

	/**
	 * Helper to show or hide current time view on a regular basis.
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility. Starting from false, the first tick hides the time,
				// the next shows it, and so on until stopBlinking.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A {@link Runnable} used to update the seek bar and current time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Runs on the seek bar's message queue and reposts itself every 1000 ms while
					// the service plays. Once playback stops it is not reposted, and updateSeekBar
					// restarts it.
					int progress = audioService.getCurrentPosition();
					// A position of -1 means none is available, so the label falls back to 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	/**
	 * Request WRITE_EXTERNAL_STORAGE permission and then set the sound.
	 *
	 * @param requestCode
	 *            The request code.
	 * @param position
	 *            The position of the selected track.
	 */
	private void requestStorageAndSetSound(int requestCode, int position) {
		// The choice is stored first because a permission result later arrives in
		// onRequestPermissionsResult with only the request code. For example, ringtone on row 5
		// uses code 1. If permission is already held, this calls setItemAsSound(5,
		// SOUND_TYPE_RINGTONE) at once and clears the pending pair.
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a confirmation dialog explains the need first. OK requests
			// with the stored code, while Cancel, back or any other button drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio256239.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}

				});
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: dispatch by request code. Unknown codes do nothing but
			// still clear the pending pair.
			switch (requestCode) {
				case MENU_GROUP_RINGTONE :
					setItemAsSound(position, SOUND_TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION :
					setItemAsSound(position, SOUND_TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM :
					setItemAsSound(position, SOUND_TYPE_ALARM);
					break;
				default :
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Builds an OK/Cancel dialog whose single click listener tells the buttons apart by its which
	 * argument. Back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The answer arrives in
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.LOAD",
				null, this, Audio256239_PlaylistManager.class);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
				"Audio256239_playlist.json");
		intent.putExtra(
				"com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Build a string describing the track matching the specified item.
	 *
	 * @param item
	 *            An audio item for which to build a descriptive string.
	 * @return A descriptive string.
	 */
	private String buildListeningText(AudioItem item) {
		// Formats listening_to with the title, then the non-empty parts of album, genre and year
		// in parentheses, then a space and the uri for remote items. Example: title Song, no
		// album, genre Jazz, remote item gives "Song (Jazz)" followed by a space and the uri. With
		// no title only the uri is used, and a null item gives an empty argument.
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				boolean haveAlbum, haveGenre, haveYear;

				String album = item.album;
				String genre = item.genre;
				String year = item.year;

				haveAlbum = album != null && album.length() > 0;
				haveGenre = genre != null && genre.length() > 0;
				haveYear = year != null && year.length() > 0;

				// Append album, genre and year: " (<album>[, <genre>][,
				// <year>])" if any one or more of those are present
				if (haveAlbum || haveGenre || haveYear) {
					text += " (";

					if (haveAlbum) {
						text += album;

						if (haveGenre) {
							text += ", " + genre;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveGenre) {
						text += genre;

						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				// Append the track's address if it should be shared: " <uri>"
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// If there is no title use the track's file name
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the specified text in the current time text view.
	 *
	 * @param text
	 *            The text to set in current time text view.
	 */
	private void setCurrentTimeText(String text) {
		// Looks the view up on first use and caches it; if the layout has no such view, the text
		// is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the specified text in the total time text view.
	 *
	 * @param text
	 *            The text to set in the total time text view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the specified text in the title text view and remembers it as status text.
	 *
	 * @param text
	 *            The text to set in the title text view.
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// title after recreation.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; the toast is made once with empty text and then only
		// retexted.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Use audio service to play the track at the specified position.
	 *
	 * @param position
	 *            The position of the track in the playlist.
	 */
	private void playTrack(int position) {
		// Sets the current index, then plays only if the adapter has a row there and the service
		// is connected. In that case it hands the whole playlist to the service and sends a play
		// intent carrying TRACK_INDEX. Without a connected service only the index changes.
		if (playlist != null) {
			// Set the current position in the playlist
			playlist.setCurrentIndex(position);
		}

		// Start playing the item
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Needs the recycler from onCreate. Its adapter is absent until a playlist was built or
		// loaded, and then nothing plays.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// Play selected item
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes the next updateSeekBar fetch the
				// now-playing text for the new track.
				titleView = null;
				// When not yet bound, the same play intent is used to bind; onServiceConnected
				// then refreshes the seek bar.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Check if the audio service is currently playing tracks from the current playlist.
	 *
	 * @return true If the audio service is playing tracks from the current playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Uses Playlist.matches rather than reference equality, so a separate playlist object that
		// matches ours also counts.
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists on disk
	 * at the path the cache service gives for it.
	 */
	private boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Shows or hides the play/pause buttons according to playback state.
	 *
	 * @param isPlaying
	 *            "True" if player is playing or "false" if paused or stopped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the pause button while the service plays this activity's playlist
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		// Show/hide play button
		if (playButton == null) {
			// Exactly one of the two buttons is visible. Pause shows only while the service plays
			// this activity's playlist, so playback of another playlist still shows play here.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		// Show/hide pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts the blink helper, which runs blinkTask's runnable repeatedly until stopped.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// Needs the time view. It is made visible after stopping because the blink may have ended
		// in its hidden phase.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Puts the bar and the current time back to zero, as after a stop.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateIndicators() {
		// Both modes come from shared preferences, not from the playlist object.
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Updates the seek bar and time texts from the audio service if it plays this activity's playlist, otherwise
	 * disables the seek bar.
	 */
	private void updateSeekBar() {
		// Looked up on every call rather than trusted, because onStop clears the field. When the
		// service plays another playlist or none, the bar is only disabled and keeps its values.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enable/disable seek bar
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Before the service is prepared the duration is unknown, so the bar just resets
				// to 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title was not set since the last track start or
					// stop, so the now-playing text is fetched.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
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
					// Starts the once-a-second updater only while playing; a paused or stopped
					// service leaves the bar at the fetched position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Replaced on every call. Only user drags seek, and only while the service still
				// plays this playlist; otherwise the label just follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio256239_activity_title);
		// Initialize the activity UI
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is inflated from a stub. NO_ID keeps the ids from the music_controls
		// layout, so the lookups below find play, pause and the other buttons.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Only buttons present in the layout get this activity as click listener; onClick
		// dispatches by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Create and display adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler is required: it is used without a null check here, in playTrack and in the
		// receivers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (languageId == -1) {
			languageId = AppThemes.getLanguageId(this);
		}

		// Restore state
		boolean gettingInfo = false;
		// Restores info dialog state, the status text and menu flags from the bundle written by
		// onSaveInstanceState; views are rebuilt fresh.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
			lastHtml = savedInstanceState.getString(STATE_LAST_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
			// A saved item means an info fetch was pending. onPrepareDialog restarts it when the
			// managed progress dialog is shown again.
			gettingInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimationPending = savedInstanceState.getBoolean(STATE_PROGRESS_ANIMATION_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		// Get playlist
		pendingPlaylistRefresh = false;
		// If the manager is already loading or expanding this playlist, its broadcast delivers the
		// result to the receiver registered in onStart, so no new request is made.
		if (!Audio256239_PlaylistManager.isLoadingOrExpanding(Audio256239.this)) {
			playlistExpandable = Playlist.isExpandable(Audio256239.this,
					R.array.Audio256239_track_types,
					R.array.Audio256239_track_files);

			// An expandable playlist must come from the manager, so the refresh action is enabled
			// and a load is requested. A fixed playlist is built at once from the track resource
			// arrays.
			if (playlistExpandable) {
				// With the info dialog showing or a fetch pending, a maximum age of 0 is passed
				// instead of one day.
				needRefreshAction = true;
				// Accept a saved playlist up to one day old
				loadPlaylist(!showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio256239.this);
				expander.name = "Audio256239/playlist_736955_633959_256239";
				// Builds from the files, titles, descriptions and types arrays, then stamps the
				// result with the stored modes and this class name before the adapter is created.
				Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio256239_track_files,
						R.array.Audio256239_track_titles,
						R.array.Audio256239_track_descriptions,
						R.array.Audio256239_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.activityClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A load or expansion is in progress
			if (savedInstanceState == null) {
				// Without a bundle the expandability flags must be recomputed here, since nothing
				// restored them.
				playlistExpandable = Playlist.isExpandable(Audio256239.this,
						R.array.Audio256239_track_types,
						R.array.Audio256239_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion animates the refresh item; a plain load does not.
			if (Audio256239_PlaylistManager.isExpanding(Audio256239.this)) {
				// An expansion is in progress so start refresh animation
				startRefreshAnimation();
			}
		}

		// Set this activity to control overall audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so colours come from the toolbar theme; onToolbarSwatchReady
		// applies them again later.
		applyToolbarColors(-1);

	}

	@Override
	protected void onStart() {
		super.onStart();

		podcastMode = PodcastPreferences.getPlaybackMode(this);

		// Start and bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			// Both services are bound together, and only when no audio bind is active or pending.
			// BIND_AUTO_CREATE creates a service that is not yet running.
			serviceBindRequested = true;
			Intent intent = new Intent("com.pelvario.laguindia.offline.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is also sent with play requests from onClick.
			intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register receiver for audio intents
		if (audioReceiver == null) {
			// Receivers live from onStart to onStop, so broadcasts are handled only while the
			// activity is started. The null checks keep a receiver from being registered twice.
			IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvario.laguindia.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Register receiver for set ringtone intents
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvario.laguindia.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register receiver for playlist manager intents
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the bar now in case the service is already known; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless a save is already in progress
		if (playlistExpandable && !Audio256239_PlaylistManager.isSavingOrExpanding(this)) {
			// Saves an expandable playlist before anything is torn down, unless the manager is
			// already saving or expanding it.
			savePlaylist();
		}

		// Kill off the cache sync task
		if (cacheSyncTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no redraw
			// follows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service if bound or a bind is pending
		if (serviceBound || serviceBindRequested) {
			// Unbinds whether the connection arrived or is still pending, so no connection
			// callback follows the stop.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister for audio intents
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister for set ringtone intents
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister for playlist manager intents
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks them up again; a null titleView also makes updateSeekBar
		// reload the title.
		titleView = null;
		seekBar = null;

		// Restores the static refresh item and clears refreshAnimationPending.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a pending info fetch. Clearing trackInfoItem makes a late successful result
		// count as stale in the listeners.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save playback state
		savePlaybackState();

		// The list position and playback state are saved on every pause for refreshPlaylistAdapter
		// to use. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared
		// here.
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state, an expandable playlist follows the manager's stored
		// status. EXPANDED expands again, SAVED loads the saved file with a one-day limit, and any
		// other status changes nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio256239_PlaylistManager.readStatus(Audio256239.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is written only while a fetch is pending, matching how onCreate infers
		// gettingInfo.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACKINFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_HTML, lastHtml);
		outState.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written and a restore starts at 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_PROGRESS_ANIMATION_PENDING,
				refreshAnimationPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Save the list position and playback state to the activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 when no row is fully visible, as in an empty list; stored as 0 then.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state name and current index are stored with the list index;
						// commit writes synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Save the playlist through the playlist manager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.SAVE", null, this,
				Audio256239_PlaylistManager.class);
		intent.putExtra(
				"com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
				"Audio256239_playlist.json");
		// The playlist travels through a static holder rather than the intent, so it must be set
		// before the service starts.
		Audio256239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO_ID :
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progDialog = new ProgressDialog(this);
				result = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling removes the dialog, so the next showDialog builds a fresh one and
				// onPrepareDialog starts a new fetch.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel load info task
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}

				});
				break;
		}

		// Ids not handled here fall through to the base implementation.
		if (result == null) {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Called each time a managed dialog is shown, including after recreation. For the info
		// dialog it fills the title, using track_has_no_title when empty. Each optional section,
		// made of heading, divider line and text, shows only when its value is non-empty.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0){
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable so it runs after the
						// new text is laid out. It is restored only when a description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			// There are three fetch paths: live streams read stream metadata, packaged assets read
			// tags from the file, and other items are read remotely. Each path ends in
			// showTrackInfo, which removes this dialog and opens the info dialog.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Fetch stream metadata unless it was the last one fetched
					if (isNewHtml(audioItem.uri)) {
						// A uri equal to lastHtml shows empty stream info at once instead of
						// fetching again.
						trackInfoItem = audioItem;
						RemoteListener remoteInfoListener = new RemoteListener(audioItem);
						infoTask = new MetadataFetchTask(remoteInfoListener);
						((MetadataFetchTask) infoTask).execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, LoadedTrack.empty());
					}
				} else {
					trackInfoItem = audioItem;
					InfoListener infoListener = new InfoListener(audioItem);
					if (audioItem.isAsset()) {
						infoTask = new AssetInfoTask(infoListener);
						try {
							String path = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set: folder music
							// and uri a.mp3 give music/a.mp3.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and empty
							// info is shown from the handler.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										showTrackInfo(audioItem, LoadedTrack.empty());
									}
								});
							}
						}
					} else {
						infoTask = new RemoteInfoTask(infoListener);
						((RemoteInfoTask) infoTask).execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to fetch for, the progress dialog is removed in a posted runnable,
				// after the current show call returns.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							Audio256239.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Receives tag results for asset and remote items. A result is dropped unless its item is
	 * still the one in trackInfoItem, compared by identity. This way the result of a cancelled or
	 * replaced fetch does not open the dialog.
	 */
	class InfoListener implements MetadataFetchTask.Listener {
		private AudioItem listenerItem;

		InfoListener(final AudioItem item) {
			this.listenerItem = item;
		}

		@Override
		public void onTrackMetadata(final LoadedTrack result) {
			// Ignore results for a track that is no longer selected
			if (trackInfoItem == null || listenerItem != trackInfoItem) {
				return;
			}
			// A null result is shown as empty info.
			showTrackInfo(listenerItem, result == null ? LoadedTrack.empty() : result);
		}

		/**
		 * Errors show empty info for this listener's item.
		 */
		@Override
		public void onError(Throwable e) {
			showTrackInfo(listenerItem, LoadedTrack.empty());
		}
	}

	/**
	 * Receives live stream metadata and runs the same staleness check on success. It also records
	 * the fetched content in lastHtml.
	 */
	class RemoteListener implements MetadataFetchTask.Listener {
		private AudioItem listenerItem;

		RemoteListener(final AudioItem item) {
			this.listenerItem = item;
		}

		@Override
		public void onLoad(final String html, final LoadedTrack result) {
			// Ignore results for a track that is no longer selected
			if (trackInfoItem == null || listenerItem != trackInfoItem) {
				return;
			}
			lastHtml = html;
			showTrackInfo(listenerItem, result);
		}

		@Override
		public void onError(Throwable e) {
			showTrackInfo(listenerItem, LoadedTrack.empty());
		}
	}

	/**
	 * False for a null uri or one equal to lastHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Fills the track info fields from the selected item and its stream metadata.
	 */
	private void setTrackInfo(AudioItem selectedItem, LoadedTrack loadedTrack) {
		// Non-empty metadata, compared with the shared empty instance by identity, puts the song
		// title two line breaks below the item title. It also fills the stream section with
		// status, listeners, peak, maximum and bitrate lines, and a stream status of 0 reads as
		// offline. Artist, album and year are always cleared, so their sections stay hidden, and
		// the description comes from the item.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (loadedTrack.getSongTitle().length() > 0) {
				trackInfoTitle = selectedItem.title + lineSeparator + lineSeparator
						+ loadedTrack.getSongTitle();
			} else {
				trackInfoTitle = selectedItem.title;
			}
			trackInfoShoutcast = (loadedTrack.streamStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + lineSeparator +
					getString(R.string.metadata_current_listeners, loadedTrack.currentListeners,
							loadedTrack.uniqueListeners)
					+ lineSeparator +
					getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, loadedTrack.bitrate);
		} else {
			trackInfoTitle = selectedItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedItem.description;
	}

	/**
	 * Displays a dialog with information about the selected item and the track info loaded for it.
	 *
	 * @param selectedItem
	 *            The item the user has requested info on.
	 * @param loadedTrack
	 *            The track info loaded for the selected item.
	 */
	void showTrackInfo(final AudioItem selectedItem, final LoadedTrack loadedTrack) {
		// Loading has finished: clear the info task so it can no longer be cancelled
		infoTask = null;
		// Clearing trackInfoItem here makes any later listener result count as stale. The dialog
		// work is posted so it runs on the UI thread, whichever thread the callback came from.
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio256239.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					setTrackInfo(selectedItem, loadedTrack);
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * Makes the track info dialog open at the top; its texts are left as they are.
	 */
	void resetTrackInfo() {
		trackInfoScrollY = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// refreshMenuItem is kept so the refresh animation can swap its action view. A start
		// requested before the menu existed is applied here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add share menu item
		if (shareMenuItemVisible) {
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

		// Remove refresh menu item if not needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode menu options
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry for the stored mode: SEQUENTIAL checks off, and any other mode
		// checks on.
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				MenuItem modeItem = shuffleModeSubMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Update repeat mode menu options
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem modeItem;
				// Unknown repeat modes fall back to checking off.
				switch (mode) {
					case ONE_TRACK :
						modeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS :
						modeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF :
					default :
						modeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here go to the base class, as do the repeat items when there is no
		// playlist.
		boolean handled = false;

		switch (item.getItemId()) {
			// Respond to a click on the "Stop" menu option
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Show share dialog
			case R.id.share:
				// The shared text prefers the service's now-playing text, unless it is the
				// no_track placeholder, plus the uri of a remote current item. Without a prepared
				// service it uses the playlist's current item. If the text is still empty, the app
				// name is used.
				String message = "";

				// Try to build the text from the audio service first
				if (audioService != null && audioService.isPrepared()) {
					// Add the media name, if known
					String mediaName = audioService.getNowPlayingText();
					if (mediaName != null && mediaName.length() > 0
							&& !mediaName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, mediaName);
					}

					// Append the track's address if it should be shared
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildListeningText(playlist.getCurrentItem());
				}

				// Fall back to the app name
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppThemes.getAppName(this, languageId));
				}

				// Set up intent to request share
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			// Respond to a click on the "Refresh" menu option
			case R.id.refresh:
				// Save current playback position
				savePlaybackState();

				// Expand the playlist again
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Shuffle items change the mode even without a playlist and leave handled false.
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean canWriteSettings() {
		// Below API level M no separate permission is needed to write system settings.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio. Only PHONE_TYPE_NONE reports none,
		// which hides and refuses the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen: the result code is not used, and canWriteSettings
		// decides. If writing is now allowed, the stored request continues with the storage
		// permission step; otherwise the pending pair is dropped.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			// Continue setting the sound if settings may now be written
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					requestStorageAndSetSound(pendingPermissionRequest, pendingPermissionPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group stored when asking. A grant sets the stored row's
		// sound, and the pending pair is cleared whatever the outcome. Codes other than the three
		// groups go to the base class.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionPosition, SOUND_TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionPosition, SOUND_TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionPosition, SOUND_TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Requests permission to write system settings.
	 *
	 * @param requestCode
	 *            The request code.
	 * @param position
	 *            The position of the selected track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Explains the need in a confirmation dialog. OK opens the system screen for this package,
		// and the answer returns in onActivityResult as REQUEST_MANAGE_WRITE_SETTINGS.
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvario.laguindia.offline"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}

		});
	}

	/**
	 * Sets the track at the specified position as ringtone, notification or alarm sound.
	 *
	 * @param position
	 *            The position of the track in the playlist.
	 * @param soundType
	 *            The type of sound to set.
	 */
	private void setItemAsSound(int position, int soundType) {
		// Each refusal shows a toast: no mounted external storage, no playlist, an invalid row, a
		// live stream, or a ringtone on a device without a cell radio. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the sound type, and its
		// broadcasts go to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellRadio() && soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case SOUND_TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;
			case SOUND_TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;
			case SOUND_TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each added entry carries the row position as its id, which onContextItemSelected reads
		// back. Invalid rows get no entries, and a null item gets the generic title and no info
		// entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a cell radio.
			if (ringtoneEnabled && hasCellRadio()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids hold row positions, with -1 meaning none, so such items go straight to the base
		// class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO :
					// Track info stores the item and shows the progress dialog; onPrepareDialog
					// then starts the fetch from trackInfoItem.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							trackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					return true;
				case MENU_GROUP_RINGTONE :
					// Setting a sound first needs permission to write system settings, then
					// storage permission, and only then runs setItemAsSound.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(MENU_GROUP_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
						}
					}
					return true;
				case MENU_GROUP_NOTIFICATION :
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(MENU_GROUP_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
						}
					}
					return true;
				case MENU_GROUP_ALARM :
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(MENU_GROUP_ALARM, position);
						} else {
							requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
						}
					}
					return true;
				case MENU_GROUP_SHARE :
					if (shareEnabled) {
						Intent intent = null;
						// Sharing a row uses buildListeningText for that row, falling back to the
						// app name.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// Set up intent to request share
								String message = buildListeningText(selectedItem);

								// Fall back to the app name
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppThemes.getAppName(this, languageId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Request share
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				case MENU_GROUP_PLAY_FROM_CACHE :
				case MENU_GROUP_PLAY_FROM_NETWORK :
					// Both play groups are handled the same way, through playTrack.
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case MENU_GROUP_PAUSE :
					// Pause and stop reach the service only when the row is the current track of a
					// playlist matching the service's.
					if (audioService != null && playlist != null) {
						// Only when the selected item is the current item of the playing playlist
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService
									.getClass()));
						}
					}
					return true;
				case MENU_GROUP_STOP :
					if (audioService != null && playlist != null) {
						// Only when the selected item is the current item of the playing playlist
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService
									.getClass()));
						}
					}
					return true;
				case MENU_GROUP_RESET_POSITION :
					if (audioService != null && playlist != null) {
						// With the cache service bound, reset clears the row's cached resume
						// position, and for the current track it also seeks to 0. The list redraws
						// only when something changed.
						boolean cacheChanged = false;

						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							// Reset the saved position of the cached item
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							cacheChanged = true;
						} else if (audioCacheService != null) {
							// Reset the saved position of the cached item
							audioCacheService.setProgress(playlist.getUri(position), 0);
							cacheChanged = true;
						}

						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case MENU_GROUP_DOWNLOAD_AND_PLAY :
					// Downloads skip live streams and items that cannot be downloaded. With the
					// cache service bound the call goes direct; otherwise a DOWNLOAD intent starts
					// it, with AUTOPLAY true here and false for download-only.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					return true;
				case MENU_GROUP_DOWNLOAD_ONLY :
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					return true;
				case MENU_GROUP_DELETE :
					// Delete uses the bound service or falls back to a DELETE intent. Cancel needs
					// the bound service and does nothing without it.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent intent = new Intent(
										"com.pelvario.laguindia.offline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				case MENU_GROUP_CANCEL_DOWNLOAD :
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					return true;
				default :
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and plays the current index, or 0 without a
			// playlist. Pause and stop only send service actions.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Play selected item
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the list redraws, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as -1 are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		// SHUFFLE tints the icon with the accent colour; other modes reset the shuffle icon with
		// the plain icon tint.
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL :
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Sets the mode on our playlist and shuffles it, then on the service's playlist, which is
		// reshuffled only when its order differs from ours. The mode is stored under PLAYLIST_MODE
		// so getPlaylistMode returns it.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the
			// accent tint, and OFF with the plain icon tint.
			switch (mode) {
				case OFF :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and our playlist, redraws the indicator and stores it
		// under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name decides the mode, defaulting to OFF. Enum valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored name decides the mode, defaulting to SEQUENTIAL; valueOf throws for text that
		// is not a constant name.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void applyToolbarColors(int swatchAccent) {
		// Apply toolbar colours
		if (swatchAccent == -1) {
			// With no swatch accent, the accent becomes the toolbar theme's text colour when the
			// theme attribute resolves; otherwise the previous value stays.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = swatchAccent;
		}
		// iconTint starts as the accent and becomes the theme's secondary text colour, computed
		// with the accent, when the theme resolves.
		iconTint = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		// Play, pause, previous, next and both time labels and the title take the accent. Shuffle
		// and repeat take the plain tint, and active modes regain the accent on the next
		// updateIndicators.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int swatchAccent) {
		// -1 means no swatch colour. In that case only the accent is reapplied and the control bar
		// background is left as it is.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchAccent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio256239_activity_title);
	}

	/**
	 * Start the refresh action animation, or remember to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		// Shows the refresh_progress layout as the item's action view. If the menu is not built
		// yet, the request is remembered in refreshAnimationPending.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	/**
	 * Stop refresh action menu animation.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Ask the playlist manager to expand the playlist and save it afterwards, and animate the refresh action.
	 */
	private void expandPlaylist() {
		// Sends EXPAND with the four resource array ids and the file name, while a playlist shell
		// with name, modes and class name goes through the static holder. SAVE_AFTER_EXPANDING
		// makes the manager save the result. The outcome returns as PLAYLIST_EXPANDED or as ERROR
		// with ERROR_EXPANDING, and both stop the animation started below.
		Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio256239_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio256239.this);
		expander.name = "Audio256239/playlist_736955_633959_256239";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = Audio256239.this.getClass().getName();
		Audio256239_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio256239_track_files);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio256239_track_titles);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio256239_track_descriptions);
		intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio256239_track_types);
		intent.putExtra(
				"com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
				"Audio256239_playlist.json");
		intent.putExtra(
				"com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Animate the refresh action menu item to indicate progress
		startRefreshAnimation();
	}

	/**
	 * Update the playlist adapter in the recycler to reflect changes in playlist content and set the scroll position.
	 */
	void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, Audio256239.this, this,
						playlist,
						R.layout.audio_list_row_audio256239));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Retrieve saved list scroll position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls to the row saved by savePlaybackState, or row 0 by default.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A deferred start plays track 0 only if the service is stopped, or paused on another
			// playlist. The flag is cleared either way.
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean isPlayingSelectedPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !isPlayingSelectedPlaylist)) {
							playTrack(0);
						}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncWithServicePlaylist(Playlist newList) {
		// Receivers call this after storing newList in playlist. If the service's list matches but
		// is not identical, its current track is found in newList: by the service's index when its
		// item there is the current item, else by item and then by uri. Example: a current item at
		// service index 3 found at 5 in newList makes 5 current. A non-matching service list makes
		// this return without changes.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.debugCheck();
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}
					int position = serviceList.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areEqual(serviceList.getItem(position), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							position = newList.indexOf(serviceItem);
							if (position == -1) {
								position = newList.indexOfUri(serviceItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Broadcast receiver to listen to audio player service state change and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays a playlist matching ours, so
			// playback of another playlist never changes these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED"
						.equals(action)) {
					// Retrieve playback state
					String state = intent.getStringExtra("com.pelvario.laguindia.offline.extra.STATE");

					// The state extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState
							.valueOf(state)) {

						// Preparing shows the new title and the pause button with the bar at zero.
						// Playing restarts the seek bar updates, and Paused blinks the time.
						// Stopped resets the bar and clears the title unless it shows no_track.
						case Preparing :
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						case Playing :
							updateSeekBar();

							// Make sure playing icon is set
							updatePlayPauseButtons(true);

							stopBlinking();
							break;

						case Paused :
							updatePlayPauseButtons(false);

							// Blink the current time while paused
							startBlinking();
							break;

						case Stopped :
							resetSeekBar();

							updatePlayPauseButtons(false);

							stopBlinking();

							// Clear the track title unless it shows "no track"
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default :
							break;
					}

					// Rows redraw after every state change, so the list reflects the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// A position broadcast moves the bar directly, to 0 when the extra is
						// missing.
						int position = intent.getIntExtra("com.pelvario.laguindia.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent.getStringExtra("com.pelvario.laguindia.offline.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, any other text is blanked
					// unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
					setTrackTitle(text);
				} else if ("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Nothing to do
				} else if ("com.pelvario.laguindia.offline.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the service's message.
					String message = intent.getStringExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	/**
	 * Broadcast receiver to listen to ringtone set service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound has been set
			} else if ("com.pelvario.laguindia.offline.SetRingtoneService.ERROR"
					.equals(action)) {
				// Errors are not reported here
			}
		}
	}

	/**
	 * Broadcast receiver to listen to playlist manager service broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On load, whether the service may take the new list is decided against the old
			// playlist, before the field is replaced. Loaded and expanded playlists arrive through
			// the manager's static holder, not through the intent.
			if ("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps using our playlist only if it has none or an equivalent one
				boolean isPlayingSelectedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));

				// Get modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newList = Audio256239_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// Update our reference to the playlist
					playlist = newList;

					// Re-apply modes
					playlist.repeatMode = repeatMode;
					// Modes from preferences override the ones stored with the playlist.
					playlist.shuffleMode = shuffleMode;

					// Synchronize with the service playlist, if there is one
					syncWithServicePlaylist(playlist);

					// Refresh the display
					refreshPlaylistAdapter();
					updateIndicators();

					// Save the loaded playlist
					savePlaylist();

					// The new list then goes to the service when it had none or an equivalent one,
					// even if syncWithServicePlaylist already handed it over.
					if (isPlayingSelectedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Blink the current time if the service is paused
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: expand it
				expandPlaylist();
			} else if ("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service keeps using our playlist only if it has none or an equivalent one
				boolean isPlayingSelectedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));

				// Get modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Expansion follows the same path as a load, except that no save is requested
				// here, since the manager was asked to save after expanding.
				Playlist newList = Audio256239_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// Update our reference to the playlist
					playlist = newList;

					// Re-apply modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize with the service playlist, if there is one
					syncWithServicePlaylist(playlist);

					// Refresh the display
					refreshPlaylistAdapter();
					updateIndicators();

					if (isPlayingSelectedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop the refresh action
				stopRefreshAnimation();
			} else if ("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved: nothing to do
			} else if ("com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation; valueOf throws if the status text is
				// not a PlaylistStatus name.
				String statusString = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING :
							// Stop animating refresh action menu item
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Task which runs through the playlist and brings the cache state of each item in line with the files and the
	 * audio service.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute; doInBackground reads it without a null check.
		 */
		Audio256239 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Returns whether any cache entry changed, so onPostExecute knows to redraw. Without a
			// playlist or a cache service the result is false.
			boolean changed = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				changed = activity.playlist != null && activity.audioCacheService != null;
				return changed;
			}

			// For each row with a cache entry, a completed entry is marked incomplete unless
			// caching is on and its file exists. With the service connected, queued entries start
			// downloading when auto-download is on. Playing or streaming entries other than the
			// current track become STOPPED, and the current track takes the service's status.
			final boolean keepCached = CachePolicy.isCacheEnabled();
			final boolean autoQueue = CachePolicy.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				// Use the service's current item if the service plays this playlist
				final boolean sharedPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another playlist the current item is an empty
				// placeholder, and isCurrentItem is only acted on together with sharedPlaylist.
				final AudioItem currentItem = (sharedPlaylist ? activity.audioService.getCurrentItem()
						: AudioItem.empty());
				int count = activity.playlist.size();
				// isCancelled is checked before each row, so a cancel from onStop ends the scan
				// between rows.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// Mark as incomplete unless caching is enabled and the file exists
								if (!(keepCached && activity.isFileCached(uri))) {
									activity.audioCacheService.setCompleted(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheStatus status = cacheItem.status;
							if (autoQueue && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING)) {
								// Playing items are stopped if they are not the current item
								if (!sharedPlaylist || !isCurrentItem) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						if (sharedPlaylist && isCurrentItem) {
							// Update the current item to the service's play state
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// Mark as incomplete unless caching is enabled and the file exists
								if (!(keepCached && activity.isFileCached(uri))) {
									activity.audioCacheService.setCompleted(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the scan changed something and was not cancelled.
			if (!isCancelled() && ((Boolean) result) && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Broadcast receiver for audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Instance state is read in onCreate from the same bundle, and nothing more is restored
		// here.
		super.onRestoreInstanceState(savedInstanceState);
	}

}

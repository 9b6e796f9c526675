/*
 * Runs a screen that lists the tracks of one playlist and plays them through AudioService, with
 * transport buttons, shuffle and repeat indicators, a seek bar and per-track context menus.
 * onStart binds AudioService and AudioCacheService and registers three broadcast receivers, and
 * onStop undoes each of these, so the service references and receivers are live only between those
 * two calls. The playlist is either built at once from resource arrays or, when the track
 * resources call for expansion, requested from Audio256244_PlaylistManager, whose results come
 * back as broadcasts with the playlist passed through that manager's static current playlist.
 * Shuffle and repeat choices are kept in a shared preferences file and reapplied to every playlist
 * that arrives and to the service's copy. Track details are fetched by background tasks started
 * from onPrepareDialog, whose callback fills the track info fields and swaps the progress dialog
 * for the info dialog.
 */
package com.pelvario.laguindia.offline;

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
 * The adapter calls back into onItemClick and onCreateContextMenu with the row's track index, and
 * the play, pause, prev, next, shuffle and repeat buttons all share onClick.
 */
public class Audio256244 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates: title text, play or pause button, seek
     * bar position, blinking time and list redraws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is unbound or holds a playlist that does
            // not match this one, so playback started from another playlist leaves this screen as
            // it is.
            if (Audio256244.this.isPlayingPlaylist()) {
                if ("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvario.laguindia.offline.extra.STATE");
                    intent.getIntExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant: a missing value makes
                    // valueOf throw NullPointerException and an unknown one
                    // IllegalArgumentException, both on the main thread.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: true is passed and isPlayingPlaylist
                        // already held, so the pause button shows, and the position and time text
                        // go back to zero.
                        case Preparing:
                            if (Audio256244.this.audioService != null) {
                                Audio256244.this.setTitleText(Audio256244.this.audioService.getNowPlayingText());
                            }
                            Audio256244.this.updatePlayPauseButtons(true);
                            Audio256244.this.stopBlinking();
                            if (Audio256244.this.seekBar != null) {
                                Audio256244.this.seekBar.setProgress(0);
                            }
                            Audio256244.this.setCurrentTimeText("0:00");
                            break;
                        // On stop the title is cleared unless it currently shows the no_track
                        // text, so that message stays visible when the playlist has nothing to
                        // play.
                        case Stopped:
                            Audio256244.this.resetSeekBar();
                            Audio256244.this.updatePlayPauseButtons(false);
                            Audio256244.this.stopBlinking();
                            if (Audio256244.this.statusText != null && !Audio256244.this.statusText.equals(Audio256244.this.getString(R.string.no_track))) {
                                Audio256244.this.setTitleText("");
                            }
                            break;
                        // updateSeekBar reads the duration, enables dragging and, while the
                        // service reports playing, schedules progressRunnable for the
                        // once-a-second updates.
                        case Playing:
                            Audio256244.this.updateSeekBar();
                            Audio256244.this.updatePlayPauseButtons(true);
                            Audio256244.this.stopBlinking();
                            break;
                        // Paused keeps the position but flashes the current time through the
                        // blinker until a later state change calls stopBlinking.
                        case Paused:
                            Audio256244.this.updatePlayPauseButtons(false);
                            Audio256244.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows reflect the service state, so the whole list is redrawn after every
                    // state change; recyclerView is used without a null check and relies on
                    // onCreate having set it.
                    RecyclerView.Adapter adapter = Audio256244.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio256244.this.seekBar != null) {
                        // The position goes straight into the seek bar and is formatted for the
                        // time text, so it shares its unit with the maximum set from getDuration
                        // in updateSeekBar; a missing extra reads as 0.
                        int position = intent.getIntExtra("com.pelvario.laguindia.offline.extra.SEEK_POSITION", 0);
                        Audio256244.this.seekBar.setProgress(position);
                        Audio256244.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.pelvario.laguindia.offline.extra.NOW_PLAYING_TEXT");
                    // A non-empty title is shown unless the service is stopped and the title does
                    // not already read no_track, in which case it is blanked to agree with the
                    // Stopped branch above; a null or empty title shows the no_track text.
                    if (title != null && title.length() != 0) {
                        if (Audio256244.this.audioService != null && Audio256244.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio256244.this.statusText != null
                                && !Audio256244.this.statusText.equals(Audio256244.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Audio256244.this.getString(R.string.no_track);
                    }
                    Audio256244.this.setTitleText(title);
                } else if (!"com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.laguindia.offline.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches here: TRACK_CHANGED matches none of the
                    // branches and changes nothing. A null message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio256244.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * with what the audio service is doing, returning whether any entry changed so onPostExecute
     * can redraw the list. The activity field has to be assigned before execute, because
     * doInBackground dereferences it without a check, and the activity's service fields are read
     * from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio256244 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false so no redraw happens.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // When the service holds another playlist, currentItem becomes
                    // AudioItem.empty() and isCurrent comes from matching against that, while the
                    // status updates at the end of the loop are skipped because samePlaylist is
                    // false.
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on every pass lets onStop, which calls cancel(true),
                    // cut a long scan short.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // An entry marked cached is reset when its file is gone; with
                                // caching disabled the inner condition is false, so every cached
                                // entry is reset whether or not its file exists.
                                if (cacheItem.cached && !(cachingEnabled && this.activity.cachedFileExists(url))) {
                                    this.activity.audioCacheService.setCompleted(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto download on, a QUEUED entry starts downloading when
                                // the item is downloadable and not a live stream. The third
                                // argument is false here, as in the download-only menu action,
                                // while download-and-play passes true.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current track of this playlist is turned into
                                    // STOPPED, so stale rows stop showing as active.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as the earlier checks set it. Each of these calls counts as a
                            // change even when the status was already the same.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the file-existence check runs; play
                    // statuses are left untouched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.contains(url) && this.activity.audioCacheService.getCacheItem(url).cached
                                    && !(cachingEnabled && this.activity.cachedFileExists(url))) {
                                this.activity.audioCacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, which this cast relies on; the list
            // is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts by adopting the playlist it publishes, syncing
     * it with the audio service, rebinding the list and controlling the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();
            // updateService is decided before this.playlist is replaced, because it compares the
            // service's playlist with the old one: a service with no playlist or one matching the
            // old playlist is given the new one, while a service playing some other playlist is
            // left alone.
            if ("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio256244.this.audioService == null) {
                    updateService = false;
                } else if (Audio256244.this.audioService.getPlaylist() == null || Audio256244.this.audioService.getPlaylist().matches(Audio256244.this.playlist)) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                // The stored repeat and shuffle modes overwrite whatever the loaded playlist
                // carried, so the user's last choice wins over what was in the file.
                Playlist.RepeatMode repeatMode = Audio256244.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio256244.this.loadShuffleMode();
                // The manager passes its result through the static current playlist, not the
                // intent; a null there means nothing is adopted and the screen keeps its old
                // playlist.
                Playlist currentPlaylist = Audio256244_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio256244.this.playlist = currentPlaylist;
                    Audio256244.this.playlist.repeatMode = repeatMode;
                    Audio256244.this.playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter is rebound so the current index copied from
                    // the service is in place when rows are drawn.
                    Audio256244.this.syncPlaylistWithService(Audio256244.this.playlist);
                    Audio256244.this.bindPlaylistToList();
                    Audio256244.this.updateModeIndicators();
                    // A freshly loaded playlist is saved straight back, now carrying the modes
                    // just applied; the EXPANDED branch below does not save, and expandPlaylist
                    // sends SAVE_AFTER_EXPANDING with its own request.
                    Audio256244.this.savePlaylist();
                    // errorCount is cleared whenever the service is handed a playlist here, as at
                    // the other setPlaylist calls in this class.
                    if (updateService) {
                        Audio256244.this.audioService.setPlaylist(Audio256244.this.playlist);
                        Audio256244.this.audioService.errorCount = 0;
                    }
                    Audio256244.this.updateSeekBar();
                    // If the service was already paused on this playlist, the time display resumes
                    // blinking, since no new Paused broadcast is needed to start it.
                    if (Audio256244.this.audioService != null && Audio256244.this.isPlayingPlaylist() && Audio256244.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio256244.this.startBlinking();
                    }
                }
            } else if ("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track resources are expanded instead; that
                // result comes back as PLAYLIST_EXPANDED.
                Audio256244.this.expandPlaylist();
            } else if ("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED is handled like LOADED except that the playlist is not saved and the
                // seek bar is not refreshed; the spinner is hidden even when the manager published
                // no playlist.
                if (Audio256244.this.audioService == null) {
                    updateService = false;
                } else if (Audio256244.this.audioService.getPlaylist() == null || Audio256244.this.audioService.getPlaylist().matches(Audio256244.this.playlist)) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio256244.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio256244.this.loadShuffleMode();
                Playlist currentPlaylist = Audio256244_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio256244.this.playlist = currentPlaylist;
                    Audio256244.this.playlist.repeatMode = repeatMode;
                    Audio256244.this.playlist.shuffleMode = shuffleMode;
                    Audio256244.this.syncPlaylistWithService(Audio256244.this.playlist);
                    Audio256244.this.bindPlaylistToList();
                    Audio256244.this.updateModeIndicators();
                    if (updateService) {
                        Audio256244.this.audioService.setPlaylist(Audio256244.this.playlist);
                        Audio256244.this.audioService.errorCount = 0;
                    }
                }
                Audio256244.this.hideRefreshAction();
            } else if (!"com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR is handled here; PLAYLIST_SAVED gets no reaction. Of the error
                // statuses only ERROR_EXPANDING changes the screen, by removing the spinner that
                // expandPlaylist put up. A status string naming no PlaylistStatus constant makes
                // valueOf throw.
                String status = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio256244.this.hideRefreshAction();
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
            if (!"com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.laguindia.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Returned as the activity type for analytics; eventName builds its event name from the same
     * word.
     */
    private static final String EVENT = "Audio";
    /**
     * Name given to each playlist this screen builds, both from resources in onCreate and as the
     * expansion target in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio256244/playlist_736955_633959_256244";
    /**
     * File name passed to the playlist manager for load, save and expand, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio256244_playlist.json";
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean initialized = true;

    /**
     * An action that indicates that the currently loading playlist should be
     * expanded.
     */
    static final String ACTION_EXPAND = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.EXPAND";

    /**
     * Managed dialog ids: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Context menu group ids, read back in onContextItemSelected to choose the action. The
     * ringtone, notification and alarm groups double as permission request codes, which is how
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_REMOVE_TRACK_FROM_QUEUE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_STREAM_TRACK = 15;
    private static final int MENU_GROUP_PLAY_PAUSE = 16;
    private static final int MENU_GROUP_PLAY_STOP = 17;
    private static final int MENU_GROUP_SEEK_TO_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_FROM_DOWNLOAD_CACHE = 19;

    /**
     * The app name's string id. If set to -1, it is looked up when the activity is created.
     */
    int languageId = -1;

    /**
     * The activated color for toolbar icons: 0xAARRGGBB.
     */
    private int activeColor = -536870913;

    /**
     * The color for inactive toolbar icons: 0xAARRGGBB.
     */
    private int inactiveColor = -536870913;

    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted onto the music
     * controls.
     */
    private int toolbarColor;
    private AudioCacheStore pendingCacheOp;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStop unbinds
     * whenever a bind succeeded, connected or not.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // The track info dialog content.
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog; onSaveInstanceState reads it from
     * the live view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfo, saved and restored through the instance
     * state bundle, and drawn by onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Tracks the current item being shown (or retrieving) track info for.
    AudioItem pendingTrackItem;

    /**
     * The track info task.
     */
    LoadTask trackInfoTask;

    /**
     * Compared with an item URI by isNewErrorHtml and carried through the instance state bundle;
     * being volatile, each read sees the latest value written by any thread.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading and building in onCreate, whether onStop saves the playlist and whether onRestart
     * refreshes it, and it is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list binding starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean shouldRefreshPlaylist;
    private boolean configChanging;

    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check, so they
     * rely on onCreate having found it in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh menu item.
    private MenuItem refreshMenuItem;
    // If true, the refresh progress is shown once the refresh menu item is available.
    private boolean progressPending;
    // If true, should show the 'Refresh' menu option.
    private boolean showRefreshMenu;
    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    // Playlist to use.
    private Playlist playlist;

    /**
     * These views are found lazily by the helper setters; onStop nulls titleView and seekBar so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Carries the menu group and track index of a pending sound request across the rationale
     * dialog, the system permission prompt and the write-settings screen. -1 in either field means
     * nothing is pending, and each path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast is reused by showToast, so each message replaces the text of the last one instead
     * of creating another.
     */
    private Toast toast = null;

    /**
     * The status bar text.
     */
    private String statusText;

    // Whether the audio service is bound.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while a connection is
     * on its way and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu actions; each gates both the menu entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Whether to show the share menu item in the options menu.
    private boolean showShareAction = true;

    /**
     * Visibility the next blinker tick applies to the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread, where dialogs and
     * views may be changed.
     */
    private final Handler handler = new Handler();

    // Display rotation.
    private int displayRotation = -1;

    /**
     * Connection for AudioService, shared by the bind in onStart and the bind in playTrackAt.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries the service through serviceRef; it is stored first so the helpers
            // called next can use it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist that matches this one keeps it,
                // and the screen adopts the service's object so both share one current index and
                // state. A service with a null or empty playlist receives this one. A non-matching
                // service playlist is left as is.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Update the view with the service's playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A pending refresh starts the first track once the service is connected;
                // bindPlaylistToList does the same when the list is bound after the service.
                if (shouldRefreshPlaylist) {
                    playTrackAt(0);
                    shouldRefreshPlaylist = false;
                }
            }
            // The indicators are refreshed from the stored modes on every connection, including
            // when no playlist exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file before anything else uses
            // it.
            audioCacheService.switchCache("Audio256244_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingCacheOp = null;
        }
    };

    // Toggles the current time text on and off while paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each blinker tick shows or hides the current time; while the view is still null the
            // tick does nothing and the flag does not flip.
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

    // Updates the progress every second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Writes the service position into the seek bar and time text, then reposts itself on
            // the seek bar one second later while the service is playing. A position of -1 is
            // still passed to setProgress, which a ProgressBar clamps to its minimum, and the text
            // shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain ends as soon as the service is not playing or onStop has
                        // nulled the seek bar reference; updateSeekBar starts it again.
                        seekBar.postDelayed(Audio256244.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio256244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT;
    }

    /**
     * Builds the analytics event name: "Audio" lowercased gives "audio", and appending "_event"
     * gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the repeat mode from the shared AudioActivity preferences file, defaulting to OFF when
     * none is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored string names no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        // The playlist, service and OFF fallbacks apply only when no preferences object came back,
        // since a found one yields a value or throws.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list's scroll row plus the playlist's player state and current index in this
     * activity's own preferences; bindPlaylistToList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example while the list is
            // empty, and is stored as 0 so the later scrollToPosition gets a real row.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread; this runs from onPause
                    // and before a refresh.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode for loadShuffleMode and shows the toast text when one is given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        Playlist playlist = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the local one.
                if (this.playlist == null ? true : !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button's toggle announces the change.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Gets external storage write permission before setting a sound, and sets it at once if
     * already granted. The request code and track index are parked in the pending fields so
     * onRequestPermissionsResult can finish after the system prompt; when the platform asks for a
     * rationale, a confirm dialog comes first and only its OK button leads to the prompt.
     */
    private void ensureStoragePermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog hands this one listener to both buttons, so which
                        // tells them apart; only OK goes on to the permission prompt and any other
                        // choice drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio256244.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Only the three sound groups act here; any other request code just clears the pending
            // request.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds. onCreate passes 0 when restoring a track info dialog and 86400000 otherwise,
     * which is 24 × 60 × 60 × 1000, one day; the reply arrives as one of the broadcasts
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.LOAD", null, this, Audio256244_PlaylistManager.class);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * True only when the service is bound and holds a playlist that matches this one.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Both buttons report to the same click listener; dismissing the dialog without a button goes
     * to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Parks the request in the pending fields and, after the user confirms, opens the system
     * screen where this package can be granted the write-settings permission. The result returns
     * through onActivityResult with request code 50, which then moves on to the storage
     * permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = itemIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvario.laguindia.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * False without a cache service or for a null or empty URL; otherwise asks the cache service
     * for the file path and checks that a file is there.
     */
    private boolean cachedFileExists(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    // Hands the playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service with no playlist
        // skips the index matching and simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugCheck();
                // When the service already holds the exact playlist this screen uses, its index
                // stays as is. Otherwise a service playlist that does not match the new one means
                // another playlist is active, and the method returns without handing anything
                // over.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or no longer points at the
                    // service's current item; then the item is looked up in the new playlist with
                    // indexOf and, failing that, by URI. For example, if the playing track sits at
                    // index 3 in the old list and at 5 in the new one, the index becomes 5.
                    if (currentTrackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows and buttons show the
                // right state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Every case that reaches here hands the service the new playlist with a cleared
            // errorCount.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        } else {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, meaning no
     * telephony radio; without a TelephonyManager at all it also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastErrorHtml; a null URI gives false.
     * onPrepareDialog uses it to decide whether a live stream's metadata is fetched.
     */
    private boolean isNewErrorHtml(final String nextUrl) {
        boolean errorIsNew = false;

        if (nextUrl != null && !nextUrl.equals(this.lastErrorHtml)) {
            errorIsNew = true;
        }
        return errorIsNew;
    }

    /**
     * After stopping, the time text is forced visible so the blinker cannot leave it hidden;
     * nothing happens before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Finds the seek bar if needed, then zeroes it and the time text; the text is reset even when
     * there is no seek bar.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes from preferences rather than from the playlist, so the indicators show the
     * stored choice.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Works out the active and inactive tints and applies them to the music controls. A
     * toolBarTextColor of -1 means use the text colour of the toolbar theme; any other value is
     * used as is. The inactive tint starts equal to the active one and becomes the theme's
     * secondary text colour when the toolbar theme attribute resolves.
     */
    private void applyTheme(int toolBarTextColor) {
        int uiTheme;

        // A resolved id of 0 is skipped, leaving activeColor at its previous value.
        if (toolBarTextColor == -1) {
            uiTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (uiTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, uiTheme));
            }
        } else {
            this.activeColor = toolBarTextColor;
        }
        this.inactiveColor = this.activeColor;

        uiTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (uiTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, uiTheme), this.activeColor);
        }

        // Update the toolbar icons.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start out inactive here; updateShuffleIndicator and updateRepeatIndicator
        // re-tint them for the stored modes.
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist's folder and the RingtoneManager type. External storage must be
     * mounted, the index must be valid, the item must not be a live stream and a plain ringtone
     * needs a phone; each failed check shows a long toast instead.
     */
    private void setRingtoneOfType(final int itemIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeString = this.getRingtoneTypeName(type);

                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony may still set notification and alarm sounds;
                        // only TYPE_RINGTONE is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = this.getRingtoneTypeName(type);

            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws,
     * and the callers here pass only the three supported ones.
     */
    private String getRingtoneTypeName(final int type) {
        String typeString = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. A playlist
     * built from an expander with this screen's name, source, stored modes and class name, but
     * without loadTracks, is placed as the manager's current playlist before the service is
     * started, and the resource ids travel in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, this.getApplicationContext(), Audio256244_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio256244_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio256244_track_files);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio256244_track_titles);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio256244_track_descriptions);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio256244_track_types);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop hides it.
        this.showRefreshAction();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row stored by savePlaybackState. Nothing happens before
     * recyclerView exists.
     */
    void bindPlaylistToList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio256244));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; either way the flag is cleared so it fires once.
            if (this.shouldRefreshPlaylist && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.shouldRefreshPlaylist = false;
            }
        }
    }

    /**
     * Saves this.playlist to PLAYLIST_FILENAME through the playlist manager. The playlist itself
     * goes through the static setCurrentPlaylist, set before the service is started; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.SAVE", null, this, Audio256244_PlaylistManager.class);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio256244_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Removes the spinner from the refresh item and drops any spinner still waiting for the menu.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Puts the progress view on the refresh item or, before the options menu exists, sets
     * progressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * with no_track by AudioServiceReceiver.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Receives fetched metadata for a track. The task and pending item are cleared at once, so
     * onSaveInstanceState stops saving a pending fetch, and the dialog work is posted to the
     * main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack loadedTrack) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio256244.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    String newLine = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Metadata counts only when it is not the LoadedTrack.empty() object. A song
                    // title is appended after two line breaks: an item titled Radio playing Tune
                    // shows Radio, a blank line, then Tune. The stream details are five lines:
                    // online status, current and unique listeners, peak, maximum and bitrate.
                    if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
                        if (loadedTrack.getSongTitle().length() > 0) {
                            Audio256244.this.trackInfoTitle = item.title + newLine + newLine + loadedTrack.getSongTitle();
                        } else {
                            Audio256244.this.trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        String onlineStatus = (loadedTrack.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastInfo = onlineStatus + newLine + getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + newLine + getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + newLine + getString(R.string.metadata_bitrate, loadedTrack.bitrate);
                    } else {
                        Audio256244.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio256244.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    Audio256244.this.trackInfoArtist = "";
                    Audio256244.this.trackInfoAlbum = "";
                    Audio256244.this.trackInfoYear = "";
                    Audio256244.this.trackInfoDescription = item.description;
                    Audio256244.this.trackInfoScrollY = 0;
                    Audio256244.this.showingTrackInfo = true;
                    // showDialog builds the dialog once and runs onPrepareDialog, which copies
                    // these fields into its views.
                    Audio256244.this.showDialog(DIALOG_TRACK_INFO_ID);
                    Audio256244.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies the track details for a fresh dialog: it opens at the top, as in showTrackInfo.
     */
    void resetTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Builds the share text for an item: its title, with artist, album and year in brackets when
     * present, then the URI for remote items, all wrapped in the listening_to string. For example
     * title Song, artist Band and album Disc give Song (Band, Disc); with only a year set, Song
     * followed by that year in brackets.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            trackLabel = audioItem.title;

            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";

                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }

                // Remote items get their URI after a space, so the shared text points to the
                // source.
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {
                // Without a title the URI becomes the label, or the label stays empty when there
                // is no URI either.
                trackLabel = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says the service is
     * playing and it holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean audioServicePlaying) {
        boolean playingPlaylist = (audioServicePlaying && this.isPlayingPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
     * the choice for loadRepeatMode and shows the toast text when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Plays the track at trackIndex. The index is set on the local playlist first, so the list's
     * current row moves even when the adapter has no item there or no service is bound. Otherwise
     * the service gets this playlist and a play intent carrying the index, and is bound with that
     * same intent if no connection exists yet.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, and recyclerView is used without a null check.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;

            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Dropping titleView makes the next updateSeekBar fetch the now-playing text again.
            this.titleView = null;
            // When not yet bound, the bind lets onServiceConnected pick up the playlist; when
            // already bound, the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Refreshes the seek bar from the service; it is enabled only when the service holds this
     * playlist. When the player is prepared the maximum becomes the duration, the current and
     * total times are filled and, while playing, the one-second progress updates start; when not
     * prepared the bar is zeroed. A layout without the seek bar skips everything.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.titleView == null) {
                        String nowPlayingText = this.audioService.getNowPlayingText();
                        this.setTitleText(nowPlayingText);
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Set up the seek bar.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, since progress set from code arrives with fromUser
                        // false; the time text follows the drag in any case, but the service is
                        // asked to seek only when it holds this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                // The listener above is replaced on each call, and the buttons follow the
                // service's current playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Row taps with a negative index are ignored; any other index is played through playTrackAt.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            eventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the track index as its item id and
     * the action as its group, which onContextItemSelected reads back. Nothing is added for an
     * invalid index or while there is no playlist.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on phones, matching the check in
            // setRingtoneOfType.
            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and sends the play action with the
                // current index, or 0 when there is no playlist; nothing happens until the service
                // is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to it; otherwise only
                // the local current index moves and the list redraws to show it, and with no
                // playlist a toast says so.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not the playlist's.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so
                // three taps from OFF return to OFF, each showing its own toast.
                switch (this.loadRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons and list, restores saved
     * dialog and status state, then joins a running playlist load, starts one, or builds the
     * playlist directly, and finally loads the ad and applies theme colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio256244_activity_title);
        // The music controls live in a ViewStub; NO_ID as the inflated id keeps the ids given in
        // the music_controls layout.
        ViewStub overlayView = (ViewStub) this.findViewById(R.id.music_controls);
        if (overlayView != null) {
            overlayView.setLayoutResource(R.layout.music_controls);
            overlayView.setInflatedId(View.NO_ID);

            View inflated = overlayView.inflate();
            if (inflated == null) {
                overlayView.setVisibility(View.GONE);
            }
        }
        // Get the music controls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout has to contain R.id.recycler, since the result is used without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // -1 marks a language id that has not been looked up yet.
        if (languageId == -1) {
            this.languageId = AppThemes.getLanguageId(this);
        }

        // Restore the saved state if it exists.
        boolean configurationChange = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // configurationChange is true when a track info fetch was pending or the info dialog
            // was open, and it later keeps the one-day age limit from being applied to the load.
            configurationChange = this.pendingTrackItem != null ? true : this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes back into the view at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            // A spinner pending at save time stays pending, and onCreateOptionsMenu shows it once
            // the refresh item exists.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.showRefreshMenu = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // shouldRefreshPlaylist starts false on every creation.
        this.shouldRefreshPlaylist = false;
        // If the manager is already loading, no new load is started; on a fresh start
        // expandability is worked out now, and after recreation the restored values stand. A
        // running expansion gets its spinner back.
        if (Audio256244_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio256244_track_types, R.array.Audio256244_track_files);
                this.showRefreshMenu = this.playlistExpandable;
            }
            if (Audio256244_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio256244_track_types, R.array.Audio256244_track_files);

            if (this.playlistExpandable) {
                this.showRefreshMenu = true;

                // The age limit is 0 when restoring an open or pending track info dialog and
                // 86400000 ms otherwise.
                long maxAge = 0L;
                if (!this.showingTrackInfo && !configurationChange) {
                    maxAge = 86400000L;
                }

                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable tracks are read straight from the four resource arrays and bound
                // at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio256244_track_files, R.array.Audio256244_track_titles, R.array.Audio256244_track_descriptions, R.array.Audio256244_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.loadShuffleMode();
                loaded.repeatMode = this.loadRepeatMode();
                loaded.activityClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.bindPlaylistToList();
            }
        }

        // Adjust volume using the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colours are applied now with -1; onToolbarSwatchReady may later apply them again
        // with the swatch text colour.
        this.applyTheme(-1);
    }

    /**
     * Creates each managed dialog once; the activity reuses it until removeDialog, and
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is no longer
                        // saved as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and drops the
                        // pending item; removeDialog discards the dialog so the next request
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, promotes share to an always-visible action or removes it, and
     * keeps the refresh item only when refreshing applies, replaying a spinner requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is the handle showRefreshAction and hideRefreshAction use; it stays null
        // while refresh is hidden.
        if (this.showRefreshMenu) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so the list returns to the same row when the
            // expanded playlist is bound.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they are reported unhandled and passed
            // to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shares what is playing: the service's now-playing text wrapped in listening_to
            // unless it is empty or no_track, plus the URI of a remote current item. Without a
            // prepared service the label of the playlist's current item is used, and with nothing
            // at all the text names the app.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppThemes.getAppName(this, languageId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices are applied and then still reported unhandled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An item handled here is not passed on; an unhandled one goes to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Carries out a long-press menu action on the track whose index is the item id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean returnValue;
        // The item id is the track index set in onCreateContextMenu. An id of -1 goes to the
        // base class.
        final int index = menuItem.getItemId();

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Sound actions need write-settings access first: with it the flow moves on to
                    // the storage permission, without it the user is sent to the system settings
                    // screen and the flow resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_RINGTONE, index);
                            break;
                        }
                        this.requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_NOTIFICATION, index);
                            break;
                        }
                        this.requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_ALARM, index);
                            break;
                        }
                        this.requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                    }
                    break;
                // Sharing a row sends its track label as plain text; a missing item or playlist
                // shows a toast and nothing is sent.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = this.buildTrackLabel(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppThemes.getAppName(this, languageId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // starts the matching fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Downloads and then plays a downloadable, non-live item, through the bound cache
                // service when there is one, or else by starting AudioCacheService with the URI
                // and AUTOPLAY true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Works like download-and-play but with AUTOPLAY false and false as the last
                // download argument.
                case MENU_GROUP_DOWNLOAD_TRACK:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                // Removing from the queue needs a bound cache service; without one nothing
                // happens.
                case MENU_GROUP_REMOVE_TRACK_FROM_QUEUE:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and stream both go through playTrackAt.
                case MENU_GROUP_PLAY_TRACK:
                    this.playTrackAt(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_STREAM_TRACK:
                    this.playTrackAt(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track of this playlist;
                // errorCount and auto-resume are reset before the action is sent.
                case MENU_GROUP_PLAY_PAUSE:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);

                        // This will toggle the pause.
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_PLAY_STOP:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);

                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // On the service's current track of this playlist the player seeks to 0 and the
                // cached progress is reset; on any other track only the cached progress is reset.
                // The list is redrawn only when one of these happened.
                case MENU_GROUP_SEEK_TO_BEGINNING:
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            handled = true;
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FROM_DOWNLOAD_CACHE:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.pelvario.laguindia.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", audioItem.uri);

                            this.startService(deleteIntent);
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip the true below.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group reports true, even when its checks let nothing happen.
            returnValue = true;
        } else {
            returnValue = super.onContextItemSelected(menuItem);
        }
        return returnValue;
    }

    /**
     * Cancels a running track info fetch and drops the pending item and service reference; the
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves the scroll row and playback fields each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog the title falls back
     * to track_has_no_title and each other section hides its heading, divider and text when its
     * value is empty. For the progress dialog the fetch for pendingTrackItem starts here, chosen
     * by the track's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // Views are filled only while the info dialog is meant to be showing and its view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Set details that may have already been loaded.
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore scrolled position.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out, when the
                        // content has a height to scroll through.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // The item is held in a final local so the callbacks below keep it after
            // pendingTrackItem is cleared.
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // A live stream's metadata is fetched only when isNewErrorHtml reports its URI as
                // new; otherwise the dialog opens at once with LoadedTrack.empty() and no stream
                // details.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewErrorHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            @Override
                            public void onTrackMetadata(LoadedTrack loadedTrack) {
                                showTrackInfo(pendingItem, loadedTrack);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, LoadedTrack.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                        @Override
                        public void onTrackMetadata(LoadedTrack loadedTrack) {
                            showTrackInfo(pendingItem, loadedTrack);
                        }
                    };
                    // Asset tracks are read by AssetInfoTask from a file descriptor and other
                    // tracks by RemoteInfoTask from their URI; both report through the same
                    // callback.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            // Assets are stored in the playlist's folder, if it has one.
                            String url = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // With folder "music" and URL "a.mp3" the asset opened is
                            // "music/a.mp3". A null or empty folder, or no playlist yet, uses the
                            // URL alone.
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        } catch (IOException exception) {
                            exception.printStackTrace();

                            // When the asset cannot be opened as a descriptor, the fetch is
                            // dropped and the info dialog still opens with the item's own title
                            // and description, posted so it runs after this prepare call returns.
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pendingItem, LoadedTrack.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, as after the fetch was cancelled, the progress dialog is
                // removed, posted so it happens after the current showing finishes.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items matching the modes stored in preferences, each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu optionsMenu) {
        MenuItem shuffleMenuItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatRadioId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatRadioId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatRadioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatRadioId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatRadioId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Finishes a sound request once storage permission is answered: a first result of
     * PERMISSION_GRANTED sets the sound for the parked track index, while a denial or empty result
     * does nothing more. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Returning from the write-settings screen: with access now granted and a request parked, the
     * flow moves on to the storage permission; without access the request is dropped. Other
     * results only reach the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRequestArg != -1)) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return to a stopped screen with an expandable playlist the ad state is reset and the
     * playlist is refreshed by the manager's status: EXPANDED expands again, SAVED reloads with
     * the one-day age limit, and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio256244_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores under the same keys; the dialog scroll offset is read from the
     * live view only while the info dialog is open, and otherwise the key is left out so onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.showRefreshMenu);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the receivers for as long as the screen is visible; onStop
     * undoes each step. The playback mode is read from preferences on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // Binding happens once per start: the requested flag covers the gap before
        // onServiceConnected sets serviceBound.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.pelvario.laguindia.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            // The cache binding happens together with the audio one, so it is skipped whenever the
            // audio service is already bound or being bound.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only after onStop has cleared the previous one,
        // keeping registrations and unregistrations paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.laguindia.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds both services, unregisters the receivers, forgets cached views and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio256244_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that was requested but has not connected still has to be unbound, which is why
        // serviceBindRequested counts too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A backgroundColor of -1 means no swatch colour and leaves the controls' background alone;
     * textColor goes to applyTheme, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}

/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, sending it play,
 * pause, stop, next and previous intents and mirroring its state broadcasts in the playback
 * controls. The playlist comes straight from resource arrays or, when those need expanding, from
 * Audio256250_PlaylistManager, whose broadcasts swap the new list into the adapter and the
 * service. Track context menus open an info dialog filled by async lookups, set a track as a
 * system sound after permission checks, share it, or drive AudioCacheService downloads. onStart
 * binds the services and registers the receivers that onStop undoes; shuffle and repeat modes are
 * kept in shared preferences.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio256250 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

  // playlist
  private Playlist playlist;
  /**
   * Lists the playlist's tracks; its adapter is created on the first refreshPlaylistAdapter call
   * and only has its playlist swapped afterwards.
   */
  protected RecyclerView recyclerView;
  /**
   * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistAdapter can
   * scroll back to it.
   */
  protected LinearLayoutManager layoutManager;

  // ringtones and sounds
  private static final int SOUND_TYPE_RINGTONE = 1;
  /**
   * With SOUND_TYPE_RINGTONE these values go to SetRingtoneService as the RINGTONE_TYPE extra and
   * are mapped to display names by getSoundTypeName, which accepts only these three.
   */
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  private static final int SOUND_TYPE_ALARM = 4;
  /**
   * Registered in onStart and unregistered and nulled in onStop, so a null field means no
   * registration is active.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * These flags decide which context-menu entries onCreateContextMenu adds and whether
   * onContextItemSelected and onCreateOptionsMenu act on them; in this class they are only set
   * here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean optionsShareEnabled = true;
  /**
   * Filled from the default display in onCreate; -1 until then or when no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable and carried through saved instance state.
   */
  private boolean needRefreshAction;
  /**
   * Held so startRefreshAnimation and stopRefreshAnimation can swap its action view; null before
   * the menu exists or when refresh was removed.
   */
  private MenuItem refreshItem;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists, saved as "StatusText"
   * and compared with the no_track string by the service receiver.
   */
  private String statusText;
  /**
   * Result code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Codes 1 to 3 name the sound request and double as storage permission request codes, so
   * onRequestPermissionsResult maps them straight back to a sound type.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3;
  /**
   * The sound request and track index carried across the permission dialogs and system screens; -1
   * in both means nothing is pending, and every decline, cancel or completion resets them.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * -1 until onCreate asks AppThemes for a language id; passed to AppThemes.getAppName to build
   * the fallback share text.
   */
  int defaultTextResId = -1;

  // music controls
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Reused by showToast so a new mode message replaces the shown text instead of queuing another
   * toast.
   */
  private Toast toast = null;
  /**
   * Starting tint values; applyThemeColors overwrites both from the theme or the toolbar swatch.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  // player service
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected; serviceBindRequested is set as soon as
   * bindService is called, so onStart does not bind twice while a connection is pending and onStop
   * still unbinds it.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver serviceReceiver;

  // audio cache service
  private CacheStateTask cacheTask;
  /**
   * Holds bindService's return value and is set again on connection; onStop unbinds the cache
   * service only when it is true.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private AudioCacheStore pendingLoader;

  // playlist loading and saving
  private static boolean initialized = true;
  /**
   * True when Playlist.isExpandable reports the track arrays need the playlist manager; selects
   * the load, expand and save path in onCreate, onRestart, onStop and the manager receiver.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first service connection or adapter refresh that finds a service plays track 0
   * and then clears the flag; onCreate sets it false.
   */
  private boolean needsInitialLoad;
  /**
   * Set true while the activity hands over a non-configuration instance and reset in onPause.
   */
  private boolean retainingInstance;

  // toolbar
  private int toolbarColor;

  /**
   * Shared by every instance of this activity and consulted by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // track information
  private boolean progressStartPending;
  /**
   * Root view of the track info dialog (id 2), inflated in onCreateDialog, filled in
   * onPrepareDialog and read for its scroll position in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view; saved and restored with the instance and reset
   * to 0 whenever fresh info is shown, so a new dialog opens at the top.
   */
  int trackInfoScrollY;
  // copy saved or last-displayed track info
  String trackTitle;
  /**
   * onPrepareDialog shows each of these strings under its heading; a null or empty value hides the
   * heading, the divider line and the text together.
   */
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  // retrieving track information
  AudioItem infoItem;
  /**
   * The running async lookup for infoItem; cancelled by the progress dialog's cancel listener and
   * by onDestroy, and cleared when a result or failure arrives. A non-null infoItem is saved as
   * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
   */
  LoadTask infoTask;

  // track information dialog display state
  volatile String lastStatusHtml;
  /**
   * True while dialog 2 should be on screen; cleared by its OK button or cancel, saved with the
   * instance, and used by onCreate to request a playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  // playback mode option
  private PlaybackMode playerType = PlaybackMode.STREAM;

  // blink current time display
  private BlinkHelper blinker = new BlinkHelper(new Runnable() {
      // Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks;
      // the blinker is started whenever playback is paused.
      @Override
      public final void run() {
        if (currentTimeView != null) {
          if (blinkOn) {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkOn = !blinkOn;
        }
      }
    });
  /**
   * Starts false, so the first tick hides the label and the second shows it; the Preparing,
   * Stopped and Playing handlers stop the blinker and force the label visible whatever this flag
   * holds.
   */
  private boolean blinkOn = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted from
   * lookup callbacks run there and can touch dialogs and views.
   */
  private final Handler handler = new Handler();
  /**
   * Copies the service's position into the seek bar and current-time label, then re-posts itself
   * one second later only while the service reports playing, so polling ends on its own after a
   * pause or stop; updateSeekBar posts the first run.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            // A position of -1 still goes to setProgress, but the label shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormat.format(position));
            }
            else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(this, 1000);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // playlist handling
    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices are ignored; a valid one makes the track current and starts it through
        // playTrackAt.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses its group id for the action and its item id for the track index;
        // onContextItemSelected reads both. Nothing is added for an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices whose TelephonyManager reports a phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio256250_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the write-settings screen, a now-granted permission continues the
        // pending request to the storage permission step; otherwise the pending request is
        // dropped. Other request codes only go to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundOrAskPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The play button gives the service this playlist, resets the start position and sends the
        // play action with the current index, or 0 without a playlist, and a player type of 0.
        Intent intent = null;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int playlistTrackIndex = playlist != null ? playlist
                            .getCurrentIndex() : 0;
                    intent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX",
                            playlistTrackIndex);
                    intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the playlist's current index moves and the rows are redrawn.
                // Without a playlist a toast reports it.
                if (isPlayingPlaylistTrack()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylistTrack()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL, and the toast text names the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id is the track index set in onCreateContextMenu. An id of -1 goes to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the WRITE_SETTINGS permission: if it is held the
                // storage permission step runs now, otherwise a dialog leads to the system
                // settings screen and the request is remembered for onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundOrAskPermission(REQUEST_CODE_RINGTONE,
                                    itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundOrAskPermission(
                                    REQUEST_CODE_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundOrAskPermission(
                                    REQUEST_CODE_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;

                // The share text comes from formatNowPlaying; an empty result falls back to the
                // listening_to string with the app name, and the text is sent as a plain-text
                // ACTION_SEND.
                case 4:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppThemes.getAppName(this, defaultTextResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only remembers the track and opens the progress dialog; onPrepareDialog for id 3
                // picks the lookup and starts it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            infoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable, non-live track, 11 with autoplay and
                // 12 without; with the cache service bound the call is direct, otherwise a
                // DOWNLOAD intent starts AudioCacheService with the same two settings.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        true);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.pelvario.laguindia.offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.pelvario.laguindia.offline.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.pelvario.laguindia.offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.pelvario.laguindia.offline.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the selected track.
                case 14:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the selected index is the current track of the playlist the
                // service is playing, and turns auto-resume off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistTrack = playlist
                                .matches(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(itemIndex);
                        if (isPlaylistTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stops under the same condition as group 16: the index must be the current track
                // of the service's matching playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistTrack = playlist
                                .matches(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(itemIndex);
                        if (isPlaylistTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track this seeks to 0 and resets its cached progress;
                // for any other track only the cached progress is reset, which needs the bound
                // cache service. The list is redrawn only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistTrack = playlist
                                .matches(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(itemIndex);
                        boolean changed;
                        if (isPlaylistTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(itemIndex), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelvario.laguindia.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.pelvario.laguindia.offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups, and item ids of -1, go to the superclass, whose result is
                // returned.
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio256250_activity_title);

        // setup the music controls (if present)
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout; setting NO_ID as the inflated id
        // keeps whatever id that layout's root declares, and a null result hides the stub.
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other controls only need this click listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setup the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the list, so RecyclerView can skip relayout when the
        // adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once per instance and used for the fallback share text.
        if (defaultTextResId == -1) {
            defaultTextResId = AppThemes.getLanguageId(this);
        }

        // Becomes true when the saved state carried a pending info lookup, which later forces a
        // fresh playlist load.
        boolean resumeTrackInfo = false;
        // restore any saved instance state
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a restored statusText
            // is put back into the title view at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                resumeTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // initialize the playlist when the playlist manager is not busy
        needsInitialLoad = false;
        // When the manager is idle, an expandable playlist is requested from the saved file and
        // arrives later by broadcast, while a fixed playlist is built here from the resource
        // arrays.
        if (!Audio256250_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio256250_track_types, R.array.Audio256250_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // load the saved playlist file
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while
                // track info is shown or being fetched, 0 is passed instead.
                if (showingTrackInfo || resumeTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylistFile(maxAgeMillisecs);
            } else {
                // Fixed playlists are built from the file, title, description and type arrays and
                // handed to the adapter at once, taking their modes from the preferences.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio256250/playlist_736955_633959_256250";
                Playlist.PlaylistExpander trackExpander = playlistExpander.loadTracks(this,
                        R.array.Audio256250_track_files, R.array.Audio256250_track_titles,
                        R.array.Audio256250_track_descriptions, R.array.Audio256250_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable flag, since
            // a restored instance already has it; a running expansion shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio256250_track_types, R.array.Audio256250_track_files);
            }
            if (Audio256250_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the hardware volume control keys to this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ad view
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad layout through AdHelper.
        AdHelper.loadAd(this, contentAdLayout);

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // initialize the indicator colors
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the indeterminate "getting info" progress dialog;
        // any other id goes to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown, and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // shown again after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes dialog 3, so
                // it is built afresh next time; with no task running the cancel has no further
                // effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (optionsShareEnabled) {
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

        // The refresh item is held only when the playlist can be refreshed; a spinner request made
        // before the menu existed is honoured now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any running info lookup and drops references to the lookup item and the service
        // when the activity is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        switch (item.getItemId()) {

            // The scroll position and player state are saved before the manager is asked to
            // rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle entries return false, so the final line also passes them to the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Repeat entries are handled here only while a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // When the service has a prepared track, the text is listening_to with its now-playing
            // text (unless that is the no_track string), followed by a space and the uri for
            // remote items. Otherwise the playlist's current item is formatted; empty text falls
            // back to the app name.
            case R.id.share:
                String shareText = "";
                String title = null;
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = formatNowPlaying(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppThemes.getAppName(this, defaultTextResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }

        // An item is passed to the superclass only when this switch did not mark it handled.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the list scroll position, player state and current index in the
        // activity's preferences.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the track fields each time it is shown, but only while
        // showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // title
                    TextView titleTv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTv != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleTv.setText(trackTitle);
                        } else {
                            String message = getString(R.string.track_has_no_title);
                            titleTv.setText(message);
                        }
                    }

                    // artist
                    View artistHeadingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistTv = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTv != null) {
                            artistTv.setText(trackArtist);
                            artistTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTv != null) {
                            artistTv.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTv != null) {
                            albumTv.setText(trackAlbum);
                            albumTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTv != null) {
                            albumTv.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTv != null) {
                            yearTv.setText(trackYear);
                            yearTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTv != null) {
                            yearTv.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast info
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTv != null) {
                            shoutcastTv.setText(trackShoutcast);
                            shoutcastTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTv != null) {
                            shoutcastTv.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTv != null) {
                            descriptionTv.setText(trackDescription);
                            descriptionTv.setVisibility(View.VISIBLE);

                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionTv != null) {
                            descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 chooses the lookup by track kind: live streams get a metadata fetch, assets
            // are read through a file descriptor, and everything else goes to RemoteInfoTask. Each
            // result returns through a callback to showTrackInfo or the tag handler.
            AudioItem requestedItem = infoItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // query the stream status unless it failed before
                    if (isNewStatusHtml(requestedItem.uri)) {
                        infoItem = requestedItem;
                        StreamMetadataCallback callback = new StreamMetadataCallback(requestedItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{requestedItem.uri});
                    } else {
                        showTrackInfo(requestedItem, LoadedTrack.empty());
                    }
                } else {
                    infoItem = requestedItem;
                    TrackTagsCallback callback = new TrackTagsCallback(requestedItem);
                    if (requestedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the uri; folder "audio"
                            // with uri "a.mp3" opens "audio/a.mp3", while a null or empty folder
                            // opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new BasicTrackInfoRunnable(requestedItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{requestedItem.uri});
                    }
                }
            } else if (handler != null) {
                // no track selected
                handler.post(new TrackInfoMissingRunnable());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode, then the one for the
        // repeat mode; unknown repeat values mark the "off" entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                int checkableID = R.id.shuffle_mode_off;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkableID = R.id.shuffle_mode_off;
                } else {
                    checkableID = R.id.shuffle_mode_on;
                }
                MenuItem checkableMenuItem = shuffleModeMenu.findItem(checkableID);
                if (checkableMenuItem != null) {
                    checkableMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                int checkableID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatModeEnum = getRepeatMode();
                switch (repeatModeEnum) {
                    case OFF:
                        checkableID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkableID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkableID = R.id.repeat_mode_all;
                        break;

                    default:
                        checkableID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkableMenuItem = repeatModeMenu.findItem(checkableID);
                if (checkableMenuItem != null) {
                    checkableMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are storage permission requests from setAsSoundOrAskPermission; a
        // grant applies the pending track as that sound, and the pending state is cleared whatever
        // the outcome.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's status decides what to do on return: EXPANDED
        // re-expands, SAVED reloads the file if it is at most a day old, and other statuses leave
        // the playlist alone.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus loaderStatus = Audio256250_PlaylistManager.readStatus(this);
            if (loaderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loaderStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a non-configuration instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back; the info item is stored only
        // while a lookup is pending.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the scroll position of the track information dialog
        if (showingTrackInfo) {
            // The scroll offset is read from the live view only while the info dialog is showing;
            // otherwise no value is written and onCreate falls back to 0.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // save the current track information
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get the player service type preferences
        playerType = PodcastPreferences.getPlaybackMode(this);

        // start the service and bind to it
        if (!serviceBound) {
            // Binding happens once per start: serviceBindRequested keeps a second onStart or a
            // playTrackAt from binding again before onServiceConnected sets serviceBound.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                final int flags = Context.BIND_AUTO_CREATE;
                Intent intent = new Intent("com.pelvario.laguindia.offline.audio.action.START", null,
                        Audio256250.this, AudioService.class);
                intent.putExtra("com.pelvario.laguindia.offline.extra.PLAYER_TYPE",
                        0);
                bindService(intent, playerConnection, flags);
                // The cache service is bound alongside the player, and cacheBound records whether
                // bindService accepted the request.
                cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, flags);
            }
        }

        // setup receiver for music player updates
        if (serviceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls all three, so every start registers a fresh set.
            IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.laguindia.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        // setup receiver for ringtone settings intents
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.laguindia.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register for playlist manager intents
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar, times and buttons up to date with whatever the service is doing, if
        // it is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio256250_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel the last cache state inquiry if still running
        if (cacheTask != null) {
            // A cache inquiry still running when the activity stops is cancelled and dropped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the music service, also while the bind is pending
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // shutdown intent receivers
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next setTrackTitle or updateSeekBar look the view up again.
        titleView = null;
        seekBar = null;

        // Clears the refresh spinner and any pending spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatchAccent) {
        // An opaque white toolbarSwatch leaves toolbarColor and the controls' background unchanged.
        // swatchAccent is applied either way, and opaque white there again means theme colors.
        if (toolbarSwatch != 0xFFFFFFFF) {
            toolbarColor = toolbarSwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service is taken from the binder, the seek bar restored and the
        // blinker started if paused. If the service holds a non-empty playlist that matches this
        // one, that instance replaces the local one and goes to the adapter; if it holds none, it
        // gets the local playlist. A non-matching playlist in the service is left untouched.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // restore the seekbar
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // put any playlist changes into effect
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // refresh the adapter to show changed titles and descriptions etc.
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                ((AudioListAdapter) adapter).setPlaylist(serviceList);
                            }

                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // A pending initial load starts track 0 once the service has the playlist.
                    if (needsInitialLoad) {
                        playTrackAt(0);
                        needsInitialLoad = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file as soon as it connects.
            cacheService.switchCache("Audio256250_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private void playTrackAt(int zeroBasedPos) {
        // Makes the index current, then starts it only when the adapter has an item there and the
        // service is known; otherwise only the current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(zeroBasedPos);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((AudioListAdapter) adapter).getItem(zeroBasedPos);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvario.laguindia.offline.extra.TRACK_INDEX", zeroBasedPos);
                startService(intent);

                // Forces the next title update to look up the title view again for the new track.
                titleView = null;

                // When not yet bound, the play intent is reused to bind; otherwise the seek bar is
                // refreshed for the new track.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    // put the seekbar into effect on the new track
                    updateSeekBar();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's events do not change these controls.
            if (isPlayingPlaylistTrack()) {
                if ("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.pelvario.laguindia.offline.extra.STATE");
                    intent.getIntExtra(
                            "com.pelvario.laguindia.offline.extra.PLAYER_TYPE",
                            0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws for
                    // anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00 with a steady label.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the position and buttons and clears the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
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

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Playing refreshes the seek bar, which restarts the one-second polling,
                        // and stops the blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their playing and paused
                    // markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra(
                                "com.pelvario.laguindia.offline.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                } else if ("com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.pelvario.laguindia.offline.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; while the service is stopped, a
                    // non-empty text is replaced by an empty title unless the title already shows
                    // no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            boolean stopped = audioService.getState() == AudioService.PlaybackState.Stopped;
                            // clear the status while the player is stopped
                            if (stopped && statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pelvario.laguindia.offline.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the track title.
                    String errorMessage = intent.getStringExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvario.laguindia.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void showTrackInfo(AudioItem item, LoadedTrack info) {
        // The lookup state is cleared at once so a save before the posted runnable runs does not
        // resume the lookup; the dialog work is posted to the handler.
        infoTask = null;
        infoItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final LoadedTrack finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the "getting info" dialog
                    removeDialog(3);

                    // setup the variables for the info dialog
                    fillTrackInfo(finalItem, finalInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusHtml(finalItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, LoadedTrack info) {
        String lineSeparator = System.getProperty("line.separator");

        // Real info is any value other than the shared LoadedTrack.empty() instance; with it, a
        // song title is appended after a blank line, so "Radio" and "Song" give "Radio", an empty
        // line, then "Song".
        if (info != null && info != LoadedTrack.empty()) {
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title
                        + lineSeparator + lineSeparator
                        + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            String shoutcastStatus = null;
            // The stream block has five lines: online when streamStatus is non-zero and offline
            // when zero, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            if (info.streamStatus != 0) {
                shoutcastStatus = getString(R.string.metadata_status_online);
            } else {
                shoutcastStatus = getString(R.string.metadata_status_offline);
            }
            StringBuilder shoutcastBuilder = new StringBuilder();
            shoutcastBuilder.append(shoutcastStatus).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackShoutcast = shoutcastBuilder.toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are blanked on this path so dialog 2 hides those sections, while
        // the description always comes from the playlist item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * AudioItemLoadListener's result: shows the fetched stream info for item.
     */
    static void handleItemResult(Audio256250 activity, AudioItem item, LoadedTrack result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Ends the track info lookup, as showTrackInfo does, so saved state no longer names it.
     */
    static void resetTrackInfo(Audio256250 activity) {
        activity.infoTask = null;
        activity.infoItem = null;
    }

    /**
     * Drops a built info dialog, so the next showDialog builds its views from the fields.
     */
    static void updateTrackInfo(Audio256250 activity) {
        activity.removeDialog(2);
    }

    /**
     * Makes the track info dialog open at its top.
     */
    static void prepareTrackInfoDialog(Audio256250 activity) {
        activity.trackInfoScrollY = 0;
    }

    private boolean hasCachedFile(String uri) {
        // True only with the cache service bound, a non-empty uri and an existing file at the path
        // the service gives for it.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void updateSeekBar() {
        // The seek bar is looked up afresh on every call and enabled only while the service plays
        // this playlist; a prepared track sets its duration as the maximum and starts polling if
        // it is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylistTrack()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed here only after titleView was reset, as playTrackAt
                    // and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service on every progress change, not on release,
                        // and only for this playlist; the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // seek the service immediately
                            if (isPlayingPlaylistTrack()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
                // Without a service playing this playlist the bar stays disabled and keeps its
                // last values.
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingPlaylistTrack() {
        // Means the service's playlist matches this activity's, not that audio is currently
        // sounding.
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service plays this playlist; exactly
        // one of play and pause is visible afterwards.
        if (!(isPlaying && isPlayingPlaylistTrack())) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks the playlist in the background to bring cache entries in line with files on disk and
     * the player's state, returning whether any entry changed so onPostExecute can redraw the
     * list.
     */
    final class CacheStateTask extends AsyncTask {

        CacheStateTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] contexts) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                // Both policy switches are read once per run and apply to every track in the loop.
                boolean keepCompleted = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean trackIsPlaylistTrack = playlist
                            .matches(audioService.getPlaylist());

                    // figure out the current item
                    AudioItem currentItem = trackIsPlaylistTrack
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    // update cache states
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // clear the downloaded flag when the file can't be kept
                                if (cacheItem.cached && !(keepCompleted && hasCachedFile(uri))) {
                                    cacheService.setCompleted(uri, false);
                                    changed = true;
                                }

                                // start a queued download if requested
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading; entries marked playing or streaming that are not
                                // the service's current track become STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        cacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!trackIsPlaylistTrack || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // update current item status
                            if (trackIsPlaylistTrack && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the completed-file check runs.
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)
                                    && cacheService.getCacheItem(uri).cached
                                    && !(keepCompleted && hasCachedFile(uri))) {
                                cacheService.setCompleted(uri, false);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if it changed entries before stopping.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // The sound is set only with external storage mounted, a playlist, a valid index and a
        // non-live track; a ringtone also needs telephony. Each failed check shows its own toast,
        // naming the sound type where relevant.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean validIndex = playlist.isValidIndex(trackIndex);
                AudioItem item = null;
                if (validIndex) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (!isLiveStream) {
                        if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type; its outcome arrives as a broadcast for
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    } else {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName), Toast.LENGTH_LONG)
                                .show();

                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned; only a reported PHONE_TYPE_NONE
        // turns it off.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // the device has no telephony capability
                // (for example, a connected device or tablet)
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The request is stored before the dialog so onActivityResult can continue it after the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String message = null;
        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnCancelListener cancelListener = null;
        message = getString(R.string.write_settings_permission_request);
        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the write-settings page for this application's
                        // package, and the result returns with code 50.
                        Uri appUri = Uri.parse("package:com.pelvario.laguindia.offline");
                        writeSettingsIntent.setData(appUri);
                        startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    // The same listener also handles the Cancel button, so any button other than
                    // OK drops the pending request.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 (API 23) there is no runtime check for writing system settings, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void setAsSoundOrAskPermission(int requestCode, int itemIndex) {
        // Stores the request first, since the permission result callbacks read the pending fields
        // rather than the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        boolean hasPermission = (ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                    == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // Without a rationale to show, the storage permission is requested at once; otherwise
            // an explanation dialog asks first and its OK button makes the request with the stored
            // code.
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            } else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio256250.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, positiveListener, cancelListener);
            }
        } else {
            // have permission
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setTrackAsSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setTrackAsSound(itemIndex,
                            SOUND_TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    setTrackAsSound(itemIndex, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // the dialog goes to cancelListener instead.
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // hand the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.debugCheck();
                // Callers have already stored newPlaylist in the playlist field, so this checks
                // whether the service holds that same list; if so, position matching is skipped.
                if (!oldList.isIdentical(playlist)) {
                    // A service playing a different list keeps it; this returns without handing
                    // over the new one.
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }

                    // try the playlist position
                    int playlistPosition = oldList.getCurrentIndex();
                    // The old list's current index is kept when its item is the service's current
                    // track; otherwise the track is searched in the new list by item, then by uri,
                    // and a result the new list rejects leaves its index unchanged. For example,
                    // the service playing track B, now at index 5 of the new list, makes 5
                    // current.
                    if (playlistPosition == -1
                            || !AudioItem.areEqual(oldList.getItem(playlistPosition), audioService.getCurrentItem())) {
                        // fall back to the service's current track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = newPlaylist.indexOf(currentItem);
                            // check for a track at the same path if this didn't match
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }

                    // set the playlist position to the correct track
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                // set the playlist's state to the service's state
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist unless it is playing another one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // get the saved playlist
                Playlist savedPlaylist = Audio256250_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    // The loaded list takes the modes from the preferences, goes to the adapter
                    // and the icons, and is saved again as the default playlist file.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // By this point playlist already refers to the loaded list, so the
                    // isIdentical check inside syncServicePlaylist compares the service's list
                    // against this new list.
                    syncServicePlaylist(playlist);

                    // make the adapter use the new playlist
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save the playlist as the default one
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update the total time for the new playlist
                    updateSeekBar();

                    // update the blinker
                    if (audioService != null) {
                        if (isPlayingPlaylistTrack()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the tracks are expanded from scratch.
                expandPlaylist();
            } else if ("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service gets the new playlist unless it is playing another one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // get the expanded playlist
                Playlist expandedPlaylist = Audio256250_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    // make the adapter use the new playlist
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    private String formatNowPlaying(AudioItem item) {
        // Builds the title followed by its non-empty artist, album and year in parentheses, then
        // the uri for remote items, and wraps the result in listening_to. Title "Song" with artist
        // "A" and album "Hits" gives "Song (A, Hits)"; with no title the uri alone is used, and a
        // null item formats an empty string.
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title
                    .length() > 0) {
                nowPlaying = item.title;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (item.artist != null) {
                    if (item.artist.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (item.album != null) {
                    if (item.album
                            .length() > 0) {
                        hasAlbum = true;
                    }
                }
                if (item.year != null) {
                    if (item.year
                            .length() > 0) {
                        hasYear = true;
                    }
                }
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += item.artist;
                    }
                    if (hasAlbum) {
                        if (hasArtist) {
                            nowPlaying += ", " + item.album;
                        } else {
                            nowPlaying += item.album;
                        }
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            nowPlaying += ", " + item.year;
                        } else {
                            nowPlaying += item.year;
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if (item.uri != null) {
                    if (item.uri.length() > 0) {
                        nowPlaying = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName = null;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case SOUND_TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case SOUND_TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three SOUND_TYPE constants are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up once and kept; a layout without it turns the call into a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is absent, so the text can still be saved
        // and restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String modeText) {
        // The mode goes to the service, the playlist and the icon, and is committed under
        // REPEAT_MODE, which getRepeatMode reads back on every use; menu callers pass null text,
        // so they show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String modeText) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen; the service's list is
        // reshuffled only when hasSameOrder reports a different order or no local playlist exists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean remix = mode == Playlist.ShuffleMode.SHUFFLE;
            if (remix) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back on every use.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only applies the active tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain
                // drawable and ends with the active tint, while OFF and unknown modes get the
                // inactive tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // One toast is created on first use and reused for every later message.
                if (toast == null) {
                    toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.SAVE", null,
                this, Audio256250_PlaylistManager.class);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
                "Audio256250_playlist.json");
        // The playlist is put in the manager's static slot before the SAVE action starts, together
        // with the file name.
        Audio256250_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio256250_PlaylistManager.class);
        // The expander builds a playlist without loading tracks; the manager gets the resource
        // array ids to expand, the file name, and a request to save after expanding, and the
        // spinner runs until the EXPANDED or error broadcast arrives.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio256250/playlist_736955_633959_256250";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Playlist expansionList = playlistExpander.build();
        Audio256250_PlaylistManager.setLoadedPlaylist(expansionList);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio256250_track_files);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio256250_track_titles);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio256250_track_descriptions);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio256250_track_types);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
                "Audio256250_playlist.json");
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // sync the playlist with the adapter
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio256250);
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            // move to the most recently viewed position in the playlist
            SharedPreferences asPrefs = getPreferences(MODE_PRIVATE);
            if (asPrefs != null) {
                // Scrolls back to the row savePlaybackState stored under "listIndex", or to row 0
                // when nothing was stored.
                int listIndex = asPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // start the initial track if requested
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist
                        .matches(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist). A
                // stopped service always gets track 0; a paused one only when it had paused a
                // different list. The flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    private void loadPlaylistFile(long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillisecs;
        // the answer is handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.LOAD", null,
                this, Audio256250_PlaylistManager.class);
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME",
                "Audio256250_playlist.json");
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins and defaults to OFF; the playlist, the service or OFF are
        // used only when no preferences object is returned. A stored name must match a RepeatMode
        // constant, since valueOf throws otherwise.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.laguindia.offline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no fully visible row, NO_POSITION (-1) is stored as 0; player state and current
            // index are stored only when a playlist exists.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }

            SharedPreferences asPrefs = getPreferences(MODE_PRIVATE);
            if (asPrefs != null) {
                SharedPreferences.Editor editor = asPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isNewStatusHtml(String statusUrl) {
        // True for a non-null uri other than lastStatusHtml, the uri whose status lookup last
        // failed; a null uri gives false.
        boolean isNew = false;

        if (statusUrl != null) {
            if (!statusUrl.equals(lastStatusHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is deferred through progressStartPending, which
        // onCreateOptionsMenu acts on.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStartPending = false;
    }

    private void applyThemeColors(int swatchColor) {
        // Opaque white means no swatch, so the active tint comes from the toolbar theme; if the
        // theme attribute is absent the previous activeColor stays.
        if (swatchColor == 0xFFFFFFFF) {
            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                int defaultColor = ThemeUtils.getThemeColor(this, resId);
                activeColor = ThemeUtils.getActiveColor(defaultColor);
            }
        } else {
            activeColor = swatchColor;
        }
        // The inactive tint defaults to the active one and is replaced by a shade derived from the
        // theme color when the theme attribute resolves.
        inactiveColor = activeColor;

        // use a different shade for the inactive indicators
        int resId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            int defaultColor = ThemeUtils.getThemeColor(this, resId);
            inactiveColor = ThemeUtils.getInactiveColor(defaultColor, activeColor);
        }

        // set the play/pause button icon
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // set the title and time-played text colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // set the next/prev button icons
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // set the shuffle/repeat indicator icons
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // receives the status of a stream
    private final class StreamMetadataCallback implements MetadataFetchTask.Listener {
        private final AudioItem item;

        StreamMetadataCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Any fetched metadata, successful or not, is shown through showTrackInfo.
         */
        @Override
        public void onTrackMetadata(LoadedTrack info) {
            showTrackInfo(item, info);
        }

        @Override
        public void onMetadataFailed() {
            // remember the stream so its status is not queried again
            lastStatusHtml = item.uri;
            showTrackInfo(item, LoadedTrack.empty());
        }
    }

    // receives the tags of a file or asset track
    private final class TrackTagsCallback implements MetadataFetchTask.Listener {
        private final AudioItem item;

        TrackTagsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTagsRead(final String title, final String artist, final String album, final String year) {
            // The lookup state is cleared at once, and the dialog fields are set on the handler's
            // thread; an empty or null tag title falls back to the playlist title.
            infoTask = null;
            infoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackArtist = artist;
                        trackAlbum = album;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        @Override
        public void onMetadataFailed() {
            // A failed tag read shows the playlist's own title and description.
            showTrackInfo(item, LoadedTrack.empty());
        }
    }

    // shows the playlist information of a track whose file could not be read
    private final class BasicTrackInfoRunnable implements Runnable {
        private final AudioItem item;

        BasicTrackInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // Shows the playlist title and description in place of tags that could not be read.
            removeDialog(3);
            fillTrackInfo(item, LoadedTrack.empty());
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    private final class TrackInfoMissingRunnable implements Runnable {
        @Override
        public void run() {
            // Removes the progress dialog when no track was recorded for the lookup.
            removeDialog(3);
        }
    }
}

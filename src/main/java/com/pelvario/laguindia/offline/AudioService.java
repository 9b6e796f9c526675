/*
 * Owns the single MediaPlayer and the playback state, driven by start intents and by the player's
 * own callbacks. Each start command maps to play, togglePause, stop or startTrack. startTrack
 * always releases the old player, creates a new one and prepares it asynchronously. The prepared,
 * completion and error callbacks then move on to Playing, the next track, or Stopped. Every state
 * change passes through setState, which mirrors it into the playlist and broadcasts it, and the
 * player is non-null whenever the state is Playing or Paused.
 */
package com.pelvario.laguindia.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a {@link Playlist} with a MediaPlayer: an asset through the playlist
 * folder's AssetFileDescriptor, a remote file or a live stream by its Uri.
 * <p>
 * Screens bind to it (any intent, usually the START action) and get a {@link ServiceBinder}.
 * They hand it a playlist with {@link #setPlaylist} and start it with the intents named by
 * {@link #getPlayAction}, {@link #getPauseAction}, {@link #getStopAction},
 * {@link #getPreviousAction} and {@link #getNextAction}. The service reports through broadcasts
 * in CATEGORY_DEFAULT: STATE_CHANGED (STATE, the {@link PlaybackState} name, and CURRENT_ITEM),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED
 * and ERROR (ERROR_MESSAGE). All callbacks run on the main thread.
 */
public class AudioService extends Service {

    /**
     * Playback state. The mixed-case names travel in broadcasts and preferences.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public static final String ACTION_START = "com.pelvario.laguindia.offline.audio.action.START";
    public static final String ACTION_PLAY = "com.pelvario.laguindia.offline.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.pelvario.laguindia.offline.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.pelvario.laguindia.offline.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.pelvario.laguindia.offline.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.pelvario.laguindia.offline.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED =
            "com.pelvario.laguindia.offline.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.pelvario.laguindia.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED =
            "com.pelvario.laguindia.offline.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED =
            "com.pelvario.laguindia.offline.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.pelvario.laguindia.offline.broadcast.ERROR";

    /**
     * Play: index of the track to play. Missing or invalid, the playlist's next track plays.
     */
    public static final String EXTRA_TRACK_INDEX = "com.pelvario.laguindia.offline.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.pelvario.laguindia.offline.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.pelvario.laguindia.offline.extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvario.laguindia.offline.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.pelvario.laguindia.offline.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelvario.laguindia.offline.extra.ERROR_MESSAGE";

    /**
     * Position in ms where the next prepared track starts when auto-resume is on. It is reset to
     * 0 once a track has been prepared.
     */
    public int startPosition;

    /**
     * Number of tracks that failed to play. Screens reset it when they hand over a playlist.
     */
    public int errorCount;

    /**
     * setState writes playerState into this same object, which AudioListAdapter reads when it
     * draws its row marks.
     */
    private Playlist playlist;
    /**
     * Compared by reference in play and startTrack, so an item that only matches it counts as a
     * new track.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Changed only through setState, so the playlist's playerState and the broadcasts never fall
     * out of step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Off by default and read only in onPrepared, so a change takes effect at the next prepared
     * track.
     */
    private boolean autoResume;
    /** The player of the current track; null while there is none. */
    MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service; binding alone starts no
        // playback.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check; START_NOT_STICKY, returned below, means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next are ignored without a playlist, whereas stop always runs.
            if (playlist != null) {
                startTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player even if stop never came; no state broadcast is sent at this
        // point.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * May be null before a screen has handed one over.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist the play, previous and next actions and the end of a track work on. The
     * track playing now goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        // No broadcast and no state copy: the new playlist's playerState is updated only at the
        // next setState.
        this.playlist = playlist;
    }

    /**
     * When on, a prepared track starts at {@link #startPosition} instead of its beginning.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track is playing or paused, when position and duration are known.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the current track plays from a network address (a remote file or a live stream).
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * Position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // Only Playing or Paused guarantee a prepared player; while preparing or after release the
        // answer is -1 instead.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track and broadcasts POSITION_CHANGED; does nothing while no track is
     * prepared.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED carries the requested position and is sent at once, without waiting
            // for the seek to finish.
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * The title of the track last started; empty before the first one.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track last started, or null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Repeat mode of the playlist; OFF without one.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // onTrackEnd reads repeatMode when a track ends, so a change applies to the track now
            // playing.
            playlist.repeatMode = mode;
        }
    }

    /**
     * Shuffle mode of the playlist; SEQUENTIAL without one.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index. The current track, when paused, resumes instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            item = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // Trace: track 2 paused, then play(2) finds the same object in Paused and resumes without
        // re-preparing. play(3), or play(2) while Playing, restarts from scratch through
        // startTrack.
        if (item != null && item == currentItem && state == PlaybackState.Paused) {
            togglePause();
        } else {
            startTrack(item);
        }
    }

    /**
     * Pauses a playing track or resumes a paused one.
     */
    private void togglePause() {
        // Preparing and Stopped are ignored, because no prepared player exists to pause or start.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // The player is released before the Stopped broadcast goes out. stopSelf ends the started
        // service, but bound screens keep it alive.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Releases the current player and prepares one for item; null (the end of the playlist)
     * stops.
     */
    private void startTrack(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        // The old player is released even when the same item starts again, as with ONE_TRACK, so
        // every start prepares from scratch.
        releasePlayer();
        // TRACK_CHANGED goes out only for a different object; a repeated item sends just the text
        // and state broadcasts.
        if (item != currentItem) {
            currentItem = item;
            sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        }
        nowPlayingText = item.title;
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);

        MediaPlayer mediaPlayer = new MediaPlayer();
        // Assigned before the listeners and prepare, so releasePlayer and fail reach this player
        // even if setDataSource throws.
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Trace: with autoResume on and startPosition 42000, the track seeks to 42 s and
                // then starts. Resetting to 0 means later tracks start at 0 until startPosition is
                // set again.
                if (autoResume && startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                startPosition = 0;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A following or repeated track starts from inside the old player's callback;
                // startTrack releases that old player first.
                onTrackEnd();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion and advance the playlist.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // playlist is non-null on every path that reaches startTrack with an item. Trace:
                // folder "rock" and uri "a.mp3" open rock/a.mp3, while a null or empty folder
                // opens a.mp3.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The AssetFileDescriptor overload exists only from API 24. Older versions
                    // pass the file descriptor with the offset and length of the asset inside the
                    // APK, without which the player would read the whole package file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaPlayer.setDataSource(descriptor);
                    } else {
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                                descriptor.getStartOffset(), descriptor.getLength());
                    }
                } finally {
                    // MediaPlayer keeps its own reference once setDataSource returns, so the
                    // descriptor is closed at once; finally also closes it when setDataSource
                    // throws.
                    descriptor.close();
                }
            } else {
                // Remote files and live streams are handed over with this Context so MediaPlayer
                // resolves the parsed uri itself.
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // prepareAsync returns at once; onPrepared or onError arrives later on the main
            // thread.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalStateException and IllegalArgumentException that
            // setDataSource can throw; every failure ends the same way as a player error.
            fail();
        }
    }

    /**
     * At the end of a track: ONE_TRACK plays it again, otherwise the playlist's next track in
     * its shuffle order plays, wrapping around with ALL_TRACKS; after the last one it stops.
     */
    private void onTrackEnd() {
        // Without a playlist nothing can follow, so the service stops.
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // currentItem is passed again, so the same object restarts and TRACK_CHANGED is not
            // sent.
            startTrack(currentItem);
        } else {
            // A natural end passes the same AdvanceReason.MANUAL as the next action.
            startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
    }

    /**
     * The current track cannot be played: Stopped, then ERROR. The screens blank the title on
     * Stopped and show the ERROR message in it, so the message must come last.
     */
    private void fail() {
        // Nothing here skips to another track: after a failure playback stays stopped until a new
        // command arrives.
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is always set here, because startTrack assigns it before any player or data
        // source exists.
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_unable_to_play, currentItem.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Also sets the playlist's playerState, which the rows drawn from it show.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // AudioListAdapter shows this value only after a rebind; no adapter is notified here.
            playlist.playerState = newState;
        }
        // CURRENT_ITEM goes as a Parcelable and is null before the first track starts.
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private static Intent broadcast(String action) {
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // add CATEGORY_DEFAULT to their filters.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}

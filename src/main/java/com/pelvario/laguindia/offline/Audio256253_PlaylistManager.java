/*
 * Runs playlist work on a background worker in response to LOAD, EXPAND, SAVE and CANCEL intents,
 * and reports each outcome by broadcast. A LOAD reads a saved playlist through a
 * Playlist.PlaylistLoader if it is young enough and stores it as the static current playlist. An
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can chain into a save. A SAVE writes the current playlist to a file. Every status
 * change goes through setStatus, which also persists it to shared preferences so the static query
 * methods can report progress from outside the service, while CANCEL is handled in onStartCommand
 * by flagging the volatile fields the worker checks.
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

public class Audio256253_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static accessors; it is replaced on a
     * successful load or expand and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader most recently created for a load or a save; volatile so that a cancel set on the
     * main thread in onStartCommand or onDestroy is seen by the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * The expander from the latest expansion, kept so a cancel from the main thread can reach it
     * while it runs.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their STATUS extra
     * from it, while the static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent; the worker checks it after a load and before an expansion.
     */
    private volatile boolean cancelled = false;

    public Audio256253_PlaylistManager() {
        // The name passed up labels the worker thread that runs onHandleIntent.
        super("Audio256253_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the loader opened it without cancel or failure and its
     * timestamp is within maxAgeMillis of the load's start; otherwise it returns null and leaves
     * the reason in the status. A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader =
                new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before opening, so the age is measured from when the load started.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    // If the loader is cancelled or has failed, neither branch runs and null is
                    // returned. A cancelled load keeps LOADING; a failed one is ERROR_LOADING.
                    long deltaTime = now - loader.timestamp;

                    // With the default limit of 86,400,000 ms, a timestamp two hours old gives
                    // deltaTime 7,200,000 and is read as FRESH; one 25 hours old gives 90,000,000
                    // and is STALE without being read. A timestamp later than now gives a negative
                    // delta and is also STALE.
                    if (maxAgeMillis <= 0 || (deltaTime >= 0 && deltaTime <= maxAgeMillis)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads only the persisted status, so it works from any context even when the service is not
     * running; an absent key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
     * text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences(
                        "com.pelvario.laguindia.offline.Audio256253.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED with the filename on success. A null playlist, a
     * null or empty filename, or an IOException from the save all fall through to ERROR_SAVING and
     * an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader =
                    new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast a "playlist saved" event.
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistSavedIntent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(playlistSavedIntent);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Writes the status both to the volatile field and to shared preferences; commit writes
     * synchronously, so once it returns the static query methods read the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPref =
                getSharedPreferences(
                        "com.pelvario.laguindia.offline.Audio256253.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast. The STATUS extra comes from the current field, so callers
     * set the failure status before calling. Filename and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * These helpers read only the persisted status, so they reflect the last setStatus call, which
     * may come from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * While a save is in progress the loader is left alone, so a running save is not interrupted;
     * otherwise a pending or running loader is marked CANCELLED directly. A pending or running
     * expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time in arrival order, so a SAVE queued after a
     * LOAD or EXPAND sees the playlist they stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.LOAD".equals(action)) {
                // Set before anything else, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 24 hours (1000 × 60 × 60 × 24 = 86,400,000
                // ms).
                long maxAgeMillisecs =
                        intent.getLongExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is tested first, so even a playlist that finished loading
                    // before the cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a "playlist loaded" event.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status is left as FRESH from loadPlaylist; only the stored
                            // playlist and the broadcast change here.
                            currentPlaylist = playlist;

                            playlistLoadedIntent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the reason set during loading: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        errorIntent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS", this.status.name());
                        errorIntent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(errorIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works from the playlist stored by an earlier LOAD or EXPAND;
                // with none stored, ERROR_EXPANDING is broadcast without a playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0, which names no resource, so a caller must
                    // supply all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so with the save flag set it reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is given the source's id and name, and its author,
                            // album, artist and genre are copied from the source before the four
                            // arrays are expanded and built into a new playlist.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;

                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that landed during expansion is reported even if a playlist was
                    // built, and that playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Broadcast a "playlist expanded" event.
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the current playlist here is what a later SAVE will write.
                            currentPlaylist = expandedPlaylist;

                            playlistExpandedIntent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(playlistExpandedIntent);
                        }

                        // The chained save changes the status again, to SAVED or ERROR_SAVING,
                        // after the EXPANDED broadcast has gone out.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only for valid input; with no current playlist or
                // no filename it moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * CANCEL takes effect while an earlier job is still running instead of waiting behind it. The
     * CANCEL intent is still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work (loading from a file, expanding with resource arrays, saving to a file) as an
 * IntentService, so requests are handled one at a time on a worker thread. LOAD, EXPAND and SAVE
 * arrive at onHandleIntent, while CANCEL is acted on at once in onStartCommand on the main thread
 * and sets flags that the worker checks. Each step writes its status to shared preferences through
 * setStatus, which the static query methods read back for other components. The playlist in use is
 * held in a static field: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out.
 * Results go out as broadcasts carrying the filename, playlist id or status name.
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

/**
 * Loads, expands and saves playlists in a separate thread.
 * Requests arrive as intents; the outcome of each request is reported through broadcasts,
 * and the current status is kept in shared preferences.
 */
public class Audio256252_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared by every caller in the process;
     * EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist last put here.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status has to be set before they run.
     */
    private volatile PlaylistStatus status;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio256252_PlaylistManager() {
        super(Audio256252_PlaylistManager.class.getSimpleName());

        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a running service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus;
        SharedPreferences prefs;

        currentStatus = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences("com.pelvario.laguindia.offline.Audio256252.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // The stored string always comes from setStatus writing newStatus.name(), so valueOf
            // maps it back to the same constant.
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as saving, so a caller that checks either one waits
     * until an expansion has finished.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the header read reports
     * cancelled or failed. A failed read is ERROR_LOADING; a cancelled one leaves the status as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist;

        playlist = null;
        // Kept in the field, not a local, so a CANCEL or onDestroy can mark this loader cancelled
        // while open or read is still running.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                long now;

                // Taken before open, so time spent reading the header does not count toward the
                // playlist's age.
                now = System.currentTimeMillis();

                storage.open(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age;

                    // Example: with maxAge 86,400,000 ms (one day) and a file timestamp 90,000,000
                    // ms before now, age exceeds the limit and the status becomes STALE with
                    // nothing read.
                    age = now - storage.timestamp;

                    // sanity check on the playlist age
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f) {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // order keeps a missing file reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist to write, ends here with ERROR_SAVING and an
        // error broadcast; the broadcast leaves out the filename extra when the filename is null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set before writing so isSaving reports true during the write, and so onDestroy
            // leaves the loader alone rather than cancelling the save.
            setStatus(PlaylistStatus.SAVING);

            // This constructor wraps an existing playlist for writing, unlike the no-argument form
            // loadPlaylist uses for reading.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    // save to a file using the PlaylistLoader class
                    storage.save(this, filename);
                    // SAVED is set before the confirmation is sent, so a receiver that calls
                    // getStatus on PLAYLIST_SAVED already sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast a confirmation message
                    Intent intent = new Intent();
                    intent.setAction("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences prefs;

        status = newStatus;

        prefs = getSharedPreferences("com.pelvario.laguindia.offline.Audio256252.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously rather than through apply, so the preference holds
                // the new status before any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently set by setStatus, which tells a receiver which
        // operation failed and how.
        intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading and expanding work is cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action;

            action = intent.getAction();
            if ("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                final String filename;
                final long maxAge;

                // LOADING is set first, so a request with a missing filename still moves through
                // LOADING before it ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86,400 × 1000 = 86,400,000 ms, one day;
                // this product fits in an int before it widens to long.
                maxAge = intent.getLongExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000);

                if ((filename != null) && !"".equals(filename)) {
                    // try to load the requested playlist
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation can come from the CANCEL flag or from the loader or expander
                    // having been marked cancelled; any of these sends CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // broadcast success or failure of loading the playlist
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast;

                                broadcast = new Intent();
                                broadcast.setAction("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // set the current playlist in static memory to the playlist just loaded
                                currentPlaylist = playlist;

                                broadcast.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        } else { // couldn't load the playlist
                            Intent broadcast;

                            broadcast = new Intent();
                            broadcast.setAction("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    } else {
                        // A load cancelled inside loadPlaylist leaves the status at LOADING, so it
                        // is set here before the error broadcast reads it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                Playlist expandedPlaylist;
                boolean saveAfter;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already in memory; with none, it goes straight to
                // ERROR_EXPANDING with no id or filename in the broadcast.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlist_id;
                    Resources res;
                    final int filesResId;
                    final int titlesResId;
                    final int descriptionsResId;
                    final int trackTypesResId;
                    final String filename;

                    playlist_id = playlist.id;

                    // Missing resource ids default to 0, which getStringArray cannot resolve, so
                    // each of the four arrays has to be supplied.
                    filesResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME");
                    // With FILENAME empty the save is skipped; with FILENAME absent the save still
                    // runs when requested, and savePlaylist then reports ERROR_SAVING.
                    saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and name; title,
                            // creator, description and info are copied over next, so the expanded
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                // get the actual resources
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.creator = playlist.creator;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                // The four arrays are passed in the same order they were read, and
                                // build produces the new playlist that replaces the current one.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before success, so an expander cancelled mid-run
                    // reports CANCELLED_EXPANDING even when it still returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcast;

                            broadcast = new Intent();
                            broadcast.setAction("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // replace the current playlist in static memory with the expanded playlist
                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(broadcast);
                        }

                        // The save runs only after the PLAYLIST_EXPANDED broadcast, so the status
                        // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.action.SAVE".equals(action)) {
                Playlist playlist;
                String filename;

                // Saves whatever is in the static field; when nothing has been loaded yet,
                // savePlaylist receives null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // save the playlist
                playlist = currentPlaylist;
                filename = intent.getStringExtra("com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as a request arrives, before it joins the worker queue,
     * which is why CANCEL takes effect here while another request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action;

            action = intent.getAction();
            if ("com.pelvario.laguindia.offline.Audio256252.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // ensure our service is no longer running
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it
        // matches an empty branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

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
 * PlaylistManager loads, expands and saves playlists in the background.
 * The current status is kept in shared preferences.
 */
public class Audio256244_PlaylistManager extends IntentService {
    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader used to load or save the playlist
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Currently expanding playlist
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set when a cancel command has been received
     */
    private volatile boolean cancelled = false;

    /**
     * The name passed to super names the IntentService worker thread. Every LOAD, EXPAND and SAVE
     * runs on that one thread, one intent at a time, in arrival order.
     */
    public Audio256244_PlaylistManager() {
        super(Audio256244_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so it is shared by every instance of the service and outlives a stopped
        // service for as long as the process lives.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from the specified filename.
     *
     * @param filename the name of the file to load the playlist from
     * @param maxAge   the maximum age (in milliseconds) allowed for a playlist to be loaded
     * @return the playlist loaded, if successful; otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // This returns null on a missing file, a read error, a stale file, or a cancelled or
        // failed read. A failed read sets ERROR_LOADING; in the cancelled case the caller's
        // status, LOADING, is left unchanged.
        Playlist p = null;

        // Open a loader to load the playlist from a file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load all data from file
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age, meaning a
                    // timestamp in the future, counts as stale. Example: with the one-day default
                    // of 86,400,000 ms, a file written 2 h ago has an age of 7,200,000 and is
                    // FRESH.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns the status saved in shared preferences
     *
     * @param context the context in which to query the playlist status
     * @return the saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Load status from shared preferences
        SharedPreferences preferences = context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Prefs.STATUS)) {
                // valueOf throws if the stored text is not a current constant name. Renaming a
                // PlaylistStatus constant breaks any status already saved.
                return PlaylistStatus.valueOf(preferences.getString(Prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Set the current playlist
     *
     * @param playlist playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file
     *
     * @param filename the name of the file to save the playlist in
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null or empty filename fails before anything is written.
        if (p == null || filename == null || "".equals(filename)) {
            // Abort
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Open a loader to save the playlist to a file
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            // Save all data to file
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call getStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast success
            Intent intent = new Intent();
            intent.setAction(Audio256244_PlaylistManager.Action.PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Extra.FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status
     *
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so the stored status is up to date before any broadcast that follows.
        this.status = status;

        // Save status to shared preferences
        SharedPreferences preferences = getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Prefs.STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     * @param filename optional filename information
     * @param id       optional playlist ID information
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Action.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before calling this
        // method.
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(Extra.PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns whether playlist is being expanded
     *
     * @param context the context in which to query the playlist status
     * @return whether playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether playlist is being loaded
     *
     * @param context the context in which to query the playlist status
     * @return whether playlist is being loaded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether playlist is being saved
     *
     * @param context the context in which to query the playlist status
     * @return whether playlist is being saved
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving, so both isLoading and isSaving are true during an expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Service lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel loading operation, unless saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel expanding operation
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // This is set only by an EXPAND intent that carries SAVE_AFTER_EXPANDING and a filename
        // other than "".
        boolean saveAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // Load playlist...
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // The default maxAge is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in
                // an int before it is widened to long.
                long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist p = null;
                if (filename == null || "".equals(filename)) {
                    // Abort
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load from file
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that was fully read
                    // is still dropped once any cancel flag is set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // Broadcast success
                        Intent intent1 = new Intent();
                        intent1.setAction(Action.PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set current playlist
                        currentPlaylist = p;
                        intent1.putExtra(Extra.FILENAME, filename);
                        sendBroadcast(intent1);
                    } else {
                        // Broadcast failure
                        Intent intent1 = new Intent();
                        intent1.setAction(Action.PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        intent1.putExtra(Extra.STATUS, status.name());
                        intent1.putExtra(Extra.FILENAME, filename);
                        sendBroadcast(intent1);
                    }
                }
            } else if (Action.EXPAND.equals(action)) {
                // Expand playlist from current playlist...
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once so a setCurrentPlaylist call during expansion
                // does not change the source.
                Playlist src = currentPlaylist;
                Playlist dst = null;
                if (src != null) {
                    // The id is kept for the error broadcasts that follow.
                    final String id = src.id;
                    // Get resources to expand
                    int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    // Get save information
                    String filename = intent.getStringExtra(Extra.FILENAME);
                    // A null filename still passes this check. savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    }
                    // cancelled is never reset in this class, so after a CANCEL every later EXPAND
                    // on this instance aborts.
                    if (cancelled) {
                        // Abort
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src == null) {
                        // Nothing to expand
                        dst = null;
                    } else {
                        // Expand
                        Resources r = getResources();
                        if (r != null) {
                            // Open an expander for the current playlist
                            expander = new Playlist.PlaylistExpander(src.id, src.name);
                            if (expander != null) {
                                // Let the expander expand the playlist
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(trackTypesResId);
                                // Set information
                                expander.description = src.description;
                                expander.category = src.category;
                                expander.author = src.author;
                                expander.version = src.version;
                                // expand and get expanded playlist
                                dst = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation wins over a result, so a partly expanded playlist is not made
                    // current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (dst != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast success
                        Intent intent1 = new Intent();
                        intent1.setAction(Action.PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set as current playlist
                        currentPlaylist = dst;
                        intent1.putExtra(Extra.PLAYLIST_ID, dst.id);
                        sendBroadcast(intent1);
                        // Save the expanded playlist, if requested
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING, with a second broadcast.
                            savePlaylist(dst, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Abort
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Action.SAVE.equals(action)) {
                // Save playlist...
                setStatus(PlaylistStatus.SAVING);
                // A null or empty filename is reported by savePlaylist as ERROR_SAVING.
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Save data
                savePlaylist(currentPlaylist, filename);
            } else if (Action.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Listen for cancellation command
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // busy. The volatile fields make these writes visible to the worker.
            if (Action.CANCEL.equals(action)) {
                // Cancel current operation...
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop service
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions
     */
    public static final class Action {
        public static final String LOAD = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.LOAD";
        public static final String EXPAND = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.EXPAND";
        public static final String SAVE = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.SAVE";
        public static final String CANCEL = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.action.CANCEL";
        public static final String PLAYLIST_NOT_LOADED = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_LOADED = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_ERROR = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager.broadcast.ERROR";

        private Action() {
        }
    }

    /**
     * Extras
     */
    public static final class Extra {
        public static final String FILENAME = "com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME";
        public static final String STATUS = "com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID = "com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID";
        public static final String FILES_RES_ID = "com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String MAX_AGE_MILLISECS = "com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

        private Extra() {
        }
    }

    private static final class Prefs {
        /**
         * The status is stored under this name so other components can read it through getStatus.
         * A process killed mid-operation leaves the last stored value, such as LOADING.
         */
        private static final String NAME = "com.pelvario.laguindia.offline.Audio256244.PlaylistManager";
        private static final String STATUS = "STATUS";

        private Prefs() {
        }
    }

}

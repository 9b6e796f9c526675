/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time. It reports each outcome with a default-category broadcast. A finished load or expansion is
 * published in the static currentPlaylist, which save and expand read. Each state change is kept
 * in the volatile status field and also committed to SharedPreferences, so the static
 * isExpanding-style checks can read it from any context. Cancel intents are caught in
 * onStartCommand on the main thread, before queuing, and set flags that the worker checks after
 * its current step.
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

public class Audio256239_PlaylistManager extends IntentService {
    
    private static final String SHARED_PREFS_NAME = "com.pelvario.laguindia.offline.Audio256239.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Shared by every instance and by callers through the static accessors. Only a successful load
     * or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Intent action to load a playlist.
     */
    public static final String ACTION_LOAD =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.LOAD";
    
    /**
     * Intent action to expand the current playlist.
     */
    public static final String ACTION_EXPAND =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.EXPAND";
    
    /**
     * Intent action to save the current playlist.
     */
    public static final String ACTION_SAVE =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.SAVE";
    
    /**
     * Intent action to cancel loading, saving, or expanding.
     */
    public static final String ACTION_CANCEL =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.action.CANCEL";
    
    /**
     * Carries the status name, plus the filename and/or playlist id when the failing step knows
     * them.
     */
    public static final String BROADCAST_ERROR =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.ERROR";
    
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Its status extra tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND,
     * ERROR_LOADING, or FRESH when the reader returned null.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Input for load and save, the save-as target for expand, and echoed in the load, save and
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.FILENAME";
    
    /**
     * A value of zero or below turns the age check off in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * This and the next three ids name string arrays in resources and default to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_STATUS =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =
            "com.pelvario.laguindia.offline.PlaylistManager.extra.PLAYLIST_ID";
    
    /*
     * Instance Variables
     */
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Written on the main thread in onStartCommand and read on the worker, hence volatile. It is
     * only ever set to true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * One field serves both loading and saving; savePlaylist replaces it with a loader that wraps
     * the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    
    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio256239_PlaylistManager() {
        super("Audio256239_PlaylistManager");
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * These checks read the committed preference rather than a live instance, so they answer even
     * when no service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // shut-down loading mechanism
        if (status != PlaylistStatus.SAVING && loader != null) {
            // A pending or running loader is marked cancelled only when the status is not SAVING,
            // so a save under way is not flagged here.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread; the status is committed before work starts, so other components
     * see LOADING or EXPANDING at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24 * 60 * 60 * 1000); // 1 day
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation counts, including an expander left cancelled by an earlier
                    // intent on this same instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers can
                                // fetch it with getCurrentPlaylist; the status stays FRESH as
                                // loadPlaylist left it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    // The id of the playlist being expanded is captured for error broadcasts,
                    // because currentPlaylist may be replaced.
                    String playlistId = current.id;
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(saveAs)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the expansion starts ends the intent early
                    // without touching resources.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // expand the playlist
                            expander =
                                    new Playlist.PlaylistExpander(
                                            current.id,
                                            current.name);
                            if (expander != null) {
                                // The four arrays are read in this order and passed to expand in
                                // the same order.
                                String[] filesArr =
                                        resources.getStringArray(filesResId);
                                String[] titlesArr =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArr =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArr =
                                        resources.getStringArray(trackTypesResId);
                                // Playlist-level metadata is copied so the expanded playlist keeps
                                // the current one's creator, info, annotation and image.
                                expander.creator =
                                        current.creator;
                                expander.info =
                                        current.info;
                                expander.annotation =
                                        current.annotation;
                                expander.image =
                                        current.image;
                                playlist = expander.expand(filesArr, titlesArr,
                                        descriptionsArr, trackTypesArr).build();
                            }
                        }
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING whatever expand returned. A
                    // null expander, when resources were unavailable, leads to ERROR_EXPANDING,
                    // since playlist stays null.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist replaces the current one before the broadcast,
                                // and the broadcast carries its id.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast in the same call, and its
                            // status then overwrites EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveAs);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds when this intent reaches the
                // worker.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents only from here, so handling cancel on the main thread lets
        // it reach a load or expansion already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel any running load, save or expansion and stop the service
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop the loading/saving
            }
            if (expander != null) {
                expander.cancel(); // stop the expanding
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Returns null for a failure, cancellation, stale file or missing file, with the reason left
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // call.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp ahead of now, also counts as stale. With
                    // maxAge 86,400,000, a file stamped 90,000,000 ms ago is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Each failure path reports ERROR_SAVING with the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf maps the name written by
     * setStatus back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusName =
                    prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
}

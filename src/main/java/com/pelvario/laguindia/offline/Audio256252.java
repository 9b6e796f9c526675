/*
 * Drives the fifth audio screen through two services and a set of broadcasts. onCreate registers
 * playlistReceiver and asks Audio256252_PlaylistManager to LOAD the saved file. A
 * PLAYLIST_NOT_LOADED answer triggers expandPlaylist, and a LOADED or EXPANDED answer takes the
 * manager's current playlist and rebinds the adapter. onStart and onStop bind and unbind
 * AudioService, which plays the tapped position. Track info runs an AsyncTask under progress
 * dialog 3, and InfoListener routes its result into the trackInfo* fields, which showTrackInfo and
 * applyTrackInfo push into dialog 2.
 */
package com.pelvario.laguindia.offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fifth audio screen, as small as its playlist manager and its track info helpers
 * (TrackDataListener, TrackInfoReceiver, ShowTrackRunnable, UnableToGetTrackInfoRunnable) need:
 * the playlist, loaded by Audio256252_PlaylistManager or else expanded from the
 * Audio256252_track_* arrays and saved; a refresh action that expands it again; a tap that plays
 * a track through AudioService; and the context menu's track info (dialog 3 while it is fetched,
 * then dialog 2).
 */
public class Audio256252 extends AndromoActivity implements AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    /**
     * Prefix of the manager's actions and broadcasts: the load request is MANAGER + "action.LOAD",
     * and the answer when no saved playlist loads is MANAGER + "broadcast.PLAYLIST_NOT_LOADED".
     */
    private static final String MANAGER = "com.pelvario.laguindia.offline.Audio256252.PlaylistManager.";
    /**
     * Prefix of every extra key sent to the manager, such as EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.pelvario.laguindia.offline.PlaylistManager.extra.";
    /**
     * Sent with both LOAD and EXPAND, so the file read at start is the one an expansion saves.
     */
    private static final String FILENAME = "Audio256252_playlist.json";

    /**
     * Managed dialog ids: showDialog, removeDialog and onCreateDialog must all use these values.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Context menu group that marks the track info item; that item's id carries the row position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /** The texts of the track info dialog; applyTrackInfo shows them. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** True from the showing of the track info dialog to its dismissal. */
    boolean showingTrackInfo;

    /** The message of the last failed track data load (TrackDataListener keeps codes -1 and -3). */
    String lastErrorHtml;

    /** The running (or last) track info task; cancelling dialog 3 cancels it. */
    AsyncTask<?, ?, ?> infoTask;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the manager's first LOADED or EXPANDED broadcast sets it.
     */
    private Playlist playlist;
    private AudioListAdapter adapter;
    private View trackInfoView;
    /**
     * Null until the options menu is created; startRefreshAnimation and stopRefreshAnimation check
     * for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a running refresh, so that a menu created later still shows the spinner.
     */
    private boolean refreshing;
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only a binding that was made.
     */
    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; until this runs audioService is
            // null and onItemClick ignores taps.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * The manager's answers: a loaded or expanded playlist is shown, a missing one is expanded,
     * and an expansion's end or an error stops the spinner.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions registered in onCreate arrive here, so the last branch handles
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED alike.
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When no saved playlist loads, an expansion starts, and it later answers with
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                stopRefreshAnimation();
            } else {
                // The manager holds the playlist; the broadcast only signals that it has changed.
                playlist = Audio256252_PlaylistManager.getCurrentPlaylist();
                refreshList();
                stopRefreshAnimation();
            }
        }
    };

    /**
     * Hands a track info task's result to the helpers: a stream's status through TrackDataListener
     * to showTrackInfo, a file's tags through TrackInfoReceiver. A failure is given to
     * TrackDataListener and posts UnableToGetTrackInfoRunnable.
     */
    private final class InfoListener implements MetadataFetchTask.Listener {
        /**
         * The row's item, fixed when the context menu item is chosen, so results are shown for
         * that item.
         */
        private final AudioItem item;

        InfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoad(String html, LoadedTrack track) {
            // The page html is dropped; only the parsed track reaches showTrackInfo.
            new TrackDataListener(Audio256252.this, item).onResult(track);
        }

        @Override
        public void onTagsRead(String title, String artist, String album, String year) {
            // Repacks the four tags into a TrackInfo, the type onTrackInfo takes.
            TrackInfo info = new TrackInfo();
            info.title = title;
            info.artist = artist;
            info.album = album;
            info.year = year;
            new TrackInfoReceiver(Audio256252.this, item).onTrackInfo(info);
        }

        @Override
        public void onError(Throwable e) {
            // Every failure is reported with code -1 and the exception's message.
            new TrackDataListener(Audio256252.this, item).onError(e.getMessage(), -1);
            // The toast step is posted rather than run inline, so it runs on the main thread
            // whichever thread reported the failure.
            handler.post(new UnableToGetTrackInfoRunnable(Audio256252.this));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio256252_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run the setContentView() hook, so the recycler from
        // audio_main can be found here.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity fills the adapter's click and menu listener roles, and rows use this
        // screen's own row layout.
        adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio256252);
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before LOAD is sent, so the manager's first answer is not
        // lost.
        registerReceiver(playlistReceiver, filter);
        startService(new Intent(MANAGER + "action.LOAD", null, this, Audio256252_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts from onStart to
        // onStop.
        serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(playlistReceiver);
        if (infoTask != null) {
            // cancel(true) may interrupt a fetch still running for this screen.
            infoTask.cancel(true);
        }
    }

    /**
     * Asks the manager to build the playlist from the Audio256252_track_* arrays and save it; the
     * spinner runs until PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // An empty playlist named Audio256252 becomes the manager's current one before EXPAND is
        // sent.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
        base.name = "Audio256252";
        Audio256252_PlaylistManager.setCurrentPlaylist(base.build());
        // The four array ids name the track files, titles, descriptions and types, and
        // SAVE_AFTER_EXPANDING asks for the result under FILENAME, which the next LOAD reads.
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio256252_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio256252_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio256252_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio256252_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio256252_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Started after the request is sent; the receiver stops it on EXPANDED or ERROR.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist (again) in the list.
     */
    void refreshList() {
        // The adapter takes the current playlist object, so this must run again after the manager
        // swaps playlists.
        adapter.setPlaylist(playlist);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is rebuilt whenever the menu is created, so the stored reference is renewed
        // here.
        refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh)
                .setIcon(R.drawable.ic_refresh_black_24dp);
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A refresh started before the menu existed only set the flag; the spinner is applied to
        // the new item here.
        if (refreshing) {
            startRefreshAnimation();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // A manual refresh always expands from the arrays again and replaces whatever was
            // loaded.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner in place of the refresh action, or once the menu exists.
     */
    private void startRefreshAnimation() {
        refreshing = true;
        if (refreshMenuItem != null) {
            // The progress layout replaces the icon until setActionView(null) restores it.
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        }
    }

    /**
     * Gives the refresh action its icon back.
     */
    void stopRefreshAnimation() {
        refreshing = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Taps made before the service connects are ignored.
        if (audioService != null) {
            // The service receives the whole playlist and the index picks the track: tapping the
            // third row sends index 2.
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // A position with no item gets no menu.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position is stored as the menu item's id, and onContextItemSelected reads it
            // back.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items from any other group fall back to the platform.
        if (menuItem.getGroupId() != MENU_GROUP_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        // The item is looked up again by position in the current playlist.
        getTrackInfo(playlist.getItem(menuItem.getItemId()));
        return true;
    }

    /**
     * Shows dialog 3 and starts the task for the item: a live stream's status page, an asset's
     * tags, or a remote file's tags.
     */
    private void getTrackInfo(AudioItem item) {
        // Dialog 3 is shown before the task starts, so its cancel listener can cancel infoTask.
        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
        InfoListener listener = new InfoListener(item);
        try {
            // Live streams are checked first, then packaged assets, and anything else is read
            // remotely.
            if (item.type.isLiveStream()) {
                infoTask = new MetadataFetchTask(listener).execute(item.uri);
            } else if (item.isAsset()) {
                // openFd can throw IOException before any task runs; that failure takes the same
                // onError path as a failed task, and the task takes over the descriptor.
                infoTask = new AssetInfoTask(listener).execute(getAssets().openFd(item.uri));
            } else {
                infoTask = new RemoteInfoTask(listener).execute(item.uri);
            }
        } catch (IOException e) {
            listener.onError(e);
        }
    }

    /**
     * Shows dialog 2 for a live stream: its title and description (ShowTrackRunnable), the song
     * playing and the stream's figures.
     */
    void showTrackInfo(AudioItem item, LoadedTrack track) {
        // Runs synchronously to reset the fields, fill in title and description and show dialog 2;
        // the lines below then overwrite the title and the stream text.
        new ShowTrackRunnable(this, item).run();
        String nl = System.getProperty("line.separator");
        // With a song playing, the title gains a blank line and the song: "Radio" and "Song" give
        // "Radio", an empty line, then "Song". An empty song title leaves the item's title alone.
        if (track.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + nl + nl + track.getSongTitle();
        }
        // Any non-zero streamStatus counts as online. The text lists status, current and unique
        // listeners, peak, maximum and bitrate, one figure per line.
        trackInfoShoutcast = getString(track.streamStatus != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners, track.currentListeners,
                track.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, track.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, track.maxListeners)
                + nl + getString(R.string.metadata_bitrate, track.bitrate);
        // Dialog 2 may already be showing, so the new texts are pushed into its view.
        applyTrackInfo();
    }

    /**
     * Puts the trackInfo* texts into dialog 2's view, once it exists; an empty section is hidden.
     */
    void applyTrackInfo() {
        // There is no view before dialog 2 is first created; onCreateDialog calls this again after
        // inflating.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription};
        // Row i holds the text, heading and divider ids for texts[i], so both arrays must keep the
        // same order.
        int[][] sections = {
                {R.id.artist_text, R.id.artist_heading, R.id.artist_line},
                {R.id.album_text, R.id.album_heading, R.id.album_line},
                {R.id.year_text, R.id.year_heading, R.id.year_line},
                {R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line},
                {R.id.description_text, R.id.description_heading, R.id.description_line}};
        for (int i = 0; i < texts.length; i++) {
            ((TextView) trackInfoView.findViewById(sections[i][0])).setText(texts[i]);
            // Null and empty texts both hide the whole section: an empty year hides its text,
            // heading and line together.
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : sections[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO_ID) {
            // Managed dialogs are created once per id and reused until removeDialog, so this view
            // stays in place and later applyTrackInfo calls update it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            applyTrackInfo();
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> showingTrackInfo = false).create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog also cancels the running task.
            progress.setOnCancelListener(dialog -> {
                if (infoTask != null) {
                    infoTask.cancel(true);
                }
            });
            return progress;
        }
        // Other ids go to the platform.
        return super.onCreateDialog(id);
    }
}

/*
 * Holds the track list and its navigation state, and carries two nested helpers that produce
 * Playlist instances. PlaylistExpander builds a playlist from parallel string arrays, and
 * PlaylistLoader reads or writes one as JSON in the app's private files. Both helpers fill the
 * list only through add, which keeps the items list and the play-order list in step. Navigation
 * goes through step, which looks up the current row in the active play order and moves along it.
 * Both helpers' state fields are volatile so another thread can cancel them.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current index, shuffle and repeat modes and the
 * descriptive fields the playlist managers copy when they expand a playlist.
 * <p>
 * Rows keep their order: index i is always the i-th track of the list. Shuffling changes only the
 * play order that {@link #next} and {@link #previous} follow while {@link #shuffleMode} is
 * SHUFFLE.
 * <p>
 * Asset tracks are opened from the app's assets at {@code folder + "/" + item.uri}, or at
 * {@code item.uri} itself when {@link #folder} is null or empty (see {@link AudioItem}).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Only ALL_TRACKS changes how step behaves: it wraps at either end. ONE_TRACK and OFF both
     * stop at the ends, and step never repeats a track by itself.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How a playlist came about. AUTOMATIC: built from the app's resource arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why {@link #next} is called. MANUAL: the user asked for the next track.
     */
    public enum AdvanceReason {
        MANUAL
    }

    public String id;
    public String name;
    public String title;
    /**
     * Asset folder of the ASSET tracks; null (the default) means the assets root.
     */
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String description;
    public String category;
    public String author;
    public String version;
    public String baseUrl;
    public String album;
    public String artist;
    public String genre;
    /**
     * Time of the playlist's last change as given by its source, in ms since the epoch; 0 when
     * unknown.
     */
    public long lastModified;
    public PlaylistSource source;
    /**
     * Class name of the screen that shows this playlist.
     */
    public String activityClassName;
    /**
     * Both modes are saved with the playlist. When a saved file lacks them, read falls back to
     * SEQUENTIAL and OFF.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The audio service's state while it plays this list; not saved with the playlist.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Rows in list order. The row index is what currentIndex, getItem and the order list refer to.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Play order while shuffling: the list indexes in the order they play.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Always -1 or a valid row: setCurrentIndex and step are the only writers, and both keep it in
     * that range.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so only code in this package creates playlists; both nested helpers start
     * from this empty instance and fill it through add.
     */
    Playlist() {
    }

    /**
     * True when the playlist needs the playlist manager (load a saved copy, else expand and save):
     * it has tracks and at least one of them is not an asset. Asset-only playlists are built
     * directly from the resource arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        // An empty files array gives false before any type is read. For example, types ASSET,
        // ASSET and then another constant give true at the third entry.
        if (resources.getStringArray(filesRes).length == 0) {
            return false;
        }
        for (String type : resources.getStringArray(typesRes)) {
            // A name that is not a TrackType constant makes valueOf throw
            // IllegalArgumentException.
            if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook called before a playlist is handed to the audio service. It checks nothing in
     * this build.
     */
    public static void debugCheck() {
    }

    void add(AudioItem item) {
        // The new row's index is appended to the play order before the item is stored, so order
        // always holds every row exactly once. In a shuffled list, new tracks come at the end of
        // the play order.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Returns null for an index outside the list.
     */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list makes no track current.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, 2 stays 2, while 3 and -5 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns null when no track is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Index of the first track that {@link AudioItem#matches} the item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first hit wins when the list holds equivalent tracks more than once.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first track with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns it. At the end the list wraps around
     * with ALL_TRACKS; otherwise the index stays and null is returned. With no current track
     * the first track in play order becomes current.
     */
    public AudioItem next(AdvanceReason reason) {
        return step(1);
    }

    /**
     * Moves to the previous track in play order and returns it; the mirror of {@link #next}.
     */
    public AudioItem previous() {
        return step(-1);
    }

    /**
     * Works on positions in the play order, not on rows: it finds where currentIndex sits in
     * playOrder(), moves by delta, and maps the new position back to a row. Example with 5 tracks,
     * SEQUENTIAL order and row 4 current: next gives position 5. With ALL_TRACKS that wraps to (5
     * + 5) % 5 = 0, so row 0 becomes current; without it, null is returned and row 4 stays
     * current.
     */
    private AudioItem step(int delta) {
        int count = items.size();
        if (count == 0) {
            return null;
        }
        // playOrder() holds every row once, so indexOf always finds a valid current row; -1 here
        // means no track is current.
        int position = currentIndex == -1 ? -1 : playOrder().indexOf(currentIndex);
        if (position == -1) {
            // With no current track, next starts at the first position and previous at the last,
            // whatever the repeat mode.
            position = delta > 0 ? 0 : count - 1;
        } else {
            position += delta;
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return null;
                }
                // Adding count first keeps the result non-negative when previous steps to -1: (-1
                // + 5) % 5 = 4.
                position = (position + count) % count;
            }
        }
        // The position is mapped back to a row. While shuffled, position 0 may be any row; for
        // example, order [2, 0, 1] makes row 2 play first.
        currentIndex = playOrder().get(position);
        return items.get(currentIndex);
    }

    /**
     * In SEQUENTIAL mode a fresh list 0..n-1 is built on every call. The shuffled order list is
     * left untouched while shuffling is off and is used again once SHUFFLE is set.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Draws a new random play order. The rows and the current index stay as they are.
     */
    public void shuffle() {
        // Only the order list is permuted. While shuffleMode is SEQUENTIAL the new order has no
        // effect until SHUFFLE is set.
        Collections.shuffle(order);
    }

    /**
     * True when the other playlist plays its tracks in the same order as this one.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares uris position by position along each list's own play order. Lists with the same
        // rows can therefore differ here when one is shuffled, and lists with different rows can
        // agree. Example: rows [a, b] in sequence and rows [b, a] with order [1, 0] both play a,
        // then b.
        if (other == null || other.size() != size()) {
            return false;
        }
        List<Integer> mine = playOrder();
        List<Integer> theirs = other.playOrder();
        for (int i = 0; i < mine.size(); i++) {
            if (!equal(getUri(mine.get(i)), other.getUri(theirs.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equivalence, not identity: the same id and name and the same track uris in the same rows.
     * False for null.
     */
    public boolean matches(Playlist other) {
        // Only the id, the name and the uris row by row are compared. Titles, modes, the current
        // index and the play order are ignored, so a shuffled copy still matches.
        if (other == null || !equal(id, other.id) || !equal(name, other.name)
                || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!equal(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity: true only for this very instance.
     */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality: two nulls are equal, while null and a string are not.
        return a == null ? b == null : a.equals(b);
    }


    /**
     * Reads and writes a playlist as a JSON file in the app's files directory
     * (Context.getFilesDir()). Reading takes two steps: {@link #open} reads the file and sets
     * {@link #timestamp}, then {@link #read} returns the playlist. A file that is not a playlist
     * leaves the loader failed ({@link #isFailed}) instead of throwing.
     * <p>
     * Another thread may cancel the work by setting {@link #state} to LoaderState.CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Written by the loader and, to cancel, by other threads. It is volatile so the read loop
         * in open sees a cancel at its next buffer.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Modified time of the file read by {@link #open}, in ms since the epoch.
         */
        public long timestamp;

        /**
         * playlist is set only by the saving constructor, and json only by a successful open; read
         * returns null while json is null.
         */
        private Playlist playlist;
        private JSONObject json;

        /**
         * A loader for reading.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader for saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Neither start nor finish overwrites CANCELLED, so a cancel set by another thread holds
         * for the rest of open, read or save.
         */
        private void start() {
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /**
         * Reads the file and takes its modified time as {@link #timestamp}.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void open(Context context, String filename) throws IOException {
            // After a successful open the state stays RUNNING; read is what moves it to DONE.
            start();
            File file = context.getFileStreamPath(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops at the end of the file or as soon as a cancel is seen; bytes read up to a
                // cancel are never parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The timestamp is taken even when cancelled, as long as the file was read without an
            // exception.
            timestamp = file.lastModified();
            if (!isCancelled()) {
                try {
                    json = new JSONObject(bytes.toString("UTF-8"));
                } catch (JSONException e) {
                    // json stays null here, so read returns null and the caller sees FAILED
                    // through isFailed.
                    finish(LoaderState.FAILED);
                }
            }
        }

        /**
         * Returns the playlist read by {@link #open}, or null when nothing was read.
         */
        public Playlist read(Context context) {
            // A cancel between open and read also yields null, even though json was parsed.
            if (json == null || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            // A null field is missing from the saved JSON, because Android's JSONObject.put with a
            // null value removes the key. optString's null fallback turns the missing key back
            // into null.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.creator = json.optString("creator", null);
            p.info = json.optString("info", null);
            p.annotation = json.optString("annotation", null);
            p.image = json.optString("image", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.author = json.optString("author", null);
            p.version = json.optString("version", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.album = json.optString("album", null);
            p.artist = json.optString("artist", null);
            p.genre = json.optString("genre", null);
            // optLong gives 0 when the key is missing, which matches the unknown value.
            p.lastModified = json.optLong("lastModified");
            p.activityClassName = json.optString("activityClassName", null);
            String source = json.optString("source", null);
            // A name that is not a constant makes valueOf throw IllegalArgumentException out of
            // read; unknown shuffle, repeat or track type names do the same.
            p.source = source == null ? null : PlaylistSource.valueOf(source);
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                // A track saved without a type is read as ASSET.
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null),
                        AudioItem.TrackType.valueOf(t.optString("type", "ASSET")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.genre = t.optString("genre", null);
                item.year = t.optString("year", null);
                // add builds the play order in row order, and the order list is not part of the
                // JSON. A list read back with SHUFFLE therefore plays in row order until shuffle()
                // is called.
                p.add(item);
            }
            // Set after the tracks are added, so it is checked against the rebuilt list: a saved 7
            // with only 5 tracks becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            finish(LoaderState.DONE);
            return p;
        }

        /**
         * Writes the playlist given to the constructor; the file's modified time becomes its
         * timestamp.
         *
         * @throws InterruptedIOException when cancelled before writing
         */
        public void save(Context context, String filename) throws IOException {
            start();
            byte[] data;
            try {
                // The whole JSON is built in memory before the file is opened, so a JSON failure
                // or a cancel leaves the existing file untouched.
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // This is the last cancel check: once openFileOutput runs, the old file is truncated
            // and the write goes ahead.
            if (isCancelled()) {
                throw new InterruptedIOException("saving cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            finish(LoaderState.DONE);
        }

        /**
         * Mirror of read: every key written here is read back under the same name there, so a new
         * field must be added on both sides.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("creator", p.creator);
            json.put("info", p.info);
            json.put("annotation", p.annotation);
            json.put("image", p.image);
            json.put("description", p.description);
            json.put("category", p.category);
            json.put("author", p.author);
            json.put("version", p.version);
            json.put("baseUrl", p.baseUrl);
            json.put("album", p.album);
            json.put("artist", p.artist);
            json.put("genre", p.genre);
            json.put("lastModified", p.lastModified);
            json.put("activityClassName", p.activityClassName);
            json.put("source", p.source == null ? null : p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("genre", item.genre);
                t.put("year", item.year);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }
    }


    /**
     * Builds a playlist from four parallel string arrays (files, titles, descriptions and track
     * types, the latter holding {@link AudioItem.TrackType} names). The screens build it from a
     * Context and their resource arrays; the playlist managers from a playlist's id and name,
     * copying its other fields into the expander first. {@link #cancel} may come from another
     * thread while the tracks are added.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * build copies these fields as they are into the Playlist, so set them before calling
         * build.
         */
        public String id;
        public String name;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String description;
        public String category;
        public String author;
        public String version;
        public String baseUrl;
        public String album;
        public String artist;
        public String genre;
        public long lastModified;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /**
         * Filled by expand. build puts these same AudioItem objects into every playlist it
         * returns, so two calls to build give two playlists that share items.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loop in expand at its next
         * track.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * An expander for a screen, which sets the name, source, modes and class name itself.
         * The context is not kept.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks from the four string-array resources; see {@link #expand}.
         */
        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; the other arrays hold its title, description and track type
         * at the same index. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A cancel that came before expand keeps the state CANCELLED, and the loop below then
            // adds nothing.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // them throws; extra entries are ignored. Example: 3 files and 2 titles throw at i =
            // 2, after two tracks have been added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // An unknown type name makes TrackType.valueOf throw IllegalArgumentException;
                // tracks added before it stay in the list.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * The playlist of the tracks added so far (all of them unless cancelled), with the
         * expander's fields.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.creator = creator;
            p.info = info;
            p.annotation = annotation;
            p.image = image;
            p.description = description;
            p.category = category;
            p.author = author;
            p.version = version;
            p.baseUrl = baseUrl;
            p.album = album;
            p.artist = artist;
            p.genre = genre;
            p.lastModified = lastModified;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            // Tracks go in through add, so the new playlist's play order is row order.
            for (AudioItem item : items) {
                p.add(item);
            }
            return p;
        }

        public void cancel() {
            // The cancel holds: expand checks the state and never moves it out of CANCELLED.
            state = ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}

/*
 * Runs each of the five Audio256 playlist managers through its LOAD, EXPAND and CANCEL intents and
 * checks the broadcasts and the shared static playlist each one leaves behind. Every test uses the
 * same file name, resource arrays and extras, and only the manager class and its action prefix
 * change with the parameter. handle calls onHandleIntent on the test thread and returns only the
 * broadcasts that call sent, so assertions never see earlier ones. The static playlist is reset in
 * setUp and read back through reflection, because each manager names its getter and setter
 * differently.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The five playlist managers share one LOAD / EXPAND / CANCEL path; each test runs it on all five,
 * calling onHandleIntent directly as the worker thread would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this prefix plus a name such as FILENAME or STATUS; unlike the action prefix,
     * it is the same for all five managers.
     */
    private static final String EXTRA = "com.pelvario.laguindia.offline.PlaylistManager.extra.";
    /**
     * Stored in the app's private files directory, where openFileOutput writes and
     * getFileStreamPath looks.
     */
    private static final String FILE = "Audio2562xx_playlist.json";

    /**
     * {0} is the suffix, so the runs are reported as Audio256239, Audio256244 and so on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio256{0}")
    public static Collection<Object[]> managers() {
        // Each suffix selects the class Audio256<n>_PlaylistManager and its resource arrays
        // Audio256<n>_track_*.
        return Arrays.asList(new Object[][]{{"239"}, {"244"}, {"250"}, {"252"}, {"253"}});
    }

    private final String n;
    /**
     * Actions are prefix + "action.LOAD", and broadcasts are prefix + "broadcast.PLAYLIST_LOADED".
     */
    private final String prefix;
    private Application app;
    private IntentService manager;

    public PlaylistManagerTest(String n) {
        this.n = n;
        // For "239" this gives "com.pelvario.laguindia.offline.Audio256239.PlaylistManager.".
        this.prefix = "com.pelvario.laguindia.offline.Audio256" + n + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // asSubclass fails with ClassCastException if the class is not an IntentService, so the
        // test breaks here rather than later at the cast.
        Class<? extends IntentService> type = Class.forName(
                "com.pelvario.laguindia.offline.Audio256" + n + "_PlaylistManager").asSubclass(IntentService.class);
        // create runs onCreate only; no intent is handled until handle or onStartCommand is
        // called.
        manager = Robolectric.buildService(type).create().get();
        // The shared playlist is static and outlives a test.
        staticMethod("set", Playlist.class).invoke(null, (Playlist) null);
    }

    /** The manager's static getCurrentPlaylist / getLoadedPlaylist or its setter. */
    private Method staticMethod(String verb, Class<?>... args) throws Exception {
        // Only methods declared on the manager class itself are searched. The name must be get or
        // set followed by CurrentPlaylist or LoadedPlaylist, and the parameter count tells the
        // getter (0) from the setter (1). If a class declares both names with the same arity, the
        // first one returned wins, and that order is unspecified.
        for (Method m : manager.getClass().getDeclaredMethods()) {
            if (m.getName().matches(verb + "(Current|Loaded)Playlist") && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m;
            }
        }
        // This fails the test when the manager has no playlist accessor of that arity.
        throw new AssertionError(verb + " playlist method");
    }

    private Playlist current() throws Exception {
        // Null means no playlist is loaded, which setUp guarantees at the start of each test.
        return (Playlist) staticMethod("get").invoke(null);
    }

    private int array(String kind) {
        // For "239" and "files" this looks up the array Audio256239_track_files; a missing array
        // yields id 0.
        return app.getResources().getIdentifier("Audio256" + n + "_track_" + kind, "array", app.getPackageName());
    }

    private void saveResourcePlaylist() throws Exception {
        // Builds a playlist from the four resource arrays and writes it to FILE, so a LOAD has a
        // fresh file to read.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(app)
                .loadTracks(app, array("files"), array("titles"), array("descriptions"), array("types"))
                .build()).save(app, FILE);
    }

    private static Intent load(String filename) {
        // Only the file name is set here; handle adds the action.
        return new Intent().putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent with the given action suffix and returns the broadcasts it sent. */
    private List<Intent> handle(String action, Intent intent) throws Exception {
        // getDeclaredMethod needs the manager class to declare onHandleIntent itself and throws
        // NoSuchMethodException otherwise.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // The shadow's broadcast list keeps growing across calls within a test, so the count taken
        // here marks where this call's broadcasts begin.
        int before = shadowOf(app).getBroadcastIntents().size();
        onHandleIntent.invoke(manager, intent.setAction(prefix + "action." + action));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This is a view over the shadow's list, taken right away and used before the next call.
        return sent.subList(before, sent.size());
    }

    private void assertOnly(List<Intent> sent, String broadcast, String status) {
        // Exactly one broadcast is allowed; a null status asserts that the STATUS extra is absent.
        assertEquals(1, sent.size());
        assertEquals(prefix + "broadcast." + broadcast, sent.get(0).getAction());
        assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadsFreshSavedPlaylist() throws Exception {
        saveResourcePlaylist();
        assertOnly(handle("LOAD", load(FILE)), "PLAYLIST_LOADED", null);
        Playlist playlist = current();
        // The resource arrays hold three tracks: index 1 is tone_b.wav and index 2 is a live
        // stream.
        assertEquals(3, playlist.size());
        assertEquals("tone_b.wav", playlist.getUri(1));
        assertTrue(playlist.getItem(2).type.isLiveStream());
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        saveResourcePlaylist();
        // Sets the file's age to 2 × 86,400,000 ms, which is 48 hours; the test expects that age
        // to count as STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertOnly(handle("LOAD", load(FILE)), "PLAYLIST_NOT_LOADED", "STALE");
        // A stale file leaves the shared playlist unset.
        assertNull(current());
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        // Nothing is saved in this test, so LOAD finds no file.
        assertOnly(handle("LOAD", load(FILE)), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
    }

    @Test
    public void fileThatIsNoPlaylistIsALoadError() throws Exception {
        // Mode 0 is MODE_PRIVATE; the bytes are not JSON, so reading fails after the file is
        // found.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        assertOnly(handle("LOAD", load(FILE)), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void emptyFilenameIsLoadError() throws Exception {
        // An empty name is reported on the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertOnly(handle("LOAD", load("")), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void cancelDuringLoadIsReported() throws Exception {
        saveResourcePlaylist();
        // The cancel enters through onStartCommand before LOAD is handled, so the manager already
        // knows of it when LOAD runs.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertOnly(handle("LOAD", load(FILE)), "ERROR", "CANCELLED_LOADING");
        assertNull(current());
    }

    @Test
    public void cancelBeforeExpandIsReportedOnce() throws Exception {
        // An empty playlist becomes the current one, giving EXPAND a base to work on.
        staticMethod("set", Playlist.class).invoke(null, new Playlist.PlaylistExpander(app).build());
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Exactly one ERROR broadcast is expected, even though the cancel came before the expand.
        assertOnly(handle("EXPAND", load(FILE)), "ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        // A name is set on the base so the test can check that expanding keeps it.
        base.name = "Audio256" + n + "/playlist";
        staticMethod("set", Playlist.class).invoke(null, base.build());
        // SAVE_AFTER_EXPANDING makes the manager write FILE after expanding; the four resource ids
        // supply the tracks.
        Intent expand = load(FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        List<Intent> sent = handle("EXPAND", expand);
        // The expanded broadcast must come before the saved one.
        assertEquals(2, sent.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = current();
        assertEquals(base.name, expanded.name);
        assertEquals(3, expanded.size());

        // This closes the round trip: the saved file loads back as a playlist matching the
        // expanded one.
        assertOnly(handle("LOAD", load(FILE)), "PLAYLIST_LOADED", null);
        assertTrue(current().matches(expanded));
    }
}

/*
 * Drives Audio256252 under Robolectric through a ScreenHost: the list it loads, refresh, playing a
 * row, and track info for an asset and for the live stream. The playlist comes from
 * Audio256252_PlaylistManager, whose LOAD and EXPAND actions are read back from the host's
 * delivered intents. A second opening in the same test shows that the first expansion was saved.
 * Track info is waited on through infoTask. For the stream, the lookup is made once against a
 * local HTTP server and once after that server has stopped, to cover the failure toast.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio256252 opened from the launcher: its list, refresh, play and track info (through its four
 * helpers), each as a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio256252Test {

    /**
     * Prefix of the manager's actions; LOAD or EXPAND is appended before comparing.
     */
    private static final String MANAGER = "com.pelvario.laguindia.offline.Audio256252.PlaylistManager.action.";

    private ScreenHost host;
    private Audio256252 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = host.open(Audio256252.class);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks track info on a row, waits for the lookup and shows its result. */
    private Dialog trackInfo(int row) throws Exception {
        return host.trackInfo(screen, row, () -> screen.infoTask);
    }

    @Test
    public void itsTracksAreExpandedSavedAndThenLoaded() {
        // On first opening the manager is asked to LOAD, then to EXPAND, and the spinner is not
        // left on once the rows are there.
        assertEquals(3, ScreenHost.rows(screen).size());
        assertEquals("Tone A", ScreenHost.text(ScreenHost.rows(screen).get(0), R.id.row_title));
        assertEquals("A short 660 Hz tone", ScreenHost.text(ScreenHost.rows(screen).get(1), R.id.row_description));
        assertEquals(MANAGER + "LOAD", host.delivered.get(0).getAction());
        assertEquals(MANAGER + "EXPAND", host.lastDelivered(Audio256252_PlaylistManager.class).getAction());
        assertNull(menu().findItem(R.id.refresh).getActionView());
        // The expansion was saved: the next opening loads the file and expands nothing.
        Audio256252 again = host.open(Audio256252.class);
        // The latest manager intent is LOAD: the second opening found the saved list and sent no
        // EXPAND after it.
        assertEquals(MANAGER + "LOAD", host.lastDelivered(Audio256252_PlaylistManager.class).getAction());
        assertEquals("Loopback Stream", ScreenHost.text(ScreenHost.rows(again).get(2), R.id.row_title));
    }

    @Test
    public void refreshSpinsUntilThePlaylistIsExpanded() {
        // The count taken before the refresh is the index of the first intent the refresh
        // delivers.
        int before = host.delivered.size();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        host.settle();
        assertEquals(MANAGER + "EXPAND", host.delivered.get(before).getAction());
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(3, ScreenHost.rows(screen).size());
    }

    @Test
    public void aTappedRowPlays() {
        // Tapping a row starts playback of that row's item at once.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Only the artist and year tags are set for tone_a.wav. The title therefore stays the
        // playlist's, and the album text is null.
        DataSource source = ScreenHost.assetSource(screen, "tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", ScreenHost.text(dialog, R.id.title_text));
        assertEquals("Artist A", ScreenHost.text(dialog, R.id.artist_text));
        assertEquals("1999", ScreenHost.text(dialog, R.id.year_text));
        assertNull(ScreenHost.text(dialog, R.id.album_text));
        assertNull(ScreenHost.text(dialog, R.id.shoutcast_text));
        assertEquals("A short 440 Hz tone", ScreenHost.text(dialog, R.id.description_text));
        // The flag is true while the dialog is up and false after its positive button and settle.
        assertTrue(screen.showingTrackInfo);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusAndAFailureTheToast() throws Exception {
        // A free loopback port is taken; the handler always answers 200 with the same body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>12,1,40,100,9,128,Live Song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream item is taken from the manager's current playlist and re-pointed at the
        // server before the lookup.
        AudioItem stream = Audio256252_PlaylistManager.getCurrentPlaylist().getItem(2);
        try {
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = trackInfo(2);
            assertEquals("Loopback Stream\n\nLive Song", ScreenHost.text(dialog, R.id.title_text));
            // The first body field shows as listeners and the fifth as unique. The description
            // still comes from the playlist.
            assertTrue(ScreenHost.text(dialog, R.id.shoutcast_text).startsWith("Stream online\nListeners: 12 (9 unique)"));
            assertEquals("A live stream on this device", ScreenHost.text(dialog, R.id.description_text));
            dialog.dismiss();
        } finally {
            // The server stops in finally, so the next lookup has nothing to connect to.
            server.stop(0);
        }
        // The server is gone: the progress dialog is removed and the toast tells so.
        trackInfo(2);
        assertNull(shadowOf(screen).getDialogById(3));
        // A failed lookup shows the unable_to_get_track_info toast and leaves lastErrorHtml set.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.lastErrorHtml);
    }
}

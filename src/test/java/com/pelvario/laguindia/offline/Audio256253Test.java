/*
 * Tests Audio256253 opened through ScreenHost, each test driving one job of the screen: the
 * playlist rows, the transport buttons, the seek bar, shuffle and repeat, the track info dialog,
 * the ringtone row menu, sharing and refresh. A new host and screen are built before every test,
 * so each test starts from the launcher state. Most tests tap a row first so that
 * host.audioService has a current item. Assertions then read that service, the visible text views,
 * the latest toast or the intents the host recorded as delivered. One test starts a loopback HTTP
 * server on a free port and points the stream row at it.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio256253 opened from the launcher, one job of the screen each. Its playlist holds a live
 * stream, so the tracks come through Audio256253_PlaylistManager (load, then expand).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio256253Test {

    /**
     * Rebuilt in open() before every test; its audioService field is where every playback
     * assertion reads the player state.
     */
    private ScreenHost host;
    private Audio256253 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = host.open(Audio256253.class);
    }

    /**
     * Reads the current text of a TextView on the screen; the cast fails with ClassCastException
     * if the id names another kind of view.
     */
    private String shown(int textViewId) {
        return ((TextView) screen.findViewById(textViewId)).getText().toString();
    }

    /**
     * Looks the item up in the toolbar's menu, where refresh shows its action view; findItem gives
     * null for an id that menu lacks.
     */
    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Checks the row order that the other tests index into (0 Tone A, 1 Tone B, 2 Loopback
     * Stream), that the last intent the manager received was EXPAND, and that the playlist ended
     * SAVED.
     */
    @Test
    public void theLauncherOpensItWithItsTracksFromItsManager() {
        List<String> titles = new ArrayList<>();
        for (View row : ScreenHost.rows(screen)) {
            titles.add(ScreenHost.text(row, R.id.row_title));
        }
        assertEquals("[Tone A, Tone B, Loopback Stream]", titles.toString());
        assertEquals("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.EXPAND",
                host.lastDelivered(Audio256253_PlaylistManager.class).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio256253_PlaylistManager.getStatus(screen));
    }

    @Test
    public void playPauseAndStop() {
        // Row 1 is Tone B; once it plays, the pause button shows, and after pausing the play
        // button shows in its place.
        host.tapRow(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.tap(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.tap(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Stop is picked from the options menu rather than tapped; once stopped, the current time
        // reads 0:00.
        host.pickFromOptionsMenu(screen, R.id.stop, true);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void previousAndNext() {
        host.tapRow(screen, 0);
        // Next from Tone A lands on Tone B and prev comes back, with playback still running after
        // both.
        host.tap(screen, R.id.next);
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        host.tap(screen, R.id.prev);
        assertEquals("Tone A", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void theSeekBarSeeksTheTrack() {
        host.tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum equals the tone length, so progress is in milliseconds: 30000 means 30
        // seconds, shown as 0:30 against a total of 1:00.
        assertEquals(ScreenHost.TONE_MILLIS, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; settle then lets the
        // seek reach the service before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", shown(R.id.time_current));
        assertEquals("1:00", shown(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatAreSwitchedAndKept() {
        host.tapRow(screen, 0);
        // The shuffle indicator both switches the service's mode and toasts the new state.
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // Two taps are needed to reach ALL_TRACKS from the mode the test starts in.
        host.tap(screen, R.id.indicator_repeat);
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // The options menu sets OFF directly instead of cycling through the modes.
        host.pickFromOptionsMenu(screen, R.id.repeat_mode_off, true);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        // Shuffle is kept as the enum name under PLAYLIST_MODE in the AudioActivity preferences
        // file.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.pelvario.laguindia.offline.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTrack() throws Exception {
        // The lambda lets the host read the screen's trackInfoTask once the lookup has started;
        // Tone B has no artist, so the artist line is GONE.
        Dialog dialog = host.trackInfo(screen, 1, () -> screen.trackInfoTask);
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ScreenHost.text(dialog, R.id.title_text));
        assertEquals("A short 660 Hz tone", ScreenHost.text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void turningTheScreenDuringAnAssetsLookupKeepsTheLookup() {
        // After the turn the new instance still holds the pending item and the running task, and
        // the dialog is still showing.
        Audio256253 turned = host.rotateDuringTrackInfo(screen, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone B", turned.pendingTrackInfoItem.title);
        assertNotNull(turned.trackInfoTask);
    }

    @Test
    public void aStreamsStatusIsFetchedAgainAfterASuccess() throws Exception {
        // A one-element array so the handler lambda, which runs on the server's thread, can count
        // the requests.
        int[] requests = {0};
        // Port 0 lets the system choose a free port, read back below from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = "<body>12,1,40,100,9,128,Live Song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Points the stream item at the loopback server under the path /stream.
            host.audioService.getPlaylist().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            host.trackInfo(screen, 2, () -> screen.trackInfoTask);
            // A second lookup of the same stream: the count of 2 shows a successful result is
            // fetched again rather than reused, and lastBadHtml stays null.
            host.trackInfo(screen, 2, () -> screen.trackInfoTask);
            assertEquals(2, requests[0]);
            assertNull(screen.lastBadHtml);
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void setsTheAlarmSound() {
        // Called before each row menu pick that sets a sound.
        host.allowSounds();
        host.pickFromRowMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        Intent sent = host.lastDelivered(SetRingtoneService.class);
        // The type extra defaults to 0 when absent, so this also checks that the extra was sent.
        assertEquals(RingtoneManager.TYPE_ALARM,
                sent.getIntExtra("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamCannotBeTheRingtone() {
        host.allowSounds();
        // The live stream row is refused: the toast formats the ringtone word into the message,
        // and nothing reaches SetRingtoneService.
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(host.lastDelivered(SetRingtoneService.class));
    }

    @Test
    public void sharesTheCurrentTrack() {
        host.tapRow(screen, 0);
        host.pickFromOptionsMenu(screen, R.id.share, true);
        // The shared text names only the title of the track that is playing.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), ScreenHost.sharedText(screen, null));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_share);
        // Sharing from the stream's row adds its URI, here the port-8000 one the item holds in
        // this test.
        assertEquals(screen.getString(R.string.listening_to, "Loopback Stream http://127.0.0.1:8000/stream"),
                ScreenHost.sharedText(screen, null));
    }

    @Test
    public void refreshExpandsThePlaylistWithASpinner() {
        // The count taken before refresh makes delivered.get(before) the first intent that refresh
        // sent.
        int before = host.delivered.size();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Running the posted work shows the spinner; settle then finishes the expand and removes
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(menuItem(R.id.refresh).getActionView());
        host.settle();
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals("com.pelvario.laguindia.offline.Audio256253.PlaylistManager.action.EXPAND",
                host.delivered.get(before).getAction());
        // Expanding again leaves three rows, not six, and the screen stays open.
        assertEquals(3, ScreenHost.rows(screen).size());
        assertFalse(screen.isFinishing());
    }
}

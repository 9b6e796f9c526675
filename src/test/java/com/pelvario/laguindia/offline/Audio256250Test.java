/*
 * Drives Audio256250 under Robolectric through a shared ScreenHost, checking each user action
 * against the host's AudioService and the screen's views. The playlist reaches the screen through
 * Audio256250_PlaylistManager, whose LOAD and EXPAND actions are read from the host's list of
 * delivered intents. Track info runs as a task that the host waits on through infoTask. For the
 * live stream, a local HTTP server answers the status query once with success and then with an
 * error. Ringtone picks are checked through the extras of intents delivered to SetRingtoneService,
 * including the wait for the write-settings screen.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio256250 opened from the launcher, each job as a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio256250Test {

    /**
     * Prefix of the manager's intent actions; the tests append LOAD or EXPAND and compare whole
     * action strings.
     */
    private static final String MANAGER = "com.pelvario.laguindia.offline.Audio256250.PlaylistManager.action.";
    /**
     * Extra key prefix for SetRingtoneService intents, used with RINGTONE_TYPE and AUDIO_ITEM.
     */
    private static final String RINGTONE = "com.pelvario.laguindia.offline.SetRingtoneService.";

    private ScreenHost host;
    private Audio256250 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = host.open(Audio256250.class);
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /**
     * Reads the title from the service, not from the screen, so the checks below can compare the
     * two.
     */
    private String playing() {
        return host.audioService.getCurrentItem().title;
    }

    /** Waits for the running track info lookup, then shows its result. */
    private Dialog trackInfo(int row) throws Exception {
        return host.trackInfo(screen, row, () -> screen.infoTask);
    }

    @Test
    public void theLauncherOpensItWithItsTracksThroughItsManager() {
        List<View> rows = ScreenHost.rows(screen);
        assertEquals(3, rows.size());
        assertEquals("Tone A", ScreenHost.text(rows.get(0), R.id.row_title));
        assertEquals("A short 660 Hz tone", ScreenHost.text(rows.get(1), R.id.row_description));
        assertEquals("Loopback Stream", ScreenHost.text(rows.get(2), R.id.row_title));
        // No saved list yet: the manager loads, finds nothing and expands the resource arrays.
        assertEquals(MANAGER + "LOAD", host.delivered.get(0).getAction());
        // delivered keeps intents in order: the first went to the manager as LOAD, and the latest
        // one to the manager is EXPAND.
        assertEquals(MANAGER + "EXPAND", host.lastDelivered(Audio256250_PlaylistManager.class).getAction());
        // After expansion the service holds all three items, the stream included.
        assertEquals(3, host.audioService.getPlaylist().size());
    }

    @Test
    public void playPauseAndStop() {
        // Play with no track chosen starts the first item, Tone A, and hides the play button as
        // GONE.
        host.tap(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone A", playing());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.tap(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the current time to 0:00.
        host.pickFromOptionsMenu(screen, R.id.stop, false);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTappedRowPlaysThenNextAndPrevious() {
        host.tapRow(screen, 0);
        assertEquals("Tone A", playing());
        host.tap(screen, R.id.next);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        host.tap(screen, R.id.prev);
        assertEquals("Tone A", playing());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.tapRow(screen, 1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar must be enabled and sized to the track, which is one minute long and shown as
        // 1:00.
        assertTrue(seekBar.isEnabled());
        assertEquals(ScreenHost.TONE_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // A user drag to 30000 ms must move the service there and show 30000 / 1000 = 30 s as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetTheModes() {
        // Shuffle toggles on from its starting state, and each repeat tap steps ONE_TRACK,
        // ALL_TRACKS, OFF, in that order.
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The modes are kept in the preferences: a refreshed list takes them over.
        host.tap(screen, R.id.indicator_repeat);
        // The fourth tap just made repeat ONE_TRACK again. Together with SHUFFLE, that is what the
        // new playlist's own fields must hold after refresh.
        host.pickFromOptionsMenu(screen, R.id.refresh, false);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Tags are registered for tone_b.wav's data source before the lookup, so the retriever
        // returns them for that asset.
        DataSource source = ScreenHost.assetSource(screen, "tone_b.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        // The title tag wins over the playlist title, and the year comes from the tags. A tag that
        // was not set leaves its text null.
        assertEquals("Tagged B", ScreenHost.text(dialog, R.id.title_text));
        assertEquals("1999", ScreenHost.text(dialog, R.id.year_text));
        assertNull(ScreenHost.text(dialog, R.id.artist_text));
        // The description is not a tag: it still comes from the playlist item.
        assertEquals("A short 660 Hz tone", ScreenHost.text(dialog, R.id.description_text));
        // The pending item is cleared once the dialog is shown.
        assertNull(screen.infoItem);
    }

    @Test
    public void turningTheScreenDuringAnAssetsLookupKeepsTheLookup() {
        // After rotation the new instance keeps the dialog showing, the item being looked up and
        // the running task.
        Audio256250 turned = host.rotateDuringTrackInfo(screen, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone B", turned.infoItem.title);
        assertNotNull(turned.infoTask);
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusAndAFailureIsNotAskedAgain() throws Exception {
        // A one-element array lets the handler lambda count requests, since a captured local must
        // stay unchanged.
        int[] requests = {0};
        // Port 0 takes a free port on the loopback address; the real port is read back from
        // getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>12,1,40,100,9,128,Live Song</body>".getBytes("UTF-8");
            // The first request gets 200 and every later one gets 500, so only the second lookup
            // fails. The body is the same each time.
            exchange.sendResponseHeaders(++requests[0] == 1 ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AudioItem stream = host.audioService.getPlaylist().getItem(2);
            // The stream is pointed at the server. Since only the 7.html path is served, the
            // lookup must ask for that path on the stream's host and port.
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = trackInfo(2);
            // The title is the playlist title, a blank line, then the body's last field. The
            // status text must show the first field as listeners and the fifth as unique.
            assertEquals("Loopback Stream\n\nLive Song", ScreenHost.text(dialog, R.id.title_text));
            assertTrue(ScreenHost.text(dialog, R.id.shoutcast_text).startsWith("Stream online\nListeners: 12 (9 unique)"));
            dialog(dialog, DialogInterface.BUTTON_POSITIVE);
            // A failed status query shows the playlist's info and is remembered. (Robolectric
            // prepares a managed dialog only once, so the screen's fields are read from here on.)
            assertTrue(trackInfo(2).isShowing());
            // After the failed query, lastStatusHtml holds the stream address. The title falls
            // back to the playlist title and the status text is empty.
            assertEquals(stream.uri, screen.lastStatusHtml);
            assertEquals("Loopback Stream", screen.trackTitle);
            assertEquals("", screen.trackShoutcast);
            // The title is cleared and info asked again. The request count stays at 2 (one
            // success, one failure), so the failure is not queried a second time, yet the title is
            // filled in again.
            screen.trackTitle = null;
            trackInfo(2);
            assertEquals(2, requests[0]);
            assertEquals("Loopback Stream", screen.trackTitle);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Clicks a button of an AlertDialog and lets the resulting work finish. Any other kind of
     * dialog fails on the cast.
     */
    private void dialog(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmSound() {
        host.allowSounds();
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        // Each row holds the menu entry, the RINGTONE_TYPE value the intent must carry as a
        // literal, and the RingtoneManager type whose default must then be set.
        int[][] entries = {
                {R.string.audio_context_menu_ringtone, 1, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, 2, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, 4, RingtoneManager.TYPE_ALARM}};
        for (int[] entry : entries) {
            host.pickFromRowMenu(screen, 0, entry[0]);
            Intent sent = host.lastDelivered(SetRingtoneService.class);
            assertEquals(entry[1], sent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
            assertEquals("Tone A", sent.<AudioItem>getParcelableExtra(RINGTONE + "AUDIO_ITEM").title);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, entry[2]));
        }
        // A live stream cannot be a sound.
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Only the three track picks reached SetRingtoneService; the stream pick added none.
        // Intents are matched by the end of their component's class name.
        assertEquals(3, host.delivered.stream().filter(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")).count());
    }

    @Test
    public void aRingtoneWaitsForTheWriteSettingsScreen() {
        host.allowSounds();
        // With write settings refused, the ringtone pick sends nothing and shows a dialog instead.
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.pickFromRowMenu(screen, 1, R.string.audio_context_menu_ringtone);
        assertNull(host.lastDelivered(SetRingtoneService.class));
        dialog(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        // Write settings is granted and the result is OK. After settle, the ringtone intent goes
        // out with type 1 for Tone B, the row picked before the wait.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        Intent sent = host.lastDelivered(SetRingtoneService.class);
        assertEquals(1, sent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Tone B", sent.<AudioItem>getParcelableExtra(RINGTONE + "AUDIO_ITEM").title);
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() {
        host.tapRow(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The literal expects the English listening_to text with the title of the tapped row.
        assertEquals("Listening to Tone B", ScreenHost.sharedText(screen, null));
        // A stream's address goes with its title.
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_share);
        // For the stream, its address follows the title after a single space.
        assertEquals("Listening to Loopback Stream http://127.0.0.1:8000/stream", ScreenHost.sharedText(screen, null));
    }

    @Test
    public void refreshExpandsTheListWithASpinnerAndKeepsTheTrackPlaying() {
        host.tapRow(screen, 1);
        Playlist before = host.audioService.getPlaylist();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The list is cleared so that index 0 is the first intent the refresh sends.
        host.delivered.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item carries an action view as its spinner until settle lets the expansion
        // finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(MANAGER + "EXPAND", host.delivered.get(0).getAction());
        Playlist after = host.audioService.getPlaylist();
        // The refresh brings a new Playlist object, yet it must keep index 1 current and leave
        // playback running.
        assertNotSame(before, after);
        assertEquals(1, after.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
    }
}

/*
 * Checks the Audio256239 screen through ScreenHost: the host opens it, taps rows, buttons and
 * menus, and records intents sent to services, while assertions read views, toasts, dialogs and
 * AudioService state. Each test starts from the host and screen made in open; some reopen the
 * screen to check that modes persist, and some use literal extra keys, so changing those strings
 * breaks tests.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio256239's jobs, each started as a user starts it: from the launcher's row, then taps on
 * rows, buttons, menu items and context menu entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio256239Test {

    private ScreenHost host;
    private Audio256239 screen;

    /**
     * Runs before each test, so every test works on a new host and a freshly opened screen.
     */
    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = host.open(Audio256239.class);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void rowsShowThePlaylistArrays() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio256239_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio256239_track_descriptions);
        List<View> rows = ScreenHost.rows(screen);
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ScreenHost.text(rows.get(i), R.id.row_title));
            assertEquals(descriptions[i], ScreenHost.text(rows.get(i), R.id.row_description));
        }
        assertEquals(screen.getString(R.string.Audio256239_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    /** The drawable of a row's play-state mark. */
    private int rowMark(int position) {
        // Asserts the mark is visible before reading it; getCreatedFromResId gives the drawable
        // resource the image was loaded from, so the test compares resource ids, not pixels.
        ImageView mark = (ImageView) ScreenHost.rows(screen).get(position).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapOnRowPlaysItAndPauseButtonPauses() {
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The expected text has the m:ss form TimeFormat.format produces; it gives 1:00 for 60000
        // to 60999 ms.
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(R.drawable.ic_row_playing, rowMark(1));
        // Only the current row shows a mark; the others are INVISIBLE, which keeps their space,
        // not GONE.
        assertEquals(View.INVISIBLE, ScreenHost.rows(screen).get(0).findViewById(R.id.row_state).getVisibility());

        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(R.drawable.ic_row_paused, rowMark(1));
        // The play button resumes the paused track.
        host.tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void nextAndPrevious() {
        host.tapRow(screen, 0);
        host.tap(screen, R.id.next);
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        // Right after next the new track may still be preparing, so either state passes; after
        // prev the test requires Playing.
        assertTrue(host.audioService.isPlaying() || host.audioService.getState() == AudioService.PlaybackState.Preparing);
        host.tap(screen, R.id.prev);
        assertEquals("Tone A", host.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    private int tint(int id) {
        // The casts require an ImageButton carrying a PorterDuffColorFilter; the filter's colour
        // is what the test compares.
        return ((PorterDuffColorFilter) ((ImageButton) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private int repeatIcon() {
        return shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreRemembered() throws Exception {
        int inactive = tint(R.id.indicator_shuffle);
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle on must change the tint; the test compares colours with each other, never with
        // fixed values.
        int active = tint(R.id.indicator_shuffle);
        assertFalse(active == inactive);

        // Taps on repeat cycle through three modes, each announced by toast: current song, all
        // songs, then off on the third tap, with the icon changing between the first two.
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // Repeat on all songs takes the same active tint as shuffle on.
        assertEquals(active, tint(R.id.indicator_repeat));

        // Opened again, the screen shows the stored modes, and the service plays with them.
        screen.finish();
        screen = host.open(Audio256239.class);
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertEquals(active, tint(R.id.indicator_repeat));
        // Playing a row after reopening shows the stored modes reached the service, not only the
        // indicators.
        host.tapRow(screen, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        host.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, tint(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void turningTheScreenDuringAnAssetsLookupKeepsTheLookup() {
        // rotateDuringTrackInfo returns the screen built after the turn; the lookup's dialog, item
        // and task must survive on it.
        Audio256239 turned = host.rotateDuringTrackInfo(screen, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone B", turned.trackInfoItem.title);
        assertNotNull(turned.infoTask);
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsTitleAndDescription() throws Exception {
        // The tags are read in the background; the dialog follows on the main thread.
        Dialog dialog = host.trackInfo(screen, 0, () -> screen.infoTask);
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", ScreenHost.text(dialog, R.id.title_text));
        assertEquals("A short 440 Hz tone", ScreenHost.text(dialog, R.id.description_text));
        // The tags of a file are not shown: setTrackInfo clears artist, album and year.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void ringtoneEntryStartsSetRingtoneServiceWithTheTrack() {
        host.allowSounds();
        host.pickFromRowMenu(screen, 1, R.string.audio_context_menu_ringtone);
        Intent intent = host.lastDelivered(SetRingtoneService.class);
        assertNotNull(intent);
        // Literal keys equal to the service's EXTRA_AUDIO_ITEM and EXTRA_RINGTONE_TYPE values; 1
        // is RingtoneManager.TYPE_RINGTONE, and changing either key string breaks this test.
        AudioItem item = intent.getParcelableExtra("com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone B", item.title);
        assertEquals(1, intent.getIntExtra("com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void soundWithoutExternalStorageShowsTheToast() {
        // With the permission granted and storage removed, only the missing storage can stop the
        // request: no intent reaches the service and the toast names the alarm sound.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pickFromRowMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertNull(host.lastDelivered(SetRingtoneService.class));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        // Before anything plays the share text names the app; after row 0 plays it names that
        // track.
        host.pickFromOptionsMenu(screen, R.id.share, true);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                ScreenHost.sharedText(screen, "text/plain"));
        host.tapRow(screen, 0);
        host.pickFromOptionsMenu(screen, R.id.share, true);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), ScreenHost.sharedText(screen, "text/plain"));
        // A stream's share text carries its address.
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Loopback Stream http://127.0.0.1:8000/stream"),
                ScreenHost.sharedText(screen, "text/plain"));
    }

    @Test
    public void refreshExpandsAgainAndTheSpinnerStopsWhenExpanded() {
        MenuItem refresh = menuItem(R.id.refresh);
        // A null action view is how the test sees that no spinner is shown.
        assertNull(MenuItemCompat.getActionView(refresh));
        // The spinner shows while the manager has not yet answered.
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        int expansions = 0;
        // settle lets pending work finish; the count then runs over host.delivered as a whole, not
        // only intents after the tap, and expects exactly two expansions and three rows.
        host.settle();
        for (Intent intent : host.delivered) {
            if (intent.getAction() != null && intent.getAction().endsWith(".action.EXPAND")) {
                expansions++;
            }
        }
        assertEquals(2, expansions);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, ScreenHost.rows(screen).size());
    }

    @Test
    public void upLeadsToTheLauncher() {
        // Selecting the home item must start Activity000 and finish the screen, not merely finish
        // it.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

/*
 * Drives Audio256244 under Robolectric through a ScreenHost that opens the screen, taps views and
 * menus, and records the intents sent to services. Each test then checks two things: the host's
 * AudioService reached the expected playback, mode or item, and the screen's views show the same.
 * Ringtone tests read the extras of the last intent delivered to SetRingtoneService. The
 * permission test walks through the write-settings dialog, the settings screen and the storage
 * request in that order. settle is called after any step whose effects the following assertions
 * expect to have completed.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio256244's jobs, each started from the launcher's row and then by taps on rows, buttons,
 * menu items and context menu entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio256244Test {

    /**
     * Key prefix for SetRingtoneService extras; the tests append RINGTONE_TYPE and AUDIO_ITEM. If
     * a key no longer matches, getIntExtra falls back to 0 and the type assertions fail.
     */
    private static final String RINGTONE_EXTRA = "com.pelvario.laguindia.offline.SetRingtoneService.";

    private ScreenHost host;
    private Audio256244 screen;

    /**
     * Runs before every test, so each test starts with its own host and a newly opened screen
     * rather than one left over from an earlier test.
     */
    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = host.open(Audio256244.class);
    }

    /**
     * Menu items are looked up on the toolbar's menu, which is where the refresh item's action
     * view and checked states are read in these tests.
     */
    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Casts the view to TextView. An id that names another kind of view throws ClassCastException
     * instead of failing an assertion.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theLauncherOpensItWithItsTracks() {
        // The list has three rows: Tone A, Tone B and, at index 2, the live stream that later
        // tests use as the non-ringtone case.
        List<View> rows = ScreenHost.rows(screen);
        assertEquals(3, rows.size());
        assertEquals("Tone A", ScreenHost.text(rows.get(0), R.id.row_title));
        assertEquals("A live stream on this device", ScreenHost.text(rows.get(2), R.id.row_description));
        assertEquals(screen.getString(R.string.Audio256244_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void playPauseAndStop() {
        // Tapping row 1 should start Tone B straight away, with its 1:00 length shown and the
        // pause button swapped in for play.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // Play and pause share one slot: exactly one of the two may be visible at a time.
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        host.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        host.tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        host.pickFromOptionsMenu(screen, R.id.stop, true);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // After stop the play button comes back and the current time resets to 0:00, not to where
        // playback stopped.
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNext() {
        // Next from the first row moves to Tone B. Prev then returns to Tone A, and the state must
        // stay Playing across both moves.
        host.tapRow(screen, 0);
        host.tap(screen, R.id.next);
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        host.tap(screen, R.id.prev);
        assertEquals("Tone A", host.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void dragOnTheSeekBarSeeks() {
        host.tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.TONE_MILLIS, bar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it. The 30000
        // ms value must reach the service position, the bar's progress and the label, where 30000
        // / 1000 = 30 s reads as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeat() {
        // The shuffle indicator works before any track is chosen: it turns shuffle on and says so
        // in a toast.
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // onPrepareOptionsMenu is called by hand so the menu's checked state is refreshed from the
        // service before it is read.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        host.pickFromOptionsMenu(screen, R.id.shuffle_mode_off, true);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

        // The two arrays pair up by index: the i-th tap on the repeat indicator must show
        // toasts[i] and leave the service in modes[i].
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            host.tap(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }
        // The menu entry sets ONE_TRACK directly, no matter where the cycle stands after the loop
        // left it at OFF.
        host.pickFromOptionsMenu(screen, R.id.repeat_mode_single, true);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void turningTheScreenDuringAnAssetsLookupKeepsTheLookup() {
        // The new instance must still show the dialog and keep both the pending item and the task
        // reference; losing either would drop the lookup on rotation.
        Audio256244 turned = host.rotateDuringTrackInfo(screen, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone B", turned.pendingTrackItem.title);
        assertNotNull(turned.trackInfoTask);
    }

    @Test
    public void trackInfoShowsTheTrack() throws Exception {
        // The task is passed as a lambda, so the host reads trackInfoTask after picking the entry
        // rather than the value the field holds when this line runs.
        Dialog dialog = host.trackInfo(screen, 0, () -> screen.trackInfoTask);
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", ScreenHost.text(dialog, R.id.title_text));
        assertEquals("A short 440 Hz tone", ScreenHost.text(dialog, R.id.description_text));
        // For a local asset the stream status view is GONE, not just empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmSound() {
        // Sounds are allowed up front, so each context menu pick should send its intent without
        // stopping at a permission dialog.
        host.allowSounds();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // i % 2 picks rows 0, 1, 0. That gives the ringtone from Tone A, the notification
            // sound from Tone B and the alarm from Tone A, which the title check below relies on.
            host.pickFromRowMenu(screen, i % 2, entries[i]);
            Intent sent = host.lastDelivered(SetRingtoneService.class);
            assertEquals(types[i], sent.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
            assertEquals(i % 2 == 0 ? "Tone A" : "Tone B",
                    ((AudioItem) sent.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
            // Besides sending the intent, the system default for that type must end up set.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
    }

    @Test
    public void theRingtoneWaitsForBothPermissions() {
        // Storage is mounted and write settings are refused, so the ringtone pick must stop and
        // ask before sending anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.pickFromRowMenu(screen, 1, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button should open the system write-settings screen for this package,
        // started for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // Write settings is granted before the result comes back as CANCELED, yet the flow
        // continues. The screen is therefore expected to check the permission itself, not the
        // result code.
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Still nothing is sent: the storage permission request comes next, after write settings.
        assertNull(host.lastDelivered(SetRingtoneService.class));

        // Granting storage with the request's own code and permissions ends the wait. The item and
        // type chosen at the start (Tone B, ringtone) must have survived both steps.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        Intent sent = host.lastDelivered(SetRingtoneService.class);
        assertEquals("Tone B", ((AudioItem) sent.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, sent.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
    }

    @Test
    public void aLiveStreamIsNoRingtone() {
        host.allowSounds();
        // Row 2 is the live stream: no intent is sent, and the toast puts the alarm sound's name
        // into the live-stream message.
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertNull(host.lastDelivered(SetRingtoneService.class));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlays() {
        host.tapRow(screen, 0);
        host.pickFromOptionsMenu(screen, R.id.share, true);
        // The shared text is the listening_to format filled with the title of what plays.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), ScreenHost.sharedText(screen, null));
        // A remote track's text carries its address.
        host.pickFromRowMenu(screen, 2, R.string.audio_context_menu_share);
        // Title and stream address are joined by a single space inside the same format.
        assertEquals(screen.getString(R.string.listening_to, "Loopback Stream http://127.0.0.1:8000/stream"),
                ScreenHost.sharedText(screen, null));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheManagerHasExpanded() {
        // The refresh item shows an action view as its spinner until the manager has expanded the
        // list. After settle the view is gone, the status is SAVED and the three rows are back.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
        host.settle();
        assertNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
        assertEquals(PlaylistStatus.SAVED, Audio256244_PlaylistManager.getStatus(screen));
        assertEquals(3, ScreenHost.rows(screen).size());
    }
}

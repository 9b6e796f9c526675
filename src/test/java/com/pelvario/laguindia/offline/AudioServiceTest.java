/*
 * Tests AudioService by calling onStartCommand with the play, pause and stop intents and reading
 * back the broadcasts it sends and the state kept in its Playlist. setUp registers both asset
 * tones with ShadowMediaPlayer so that a player given their descriptors can prepare. It then gives
 * the service a two-track playlist. Every send idles the main looper, so preparing and the
 * broadcasts that follow are done before the assertions run. states() clears the recorded
 * broadcasts, so each call sees only the state changes since the previous one.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven by the intents the screens send, with the asset tones registered as media
 * a MediaPlayer can prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BROADCAST = "com.pelvario.laguindia.offline.broadcast.";
    private static final String EXTRA = "com.pelvario.laguindia.offline.extra.";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Each tone is registered under the data source built from its asset descriptor;
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        for (String asset : new String[]{"tone_a.wav", "tone_b.wav"}) {
            AssetFileDescriptor descriptor = app.getAssets().openFd(asset);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new MediaInfo(1000, 0));
            descriptor.close();
        }
        playlist = new Playlist();
        playlist.add(new AudioItem("tone_a.wav", "Tone A", null, AudioItem.TrackType.ASSET));
        playlist.add(new AudioItem("tone_b.wav", "Tone B", null, AudioItem.TrackType.ASSET));
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out TRACK_INDEX, as pause and stop need no track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far, then forgets all broadcasts. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                // Every STATE_CHANGED must carry CATEGORY_DEFAULT, or the test fails here.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    /**
     * Keeps overwriting, so the last matching broadcast in send order wins; null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playPauseAndStopAnAsset() {
        send(service.getPlayAction(), 1);
        assertEquals("Tone B", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        Intent playing = lastBroadcast("STATE_CHANGED");
        assertEquals("Tone B", ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        // Playing a track that has not been prepared yet goes through Preparing first.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        // The duration comes from the 1000 ms MediaInfo registered in setUp.
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The player state is mirrored into the Playlist's playerState field.
        assertSame(AudioService.PlaybackState.Paused, playlist.playerState);
        // Play on the paused track resumes it rather than preparing it again.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        // No Preparing between Paused and Playing, which shows the paused track was resumed.
        assertEquals(List.of("Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped() && !service.isPrepared());
        // After stop the position reads -1 rather than 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    /** The end of the track now playing. */
    private void complete() {
        // Fires the player's completion listener as if the track had reached its end.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Throws away the broadcasts from starting play, so the next check sees only what
        // completion causes.
        states();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete();
        assertEquals(List.of("Preparing", "Playing"), states());
        // ONE_TRACK prepares the same track again and stays on index 1.
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone A", service.getCurrentItem().title);

        // OFF moves on to the next track, and after the last one stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertEquals("Tone B", service.getCurrentItem().title);
        states();
        // With OFF, completing the last track gives only Stopped, with no new prepare.
        complete();
        assertEquals(List.of("Stopped"), states());
        assertSame(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void aSourceThatCannotBePreparedBroadcastsAnError() {
        String uri = "http://127.0.0.1:9/missing.mp3";
        // The registered exception makes the player fail when it is given this URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(uri)), new IOException("refused"));
        playlist.add(new AudioItem(uri, "Gone", null, AudioItem.TrackType.REMOTE_FILE));
        send(service.getPlayAction(), 2);
        // ERROR comes last: the screens blank the title on Stopped, then show the message.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to play Gone", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(List.of("Preparing", "Stopped"), states());
        // One failed prepare is counted once in errorCount.
        assertEquals(1, service.errorCount);
    }
}

/*
 * Checks Playlist's stepping, shuffling and AudioItem parceling on a three-track list built in
 * memory from string arrays: two local files and a live stream. The stepping test expects next and
 * previous to stop at the ends unless repeat mode is ALL_TRACKS, in which case they wrap.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        // The track types are given by name, and the third uri is a stream address, so item 2 is
        // the live stream.
        return new Playlist.PlaylistExpander("id", "name").expand(new String[]{"a.wav", "b.wav", "http://127.0.0.1:8000/s"},
                new String[]{"A", "B", "S"}, new String[]{"", "", ""},
                new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist p = threeTracks();
        // From a fresh playlist, the first next returns the first track.
        assertEquals("a.wav", p.next(Playlist.AdvanceReason.MANUAL).uri);
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        // At the end, next returns null and the current index stays at the last track, 2.
        assertNull(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps from 2 to 0, and previous wraps back from 0 to 2.
        assertEquals(0, p.indexOf(p.next(Playlist.AdvanceReason.MANUAL)));
        assertEquals(2, p.indexOf(p.previous()));
    }

    @Test
    public void shuffledListKeepsItsRowsAndPlaysEachTrackOnce() {
        Playlist p = threeTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Shuffling leaves the rows in place, so index 1 is still b.wav; only the play order
        // changes.
        assertEquals("b.wav", p.getUri(1));
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(p.next(Playlist.AdvanceReason.MANUAL).uri);
        }
        // Three nexts yield three distinct uris, and the fourth returns null, so each track plays
        // once.
        assertEquals(3, played.size());
        assertNull(p.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void itemSurvivesParcel() {
        AudioItem item = threeTracks().getItem(2);
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel starts after the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areEqual(item, copy));
        assertSame(AudioItem.TrackType.LIVE_STREAM, copy.type);
        assertEquals("2024", copy.year);
    }
}

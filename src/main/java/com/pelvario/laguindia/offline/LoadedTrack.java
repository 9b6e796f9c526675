/*
 * Immutable value holder: every field is final and set once in the constructor, and a single
 * shared instance stands for no data.
 */
package com.pelvario.laguindia.offline;

/**
 * A live stream's status as its server's 7.html page gives it: the comma-separated line current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * <p>
 * {@link #empty()} is the one "no data" instance; callers compare with it by reference.
 */
public class LoadedTrack {

    /**
     * Only a reference comparison identifies no data. A parsed status of all zeros with an empty
     * title is a separate instance and does not compare equal to empty().
     */
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Kept private behind getSongTitle, unlike the numeric fields. MetadataFetchTask.parse trims
     * it before it is passed in.
     */
    private final String songTitle;

    /**
     * The arguments are in the order of the 7.html line.
     */
    public LoadedTrack(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LoadedTrack empty() {
        return EMPTY;
    }

    /**
     * The song playing now; empty, never null, when the server gives none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

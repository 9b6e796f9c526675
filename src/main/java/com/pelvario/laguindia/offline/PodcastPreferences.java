/*
 * Answers podcast settings with fixed values: getPlaybackMode ignores its context and returns
 * STREAM every time.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return the playback mode: STREAM, the only one the app has
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}

package com.pelvario.laguindia.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /** Preference key holding a PlaybackMode name. */
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * @return the stored playback mode, STREAM when none is stored
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}

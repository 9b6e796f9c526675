/*
 * Failure step of the track info lookup: replaces dialog 3 with an error toast, using the activity
 * as the toast's context, so it must run on the main thread.
 */
package com.pelvario.laguindia.offline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio256244_UnableToGetTrackInfoRunnable implements Runnable {
    
    final Audio256244 audio;
    
    Audio256244_UnableToGetTrackInfoRunnable(Audio256244 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio256244.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
    
}

/*
 * Failure path for the track info lookup: closes the Audio256253 screen's getting-track-info
 * dialog and tells the user by a toast.
 */
package com.pelvario.laguindia.offline;

import android.widget.Toast;

final class Audio256253_UnableToGetTrackInfoRunnable implements Runnable {

    /**
     * The screen owns the dialogs and also serves as the Context for the toast.
     */
    final Audio256253 audio;

    Audio256253_UnableToGetTrackInfoRunnable(final Audio256253 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of the track info dialog.
        audio.removeDialog(Audio256253.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

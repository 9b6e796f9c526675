package com.pelvario.laguindia.offline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio256239$19 implements Runnable {
    
    final Audio256239 audio;
    
    Audio256239$19(Audio256239 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
    
}

package com.pelvario.laguindia.offline;

import android.widget.Toast;

final class Audio256253$19 implements Runnable {

    final Audio256253 this$0;

    Audio256253$19(final Audio256253 audio256253) {
        this.this$0 = audio256253;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

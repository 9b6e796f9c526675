/*
 * Removes dialog 3 from the activity and shows a long toast reporting that track information could
 * not be retrieved.
 */
package com.pelvario.laguindia.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio256250 activity;

    TrackInfoErrorRunnable(Audio256250 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

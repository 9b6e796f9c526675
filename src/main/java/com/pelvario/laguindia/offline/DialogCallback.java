package com.pelvario.laguindia.offline;

/**
 * Receives a track's tags for the track info dialog.
 */
public interface DialogCallback {

    /**
     * @param trackInfo the tags, or null when there are none
     */
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Runs on the main thread, since it removes and shows dialogs and refreshes the playlist adapter.
 * The activity and the item are fixed at construction, so the dialog always describes that item.
 */
package com.pelvario.laguindia.offline;

/**
 * Shows the track info dialog with only the item's title and description. Every other track field is cleared.
 */
final class Audio256239_ShowTrackRunnable implements Runnable {
    
    final Audio256239 audio;
    final AudioItem item;
    
    Audio256239_ShowTrackRunnable(Audio256239 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio256239.DIALOG_GETTING_TRACK_INFO_ID);
        audio.stopRefreshAnimation();
        // Here resetTrackInfo runs before the fields are filled.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistAdapter();
        // The flag is set before showDialog, so it is already true while the dialog is up.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio256239.DIALOG_TRACK_INFO_ID);
    }
    
}

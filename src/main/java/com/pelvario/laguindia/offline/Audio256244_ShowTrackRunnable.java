/*
 * Runs on the main thread, since it removes and shows dialogs, hides the refresh action and
 * rebinds the playlist to the list. The activity and the item are fixed at construction, so dialog
 * 2 always describes that item.
 */
package com.pelvario.laguindia.offline;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is cleared.
 */
final class Audio256244_ShowTrackRunnable implements Runnable {
    
    final Audio256244 audio;
    final AudioItem item;
    
    Audio256244_ShowTrackRunnable(Audio256244 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio256244.DIALOG_GETTING_TRACK_INFO_ID);
        audio.hideRefreshAction();
        // Here resetTrackInfo runs before the fields are filled.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The playlist is rebound after the fields are set and before the dialog is shown.
        audio.bindPlaylistToList();
        // The flag is set before showDialog, so it is already true while dialog 2 is up.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio256244.DIALOG_TRACK_INFO_ID);
    }
    
}

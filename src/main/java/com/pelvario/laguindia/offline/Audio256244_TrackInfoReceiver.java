/*
 * Receives a file's tags for one item and fills the activity's track info fields before showing
 * dialog 2. The item supplies the title and description, and the tags supply artist, album and
 * year.
 */
package com.pelvario.laguindia.offline;

/**
 * Shows dialog 2 for the captured item after dismissing dialog 3.
 */
final class Audio256244_TrackInfoReceiver implements DialogCallback {
    
    final Audio256244 audio;
    final AudioItem item;
    
    Audio256244_TrackInfoReceiver(Audio256244 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 goes and the refresh action is hidden before the result is shown.
        audio.removeDialog(Audio256244.DIALOG_GETTING_TRACK_INFO_ID);
        audio.hideRefreshAction();
        // trackInfo.title is never read; the title always comes from the item.
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year, so only the
        // title and description are filled.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream section is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindPlaylistToList();
        audio.showingTrackInfo = true;
        // Here resetTrackInfo runs after the fields are filled.
        audio.resetTrackInfo();
        audio.showDialog(Audio256244.DIALOG_TRACK_INFO_ID);
    }
    
}

/*
 * Callback for a track info lookup on the Audio256253 screen: it copies the result for one
 * AudioItem into the screen's trackInfo fields, refreshes the views from them, and opens the track
 * info dialog in place of the getting-track-info dialog.
 */
package com.pelvario.laguindia.offline;

final class Audio256253_TrackInfoReceiver implements DialogCallback {

  final Audio256253 audio;
  final AudioItem item;

  Audio256253_TrackInfoReceiver(final Audio256253 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is built. A null trackInfo leaves artist, album and year
    // empty, and the title and description always come from the item.
    audio.removeDialog(Audio256253.DIALOG_GETTING_TRACK_INFO_ID);
    // clearTrackInfoState runs before any field is set, so whatever it resets is filled in afresh
    // by the lines below.
    audio.clearTrackInfoState();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    // The flag is set before showDialog, so dialog setup sees it as true.
    audio.showingTrackInfo = true;
    audio.ensureTrackInfoDialogReady();
    audio.showDialog(Audio256253.DIALOG_TRACK_INFO_ID);
  }
}

package com.pelvario.laguindia.offline;

final class Audio256253$17 implements DialogCallback {

  final Audio256253 this$0;
  final AudioItem item;

  Audio256253$17(final Audio256253 audio256253, final AudioItem item) {
    this.this$0 = audio256253;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is built. A null trackInfo leaves artist, album and year
    // empty, and the title and description always come from the item.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    // The flag is set before showDialog, so dialog setup sees it as true.
    this.this$0.showingTrackInfo = true;
    this.this$0.ensureTrackInfoDialogReady();
    this.this$0.showDialog(2);
  }
}

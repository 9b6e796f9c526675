package com.pelvario.laguindia.offline;

final class Audio256253$18 implements Runnable {

  final Audio256253 this$0;
  final AudioItem item;

  Audio256253$18(final Audio256253 audio256253, final AudioItem item) {
    this.this$0 = audio256253;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows the same dialog as the metadata path but with only the item's title and description;
    // every looked-up field is blank.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.ensureTrackInfoDialogReady();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

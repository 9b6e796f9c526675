package com.pelvario.laguindia.offline;

final class Audio256253$16 implements MetadataFetchTask.ResultListener {

  final Audio256253 this$0;
  final AudioItem item;

  Audio256253$16(final Audio256253 audio256253, final AudioItem item) {
    this.this$0 = audio256253;
    this.item = item;
  }

  @Override
  public final void onResult(final LoadedTrack loadedTrack) {
    Audio256253.showTrackInfo(this.this$0, item, loadedTrack);
  }

  @Override
  public final void onError(final String string, final int i) {
    // Only codes -1 and -3 keep the failure text in lastBadHtml; all other codes are ignored.
    switch (i) {
      case -1:
      case -3:
        this.this$0.lastBadHtml = string;
        break;
    }
  }
}

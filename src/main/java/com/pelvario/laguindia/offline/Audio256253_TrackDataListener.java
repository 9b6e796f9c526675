/*
 * Hands the outcome of a MetadataFetchTask back to the Audio256253 screen: a loaded track goes to
 * Audio256253.showTrackInfo together with the item it was fetched for, while an error only records
 * its failure text on the screen.
 */
package com.pelvario.laguindia.offline;

final class Audio256253_TrackDataListener implements MetadataFetchTask.ResultListener {

  final Audio256253 audio;
  final AudioItem item;

  Audio256253_TrackDataListener(final Audio256253 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final LoadedTrack loadedTrack) {
    Audio256253.showTrackInfo(audio, item, loadedTrack);
  }

  @Override
  public final void onError(final String html, final int error) {
    // Only codes -1 and -3 keep the failure text in lastBadHtml; all other codes are ignored.
    switch (error) {
      case -1:
      case -3:
        audio.lastBadHtml = html;
        break;
    }
  }
}

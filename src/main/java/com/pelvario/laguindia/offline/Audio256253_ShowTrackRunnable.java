/*
 * Fills an Audio256253 screen's track info fields with the item's title and description only and
 * shows the track info dialog. The order is clear the state, ready the dialog, set the fields,
 * refresh the views, then show. Because these are dialog and view calls, it must run on the main
 * thread.
 */
package com.pelvario.laguindia.offline;

final class Audio256253_ShowTrackRunnable implements Runnable {

  final Audio256253 audio;
  final AudioItem item;

  Audio256253_ShowTrackRunnable(final Audio256253 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows the same dialog as the metadata path but with only the item's title and description;
    // every looked-up field is blank.
    audio.removeDialog(Audio256253.DIALOG_GETTING_TRACK_INFO_ID);
    audio.clearTrackInfoState();
    audio.ensureTrackInfoDialogReady();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The views are refreshed after the fields are set, so they show these texts.
    audio.refreshTrackInfoViews();
    // The flag is set before showDialog, so it is already true while the dialog is up.
    audio.showingTrackInfo = true;
    audio.showDialog(Audio256253.DIALOG_TRACK_INFO_ID);
  }
}

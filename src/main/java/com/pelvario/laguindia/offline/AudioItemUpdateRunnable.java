/*
 * Shows the track-info dialog for an item from its title and description alone. Artist, album,
 * year and the Shoutcast field are blanked.
 */
package com.pelvario.laguindia.offline;

final class AudioItemUpdateRunnable implements Runnable {
    final AudioItem item;
    final Audio256250 activity;

    AudioItemUpdateRunnable(Audio256250 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio256250.resetTrackInfo(activity);
        // This prepares the dialog before filling the fields, whereas AudioItemInfoCallback fills
        // the fields first. The fields are then set, and dialog 2 is shown.
        Audio256250.prepareTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio256250.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

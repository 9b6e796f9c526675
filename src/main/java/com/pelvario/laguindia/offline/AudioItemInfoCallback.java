/*
 * Fills the activity's track-info fields from fetched metadata for one audio item and then shows
 * the track-info dialog. Title and description always come from the item itself; only artist,
 * album and year come from the metadata.
 */
package com.pelvario.laguindia.offline;

final class AudioItemInfoCallback implements DialogCallback {
    final AudioItem item;
    final Audio256250 activity;

    AudioItemInfoCallback(Audio256250 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio256250.resetTrackInfo(activity);
        activity.trackTitle = item.title;
        // A null info still opens the dialog. Artist, album and year are blanked so that values
        // set for an earlier track don't carry over.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio256250.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Every field is set, and showingTrackInfo raised, before the dialog is prepared and
        // shown.
        Audio256250.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}

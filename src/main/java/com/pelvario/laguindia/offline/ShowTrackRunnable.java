package com.pelvario.laguindia.offline;

/**
 * Show track info runnable
 */
final class ShowTrackRunnable implements Runnable {
	
	// Parent
	final Audio256252	audio;

	// Track item
	final AudioItem	item;
	
	ShowTrackRunnable(Audio256252 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Same flow as TrackInfoReceiver but with no track info, so only title and description are
	 * filled. Here refreshList runs before the fields change.
	 */
	@Override
	final public void run() {
		// Remove the loading progress dialog
		audio.removeDialog(Audio256252.DIALOG_GETTING_TRACK_INFO_ID);
        audio.stopRefreshAnimation();
        audio.refreshList();
       	audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
    	audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		// Show the track info dialog
		audio.showDialog(Audio256252.DIALOG_TRACK_INFO_ID);
	} // end run
} // End runnable

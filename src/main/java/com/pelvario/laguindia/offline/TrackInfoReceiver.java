package com.pelvario.laguindia.offline;

/**
 * Async check track info listener
 */
final class TrackInfoReceiver implements DialogCallback {
	
	// Parent
	final Audio256252	audio;

	// Track item
	final AudioItem	item;
	
	TrackInfoReceiver(Audio256252 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Without track info, artist, album and year are blanked; shoutcast is always blanked. All
	 * fields are set before applyTrackInfo, so it shows the current values.
	 */
	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
	
		// Remove the loading progress dialog
		audio.removeDialog(Audio256252.DIALOG_GETTING_TRACK_INFO_ID);
   		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Show standard track info if available:
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// Clear the info if no standard info is available:
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
   		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
   		audio.refreshList();
		// Show the track info dialog
		audio.showDialog(Audio256252.DIALOG_TRACK_INFO_ID);		
	} // End onTrackInfo() 
 
}

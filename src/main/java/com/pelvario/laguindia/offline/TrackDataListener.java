package com.pelvario.laguindia.offline;

/**
 * Receives the result of loading track data
 */
final class TrackDataListener implements MetadataFetchTask.ResultListener {
	
	// Parent
	final Audio256252	audio;

	// Track item
	final AudioItem	item;
	
	// Constructor
	TrackDataListener(Audio256252 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// Track data was loaded
	@Override
	public final void onResult(LoadedTrack loadedTrack) {
		audio.showTrackInfo(item, loadedTrack);
	}
	
	@Override
	public final void onError(String error_message, int error_code) {

		// Only codes -3 and -1 store the message in lastErrorHtml. Every other code is ignored.
		switch (error_code) {
		case -3:
		case -1:
			audio.lastErrorHtml = error_message;
			break;
		default:
			break;
		}
	}
} // End listener

package com.pelvario.laguindia.offline;

import android.widget.Toast;

/**
 * Unable to get track info runnable
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	
	// Parent
	final Audio256252	audio;
	
	UnableToGetTrackInfoRunnable(Audio256252 audio) {
		this.audio = audio;
	} // end constructor
	
	/**
	 * Removes dialog 3 and shows a long toast, using audio as the Toast context.
	 */
	@Override
	final public void run() {
		// Remove the loading progress dialog
		audio.removeDialog(Audio256252.DIALOG_GETTING_TRACK_INFO_ID);
   		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end run
} // End runnable

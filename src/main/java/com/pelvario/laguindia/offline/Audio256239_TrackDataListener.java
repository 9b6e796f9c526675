/*
 * Forwards a metadata fetch for one item to the activity: a success goes to showTrackInfo, while a
 * failure can at most leave its html in the activity's lastHtml.
 */
package com.pelvario.laguindia.offline;

/**
 * Hands fetched metadata to showTrackInfo for the item captured at construction.
 */
final class Audio256239_TrackDataListener implements MetadataFetchTask.ResultListener {
    
    final Audio256239 audio;
    final AudioItem item;
    
    
    Audio256239_TrackDataListener(Audio256239 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void onResult(LoadedTrack track) {
        // The item is the one captured at construction, not whatever row was chosen later.
        audio.showTrackInfo(item, track);
    }
    
    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the html in lastHtml. Any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                audio.lastHtml = html;
                break;
        }
    }
    
}

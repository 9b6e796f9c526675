/*
 * Forwards a metadata fetch for one item to the activity: a success goes to showTrackInfo, while a
 * failure can at most leave its html in the activity's lastErrorHtml.
 */
package com.pelvario.laguindia.offline;

/**
 * Hands fetched metadata to showTrackInfo for the item captured at construction.
 */
final class Audio256244_TrackDataListener implements MetadataFetchTask.ResultListener {
    
    final Audio256244 audio;
    final AudioItem item;
    
    
    Audio256244_TrackDataListener(Audio256244 audio, AudioItem item) {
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
        // Only error codes -3 and -1 keep the html in lastErrorHtml. Any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                audio.lastErrorHtml = html;
                break;
        }
    }
    
}

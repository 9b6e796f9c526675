/*
 * Passes the outcome of a metadata fetch for one audio item back to the activity. Results go to
 * handleItemResult, and the error HTML is kept in lastStatusHtml.
 */
package com.pelvario.laguindia.offline;

final class AudioItemLoadListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio256250 activity;

    AudioItemLoadListener(Audio256250 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedTrack result) {
        Audio256250.handleItemResult(activity, item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 store the HTML. Any other code is ignored and leaves lastStatusHtml
        // unchanged.
        switch (code) {
            case -3:
            case -1:
                activity.lastStatusHtml = html;
                break;
            default:
                break;
        }
    }
}

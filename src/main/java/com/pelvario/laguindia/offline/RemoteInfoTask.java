/*
 * Runs as a LoadTask: load turns an address into a TrackInfo, and deliver passes one on as four
 * strings, any of which may be null.
 */
package com.pelvario.laguindia.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's title, artist, album and year from its address with
 * MediaMetadataRetriever and hands them to the listener's onTagsRead.
 */
public class RemoteInfoTask extends LoadTask<String, TrackInfo> {

    public RemoteInfoTask(MetadataFetchTask.Listener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map overload takes request headers for network addresses; an empty map sends
            // none.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } finally {
            // Released in finally, so a failed setDataSource or read also frees the retriever
            // before the exception leaves load.
            retriever.release();
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTagsRead(info.title, info.artist, info.album, info.year);
    }
}

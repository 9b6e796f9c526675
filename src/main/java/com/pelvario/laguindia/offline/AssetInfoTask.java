/*
 * Reads a packaged audio asset's tags through LoadTask. load opens the descriptor's byte range in
 * a MediaMetadataRetriever and returns what TrackInfo.read gives, and deliver spreads its four
 * fields over the listener's onTagsRead.
 */
package com.pelvario.laguindia.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's title, artist, album and year with MediaMetadataRetriever and hands them to
 * the listener's onTagsRead. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(MetadataFetchTask.Listener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } finally {
            // Runs on success and on failure alike, so the task owns the descriptor once execute
            // has received it.
            retriever.release();
            descriptor.close();
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTagsRead(info.title, info.artist, info.album, info.year);
    }
}

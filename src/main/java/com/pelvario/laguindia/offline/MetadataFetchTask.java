/*
 * Fetches and parses a stream's status page in the background. load derives the page URL from the
 * stream uri, reads the body into the html field and parses it; deliver later hands both the kept
 * text and the parsed track to onLoad. The Listener defaults chain onLoad and onTagsRead to
 * onTrackMetadata, and chain onError through onMetadataFailed to onTrackMetadata with the empty
 * track. A screen that overrides only onTrackMetadata therefore still sees every outcome.
 */
package com.pelvario.laguindia.offline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page, at the stream's host and port.
 * The page is the comma-separated line current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title (the title may hold commas), possibly
 * wrapped in HTML tags, which are stripped. The listener's onLoad gets the page text and the
 * {@link LoadedTrack}; an unreachable server, an HTTP error or a page of another form goes to
 * its onError.
 */
public class MetadataFetchTask extends LoadTask<String, LoadedTrack> {

    /**
     * What the track info tasks report to. Each screen overrides the methods it uses; the
     * defaults pass a report on, so every result and failure reaches onTrackMetadata unless a
     * method on the way is overridden.
     */
    public interface Listener {

        /**
         * A stream's status, or {@link LoadedTrack#empty()} for a track file or a failure.
         */
        default void onTrackMetadata(LoadedTrack track) {
        }

        /**
         * MetadataFetchTask's result: the status page as fetched and what was read from it.
         */
        default void onLoad(String html, LoadedTrack track) {
            onTrackMetadata(track);
        }

        /**
         * AssetInfoTask's and RemoteInfoTask's result; a missing tag is null. A track file has
         * no stream status, so the default passes the empty track on.
         */
        default void onTagsRead(String title, String artist, String album, String year) {
            onTrackMetadata(LoadedTrack.empty());
        }

        /**
         * The task failed.
         */
        default void onError(Throwable e) {
            onMetadataFailed();
        }

        /**
         * The task failed, without the reason.
         */
        default void onMetadataFailed() {
            onTrackMetadata(LoadedTrack.empty());
        }
    }

    /**
     * Result callback of the track info helpers: the track, or the page text with an error code.
     */
    public interface ResultListener {

        void onResult(LoadedTrack track);

        void onError(String html, int code);
    }

    /**
     * Written on the background thread in load and read in deliver on the main thread; AsyncTask
     * makes that write visible. When parsing fails the text is still kept, but deliver is not
     * called.
     */
    private String html;

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    LoadedTrack load(String streamUri) throws IOException {
        Uri stream = Uri.parse(streamUri);
        // Only the scheme, host and port are kept from the stream uri; the path and query are
        // replaced by /7.html. Uri.getPort gives -1 when the uri has no port, and URL takes -1 as
        // the scheme's default port.
        URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers send the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any other status, 204 or 206 included, fails here and reaches onError through
                // LoadTask.
                throw new IOException("HTTP " + status + " from " + url);
            }
            html = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // Parsing happens after the connection is closed. A parse failure throws out of load and
        // ends in onError.
        return parse(html);
    }

    @Override
    void deliver(LoadedTrack track) {
        listener.onLoad(html, track);
    }

    /**
     * Reads a 7.html page, for example
     * {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}.
     */
    static LoadedTrack parse(String page) throws IOException {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas of the title in
        // the last field: 12,1,40,100,9,128,Artist, Song gives fields[6] = Artist, Song.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line; for example, a page holding
        // only 12,1,40 is rejected here.
        if (fields.length < 7) {
            throw new IOException("Not a stream status line: " + page);
        }
        return new LoadedTrack(number(fields[0]), number(fields[1]), number(fields[2]),
                number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
    }

    /**
     * A field that is not a number throws NumberFormatException, which reaches onError.
     */
    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

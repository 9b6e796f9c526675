/*
 * Tests the two track info load tasks under Robolectric. Each test sets status and page, which a
 * loopback HttpServer on a free port returns at /7.html. It then runs a MetadataFetchTask against
 * stream(), or an AssetInfoTask against an asset descriptor, with an anonymous Listener that
 * records what it receives into results. The asserts check those entries in the order they were
 * added.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks: a stream's 7.html page from a loopback server, and an asset's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * The handler reads page and status on each request, so a test sets them before running a
     * task.
     */
    private String page;
    private int status;
    /**
     * JUnit makes a new instance per test, so results starts empty in each test but is shared by
     * several runs within one test.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The length sent is the UTF-8 byte count, not the character count.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task to its end, including the listener call on the main thread. */
    private <P> void run(LoadTask<P, ?> task, P source) throws Exception {
        // get blocks until the background work ends; past 10 seconds it throws TimeoutException
        // and the test fails.
        task.execute(source).get(10, TimeUnit.SECONDS);
        // Without idling, callbacks posted to the main looper would still be queued and results
        // would be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void readsEveryFieldOfTheStatusPage() throws Exception {
        status = 200;
        // Six numbers come first; everything after the sixth comma, its own comma included, is the
        // title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        run(new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onLoad(String html, LoadedTrack track) {
                results.add(html);
                results.add(track);
            }
        }), stream());
        assertEquals(page, results.get(0));
        LoadedTrack track = (LoadedTrack) results.get(1);
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.streamStatus);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Song, Live", track.getSongTitle());
    }

    @Test
    public void aServerErrorReachesOnError() throws Exception {
        status = 500;
        page = "down";
        run(new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onError(Throwable e) {
                results.add(e);
            }
        }), stream());
        // Comparing classes means a subclass of IOException would fail this.
        assertEquals(IOException.class, results.get(0).getClass());
        // A listener that only takes results gets the empty track instead.
        run(new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onTrackMetadata(LoadedTrack track) {
                results.add(track);
            }
        }), stream());
        // The second run's track is at index 1, after the first run's exception, and assertSame
        // requires empty() to give one shared instance.
        assertSame(LoadedTrack.empty(), results.get(1));
    }

    @Test
    public void assetInfoTaskReadsTheTags() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // Robolectric matches added metadata by DataSource, so this must equal the source the task
        // sets from the same descriptor.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(new MetadataFetchTask.Listener() {
            @Override
            public void onTagsRead(String title, String artist, String album, String year) {
                // Joining with | checks the order of all four arguments in one assert.
                results.add(title + "|" + artist + "|" + album + "|" + year);
            }
        }), descriptor);
        assertEquals("Title|Artist|Album|1999", results.get(0));
    }
}

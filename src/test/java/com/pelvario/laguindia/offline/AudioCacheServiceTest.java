/*
 * Tests AudioCacheService and the worker services it starts (FileDownloader, AudioCacheSaver and
 * AudioCacheLoader) against a loopback HTTP server. The server has three paths: a small audio
 * body, the same body sent as HTML, and a body sent in two halves with a pause between them.
 * Robolectric only records started services, so runNextStartedService takes each recorded intent,
 * passes it through a Parcel and calls onHandleIntent on the test thread. It then idles the main
 * looper to deliver the broadcasts. Assertions read the broadcasts recorded by the application
 * shadow and the per-URI status and paths the service reports. AsyncTask work runs on the calling
 * thread through the overridden executor.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.pelvario.laguindia.offline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService with the services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader),
 * each run the way the app starts it, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * X prefixes every extra name, ACTION the intents the tests send, and SENT the broadcasts the
     * cache service sends.
     */
    private static final String X = "com.pelvario.laguindia.offline.extra.";
    private static final String ACTION = "com.pelvario.laguindia.offline.AudioCache.action.";
    private static final String SENT = "com.pelvario.laguindia.offline.AudioCache.broadcast.";
    /**
     * Not real audio: only the Content-Type header decides whether a body is accepted.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    /**
     * Pace the slow path: firstPartSent opens once the first half is flushed, and the test opens
     * sendRest after it has sent the cancel.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run makes every AsyncTask run on the thread that executes it, so its work is
        // done before the next line of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/a.mp3", exchange -> {
            // Records the Accept header so the download test can check what the client asked for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, "audio/mpeg", AUDIO);
        });
        // Sends audio bytes labelled as HTML, to check that the content type alone causes the
        // rejection.
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=UTF-8", AUDIO));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length, so the client
            // cannot tell early that more is coming.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            firstPartSent.countDown();
            try {
                // Waits up to 5 seconds; if the client has hung up by then, the write throws
                // IOException, which is caught below.
                sendRest.await(5, TimeUnit.SECONDS);
                body.write(AUDIO);
                exchange.close();
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends the whole body with its exact length, then closes the exchange.
     */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static AudioCacheService startCacheService() {
        // create() runs only onCreate; the tests call onStartCommand themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static Intent cacheIntent(String action, String uri) {
        return new Intent(ACTION + action).putExtra(X + "FROM_URI", uri);
    }

    /**
     * Runs the next service the app started on this thread, as its worker thread would, then
     * delivers the broadcasts. The intent goes through a Parcel, as it does between processes.
     */
    private Intent runNextStartedService() {
        // Removes the next recorded start, so a later call gives the one after it, or null when
        // none is left.
        Intent started = shadowOf(app).getNextStartedService();
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the first byte written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the app's parcelable extras be rebuilt with the app's class loader.
        intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Broadcasts sent from the worker are delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /**
     * Scans newest first, so the latest broadcast with that action wins; null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps the STATUS values in send order, for checking the whole sequence of status changes.
     */
    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((SENT + "STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Sends DOWNLOAD with AUTOPLAY set and start id 1, then runs the FileDownloader that the
     * request started.
     */
    private String download(AudioCacheService service) {
        String uri = base + "/a.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true), 0, 1);
        runNextStartedService();
        return uri;
    }

    @Test
    public void downloadPutsTheFileInTheCacheDir() throws IOException {
        AudioCacheService service = startCacheService();
        String uri = download(service);

        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.getCacheItem(uri).cached);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        Intent downloaded = lastBroadcast(SENT + "DOWNLOADED");
        assertEquals(file.getPath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(X + "AUTOPLAY", false));
        // Three status changes in order: QUEUED on request, DOWNLOADING when the worker starts,
        // DOWNLOADED at the end.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
    }

    @Test
    public void htmlResponseEndsInError() {
        AudioCacheService service = startCacheService();
        String uri = base + "/page.mp3";
        // Calls download() directly instead of sending an intent, with both flags false.
        service.download(uri, false, false);
        runNextStartedService();

        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The error message names the rejected content type; no file is left and no DOWNLOADED
        // broadcast is sent.
        assertTrue(lastBroadcast(SENT + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertNull(lastBroadcast(SENT + "DOWNLOADED"));
    }

    @Test
    public void cachedItemIsAlreadyInCacheAndDeleteRemovesIt() {
        AudioCacheService service = startCacheService();
        String uri = download(service);
        File file = new File(service.getFilePath(uri));

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the existing path and
        // starts no worker.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        assertEquals(file.getPath(), lastBroadcast(SENT + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // DELETE removes the file and returns the status to READY, not to an empty state.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(uri, lastBroadcast(SENT + "DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsGoneStillDeletes() {
        AudioCacheService service = startCacheService();
        String uri = download(service);
        File file = new File(service.getFilePath(uri));

        service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        // The service is destroyed before the looper runs; the delete still removes the file and
        // still broadcasts DELETED.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(uri, lastBroadcast(SENT + "DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void savedCacheComesBack() {
        AudioCacheService first = startCacheService();
        // Switching the cache file starts a loader, which broadcasts LOADED.
        first.switchCache("Test_cache.dat");
        runNextStartedService();
        assertNotNull(lastBroadcast(SENT + "LOADED"));
        String uri = download(first);
        // A progress of 42 is set so the test can check it survives the save and the load.
        first.setProgress(uri, 42);

        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", "Test_cache.dat"), 0, 2);
        runNextStartedService();
        assertEquals("Test_cache.dat", lastBroadcast(SENT + "SAVED").getStringExtra(X + "FILENAME"));

        // A separate service instance, so everything it knows about the URI has to come from the
        // saved file.
        AudioCacheService second = startCacheService();
        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", "Test_cache.dat"), 0, 1);
        runNextStartedService();
        assertTrue(second.isCached(uri));
        assertEquals(first.getFilePath(uri), second.getFilePath(uri));
        assertEquals(CacheStatus.DOWNLOADED, second.getStatus(uri));
        assertEquals(42, second.getCacheItem(uri).progress);
        // setStatus broadcasts STATUS_CHANGE carrying the enum name.
        second.setStatus(uri, CacheStatus.PLAYING);
        assertEquals("PLAYING", lastBroadcast(SENT + "STATUS_CHANGE").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsARunningDownloadAndDeletesThePartialFile() throws Exception {
        String uri = base + "/slow.mp3";
        // A path in the files directory, handed straight to FileDownloader without going through
        // the cache service.
        File file = new File(app.getFilesDir(), "slow.mp3");
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", file.getPath());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        final boolean[] cancelled = new boolean[1];
        IntentFilter cancelFilter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        // With CATEGORY_DEFAULT added, the filter matches the cancel broadcast whether or not it
        // carries that category.
        cancelFilter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled[0] = uri.equals(intent.getStringExtra(X + "FROM_URI"));
            }
        }, cancelFilter);

        // This goes through onStartCommand instead of runNextStartedService, so the download runs
        // off the test thread while the test waits.
        downloader.onStartCommand(download, 0, 1);
        // Waits until the first half has been sent, so the cancel arrives in the middle of the
        // download.
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", uri), 0, 2);
        // Lets the handler finish so it does not hold the connection for its full 5-second wait.
        sendRest.countDown();
        // Polls for up to 500 × 10 ms = 5 seconds, idling the looper each time so the cancel
        // broadcast can be delivered.
        for (int i = 0; i < 500 && !cancelled[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(cancelled[0]);
        assertFalse(file.exists());
        assertNull(lastBroadcast(FileDownloader.BROADCAST_DOWNLOADED));
    }
}

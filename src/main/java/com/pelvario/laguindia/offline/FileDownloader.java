/*
 * Cancellation works across two threads. onStartCommand runs on the main thread as each intent
 * arrives and records a cancelled uri in the shared set at once, while onHandleIntent handles the
 * intents one at a time on the worker thread. download checks that set before connecting, and copy
 * checks it after every buffer read, so a queued download and a running download of that uri both
 * stop. The cancel intent itself waits in the queue behind those downloads and clears the uri when
 * its turn comes, so a download of the same uri sent after the cancel runs normally.
 */
package com.pelvario.laguindia.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * IntentService that downloads EXTRA_FROM_URI over HTTP to the file EXTRA_TO_PATH, one intent at a
 * time on its worker thread. It sends EXTRA_ACCEPT_HEADER as the Accept header, refuses a response
 * whose Content-Type is in EXTRA_UNACCEPTABLE_MIME_TYPES, and leaves an existing file alone unless
 * EXTRA_OVERWRITE is set. ACTION_CANCEL with EXTRA_FROM_URI cancels that uri's download, queued or
 * running. It broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED (with EXTRA_AUTOPLAY
 * echoed), CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE), all with EXTRA_FROM_URI and in
 * CATEGORY_DEFAULT. A cancelled or failed transfer deletes its partial file.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.pelvario.laguindia.offline.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING =
            "com.pelvario.laguindia.offline.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED =
            "com.pelvario.laguindia.offline.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_CANCELLED =
            "com.pelvario.laguindia.offline.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.pelvario.laguindia.offline.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.pelvario.laguindia.offline.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.pelvario.laguindia.offline.extra.TO_PATH";

    public static final String EXTRA_ACCEPT_HEADER = "com.pelvario.laguindia.offline.extra.ACCEPT_HEADER";

    public static final String EXTRA_AUTOPLAY = "com.pelvario.laguindia.offline.extra.AUTOPLAY";

    public static final String EXTRA_OVERWRITE = "com.pelvario.laguindia.offline.extra.OVERWRITE";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.pelvario.laguindia.offline.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_ERROR_MESSAGE = "com.pelvario.laguindia.offline.extra.ERROR_MESSAGE";

    /**
     * Uris whose downloads have been cancelled. onStartCommand (main thread) adds the uri at once,
     * so that the running download sees it; the cancel intent, queued behind the downloads it
     * cancels, removes it again on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());


    public FileDownloader() {
        super("FileDownloader");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The uri is added here rather than in onHandleIntent because the worker thread may be
            // busy with the very download to be cancelled.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Passing the intent on queues the cancel intent as well, so it reaches onHandleIntent
        // after every intent sent before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The mark is cleared only now, when every download queued before the cancel has
            // already seen it.
            cancelled.remove(fromUri);
        } else {
            download(intent, fromUri);
        }
    }

    private void download(Intent intent, String fromUri) {
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File file = new File(toPath);

        // A download that was still queued when its cancel arrived ends here without opening a
        // connection.
        if (cancelled.contains(fromUri)) {
            broadcast(BROADCAST_CANCELLED, fromUri);
            return;
        }
        // Without EXTRA_OVERWRITE an existing file is reported as an error and left unchanged;
        // with it, the FileOutputStream in copy truncates the file.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(fromUri, getString(R.string.download_file_exists, toPath));
            return;
        }

        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, which is an IOException, so it becomes
            // an ERROR broadcast in the catch below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any status other than 200, for example 206 or
            // 404, becomes ERROR before anything is written.
            final int code = connection.getResponseCode();
            final String type = mimeType(connection.getContentType());
            // Without an unacceptable list every type is accepted. A response without a
            // Content-Type is compared as the empty string.
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, getString(R.string.download_failed, fromUri,
                        code + " " + connection.getResponseMessage()));
            } else if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(fromUri, getString(R.string.download_unacceptable_type, fromUri, type));
            } else {
                // DOWNLOADING goes out before the body is read, so receivers learn the target path
                // even if the copy later fails or is cancelled.
                final Intent downloading = new Intent(BROADCAST_DOWNLOADING);
                downloading.putExtra(EXTRA_TO_PATH, toPath);
                broadcast(downloading, fromUri);

                // copy returns false only for a cancel. Its read and write errors throw to the
                // catch below and become ERROR.
                if (copy(connection.getInputStream(), file, fromUri)) {
                    final Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
                    downloaded.putExtra(EXTRA_TO_PATH, toPath);
                    downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                    broadcast(downloaded, fromUri);
                } else {
                    broadcast(BROADCAST_CANCELLED, fromUri);
                }
            }
        } catch (IOException e) {
            // This is also reached after DOWNLOADING was sent, when the transfer breaks off; by
            // then copy has already deleted the partial file.
            broadcastError(fromUri, getString(R.string.download_failed, fromUri, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body into the file. Returns false if the download was cancelled meanwhile; then,
     * as on an exception, the partial file is deleted.
     */
    private boolean copy(InputStream body, File file, String uri) throws IOException {
        // complete stays false both on the cancel return and on an exception, and that is what
        // makes the finally block delete the file.
        boolean complete = false;
        // try-with-resources closes both streams before the finally block below runs, so the file
        // is already closed when it is deleted.
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The check runs after each read and before writing, so at most one more 8192-byte
                // buffer is read after a cancel; a read that blocks delays it.
                if (cancelled.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            complete = true;
        } finally {
            if (!complete) {
                file.delete();
            }
        }
        return true;
    }

    /**
     * The media type of a Content-Type header, without parameters, lower case; "" if none.
     */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Example: Audio/MPEG; charset=UTF-8 becomes audio/mpeg. An empty header also yields the
        // empty string.
        return contentType.split(";")[0].trim().toLowerCase(Locale.US);
    }

    private void broadcastError(String fromUri, String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent, fromUri);
    }

    private void broadcast(String action, String fromUri) {
        broadcast(new Intent(action), fromUri);
    }

    private void broadcast(Intent intent, String fromUri) {
        // Every broadcast carries CATEGORY_DEFAULT and the source uri, so a receiver can tell
        // which download it reports on.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        sendBroadcast(intent);
    }
}

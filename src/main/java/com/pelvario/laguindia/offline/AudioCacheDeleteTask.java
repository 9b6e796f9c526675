/*
 * Removes one cached audio file without blocking the UI thread; the DeleteCallback given at
 * construction learns whether the delete succeeded.
 */
package com.pelvario.laguindia.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports whether it was
 * deleted to its DeleteCallback on the UI thread.
 */
public class AudioCacheDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onResult(boolean result);
    }

    private final DeleteCallback callback;


    public AudioCacheDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file or a failed delete gives false, and a
        // directory is removed only when it is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the UI thread, so the callback may touch views directly.
        callback.onResult(deleted);
    }
}

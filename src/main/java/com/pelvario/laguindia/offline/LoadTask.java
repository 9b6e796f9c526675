/*
 * Template for one-shot background reads. The exception field is the only state passed between
 * threads: doInBackground stores any failure of load there, and onPostExecute picks onError or
 * deliver by whether it is set.
 */
package com.pelvario.laguindia.offline;

import android.os.AsyncTask;

/**
 * Base of the track info tasks: {@link #load} runs in the background, and on the main thread
 * the result goes to the task's {@link MetadataFetchTask.Listener} through {@link #deliver}, or
 * a failure to its onError. A cancelled task calls nothing.
 *
 * @param <P> what the task reads (execute takes one)
 * @param <R> what it reads into
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {

    final MetadataFetchTask.Listener listener;
    private Exception error;

    LoadTask(MetadataFetchTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the source; runs on a background thread. Whatever it throws reaches onError.
     */
    abstract R load(P source) throws Exception;

    /**
     * Hands a loaded result to the listener; runs on the main thread.
     */
    abstract void deliver(R result);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        try {
            // Calling execute with no argument makes sources[0] throw. That exception is caught
            // below like any other load failure and reported through onError.
            return load(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if (error != null) {
            listener.onError(error);
        } else {
            // A load that returned null without throwing is still delivered, as null.
            deliver(result);
        }
    }
}

/*
 * Routes a subclass's background result to one of two callbacks, chosen by the constructor used;
 * the other field stays null. Subclasses must supply doInBackground. AsyncTask then calls
 * onPostExecute on the main thread, or onCancelled instead after a successful cancel().
 */
package net.mivorio.dev594165.app805135;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track-info dialog. The screens keep the running task
 * so that they can cancel it; results and cancellation reach the caller on the main thread.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Told of the result and of a cancel; null when the task reports to another callback. */
    final InfoListener listener;
    /** Given a tag task's TrackData; null when the task reports to another listener. */
    private final InfoCallback callback;

    InfoTask(InfoListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    InfoTask(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * A tag task's result: the callback gets the tags (null when the source can't be read), the
     * listener {@link FileSelection#empty()}, since a file has no stream details.
     */
    @Override
    protected void onPostExecute(Object result) {
        // The listener never sees the result: it always gets the shared empty instance, and the
        // cast below expects a TrackData or null result.
        if (listener != null)
            listener.completed(FileSelection.empty());
        if (callback != null)
            callback.onTrackInfo((TrackData) result);
    }

    @Override
    protected void onCancelled() {
        if (listener != null)
            listener.onCancelled();
    }
}

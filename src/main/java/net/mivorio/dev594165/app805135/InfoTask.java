package net.mivorio.dev594165.app805135;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track-info dialog. The screens keep the running task
 * so that they can cancel it; results and cancellation reach the caller on the main thread.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Told of the result and of a cancel; null when the task reports to another callback. */
    final InfoListener listener;

    InfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        if (listener != null)
            listener.onCancelled();
    }
}

/*
 * Callback pair for InfoTask: AsyncTask runs exactly one of completed or onCancelled per task, on
 * the main thread.
 */
package net.mivorio.dev594165.app805135;

/**
 * Receives the outcome of an {@link InfoTask} on the main thread: the stream details of a live
 * stream (null when none could be read), or {@link FileSelection#empty()} for a file.
 */
public interface InfoListener {

    void completed(FileSelection selection);

    /** The task was cancelled before it finished; completed is not called. */
    void onCancelled();
}

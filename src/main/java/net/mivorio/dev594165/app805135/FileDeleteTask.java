/*
 * Deletes one file on AsyncTask's background thread and hands the outcome to an optional callback
 * on the main thread. The path is the first argument passed to execute().
 */
package net.mivorio.dev594165.app805135;

import android.os.AsyncTask;

import java.io.File;

/**
 * The <code>FileDeleteTask</code> deletes the file whose path it is
 * executed with, off the main thread, and reports the result to its
 * {@link FileDeleteCallback} on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told whether the file was deleted.
     */
    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    /*--------------------------------------
     * Private Members
     *--------------------------------------*/
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /*--------------------------------------
     * Protected Methods (from 'AsyncTask')
     *--------------------------------------*/
    /**
     * @param paths paths[0] is the full pathname of the file to delete
     * @return true if the file was deleted
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, or a null or empty first path, this returns false without touching the
        // file system.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return Boolean.FALSE;
        }
        // File.delete() also returns false when the file is missing or is a non-empty directory.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result is never null here, since doInBackground() always returns a Boolean. A null
        // callback simply drops it.
        if (callback != null) {
            callback.onDeleteResult(result.booleanValue());
        }
    }
}

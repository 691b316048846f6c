/*
 * Runs on InfoTask's background thread; the retriever is made per call and always released, and
 * any runtime failure becomes a null result for the listener or callback.
 */
package net.mivorio.dev594165.app805135;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of an audio file at the url (or path) the task is
 * executed with, and reports them on the main thread.
 */
public class TrackInfoTask extends InfoTask<String> {

    public TrackInfoTask(InfoListener listener) {
        super(listener);
    }

    public TrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers takes remote urls as well as local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackData.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on both paths; the IOException it declares is dropped since the result
            // is already chosen.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}

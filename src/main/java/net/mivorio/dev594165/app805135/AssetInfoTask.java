package net.mivorio.dev594165.app805135;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, given as the AssetFileDescriptor the task is
 * executed with (the task closes it), and reports them on the main thread.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    private final InfoCallback callback;

    /** listener.completed gets {@link FileSelection#empty()}: a file has no stream details. */
    public AssetInfoTask(InfoListener listener) {
        super(listener);
        this.callback = null;
    }

    /** callback gets the tags, or null when the asset can't be read. */
    public AssetInfoTask(InfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackData.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null)
            listener.completed(FileSelection.empty());
        if (callback != null)
            callback.onTrackInfo((TrackData) result);
    }
}

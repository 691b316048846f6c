/*
 * Reads the tags of an asset in the task's background step: the descriptor's region goes to a
 * MediaMetadataRetriever, TrackData.read turns it into the result, and the retriever and
 * descriptor are released on every path, success or failure.
 */
package net.mivorio.dev594165.app805135;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, given as the AssetFileDescriptor the task is
 * executed with (the task closes it), and reports them on the main thread.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's region inside the larger file the descriptor
            // points into.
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
}

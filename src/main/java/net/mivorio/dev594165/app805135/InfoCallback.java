package net.mivorio.dev594165.app805135;

/**
 * Receives the tags an {@link AssetInfoTask} or {@link TrackInfoTask} read, on the main thread.
 */
public interface InfoCallback {

    /** data is null when the source could not be read. */
    void onTrackInfo(TrackData data);
}

/*
 * Holds three tag strings that read copies out of a MediaMetadataRetriever, which TrackInfoTask
 * calls from its background work; the fields are public and may be changed later.
 */
package net.mivorio.dev594165.app805135;

import android.media.MediaMetadataRetriever;

/** The artist, album and year tags of an audio file; a tag the file lacks is null. */
public class TrackData {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackData read(MediaMetadataRetriever retriever) {
        TrackData data = new TrackData();
        data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return data;
    }
}

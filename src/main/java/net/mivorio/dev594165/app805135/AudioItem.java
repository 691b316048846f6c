/*
 * Describes one playlist track by its url, display text and a StreamType, and carries it through a
 * Parcel field by field. The type decides how the track is treated: ASSET urls are read from the
 * app's assets, URL tracks are the only ones that may be cached or shared as links, and STREAM is
 * live. Two items count as the same track when url and type match, whatever their text.
 */
package net.mivorio.dev594165.app805135;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or an M3U playlist not
 * yet expanded. Parcelable, so a screen can keep it in its saved state and put it in an intent.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track, named after the strings of the *_track_types arrays. */
    public enum StreamType {
        ASSET, URL, STREAM, M3U;

        /** A live stream has no end and no file to cache. */
        public boolean isLive() {
            return(this == STREAM);
        }
    }

    /**
     * Shared by empty(). Its null type makes every is* test return false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String url, title, description, artist, album, year;
    /** How the url is played; null only for the empty item. */
    public StreamType streamInfo;

    public AudioItem(String url, String title, String description, StreamType streamInfo) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    /**
     * Reads in exactly the order writeToParcel() writes: url, title, description, artist, album,
     * year, then the type's name. A null name gives a null type, and an unknown name makes
     * valueOf() throw IllegalArgumentException.
     */
    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String type = in.readString();
        streamInfo = (type != null) ? StreamType.valueOf(type) : null;
    }

    /** A remote file may be downloaded to the cache. */
    public boolean isCacheable() {
        return(streamInfo == StreamType.URL);
    }

    /** The url names a file in the playlist's assets folder. */
    public boolean isAsset() {
        return(streamInfo == StreamType.ASSET);
    }

    /** A remote file's url is worth sharing as a link. */
    public boolean hasLink() {
        return(streamInfo == StreamType.URL);
    }

    /** The same track: same url and same type. */
    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored, and type matters: the same url as URL and as STREAM gives
        // false.
        return((other != null) && TextUtils.equals(url, other.url) && (streamInfo == other.streamInfo));
    }

    /** isSameAs() that takes null on either side (two nulls are not the same track). */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return((a != null) && a.isSameAs(b));
    }

    /** The one shared "no item" instance: url "", no type. */
    public static AudioItem empty() {
        return(EMPTY);
    }

    @Override
    public int describeContents() {
        return(0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum goes out by its name and null goes out as null, so the reading side can rebuild
        // the empty item's missing type.
        out.writeString((streamInfo != null) ? streamInfo.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return(new AudioItem(in));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return(new AudioItem[size]);
        }
    };
}

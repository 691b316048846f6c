/*
 * Holds the mutable record kept for one URL in the audio cache: its CacheState, whether its file
 * is on disk, the final and in-progress paths, and a progress count. Every field starts out empty,
 * NONE or zero.
 */
package net.mivorio.dev594165.app805135;

/**
 * The <code>CacheItem</code> is one entry of the audio cache map: the
 * download or play state of one URL and where its cached file lives.
 */
public class CacheItem {

    /**
     * The states an item of the cache goes through. The name of the constant
     * is what AudioCacheService broadcasts.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        READY, PLAYING, STREAMING, STOPPED, PAUSED }

    /*--------------------------------------
     * Public Members
     *--------------------------------------*/
    /** true while the downloaded file is on disk */
    public boolean available;
    public CacheState state = CacheState.NONE;
    /** full pathname of the cached file, "" if none */
    public String path = "";
    /** full pathname of the file while it is being downloaded, "" if none */
    public String tempPath = "";
    /** bytes transferred (or a stored position), 0 if none */
    public int progress;

    /**
     * @return a new item that is in no cache: state NONE, not available, no path.
     */
    public static CacheItem empty() {
        // Returns a fresh object on every call, so a caller may change it without touching any
        // other item.
        return new CacheItem();
    }
}

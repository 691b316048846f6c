package net.mivorio.dev594165.app805135;

import net.mivorio.dev594165.app805135.CacheItem.CacheState;

/**
 * The <code>BackgroundTask</code> is the interface of the audio cache map:
 * one {@link CacheItem} per URL. {@link AudioCacheMap} holds the items and
 * {@link AudioCacheService} passes the same calls on to its current map.
 */
public interface BackgroundTask {

    /** @return true if the map holds an item for "fromUri" */
    boolean hasItem(String fromUri);

    /** @return true if the item has a path and its downloaded file is available */
    boolean isCached(String fromUri);

    /** @return the item's state, or NONE when there is no item */
    CacheState getStatus(String fromUri);

    /** @return the full pathname of the cached file, or "" */
    String getPath(String fromUri);

    /** @return the full pathname of the file being downloaded, or "" */
    String getTempPath(String fromUri);

    /** @return a new unique pathname in the cache directory for the file of "fromUri" */
    String generatePath(String fromUri);

    /** Records the number of bytes transferred for an existing item. */
    void setProgress(String fromUri, int bytesTransferred);

    /** Records the number of bytes transferred and the new state. */
    void updateItem(String fromUri, int numBytes, CacheState newStatus);

    /** Assigns the full pathname of the cached file. */
    void setPath(String fromUri, String path);

    /** Assigns the state; an unknown URI gets a new item. */
    void setStatus(String fromUri, CacheState newStatus);

    /** Records whether the cached file is on disk. */
    void setAvailable(String fromUri, boolean isAvailable);

    /** Assigns the listener told about each state change ("null" for none). */
    void setListener(CacheListener listener);

    /** @return the full pathname of the folder holding the cached files */
    String getCacheDirectory();

    /** @return the item of "fromUri", or an empty item when there is none */
    CacheItem getItem(String fromUri);
}

package net.mivorio.dev594165.app805135;

import net.mivorio.dev594165.app805135.CacheItem.CacheState;

/**
 * The <code>CacheListener</code> is told about each change of
 * state of an item of the audio cache.
 */
public interface CacheListener {

    /**
     * @param fromUri   The URI of the item whose state changed
     * @param newStatus The item's new state
     */
    void onStatusChanged(String fromUri, CacheState newStatus);
}

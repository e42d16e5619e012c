package com.Cydarex.Parton.Songs;

/**
 * Told of each status change of a cache item.
 */
public interface Listener {

    /**
     * Called with the item's key and the status it has now.
     */
    void setItemStatus(String key, CacheItem.Status status);
}

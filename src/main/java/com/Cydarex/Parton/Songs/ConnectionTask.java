package com.Cydarex.Parton.Songs;

/**
 * What a bound client can ask of the download cache about an item, by its key.
 */
public interface ConnectionTask extends Listener {

    /**
     * Every method takes the item's key, the track's url, as fileName.
     */
    void setItemFlag(String fileName, boolean flag);

    void setItemProgress(String fileName, int progress);

    CacheItem getItem(String fileName);

    boolean isFileReady(String fileName);

    boolean isSaved(String fileName);

    String getFilePath(String fileName);
}

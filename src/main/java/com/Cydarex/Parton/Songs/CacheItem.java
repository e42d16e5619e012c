package com.Cydarex.Parton.Songs;

/**
 * One track in the download cache, kept under its key: the track's url.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The item's key, the track's url.
    String filename;

    // Where the downloaded copy is, "" until a download is started.
    String path = "";

    boolean downloaded;

    /**
     * A new item starts as NONE, not downloaded, with progress 0.
     */
    Status state = Status.NONE;

    int progress;

    CacheItem(String filename) {
        this.filename = filename;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}

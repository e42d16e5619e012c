package com.Cydarex.Parton.Songs;

// SKELETON: signatures only, to be written for real.
public class AudioCacheMap {
    public interface DeleteListener { void onDeleteResult(String key, String path, boolean deleted); }
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    DeleteListener deleteListener;
    Listener saveListener;
    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    void mergeFrom(AudioCacheMap other) { }
    boolean isReady(String key) { return false; }
    boolean isCached(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.Status getState(String key) { return CacheItem.Status.NONE; }
    void setItemStatus(String key, CacheItem.Status status) { }
    void setItemFlag(String key, boolean downloaded) { }
    void setItemProgress(String key, int progress) { }
    String getFilePath(String key) { return ""; }
    void setPath(String key, String path) { }
    String newDownloadPath(String key) { return ""; }
    String getDirectory() { return ""; }
}

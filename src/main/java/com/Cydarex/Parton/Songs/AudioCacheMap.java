/*
 * Holds the per-url state of downloads in insertion order and turns it into a flat binary form:
 * write and read pair up field by field, so the loader, saver and updater services can move a map
 * between memory and an app file. Setting any field on an unknown key creates its item, while
 * lookups of unknown keys return defaults ("" path, NONE state, CacheItem.empty()) instead of
 * null. Merging copies items rather than sharing them and leaves the deletion of replaced
 * downloads to a background FileDeleteTask.
 */
package com.Cydarex.Parton.Songs;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items by key, the track's url. Each member locks the map, so a saver can
 * write it out on a worker thread while the service changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;

    Listener saveListener;

    /**
     * LinkedHashMap keeps the order in which items were first added, which write stores and read
     * replays.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The item under key, added when missing.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes over the items of other. An item of other replaces this map's item of the same key,
     * unless only this map's item has a downloaded copy; a downloaded copy replaced by another
     * file is deleted and the deleteListener told.
     */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's items are copied under its lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem theirs : others) {
                CacheItem mine = items.get(theirs.filename);
                // Examples with mine downloaded at /a: if theirs is not downloaded, mine is kept;
                // if theirs is downloaded at /b, /a is deleted and theirs is taken; if theirs is
                // downloaded at /a, theirs is taken and nothing is deleted.
                if (mine != null && mine.downloaded && !theirs.downloaded) {
                    continue;
                }
                if (mine != null && mine.downloaded && !mine.path.equals(theirs.path)) {
                    deleteCopy(mine.filename, mine.path);
                }
                // A fresh item per key keeps the two maps from sharing CacheItem objects; the
                // item's filename serves as its key here.
                CacheItem copy = new CacheItem(theirs.filename);
                copy.path = theirs.path;
                copy.downloaded = theirs.downloaded;
                copy.state = theirs.state;
                copy.progress = theirs.progress;
                items.put(copy.filename, copy);
            }
        }
    }

    private void deleteCopy(final String key, final String path) {
        // The delete runs as a FileDeleteTask, and deleteListener is read when the result arrives,
        // not when the delete starts.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }

    // True when the map knows the key.
    synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).state = status;
        }
        // The listener is read once into a local, so the null check and the call use the same
        // listener, and the call is made outside the lock.
        Listener listener = saveListener;
        if (listener != null) {
            listener.setItemStatus(key, status);
        }
    }

    synchronized void setItemFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in the cache folder named after the url's last part, numbered when a file or another
     * item already has that name.
     */
    synchronized String newDownloadPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A key ending in '/' leaves an empty name here.
        if (name.length() == 0) {
            name = "track";
        }
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a name such as .mp3 stays whole as the base, so its first
        // numbered form is .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (int number = 1; new File(path).exists() || isPathTaken(key, path); number++) {
            path = new File(getDirectory(), base + "-" + number + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathTaken(String key, String path) {
        for (CacheItem item : items.values()) {
            // The key's own item is skipped, so a key can get back the path it already holds. This
            // runs only under newDownloadPath's lock.
            if (!item.filename.equals(key) && item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Songs/cache").getAbsolutePath();
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: the item count, then for each item its key, path, downloaded flag, state name
        // and progress; read must take the same fields in the same order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.filename);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Items go through item(), so read adds to the map's current items and overwrites
            // those with the same key instead of clearing first.
            CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }
}

/*
 * Runs a background service that holds the in-memory audio cache map for the current cache file.
 * It coordinates separate services that load that map, save it, download audio into it and record
 * downloads into other cache files. Requests arrive as onStartCommand actions or as direct calls
 * to download, delete, saveCache and load. Results come back as local broadcasts to four inner
 * receivers, which update item statuses and rebroadcast AudioCache events to the app. Maps are
 * shared through a static registry keyed by filename. In-flight downloads are tracked with a URL
 * set and a counter that keeps the service in the foreground.
 */
package com.Cydarex.Parton.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ConnectionTask {

    /**
     * Name of the cache file the current map belongs to. It is set by switchCache, is the default
     * target of SAVE_CACHE and LOAD_CACHE when no filename extra is given, and is stamped on each
     * download request so replies can be matched back to this cache.
     */
    String currentFilename = "";

    /**
     * Load that was deferred because its file was being saved. The saver receiver replays it after
     * SAVED, CANCELLED or ERROR; it is empty when nothing waits.
     */
    private String pendingLoadFilename = "";

    /**
     * File a saver run is in flight for. It blocks a second save of the same file and defers loads
     * of it, and is reset to empty when the saver reports back or when the saver receiver is
     * registered or removed.
     */
    private String savingFilename;

    /**
     * File a direct load is in flight for. load() ignores repeat requests for it until the loader
     * receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;

    /**
     * URLs this service queued or saw start downloading and has not yet seen finish. The set is
     * created lazily and set back to null once emptied, so null means nothing is in flight.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock time of the last SAVED reply for the file being saved; compared with
     * lastStatusTime to decide whether a save is needed.
     */
    private long lastSaveTime;

    /**
     * Time of the last item status change or applied load. A value newer than lastSaveTime marks
     * the cache as changed since the last save.
     */
    private long lastStatusTime;

    /**
     * Number of downloads holding the foreground notification. It goes up by one per queued
     * download and down on each counted finish, clamped at zero; at zero the service saves if
     * needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Process-wide registry from cache filename to its map, created lazily by registerCache.
     * Because it is static, entries outlive this service instance, and the public getCache lets
     * other components fetch a map by filename.
     */
    private static  Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional callback that saveListener forwards each status change to, after broadcasting it,
     * when it is not null.
     */
    private Listener listener;

    /**
     * Local broadcast manager obtained in onCreate. Every outgoing event and all four receivers go
     * through it, so it must be set before any broadcast method runs.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * Shared download notification builder, created on first use by getNotificationBuilder and
     * then mutated and rebuilt for each update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy. The null checks keep registration from happening twice.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stores a map under a filename, or removes the entry when cache is null, creating the
     * concurrent registry on first use. A null or empty filename is ignored. A null value becomes
     * a removal because ConcurrentHashMap accepts no null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps !=  null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the persistent not-found flag for a file from this service's private preferences,
     * under the key notfound_ plus the filename, as written by markNotFound. An empty name returns
     * false without reading.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Persists a flag saying the given cache file is gone. It is set after an indirect load has
     * been merged and its file deleted, or when an indirect load finds no file. apply() updates
     * the in-memory preferences at once and writes to disk asynchronously, so a following
     * wasNotFound already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * localized message names the path. It is attached to every map the service adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map currently served. It is replaced by switchCache and mergeCache, nulled in onDestroy,
     * and read by every forwarding getter, which is why those getters check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Installed as the saveListener of each adopted map. Every status change stamps
     * lastStatusTime, which makes isSaveStale true until the next SAVED reply, and then sends a
     * STATUS_CHANGE broadcast carrying the status name and the key.
     */
    private Listener saveListener = new Listener() {

        @Override
        public final void setItemStatus(String key, CacheItem.Status status) {
            lastStatusTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra("com.Cydarex.Parton.Songs.extra.STATUS", status.name());
            statusIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.setItemStatus(key, status);
            }
        }
    };

    // True when an item changed after the last completed save.
    private boolean isSaveStale() {
        // Example: a status change at 1000 ms and a save at 900 ms give true; a SAVED reply at
        // 1200 ms then makes it false until the next change.
        return (lastStatusTime > lastSaveTime);
    }

    /**
     * Saves the current file only when something changed since the last save. It is called when
     * the last counted download ends and from onDestroy; startSaving then drops the request if a
     * save of that file is already running.
     */
    private void saveCurrentCache() {
        if (isSaveStale()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Registers the map under the filename so getCache can reach it before the saver starts, then
     * starts AudioCacheSaver as a foreground service with only the filename. Null or empty names,
     * a null map and a file already being saved are ignored. savingFilename stays set until the
     * saver receiver sees a reply for that file.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A second load of the file already loading is ignored until the loader reports back and
     * loadingFilename is cleared. A load of the file being saved waits for the saver's broadcast.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            if (filename.equals(savingFilename)) {
                pendingLoadFilename = filename;
                return;
            }
            // The loader is started as a plain service. Its direct LOADED reply is applied only if
            // the filename still equals currentFilename at that time.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // Clears the deferred entry once the load for it has actually been started.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * True only for URLs that are tracked and not yet finished. A null url or a null set gives
     * false.
     */
    final boolean isDownloading(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Builds the shared notification once, on the audio_cache channel created in onCreate:
     * ongoing, alerting only the first time, and without a timestamp. Callers reuse and mutate
     * this builder, so text set by a progress update stays until it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), 
                                                                 "audio_cache")
                                                       .setContentTitle(getString(R.string.status_downloading))
                                                       .setCategory("service")
                                                       .setSmallIcon(android.R.drawable.stat_sys_download)
                                                       .setTicker("")
                                                       .setOnlyAlertOnce(true)
                                                       .setOngoing(true)
                                                       .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds the URL to the in-flight set, recreating the set after it was nulled on empty. ArraySet
     * holds each URL once, so a URL tracked by both download() and a DOWNLOADING event needs only
     * one finish to be removed.
     */
    private void trackDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns the part after the last slash, or after the last backslash only when there is no
     * slash. For example, /data/cache/a.mp3 gives a.mp3, dir\b.ogg gives b.ogg, a name with no
     * separator is returned unchanged, and null gives an empty string.
     */
    private static String baseName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) {
            pos = filePath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filePath = filePath.substring(pos + 1);
        }
        return filePath;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used when no specific file
     * or text is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast carrying a readable message and the key or filename it concerns.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a URL is now stored at path. It is sent both for the current cache and
     * for downloads recorded by the updater.
     */
    final void broadcastDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", file);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", file);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a load was applied, whether it was direct through switchCache or indirect
     * through mergeCache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both saver and loader cancellations, so listeners cannot tell the two apart by
     * action alone.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles an indirect (MERGE_AND_DELETE) load of another file. It adopts the map registered
     * under that filename, passes the current map to its mergeFrom, and registers it under
     * currentFilename as the new current map. It then deletes the source file in the background,
     * marks it not found and drops it from the registry. It returns false, and deletes nothing,
     * when the name is empty, equals the current file, or has no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename != null &&
            filename.length() > 0 &&
            !filename.equals(currentFilename)) {
            
            {
                AudioCacheMap otherCache = getCache(filename);
                if (otherCache != null) {
                    if (otherCache != null) {
                        // Rewires the listeners so that later status changes and deletes on the
                        // adopted map reach this service.
                        otherCache.deleteListener = deleteListener;
                        otherCache.saveListener = saveListener;
                        if (otherCache != cache && cache != null) {
                            otherCache.mergeFrom(cache);
                        }
                        // Registering the adopted map under currentFilename keeps getCache for the
                        // current file pointing at the object the service now uses.
                        cache = otherCache;
                        registerCache(currentFilename, cache);
                    }
                } else {
                    return false;
                }
            }
            {
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete result is ignored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    });
                    deleteTask.execute(path);
                }
            }

            // Persisted so that wasNotFound reports the merged file as gone once it has been
            // deleted.
            markNotFound(this, filename);

            if (filename != null &&
                    filename.length() > 0 &&
                    cacheMaps != null) {
                // After this removal the adopted map is reachable only under currentFilename.
                cacheMaps.remove(filename);
            }

            return true;
        } 
        return false;
    }

    /**
     * Makes the named file's map current. With no registered map, a fresh empty one is registered
     * and a load is started; otherwise the registered map is adopted, and when merge is set the
     * outgoing map is first passed to its mergeFrom. currentFilename is updated in both cases.
     * Example: switching to b while a is current and b is unregistered leaves b empty until its
     * LOADED reply calls switchCache(b, true). That call adopts whatever map is then registered
     * under b, merging in the interim map if the two differ.
     */
    final void switchCache(String filename, boolean merge) {

        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.saveListener = saveListener;
            registerCache(filename, cache);
            load(filename);
        } else {
            map.deleteListener = deleteListener;
            map.saveListener = saveListener;
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        currentFilename = filename;

    }

    /**
     * Mirrors FileDownloader events into the cache. An event counts when its AUDIO_CACHE_FILENAME
     * equals currentFilename, or, for another file, when the current map reports the key as ready.
     * For counted keys the receiver updates item status and rebroadcasts the event. When a
     * download owned by this service finishes, activeDownloads drops, and at zero the service
     * saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            String downloadKey;
            String downloadPath;
            boolean downloadAutoplay;
            boolean isCurrentCache = true;
            boolean countedByService;

            String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME");

            // A missing filename extra counts as another file, so such events are handled only if
            // cache.isReady accepts the key.
            if (filename == null || !filename.equals(currentFilename)) {
                isCurrentCache = false;
            }

            if ("com.Cydarex.Parton.Songs.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
        
                downloadKey = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0 &&
                    (isCurrentCache || cache.isReady(downloadKey))) {
        
                    downloadPath = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH");

                    // Tracking here makes isDownloading report true for this URL until a finish
                    // event removes it; it does not add to activeDownloads.
                    cache.setItemStatus(downloadKey, CacheItem.Status.DOWNLOADING);
                    trackDownload(downloadKey);

                    Intent refreshIntent = new Intent();
                    refreshIntent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.DOWNLOADING");
                    refreshIntent.addCategory("android.intent.category.DEFAULT");
                    refreshIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", downloadKey);
                    refreshIntent.putExtra("com.Cydarex.Parton.Songs.extra.TO_PATH", downloadPath);
                    broadcastManager.sendBroadcast(refreshIntent);
                }
            }

            if ("com.Cydarex.Parton.Songs.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
    
                downloadKey = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0) {
    
                    if (isCurrentCache || cache.isReady(downloadKey)) {

                        downloadPath = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH");

                        cache.setItemFlag(downloadKey, true);
                        cache.setItemStatus(downloadKey, CacheItem.Status.DOWNLOADED);

                        // The downloader's own extras decide autoplay. A cancelled PendingIntent
                        // is ignored.
                        downloadAutoplay = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", false);
                        if (downloadAutoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only downloads counted by this service release a foreground slot.
                        countedByService = isCurrentCache || isDownloading(downloadKey);

                        // countedByService is computed before this removal, because afterwards
                        // isDownloading would report false for the key.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(downloadKey, downloadPath);

                        if (countedByService) {
                            activeDownloads--;
                            // Clamped so that an unmatched finish cannot push the count below
                            // zero. For example, one queued download followed by two finishes
                            // leaves 0, not -1.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentCache) {

                        // The download belongs to another cache file; let the updater record it there.
                        downloadPath = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH");

                        // The hand-off needs a target filename, key and path. If any of them is
                        // missing or empty, the event is not recorded for the other file.
                        if (filename != null &&
                                !filename.isEmpty() &&
                                downloadKey != null &&
                                !downloadKey.isEmpty() &&
                                downloadPath != null &&
                                !downloadPath.isEmpty()) {

                            Intent updateIntent = new Intent("com.Cydarex.Parton.Songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all downloader extras first carries AUTOPLAY and
                                // AUTOPLAY_INTENT along; the explicit extras below are then set on
                                // top of them.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.Cydarex.Parton.Songs.extra.KEY", downloadKey);
                            updateIntent.putExtra("com.Cydarex.Parton.Songs.extra.PATH", downloadPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // and plain startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.Cydarex.Parton.Songs.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
        
                downloadKey = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0 &&
                    (isCurrentCache || cache.isReady(downloadKey))) {
        
                    long progressBytes = intent.getLongExtra("com.Cydarex.Parton.Songs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Cydarex.Parton.Songs.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    downloadPath = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH");
                    if (downloadPath != null) {
                        fileName = baseName(downloadPath);
                    }

                    // Reuses the shared builder with the base name of the target file, so the
                    // foreground notification posted by download() becomes a progress bar under
                    // the same id.
                    Notification progressNotification = getNotificationBuilder().setContentText(fileName)
                                                                              .setProgress((int) totalBytes, (int) progressBytes, false)
                                                                              .build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }

            if ("com.Cydarex.Parton.Songs.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
        
                downloadKey = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0 &&
                    (isCurrentCache || cache.isReady(downloadKey))) {

                    // Status is set for any accepted key, but the count drops only when the key
                    // belongs to the current file or is still tracked.
                    cache.setItemStatus(downloadKey, CacheItem.Status.CANCELLED);

                    if (isCurrentCache || isDownloading(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Cydarex.Parton.Songs.FileDownloader.broadcast.ERROR".equals(intentAction)) {
        
                downloadKey = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");

                if (downloadKey != null && downloadKey.length() > 0 &&
                    (isCurrentCache || cache.isReady(downloadKey))) {

                    // A non-empty downloader message is sent in its own ERROR broadcast; otherwise
                    // the generic broadcastError is used.
                    cache.setItemStatus(downloadKey, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isDownloading(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save run for savingFilename. SAVED stamps lastSaveTime and relays SAVED, CANCELLED
     * relays CANCELLED, and ERROR sends a generic error. Each then clears savingFilename and
     * starts any deferred load. Replies for other filenames are ignored, so a stale reply cannot
     * end the current run.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {

                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");

                if (filename != null &&
                    filename.equals(savingFilename)) {
    
                    // Example: a last change at 1000 ms and SAVED at 1500 ms make isSaveStale
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
    
                    Intent successIntent = new Intent();
                    successIntent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.SAVED");
                    successIntent.addCategory("android.intent.category.DEFAULT");
                    successIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(successIntent);

                    // Cleared before the deferred load is replayed, because load() would defer
                    // again while savingFilename still equals that file.
                    savingFilename = "";
    
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {

                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
    
                if (filename != null &&
                    filename.equals(savingFilename)) {
    
                    broadcastCancelled(filename);

                    savingFilename = "";
    
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {

                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
    
                if (filename != null &&
                    filename.equals(savingFilename)) {
    
                    broadcastError();

                    savingFilename = "";
    
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A direct LOADED counts only when its filename is still
     * currentFilename, so a reply for a file already switched away from is dropped.
     * MERGE_AND_DELETE replies go to mergeCache or markNotFound instead, and never clear
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
    
                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean indirectLoad = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.MERGE_AND_DELETE", false);

                    if (indirectLoad) {
                        if (mergeCache(filename)) {
                            // Stamping lastStatusTime marks the merged result as unsaved, so the
                            // next saveCurrentCache writes it.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Passes merge so the interim map is handed to mergeFrom when the loaded
                        // map differs from it.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the map switch, so a repeat load of this file stays
                        // ignored until the loaded map is in place.
                        loadingFilename = "";
                    }
                }
                
            } else if ("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
    
                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
    
                if (filename != null &&
                    filename.equals(loadingFilename)) {
    
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
    
                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
    
                boolean indirectLoad = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.MERGE_AND_DELETE", false);

                if (indirectLoad) {
                    // For an indirect load a missing file is only recorded; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null &&
                    filename.equals(loadingFilename)) {
    
                    broadcastError();
    
                    loadingFilename = "";
                }
            } else if ("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
    
                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");

                boolean indirectLoad = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.MERGE_AND_DELETE", false);

                if (!indirectLoad && filename != null &&
                    filename.equals(loadingFilename)) {
    
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater for another cache file. SAVED fires
     * any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR release the
     * foreground count only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key already released by the downloader receiver, because the current map
                    // had it ready, is no longer pending here, so the count is not dropped twice
                    // for it.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename; startSaving
     * also registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Downloads only when the item is not already stored on disk, with no autoplay.
     */
    public final boolean downloadIfMissing(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the URL is already in flight, already stored on disk, or newly queued. It
     * returns false for a null map, a null or empty key, or caching disabled. With update false, a
     * cached item whose file still exists is only marked READY and announced. With update true, or
     * when the file is gone, a new download is queued.
     */
    public final boolean download(String key, boolean update, boolean autoplay, PendingIntent pendingIntent) {

        if (isDownloading(key)) {
            return true;
        }

        if (cache != null &&
            key != null && key.length() > 0) {

            if (!update) {
    
                if (cache.isCached(key)) {
                    String filePath = cache.getFilePath(key);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cache.setItemStatus(key, CacheItem.Status.READY);
        
                        Intent alreadyCachedIntent = new Intent();
                        alreadyCachedIntent.setAction("com.Cydarex.Parton.Songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCachedIntent.addCategory("android.intent.category.DEFAULT");
                        alreadyCachedIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", key);
                        alreadyCachedIntent.putExtra("com.Cydarex.Parton.Songs.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(alreadyCachedIntent);

                        // A download-and-play request plays the cached copy at once.
                        if (autoplay && pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                        return true;
                    }
                }

            }

            // When caching is disabled nothing is queued and the method returns false. Only a
            // queued download is counted and shown in the foreground, until its DOWNLOADED,
            // CANCELLED or ERROR brings the count back down.
            if (CacheSettings.isEnabled()) {

                // Content text is reset to empty because the shared builder may still hold the
                // last progress file name.
                Notification foregroundNotification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, foregroundNotification);

                cache.setItemStatus(key, CacheItem.Status.QUEUED);
        
                // mkdirs creates the cache directory when needed; its result is not checked.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // A fresh path is assigned and stored in the map before the intent reads it back
                // through getFilePath.
                String downloadPath = cache.newDownloadPath(key);
                cache.setPath(key, downloadPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", key);
                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.TO_PATH", cache.getFilePath(key));
                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", autoplay);
                // Stamps the current file so replies can be matched to this cache, or handed to
                // the updater when the current file has changed since.
                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.OVERWRITE", false);
        
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.Cydarex.Parton.Songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloadIntent);

                // Once tracked, repeat requests for this URL return true at the top without
                // queuing again.
                trackDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the key is cached, whether or not a file was found. It returns false
     * when there is no map, the key is null or empty, caching is disabled, or the key is not
     * cached. A present file is deleted asynchronously, and the item is reset to unflagged READY
     * only on success. A missing file resets the item at once, without a broadcast.
     */
    public final boolean delete(String key) {
        if (cache != null &&
            key != null && key.length() > 0) {

            if (CacheSettings.isEnabled()) {

                if (cache.isCached(key)) {
                    String filePath = cache.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setItemFlag(key, false);
                                        cache.setItemStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                            return true;
                        } else {
                            cache.setItemFlag(key, false);
                            cache.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }

            }

        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true has the system call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the initial map and the four
     * receivers. Registering the saver and loader receivers also resets savingFilename and
     * loadingFilename, so no save or load is considered in flight.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the audio_cache id must match the
        // one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced by a map of this service's own before the status
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.saveListener = saveListener;
        
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Cydarex.Parton.Songs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Cydarex.Parton.Songs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Cydarex.Parton.Songs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Cydarex.Parton.Songs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Cydarex.Parton.Songs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first, then saves if anything is stale, then detaches the
     * listeners and drops the map. The saver receiver is already gone, so the reply to this final
     * save is not seen. savingFilename has already been cleared, so that save is not blocked.
     * startSaving registers the map, so getCache still returns it after cache is nulled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.saveListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches start actions. START and SET_ITEM do nothing beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given. DOWNLOAD and
     * DELETE forward to download and delete. START_NOT_STICKY means the system does not recreate
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldSave = true;

        String action = intent.getAction();

        if (!action.equals("com.Cydarex.Parton.Songs.AudioCache.action.START")) {

            if (action.equals("com.Cydarex.Parton.Songs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                // With ONLY_IF_CHANGED a save is skipped unless isSaveStale. Without it, the named
                // file is saved even if nothing changed.
                boolean onlyIfChanged = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.ONLY_IF_CHANGED", false);
                if (onlyIfChanged) {
                    if (!isSaveStale()) {
                        shouldSave = false;
                    }
                }

                if (shouldSave) {
                    saveCache(filename);
                }
            }

            else if (action.equals("com.Cydarex.Parton.Songs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");

                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                load(filename);
            }

            else if (action.equals("com.Cydarex.Parton.Songs.AudioCache.action.SET_ITEM")) {
            }

            else if (action.equals("com.Cydarex.Parton.Songs.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");
                // OVERWRITE becomes update, which skips the already-cached check in download.
                boolean update = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT");

                download(key, update, autoplay, pendingIntent);
            }

            else if (action.equals("com.Cydarex.Parton.Songs.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");

                delete(key);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These ConnectionTask methods forward to the current map. Once onDestroy has nulled it they
     * do nothing or return neutral values: an empty item, false, or an empty path.
     */
    @Override
    public final void setItemFlag(String fileName, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(fileName, flag);
        }
    }

    @Override
    public final void setItemStatus(String fileName, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(fileName, status);
        }
    }

    @Override
    public final void setItemProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setItemProgress(fileName, progress);
        }
    }

    @Override
    public final CacheItem getItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isFileReady(String fileName) {
        if (cache != null) {
            return cache.isReady(fileName);
        }
        return false;
    }

    /**
     * Reports whether the map has the item cached, which is separate from the readiness check in
     * isFileReady.
     */
    @Override
    public final boolean isSaved(String fileName) {
        if (cache != null) {
            return cache.isCached(fileName);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fileName) {
        if (cache != null) {
            return cache.getFilePath(fileName);
        }
        return "";
    }

}

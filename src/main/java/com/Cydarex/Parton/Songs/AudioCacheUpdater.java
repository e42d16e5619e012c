/*
 * Marks one key as downloaded at its path and stores the cache file again, on the IntentService
 * worker thread under a foreground notification. A registered map is changed in place, so whatever
 * holds it sees the change; only when none is registered is a throwaway map built from the file,
 * which is written back but not registered. The autoplay extras pass straight through to the
 * receiver that starts playback.
 */
package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, in the
 * foreground: in its registered map, else in the file's content, and saves it. Reports SAVED,
 * CANCELLED (no such map or file) or ERROR, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification,
                        new NotificationCompat.Builder(this, "audio_cache")
                                .setContentTitle(getString(R.string.audio_cache_saving))
                                .setSmallIcon(android.R.drawable.stat_notify_sync)
                                .build());
        String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.KEY");
        String path = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            // A registered map takes precedence even when the file exists; a map read fresh from
            // the file has no saveListener.
            if (map == null && file.exists()) {
                map = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map.read(in);
                }
            }
            if (map == null) {
                result = "CANCELLED";
            } else {
                // Path and flag are set before the status, so a saveListener told by setItemStatus
                // sees a complete item.
                map.setPath(key, path);
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    map.write(out);
                }
            }
        } catch (IOException e) {
            // This catches failures of both the read and the write, and any map built here is
            // dropped.
            result = "ERROR";
        }
        stopForeground(true);
        // Like the saver, this is sent only after leaving the foreground.
        Intent resultIntent = new Intent("com.Cydarex.Parton.Songs.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.KEY", key);
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.PATH", path);
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY",
                              intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra; a missing extra is passed on as
        // null.
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT",
                              (Parcelable) intent.getParcelableExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

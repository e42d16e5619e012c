/*
 * Runs one save request at a time on the IntentService worker thread, shown as a foreground
 * notification on the audio_cache channel while it works, then sends the result as a local
 * broadcast that carries the filename.
 */
package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, in the foreground,
 * and reports SAVED, CANCELLED (no map registered under that name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered before any file work and left with stopForeground(true), which
        // also removes the notification, before the broadcast goes out.
        startForeground(R.id.audio_cache_saver_notification,
                        new NotificationCompat.Builder(this, "audio_cache")
                                .setContentTitle(getString(R.string.audio_cache_saving))
                                .setSmallIcon(android.R.drawable.stat_notify_sync)
                                .build());
        String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // When no map is registered, the file is left untouched.
        if (map == null) {
            result = "CANCELLED";
        } else {
            // MODE_PRIVATE replaces the file's content, and the map's write holds the map's lock
            // for the whole write, so changes from other threads wait until it returns.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent resultIntent = new Intent("com.Cydarex.Parton.Songs.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

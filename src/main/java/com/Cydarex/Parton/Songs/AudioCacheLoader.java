/*
 * Runs on the IntentService worker thread, one request at a time: it checks that the named app
 * file exists, reads it into a fresh AudioCacheMap, hands that map to
 * AudioCacheService.registerCache and sends the outcome as a local broadcast.
 */
package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map, registers it under that name and reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILENAME");
        String result = "LOADED";
        // A missing file builds no map and registers nothing.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(null);
            // The stream closes on every path, and registerCache runs only after read returns, so
            // a failed read leaves nothing registered.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map.read(in);
                AudioCacheService.registerCache(filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word ends the action, so each outcome has its own action to filter on.
        Intent resultIntent = new Intent("com.Cydarex.Parton.Songs.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", filename);
        // When the request lacked this extra, false is passed on.
        resultIntent.putExtra("com.Cydarex.Parton.Songs.extra.MERGE_AND_DELETE",
                              intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

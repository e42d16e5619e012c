/*
 * Intents from onStartCommand reach the one IntentService worker in arrival order, and
 * onHandleIntent handles them there, so the synchronized cancelledUris set is the only state
 * shared by the calling thread and that worker. A download request passes checks for a cancel
 * mark, an existing target file, the HTTP status and unwanted MIME types before copy streams the
 * body. Each outcome goes out through result, which copies the request's uri, path, cache filename
 * and autoplay extras so a receiver can match it to its request. Cancellation during the copy, or
 * an IOException, deletes the target file.
 */
package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one uri to a path per intent, one after another, and reports each step as a local
 * broadcast. A CANCEL intent stops the running or queued downloads of its uri.
 */
public class FileDownloader extends IntentService {

    // Uris whose downloads queued before their CANCEL intent are to stop.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is marked at once, as the download it stops may be running now; it is then queued
     * like any intent, and clears its mark once the downloads queued before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.Cydarex.Parton.Songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");
        if ("com.Cydarex.Parton.Songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The set keeps one mark per uri, so with two CANCELs queued for a uri the first one
            // handled clears the mark, and requests queued between them download normally.
            cancelledUris.remove(fromUri);
            return;
        }
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH"));
        // OVERWRITE defaults to false, so a request without it never replaces a file that is
        // already there.
        if (file.exists() && !intent.getBooleanExtra("com.Cydarex.Parton.Songs.extra.OVERWRITE", false)) {
            broadcastError(intent, getString(R.string.download_error_file_exists, file.getPath()));
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and waits for the answer; any code outside
            // 200–299, such as 304 or 404, is reported with its message before any file is
            // written.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, getString(R.string.download_error_status, fromUri, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Cydarex.Parton.Songs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is looked up, so "Text/HTML; charset=utf-8" is
            // matched as "text/html"; list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, getString(R.string.download_error_type, fromUri, type));
                return;
            }
            if (copy(connection, file, intent)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // The partial file of a cancelled copy is removed, so a later request finds no
                // existing file to refuse.
                file.delete();
                broadcast("CANCELLED", intent);
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, getString(R.string.download_error_io, fromUri, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the response body to file, with a PROGRESS broadcast at most every quarter second and
     * one at the end. Returns false when the download was cancelled on the way.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
        String fromUri = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI");
        // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
        // unchanged.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at 0 makes the first chunk always report, since the current time minus 0 is far
        // above 250.
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The mark is checked after each read and before the write, so the chunk in hand
                // is dropped and the file ends incomplete.
                if (cancelledUris.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                if (System.currentTimeMillis() - lastReport >= 250) {
                    lastReport = System.currentTimeMillis();
                    broadcastProgress(intent, done, total);
                }
            }
        }
        // Sent after both streams are closed so receivers always get the final byte count, even
        // when the last report was under 250 ms ago.
        broadcastProgress(intent, done, total);
        // A cancel marked after the last read still turns the finished download into CANCELLED.
        return !cancelledUris.contains(fromUri);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result("PROGRESS", request);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    // A broadcast of this downloader echoing the request's extras.
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent("com.Cydarex.Parton.Songs.FileDownloader.broadcast." + name);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", request.getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI"));
        intent.putExtra("com.Cydarex.Parton.Songs.extra.TO_PATH", request.getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH"));
        intent.putExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", request.getBooleanExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", false));
        // getParcelableExtra is generic, so the cast picks the putExtra overload that takes a
        // Parcelable.
        intent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT"));
        return intent;
    }
}

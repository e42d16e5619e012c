/*
 * Robolectric tests of the audio download cache, driven through the screen's context menu and
 * through the cache service's intents. A local HTTP server on port 8765 serves a 40000-byte body.
 * Each test can change its status, its content type, or a hold halfway through the body; these are
 * volatile fields that the server's threads read. open() builds the screen and services through
 * Host and records every cache broadcast, and the highest progress shown in the download
 * notification is kept separately. Tests then wait on broadcasts or cache state with Host.await,
 * which settles the main looper between polls.
 */
package com.Cydarex.Parton.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
  /**
   * The only path the server has a handler for; the two urls below are used only as cache keys.
   */
  private static final String URL = "http://localhost:8765/songs/evening.mp3";
  private static final String OLD_URL = "http://localhost:8765/songs/old.mp3";
  private static final String OTHER_URL = "http://localhost:8765/songs/other.mp3";
  /**
   * Prefix of the cache service's broadcast actions; open() listens for this prefix followed by
   * DOWNLOADED, DELETED, ERROR, SAVED and LOADED.
   */
  private static final String BROADCAST = "com.Cydarex.Parton.Songs.AudioCache.broadcast.";
  private static final byte[] BODY = new byte[40000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Lets a held response finish; tearDown counts it down too, so a held server thread is freed
   * when the test ends.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Read on the server's pool threads, hence volatile; tests change these between requests.
   */
  private volatile int status = 200;
  private volatile String type = "audio/mpeg";
  private volatile boolean hold;
  /**
   * Highest progress seen in the download notification; the first test expects it to reach
   * BODY.length.
   */
  private int progressShown;
  private HttpServer server;
  private Host host;
  private ActivityController<Audio519134> controller;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Clears the service's static map registry so that no map from an earlier test in the same JVM
    // is reused.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    // A non-zero last byte makes a zero-filled file or a copy cut short differ from the body.
    BODY[BODY.length - 1] = 7;
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/songs/evening.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", type);
      // A length of -1 sends headers with no body, as HttpServer defines it; a 200 announces the
      // body's exact length.
      exchange.sendResponseHeaders(status, status == 200 ? BODY.length : -1);
      if (status == 200)
      {
        try (OutputStream out = exchange.getResponseBody())
        {
          // The first 10000 bytes are flushed before any hold, so the client already has a partial
          // file while the hold lasts.
          out.write(BODY, 0, 10000);
          out.flush();
          // A held response waits here, half sent, until the test lets it go on.
          if (hold)
          {
            // Waits at most ten seconds; the rest of the body is written either way.
            release.await(10, TimeUnit.SECONDS);
          }
          out.write(BODY, 10000, BODY.length - 10000);
        }
        catch (InterruptedException e)
        {
          throw new IllegalStateException(e);
        }
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown()
  {
    release.countDown();
    server.stop(0);
  }

  /** Starts the screen with its services, and listens to the cache's broadcasts. */
  private void open()
  {
    host = new Host();
    host.registerTrackMedia(1000, 180000);
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
    // The downloader's progress broadcasts are heard too, so the notification can be sampled at
    // each step.
    IntentFilter filter = new IntentFilter("com.Cydarex.Parton.Songs.FileDownloader.broadcast.PROGRESS");
    for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" })
    {
      filter.addAction(BROADCAST + name);
    }
    // Added so that broadcasts sent with the default category still match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        if (intent.getAction().endsWith("PROGRESS"))
        {
          // The cache service has shown this progress just before, as it listens first.
          Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
          // The highest value is kept so that a later, lower reading cannot hide that the full
          // length was reached.
          progressShown = Math.max(progressShown, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        }
        else
        {
          broadcasts.add(intent);
        }
      }
    }, filter);
    controller = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    // Runs the screen's start and bind work so the cache service has handled it before it is
    // fetched.
    host.settle();
    cache = host.service(AudioCacheService.class);
  }

  /** Picks the item titled so from the track's context menu, opened by a long press on its row. */
  private void choose(int track, int titleId)
  {
    ScreenTest.choose(host, controller.get(), track, app.getString(titleId));
  }

  private Intent received(String name)
  {
    // Returns the first match, so tests clear the list before waiting for a second broadcast of
    // the same action.
    for (Intent intent : broadcasts)
    {
      if (intent.getAction().equals(BROADCAST + name))
      {
        return intent;
      }
    }
    return null;
  }

  private void await(String name)
  {
    host.await(() -> received(name) != null);
  }

  private void download()
  {
    // Track 2 is the remote track served at URL.
    choose(2, R.string.audio_context_menu_download);
    await("DOWNLOADED");
  }

  @Test
  public void downloadsIntoTheCacheFolderShowingProgress() throws Exception
  {
    open();
    download();
    File file = new File(cache.getFilePath(URL));
    assertEquals(cache.cache.getDirectory(), file.getParent());
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra("com.Cydarex.Parton.Songs.extra.TO_PATH"));
    assertTrue(cache.isSaved(URL));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(URL).state);
    // Progress equal to the body's length, followed by a stopped foreground and a removed
    // notification, shows the download ran to its last byte.
    assertEquals(BODY.length, progressShown);
    assertTrue(shadowOf(cache).isForegroundStopped());
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void downloadAndPlayPlaysTheLocalCopy()
  {
    List<DataSource> played = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(180000, 0);
    });
    open();
    choose(2, R.string.audio_context_menu_download_and_play);
    await("DOWNLOADED");
    host.await(() -> !played.isEmpty());
    // Only the last source is checked, since more than one may have been played by the time the
    // download ends.
    assertEquals(DataSource.toDataSource(cache.getFilePath(URL)), played.get(played.size() - 1));
    assertFalse(host.service(AudioService.class).isStreaming());
    // Again on the downloaded track: the copy plays at once, with no download shown.
    played.clear();
    choose(2, R.string.audio_context_menu_download_and_play);
    host.await(() -> !played.isEmpty());
    assertEquals(DataSource.toDataSource(cache.getFilePath(URL)), played.get(0));
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void cancelStopsARunningDownloadAndDropsThePart()
  {
    hold = true;
    open();
    choose(2, R.string.audio_context_menu_download);
    File part = new File(cache.getFilePath(URL));
    // With the hold on, a non-empty part file shows that the transfer has started and is still
    // running.
    host.await(() -> part.length() > 0);
    // Another download queued behind it, of a page the server does not have, is cancelled too.
    cache.downloadIfMissing(OTHER_URL);
    // Cancels the queued download by its url through the downloader while the held one still runs.
    app.startService(new Intent("com.Cydarex.Parton.Songs.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
        .putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", OTHER_URL));
    choose(2, R.string.audio_context_menu_cancel_download);
    // The hold is lifted only after the cancel is asked for, so the download cannot finish before
    // it is cancelled.
    release.countDown();
    host.await(() -> cache.getItem(URL).state == CacheItem.Status.CANCELLED && cache.getItem(OTHER_URL).state == CacheItem.Status.CANCELLED);
    host.await(() -> shadowOf(cache).isForegroundStopped());
    assertFalse(part.exists());
    assertFalse(cache.isSaved(URL));
    assertNull(received("DOWNLOADED"));
  }

  @Test
  public void downloadEndingAfterTheCacheSwitchedIsRecordedInItsOwnFile() throws Exception
  {
    hold = true;
    open();
    choose(2, R.string.audio_context_menu_download);
    host.await(() -> cache.getItem(URL).state == CacheItem.Status.DOWNLOADING);
    // The cache switches while the download is held halfway; the asserts below expect the finished
    // download to be recorded in audio_cache.dat, the map it started in, and not in the new one.
    cache.switchCache("other_cache.dat", false);
    release.countDown();
    await("DOWNLOADED");
    host.await(() -> shadowOf(cache).isForegroundStopped());
    assertFalse(cache.isSaved(URL));
    // The saved file is read into a fresh map to see what was actually written.
    AudioCacheMap saved = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(app.openFileInput("audio_cache.dat")))
    {
      saved.read(in);
    }
    assertTrue(new File(saved.getFilePath(URL)).exists());
    assertTrue(saved.isCached(URL));
  }

  @Test
  public void deleteRemovesTheDownloadedCopy()
  {
    open();
    download();
    // Asks again to download the track that is already downloaded, just before it is deleted.
    choose(2, R.string.audio_context_menu_download);
    File file = new File(cache.getFilePath(URL));
    choose(2, R.string.audio_context_menu_delete_download);
    await("DELETED");
    assertFalse(file.exists());
    assertEquals(URL, received("DELETED").getStringExtra("com.Cydarex.Parton.Songs.extra.FROM_URI"));
    assertFalse(cache.isSaved(URL));
    // A download asked for while the copy was there leaves the next one to end as usual.
    broadcasts.clear();
    download();
    // The download asked for after the delete ends with the cache saved as usual.
    await("SAVED");
    assertTrue(cache.isSaved(URL));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void missingPageOrHtmlIsAnErrorAndKeepsNoFile()
  {
    open();
    // The first start finds no cache file to load: an error with no file named.
    await("ERROR");
    broadcasts.clear();
    // A 404 answers with headers only; the error broadcast's FILE extra holds a message naming the
    // status.
    status = 404;
    choose(2, R.string.audio_context_menu_download);
    await("ERROR");
    assertTrue(received("ERROR").getStringExtra("com.Cydarex.Parton.Songs.extra.FILE").contains("404"));
    assertEquals(CacheItem.Status.ERROR, cache.getItem(URL).state);
    assertFalse(new File(cache.getFilePath(URL)).exists());
    broadcasts.clear();
    status = 200;
    // A 200 with an HTML type is refused too, and the message names that type.
    type = "text/html";
    choose(2, R.string.audio_context_menu_download);
    await("ERROR");
    assertTrue(received("ERROR").getStringExtra("com.Cydarex.Parton.Songs.extra.FILE").contains("text/html"));
    assertFalse(new File(cache.getFilePath(URL)).exists());
    assertFalse(cache.isSaved(URL));
    // With the server down the screen shows the download's message.
    server.stop(0);
    broadcasts.clear();
    choose(2, R.string.audio_context_menu_download);
    await("ERROR");
    // The toast shows the same text that the error broadcast carries.
    assertEquals(received("ERROR").getStringExtra("com.Cydarex.Parton.Songs.extra.FILE"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cacheOutlivesTheProcessAndTakesInTheOldFile() throws Exception
  {
    // An older version's cache file, holding another downloaded track.
    File oldCopy = new File(new AudioCacheMap(null).getDirectory(), "old.mp3");
    oldCopy.getParentFile().mkdirs();
    oldCopy.createNewFile();
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath(OLD_URL, oldCopy.getPath());
    old.setItemFlag(OLD_URL, true);
    // Written under the screen's older cache file name; the next open() is expected to take it in
    // and delete it.
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio519134_cache.dat", 0)))
    {
      old.write(out);
    }
    open();
    // The old file's removal shows that it has been taken in.
    host.await(() -> !app.getFileStreamPath("Audio519134_cache.dat").exists());
    download();
    await("SAVED");
    controller.pause().stop().destroy();
    // A new process: no registered maps, no broadcast receivers.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    // LocalBroadcastManager keeps its instances in a static map; clearing it drops the receivers
    // registered by the first open().
    ReflectionHelpers.<Map<?, ?>>getStaticField(LocalBroadcastManager.class, "INSTANCES").clear();
    open();
    host.await(() -> cache.isSaved(URL));
    assertTrue(cache.isSaved(OLD_URL));
    // The service's map is the very one registered under audio_cache.dat.
    assertSame(cache.cache, AudioCacheService.getCache("audio_cache.dat"));
    assertFalse(app.getFileStreamPath("Audio519134_cache.dat").exists());
  }

  @Test
  public void intentsDoWhatTheCallsDo()
  {
    open();
    // Each action is sent with startService and delivered by Host, and each is expected to match
    // the effect of the service call of the same name.
    Intent download = new Intent("com.Cydarex.Parton.Songs.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
    app.startService(download.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", URL));
    await("DOWNLOADED");
    await("SAVED");
    File saved = app.getFileStreamPath("audio_cache.dat");
    // The saved file is deleted first so that SAVE_CACHE has to write it anew.
    assertTrue(saved.delete());
    broadcasts.clear();
    app.startService(new Intent("com.Cydarex.Parton.Songs.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
    await("SAVED");
    assertTrue(saved.exists());
    app.startService(new Intent("com.Cydarex.Parton.Songs.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
    await("LOADED");
    // LOAD_CACHE reads the file back, and the registered map still holds the downloaded url.
    assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(URL));
    assertSame(cache.cache, AudioCacheService.getCache("audio_cache.dat"));
    Intent delete = new Intent("com.Cydarex.Parton.Songs.AudioCache.action.DELETE", null, app, AudioCacheService.class);
    app.startService(delete.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", URL));
    await("DELETED");
    assertFalse(cache.isSaved(URL));
  }
}

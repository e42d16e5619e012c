/*
 * Drives the track info flow from a row's context menu through the progress dialog (id 3) to the
 * info dialog (id 2), then reads back the dialog's text fields. A fresh activity is built before
 * each test. Tag metadata is faked through ShadowMediaMetadataRetriever, keyed by the exact data
 * source. A local HTTP server serves the live stream's status page, and the shared latch can hold
 * that reply back until a test releases it. After each test the latch is opened before the server
 * stops, so a handler still waiting does not hang.
 */
package com.Cydarex.Parton.Songs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  /**
   * The text the info dialog is expected to show for PAGE's fields 12, 9, 40, 100 and 128.
   */
  private static final String STATS = "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";
  private final Host host = new Host();
  /**
   * The song title itself contains a comma, so the test also checks that the part after the
   * numeric fields is kept whole.
   */
  private static final String PAGE = "<html><body>12,1,40,100,9,128,DJ Mix, Part 2</body></html>";
  /**
   * The expected result when no statistics are shown: a title and a description, with empty
   * artist, album, year and statistics.
   */
  private static final String PLAIN = "Songs Radio|||||The songs server's live stream.|";
  /**
   * A count of zero lets the handler answer at once. A test that needs the reply held sets a new
   * latch with count 1 before starting the server.
   */
  private CountDownLatch answer = new CountDownLatch(0);
  private Audio519134 activity;
  private HttpServer server;

  @Before
  public void open()
  {
    activity = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    host.settle();
  }

  @After
  public void stopServer()
  {
    answer.countDown();
    if (server != null)
    {
      server.stop(0);
    }
  }

  /** The stream server on localhost:8765: its status page, answered once the latch opens. */
  private void startServer(String page) throws IOException
  {
    // The fixed port matches the localhost:8765 URLs the tests expect. If the port is already
    // taken, create throws a BindException.
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/7.html", exchange -> {
      try
      {
        // This blocks the server's handler thread, not the main thread.
        answer.await();
      }
      catch (InterruptedException e)
      {
        // The handler may only throw IOException, so the interruption is wrapped in one.
        throw new IOException(e);
      }
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      // The length is the UTF-8 byte count, not the character count.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
  }

  /** Long-presses the track's row and picks "Track info" from its context menu. */
  private void askInfo(int row)
  {
    ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    rows.getChildAt(row).performLongClick();
    // This assumes "Track info" is the first item of the long-press menu, which is the latest
    // dialog shown.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
  }

  /**
   * Asks for the track's info and waits for the info dialog (2), with the progress dialog (3)
   * gone: its title, artist, album, year, statistics and description ("" when hidden).
   */
  private String askInfoAndAwait(int row)
  {
    askInfo(row);
    // getDialogById gives null until the dialog has been created, so existence is checked before
    // isShowing.
    host.await(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
    // By this point the progress dialog must have been removed, not only dismissed.
    assertNull(shadowOf(activity).getDialogById(3));
    StringBuilder texts = new StringBuilder();
    for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
    {
      TextView text = shadowOf(activity).getDialogById(2).findViewById(id);
      // A hidden field adds "", so a hidden field and an empty one look the same. Each field ends
      // with '|', giving six bars. Example: "Morning Tone|Ann|Dawn|2001||…|".
      texts.append(text.getVisibility() == View.VISIBLE ? text.getText() : "").append('|');
    }
    return texts.toString();
  }

  @Test
  public void packagedTrackShowsItsTags() throws IOException
  {
    // Descriptor sources are keyed by their offset alone. This way the source built here matches
    // the one the app builds from its own descriptor of the same asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor file = activity.getAssets().openFd("tone.wav");
    DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Ann");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Dawn");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2001");
    assertEquals("Morning Tone|Ann|Dawn|2001||A short tone packaged with the app.|", askInfoAndAwait(0));
  }

  @Test
  public void rotatingWhileAPackagedTracksInfoLoadsShowsItBeforeThePlaylistIsBack()
  {
    askInfo(0);
    Bundle state = new Bundle();
    // Rotation is imitated: the state is saved, then a new activity is created and restored from
    // the same bundle.
    activity.onSaveInstanceState(state);
    Audio519134 restored = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).create(state).start()
        .restoreInstanceState(state).get();
    // Android prepares the restored progress dialog here, while the playlist still loads.
    restored.onPrepareDialog(3, restored.onCreateDialog(3));
    // This only waits for the info dialog to be created, then checks its title.
    host.await(() -> shadowOf(restored).getDialogById(2) != null);
    assertEquals("Morning Tone", ((TextView) shadowOf(restored).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void remoteTrackShowsItsTags()
  {
    // The URL must equal the one the app hands to the retriever, or no tags match. No album is
    // added, so the album field stays empty.
    DataSource song = DataSource.toDataSource("http://localhost:8765/songs/evening.mp3");
    ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Bo");
    ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "1999");
    assertEquals("Evening Song|Bo||1999||A song downloaded from the songs server.|", askInfoAndAwait(2));
  }

  @Test
  public void liveStreamShowsItsServersStatistics() throws IOException
  {
    startServer(PAGE);
    // The title field joins the station name, a blank line and the song title from the page.
    assertEquals("Songs Radio\n\nDJ Mix, Part 2||||" + STATS + "|The songs server's live stream.|", askInfoAndAwait(3));
  }

  @Test
  public void liveStreamWhoseServerIsDownShowsNoStatisticsAndIsNotAskedAgain() throws IOException
  {
    // No server is listening yet, so the lookup fails and no statistics are shown.
    assertEquals(PLAIN, askInfoAndAwait(3));
    shadowOf(activity).getDialogById(2).dismiss();
    // Robolectric prepares a managed dialog only when it creates it: drop the closed one.
    activity.removeDialog(2);
    startServer(PAGE);
    // Even with the server now answering, the statistics are expected to stay absent.
    assertEquals(PLAIN, askInfoAndAwait(3));
  }

  @Test
  public void unreadableStatusPageShowsNoStatistics() throws IOException
  {
    // The page has no comma-separated fields to read.
    startServer("<html><body>Server busy</body></html>");
    assertEquals(PLAIN, askInfoAndAwait(3));
  }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup() throws IOException
  {
    // The reply is held so that the lookup is still running when the dialog is cancelled.
    answer = new CountDownLatch(1);
    startServer(PAGE);
    askInfo(3);
    AsyncTask<?, ?, ?> lookup = (AsyncTask<?, ?, ?>) activity.currentTask;
    shadowOf(activity).getDialogById(3).cancel();
    // The reply is released only after the cancel, so the task can reach FINISHED.
    answer.countDown();
    host.await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
    assertNull(shadowOf(activity).getDialogById(3));
    // The last dialog shown is still the progress dialog, so the info dialog never appeared.
    assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
  }
}

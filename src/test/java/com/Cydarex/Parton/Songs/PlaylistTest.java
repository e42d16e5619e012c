/*
 * Tests the playlist manager service, the screen's use of it, and Playlist's own moves. A receiver
 * registered before each test records the last segment of each of five manager broadcasts in
 * arrival order. request() starts the service with one action and returns the first broadcast that
 * arrives after it, so each test reads the answers in order. Between requests the tests set or
 * clear the manager's static current playlist to show what a load, expand or cancel put there, and
 * they read the stored PlaylistStatus after each answer. The screen tests start and tear down
 * Audio519134 through Robolectric and wait on the same broadcast list.
 */
package com.Cydarex.Parton.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * Action prefix shared by requests and broadcasts: request() appends "action." plus the action,
   * and listen() appends "broadcast." plus the answer name.
   */
  private static final String PREFIX = "com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.";
  /**
   * Extra-key prefix, which differs from PREFIX because it has no Audio519134 segment.
   */
  private static final String EXTRA = "com.Cydarex.Parton.Songs.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Short broadcast names in arrival order, read by request(), by every await condition and by the
   * index comparison in aStaleSavedPlaylistFallsBackToExpanding.
   */
  private final List<String> broadcasts = new ArrayList<>();
  private Host host;

  @Before
  public void listen()
  {
    // A fresh Host for each test, which does all of the waiting and settling.
    host = new Host();
    IntentFilter filter = new IntentFilter();
    // Only these five answers are recorded, so any other manager broadcast never reaches the list.
    for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
    {
      filter.addAction(PREFIX + "broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered on the local broadcast manager, so it sees only broadcasts sent
    // in-process through LocalBroadcastManager.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
        // "PLAYLIST_SAVED", the form every assertion compares against.
        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
  }

  /**
   * Builds a playlist directly from the first count entries of the track resource arrays without
   * going through the manager. Its key is the id that the expand test expects to survive
   * expanding.
   */
  private Playlist arraysPlaylist(int count)
  {
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.key = "Audio519134/playlist_958450_413647_519134";
    builder.activityClass = Audio519134.class.getName();
    String[] files = app.getResources().getStringArray(R.array.Audio519134_track_files);
    String[] types = app.getResources().getStringArray(R.array.Audio519134_track_types);
    // The file names fill the first two arrays and the third array is count nulls. A count larger
    // than the arrays' length would make copyOf pad every array with nulls.
    builder.addTracks(Arrays.copyOf(files, count), Arrays.copyOf(files, count), new String[count], Arrays.copyOf(types, count));
    return builder.build();
  }

  /** Sends the manager an action and waits for its answer. */
  private String request(String action, String filename, long maxAge)
  {
    // The list size taken before sending marks where this request's answer will land, so earlier
    // broadcasts are never taken for it.
    int before = broadcasts.size();
    Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio519134_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", filename);
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    // The four track-array resource ids are sent with every request, LOAD and SAVE included.
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio519134_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio519134_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio519134_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio519134_track_types);
    // This flag makes EXPAND save after building, which is why the expand test can wait for
    // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    app.startService(intent);
    host.await(() -> broadcasts.size() > before);
    // Only the first new broadcast is returned. When EXPAND is followed by a save, the caller gets
    // PLAYLIST_EXPANDED and must wait for the rest itself.
    return broadcasts.get(before);
  }

  /**
   * Track titles in list order, compared with the titles resource array after the screen rebuilds
   * its list.
   */
  private ArrayList<String> titles(Playlist playlist)
  {
    ArrayList<String> titles = new ArrayList<>();
    for (AudioItem item : playlist.tracks)
    {
      titles.add(item.title);
    }
    return titles;
  }

  @Test
  public void managerLoadsAFreshFileAndRefusesStaleMissingUnnamedOrUnreadableOnes() throws Exception
  {
    // Two tracks are saved to saved.json, and the status read back from storage is SAVED.
    Audio519134_PlaylistManager.setCurrentPlaylist(arraysPlaylist(2));
    assertEquals("PLAYLIST_SAVED", request("SAVE", "saved.json", 0));
    assertEquals(PlaylistStatus.SAVED, Audio519134_PlaylistManager.readStatus(app));
    // Clearing the current playlist means the size check below can pass only if the load installed
    // a playlist.
    Audio519134_PlaylistManager.setCurrentPlaylist(null);

    // 86400000 ms is one day, so the file written moments earlier counts as fresh.
    assertEquals("PLAYLIST_LOADED", request("LOAD", "saved.json", 86400000L));
    assertEquals(PlaylistStatus.FRESH, Audio519134_PlaylistManager.readStatus(app));
    assertEquals(2, Audio519134_PlaylistManager.getCurrentPlaylist().size());

    // After the 20 ms sleep the file is older than the 10 ms limit below, so the same file is now
    // refused as STALE.
    Thread.sleep(20);
    assertEquals("PLAYLIST_NOT_LOADED", request("LOAD", "saved.json", 10));
    assertEquals(PlaylistStatus.STALE, Audio519134_PlaylistManager.readStatus(app));
    assertEquals("PLAYLIST_NOT_LOADED", request("LOAD", "missing.json", 0));
    assertEquals(PlaylistStatus.NOT_FOUND, Audio519134_PlaylistManager.readStatus(app));
    // A request with an empty file name gets ERROR, not PLAYLIST_NOT_LOADED, and records
    // ERROR_LOADING.
    assertEquals("ERROR", request("LOAD", "", 0));
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio519134_PlaylistManager.readStatus(app));

    // Mode 0 is Context.MODE_PRIVATE. The five bytes written are not a saved playlist, and the
    // manager answers PLAYLIST_NOT_LOADED rather than ERROR.
    try (FileOutputStream out = app.openFileOutput("broken.json", 0))
    {
      out.write(new byte[] { 0, 0, 1, 2, 3 });
    }
    assertEquals("PLAYLIST_NOT_LOADED", request("LOAD", "broken.json", 0));
  }

  @Test
  public void expandBuildsFromTheArraysAndSavesAfterwards()
  {
    // The test starts from one track, so growth to four shows that expanding rebuilt the list from
    // the resource arrays.
    Audio519134_PlaylistManager.setCurrentPlaylist(arraysPlaylist(1));
    assertEquals("PLAYLIST_EXPANDED", request("EXPAND", "expanded.json", 0));
    // request() returned on PLAYLIST_EXPANDED, so the save that follows must be awaited before the
    // file and the status are checked.
    host.await(() -> broadcasts.contains("PLAYLIST_SAVED"));
    Playlist expanded = Audio519134_PlaylistManager.getCurrentPlaylist();
    assertEquals(4, expanded.size());
    // Index 3, the fourth track, is the live stream titled Songs Radio.
    assertEquals("Songs Radio", expanded.itemAt(3).title);
    assertTrue(expanded.itemAt(3).mediaType.isLive());
    // The key given to the builder survives expanding as the playlist id.
    assertEquals("Audio519134/playlist_958450_413647_519134", expanded.id);
    assertTrue(app.getFileStreamPath("expanded.json").exists());
    assertEquals(PlaylistStatus.SAVED, Audio519134_PlaylistManager.readStatus(app));

    // With no current playlist, EXPAND fails with ERROR and records ERROR_EXPANDING.
    Audio519134_PlaylistManager.setCurrentPlaylist(null);
    assertEquals("ERROR", request("EXPAND", "expanded.json", 0));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio519134_PlaylistManager.readStatus(app));
  }

  @Test
  public void cancelStopsARunningLoad() throws Exception
  {
    // A named pipe holds the load open until the test writes the playlist into it.
    File pipe = app.getFileStreamPath("pipe.json");
    pipe.getParentFile().mkdirs();
    // mkfifo must exit with 0, so this test needs that command on the machine that runs it.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    // Unlike request(), this intent sends only the file name.
    Intent load = new Intent(PREFIX + "action.LOAD", null, app, Audio519134_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "pipe.json");
    app.startService(load);
    // The test settles first and then waits for LOADING, so CANCEL is sent only while the load is
    // blocked reading the pipe.
    host.settle();
    host.await(() -> Audio519134_PlaylistManager.readStatus(app) == PlaylistStatus.LOADING);
    app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio519134_PlaylistManager.class));
    host.settle();
    // The playlist is cleared after cancelling, so the final assertNull shows that the cancelled
    // load did not install its playlist.
    Audio519134_PlaylistManager.setCurrentPlaylist(null);
    // Opening a FIFO for writing blocks until a reader has it open. Writing a whole two-track
    // playlist lets the cancelled load read to its end.
    try (java.io.DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe)))
    {
      new Playlist.Storage(arraysPlaylist(2)).write(out);
    }
    // The cancelled load ends in an ERROR broadcast, while its stored status reads
    // CANCELLED_LOADING.
    host.await(() -> broadcasts.contains("ERROR"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio519134_PlaylistManager.readStatus(app));
    assertNull(Audio519134_PlaylistManager.getCurrentPlaylist());
  }

  /** A first start of the screen, which saves its playlist, and leaving it. */
  private void startAndLeave()
  {
    // On a first start the options menu has no refresh item.
    ActivityController<Audio519134> first = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    assertNull(shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh));
    // Waiting for PLAYLIST_SAVED before destroying the screen leaves Playlist.SAVED_FILENAME in
    // place for the next start.
    host.await(() -> broadcasts.contains("PLAYLIST_SAVED"));
    first.pause().stop().destroy();
  }

  @Test
  public void screenSavesItsPlaylistLoadsItLaterAndRefreshExpandsAndSavesItAgain()
  {
    startAndLeave();
    ActivityController<Audio519134> controller = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    // The second start finds the saved file and loads it instead of building the list anew.
    host.await(() -> broadcasts.contains("PLAYLIST_LOADED"));
    AudioListAdapter adapter = ScreenTest.adapter(controller.get());
    assertEquals(4, adapter.getItemCount());

    MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
    // Refresh expands its action view while the manager works, and the view collapses once
    // PLAYLIST_EXPANDED arrives.
    assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.refresh));
    assertTrue(refresh.isActionViewExpanded());
    host.await(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(4, adapter.getItemCount());
    // Refreshing saves again, so the status ends at SAVED.
    host.await(() -> Audio519134_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
  }

  @Test
  public void aStaleSavedPlaylistFallsBackToExpanding() throws Exception
  {
    startAndLeave();
    // Overwrites the file's first eight bytes with a time two days in the past. The test relies on
    // the save time being stored there as a long, so the next start finds the file stale.
    try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(Playlist.SAVED_FILENAME), "rw"))
    {
      file.writeLong(System.currentTimeMillis() - 2 * 86400000L);
    }
    ActivityController<Audio519134> controller = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    host.await(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
    // The screen tried the load first and expanded only after PLAYLIST_NOT_LOADED.
    assertTrue(broadcasts.indexOf("PLAYLIST_NOT_LOADED") < broadcasts.indexOf("PLAYLIST_EXPANDED"));
    // The rebuilt list holds every title from the resource array, in the array's order.
    assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio519134_track_titles)), titles(ScreenTest.adapter(controller.get()).playlist));
  }

  @Test
  public void previousAndNextMoveTheListsCurrentTrackWhileNotPlayingIt()
  {
    Audio519134 activity = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    host.settle();
    Playlist playlist = ScreenTest.adapter(activity).playlist;
    // The player holds another screen's playlist.
    Playlist other = arraysPlaylist(2);
    other.id = "another";
    // The player holds a playlist with a different id, so the buttons here act on the screen's
    // list, and the test checks only that list's current index.
    host.service(AudioService.class).setPlaylist(other);
    // Starting before the first track, two nexts reach index 1. Previous goes back to 0 and then
    // stops there rather than wrapping.
    activity.findViewById(R.id.next).performClick();
    activity.findViewById(R.id.next).performClick();
    assertEquals(1, playlist.currentIndex());
    activity.findViewById(R.id.prev).performClick();
    assertEquals(0, playlist.currentIndex());
    activity.findViewById(R.id.prev).performClick();
    assertEquals(0, playlist.currentIndex());
  }

  @Test
  public void shuffleMakesANewOrderEachTimeAndTheOrderSurvivesSaveAndLoad()
  {
    ActivityController<Audio519134> first = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    host.await(() -> broadcasts.contains("PLAYLIST_SAVED"));
    Audio519134 activity = first.get();
    Playlist playlist = ScreenTest.adapter(activity).playlist;
    Set<List<Integer>> orders = new HashSet<>();
    // Six on/off rounds collect the order made at each switch-on. More than one distinct order
    // shows that the shuffle is not fixed.
    for (int i = 0; i < 6; i++)
    {
      activity.findViewById(R.id.indicator_shuffle).performClick();
      orders.add(playlist.shuffledTracks);
      activity.findViewById(R.id.indicator_shuffle).performClick();
    }
    assertTrue(orders.size() > 1);

    // With shuffle on, a later start loads the list saved in list order and follows a shuffled one.
    activity.findViewById(R.id.indicator_shuffle).performClick();
    first.pause().stop().destroy();
    host.registerTrackMedia(1000, 1000);
    // The list is cleared so the PLAYLIST_LOADED wait below can match only the later start's load.
    broadcasts.clear();
    Audio519134 later = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    host.await(() -> broadcasts.contains("PLAYLIST_LOADED"));
    later.findViewById(R.id.next).performClick();
    host.settle();
    Playlist loaded = ScreenTest.adapter(later).playlist;
    // The first next on the reloaded list lands on the first entry of its shuffled order, not on
    // index 0.
    assertEquals(loaded.shuffledTracks.get(0).intValue(), loaded.currentIndex());
    // A round trip through SAVE and LOAD must return exactly the same shuffled order.
    Audio519134_PlaylistManager.setCurrentPlaylist(playlist);
    assertEquals("PLAYLIST_SAVED", request("SAVE", "shuffled.json", 0));
    assertEquals("PLAYLIST_LOADED", request("LOAD", "shuffled.json", 0));
    assertEquals(playlist.shuffledTracks, Audio519134_PlaylistManager.getCurrentPlaylist().shuffledTracks);
  }

  @Test
  public void movingFollowsThePlayOrderAndTheRepeatMode()
  {
    // With three tracks and a start before the first, previous has nowhere to go and a manual
    // advance lands on 0.
    Playlist playlist = arraysPlaylist(3);
    assertFalse(playlist.previous());
    assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
    assertEquals(0, playlist.currentIndex());
    // ONE_TRACK keeps a completed track current, yet manual advances still move, here from 0 to 2.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.advance(Playlist.Trigger.COMPLETED));
    assertEquals(0, playlist.currentIndex());
    assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
    assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
    assertEquals(2, playlist.currentIndex());
    // With repeat off, completing the last track returns false and the index stays at 2.
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    assertFalse(playlist.advance(Playlist.Trigger.COMPLETED));
    assertEquals(2, playlist.currentIndex());
    // ALL_TRACKS wraps from 2 to 0 on completion, and previous wraps from 0 back to 2.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.advance(Playlist.Trigger.COMPLETED));
    assertEquals(0, playlist.currentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.currentIndex());

    // In shuffle, moves follow the order [2, 0, 1] from the current track 2: to 0, then to 1, then
    // wrapping under ALL_TRACKS back to 2.
    playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
    playlist.shuffledTracks = new ArrayList<>(Arrays.asList(2, 0, 1));
    assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
    assertEquals(0, playlist.currentIndex());
    assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
    assertEquals(1, playlist.currentIndex());
    assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
    assertEquals(2, playlist.currentIndex());
  }
}

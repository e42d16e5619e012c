/*
 * Robolectric tests of playback as the screen drives it: taps on track rows, the transport
 * buttons, the seek bar, the options and context menus, and intents sent straight to the audio
 * service. Host gives ShadowMediaPlayer each track's media with a chosen duration. Time passes by
 * idling the main looper for a set number of milliseconds, which moves the shadow players along.
 * After each action Host.settle delivers started intents to the services before the screen or the
 * service state is checked.
 */
package com.Cydarex.Parton.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  /**
   * Track titles by index, as the title view shows them while each track plays.
   */
  private static final String[] TITLES = { "Morning Tone", "Chime", "Evening Song", "Songs Radio" };
  private static final String EVENING = "http://localhost:8765/songs/evening.mp3";
  private Host host;
  private ActivityController<Audio519134> controller;
  private Audio519134 screen;
  private AudioService service;

  /**
   * Media must be registered before the activity is built, so the player finds each track;
   * fileMillis is the duration given to packaged tracks and remoteMillis to remote ones.
   */
  private void open(Intent intent, int fileMillis, int remoteMillis)
  {
    host = new Host();
    host.registerTrackMedia(fileMillis, remoteMillis);
    controller = Robolectric.buildActivity(Audio519134.class, intent).setup();
    screen = controller.get();
    host.settle();
    service = host.service(AudioService.class);
  }

  private void open(int fileMillis, int remoteMillis)
  {
    open(new Intent(Intent.ACTION_MAIN), fileMillis, remoteMillis);
  }

  private void click(int id)
  {
    screen.findViewById(id).performClick();
    host.settle();
  }

  private void tap(int track)
  {
    ScreenTest.row(screen, track).performClick();
    host.settle();
  }

  private void menu(int id)
  {
    shadowOf(screen).clickMenuItem(id);
    host.settle();
  }

  private void idle(long millis)
  {
    // Moves the main looper's clock forward, which also moves the shadow player's position, then
    // delivers any started intents.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.settle();
  }

  private String text(int id)
  {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private int visibility(int id)
  {
    return screen.findViewById(id).getVisibility();
  }

  private void assertPlaying(int track)
  {
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    assertEquals(TITLES[track], text(R.id.track_title));
  }

  private void assertState(AudioService.PlaybackState state)
  {
    // The service and its playlist must agree on the state.
    assertEquals(state, service.getPlaybackState());
    assertEquals(state, service.getPlaylist().playerState);
  }

  @Test
  public void tappedTrackPlaysWithItsLengthAndPauseButton()
  {
    open(1000, 180000);
    tap(2);
    assertPlaying(2);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    assertTrue(bar.isEnabled());
    assertEquals(180000, bar.getMax());
    // 180000 ms is 180 s: no hours, 180 / 60 = 3 minutes and 180 % 60 = 0 seconds, shown as 3:00.
    assertEquals("3:00", text(R.id.time_total));
    assertEquals(View.GONE, visibility(R.id.play));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
  }

  @Test
  public void playPauseResumeNeighboursAndStop()
  {
    // Packaged tracks last a minute here, so two seconds of play leaves the first track still
    // playing.
    open(60000, 180000);
    click(R.id.play);
    assertPlaying(0);
    idle(2000);
    click(R.id.pause);
    assertState(AudioService.PlaybackState.Paused);
    assertEquals(View.VISIBLE, visibility(R.id.play));
    click(R.id.play);
    assertPlaying(0);
    // At least 2000, because the position is kept across pause and resume.
    assertTrue(service.getPosition() >= 2000);
    click(R.id.next);
    assertPlaying(1);
    click(R.id.prev);
    assertPlaying(0);
    menu(R.id.stop);
    assertState(AudioService.PlaybackState.Stopped);
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void seekBarDragMovesThePlayer()
  {
    open(1000, 180000);
    tap(2);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag reports it.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
    host.settle();
    assertEquals(90000, bar.getProgress());
    // 90000 ms is 90 s, shown as 1:30.
    assertEquals("1:30", text(R.id.time_current));
    idle(1000);
    // One second of idling after the seek moves the player from 90000 to 91000.
    assertEquals(91000, service.getPosition());
  }

  @Test
  public void repeatModesAndShuffleDecideWhatFollows()
  {
    // Every track lasts one second here, so idling 1500 ms always passes the end of a track.
    open(1000, 1000);
    menu(R.id.repeat_mode_single);
    tap(0);
    idle(1500);
    // With single repeat, track 0 starts again after its end.
    assertPlaying(0);
    menu(R.id.repeat_mode_all);
    tap(3);
    idle(1500);
    // With repeat all, track 3, the last one, wraps round to track 0.
    assertPlaying(0);
    menu(R.id.repeat_mode_off);
    tap(3);
    idle(1500);
    // With repeat off, the end of the last track stops playback.
    assertState(AudioService.PlaybackState.Stopped);
    // A seeded random makes the shuffled order the same on every run; the order is read only after
    // shuffle is turned on.
    ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(4));
    click(R.id.indicator_shuffle);
    List<Integer> order = service.getPlaylist().shuffledTracks;
    tap(order.get(0));
    click(R.id.next);
    // Next follows the shuffled order, not the track indices.
    assertPlaying(order.get(1));
  }

  @Test
  public void contextMenuPlaysPausesStopsAndRestarts()
  {
    open(60000, 180000);
    ScreenTest.choose(host, screen, 1, "Play");
    assertPlaying(1);
    idle(3000);
    ScreenTest.choose(host, screen, 1, "Restart");
    // Restart returns to 0:00 after three seconds of play.
    assertEquals("0:00", text(R.id.time_current));
    assertTrue(service.getPosition() < 1000);
    ScreenTest.choose(host, screen, 1, "Pause");
    assertState(AudioService.PlaybackState.Paused);
    ScreenTest.choose(host, screen, 1, "Stop");
    assertState(AudioService.PlaybackState.Stopped);
  }

  @Test
  public void unplayableTrackShowsTheErrorAndStops()
  {
    open(1000, 180000);
    // Setting the evening url as the source throws, so that track fails at once; the media at the
    // live url reports an error 500 ms into play.
    ShadowMediaPlayer.addException(DataSource.toDataSource(EVENING), new IOException("unreadable"));
    ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(180000, 0);
    live.scheduleErrorAtOffset(500, 1, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/live"), live);
    tap(2);
    assertEquals("Unable to play Evening Song", text(R.id.track_title));
    assertState(AudioService.PlaybackState.Stopped);
    tap(3);
    assertPlaying(3);
    // The live stream's error is due at 500 ms, within this second.
    idle(1000);
    assertEquals("Unable to play Songs Radio", text(R.id.track_title));
    assertState(AudioService.PlaybackState.Stopped);
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void playRequestForAnotherPlaylistPlaysOnceLoaded()
  {
    Application app = RuntimeEnvironment.getApplication();
    host = new Host();
    host.registerTrackMedia(1000, 180000);
    Resources resources = app.getResources();
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.key = "saved";
    builder.addTracks(resources.getStringArray(R.array.Audio519134_track_files), resources.getStringArray(R.array.Audio519134_track_titles),
        resources.getStringArray(R.array.Audio519134_track_descriptions), resources.getStringArray(R.array.Audio519134_track_types));
    // A playlist keyed saved is written to the file that the load intent will read.
    Audio519134_PlaylistManager.setCurrentPlaylist(builder.build());
    app.startService(new Intent("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.SAVE", null, app, Audio519134_PlaylistManager.class)
        .putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", "Audio519134_playlist.json"));
    host.await(() -> Playlist.hasSaved(app));
    // as the download-and-play request sends it
    Intent load = Audio519134_PlaylistManager.createLoadIntent(app, "Audio519134_playlist.json");
    // The play request names a playlist the service does not hold and carries a pending intent
    // that loads it; the service is expected to load it and then play track 1.
    app.startService(new Intent("com.Cydarex.Parton.Songs.audio.action.PLAY", null, app, AudioService.class)
        .putExtra("com.Cydarex.Parton.Songs.extra.TRACK_INDEX", 1)
        .putExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_ID", "saved")
        .putExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
    service = host.service(AudioService.class);
    host.await(() -> service.isPlaying());
    assertEquals("saved", service.getPlaylist().id);
    assertEquals(TITLES[1], service.getNowPlayingText());
  }

  @Test
  public void launchWithAutoPlayTrackPlaysItOnce()
  {
    open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1), 1000, 180000);
    assertPlaying(1);
    // Evening Song takes a second to get ready; the screen turns meanwhile.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EVENING), new ShadowMediaPlayer.MediaInfo(180000, 1000));
    tap(2);
    // The activity is recreated while the evening track is still preparing.
    controller.recreate();
    screen = controller.get();
    // Waits until the new screen's list adapter exists before time moves on.
    host.await(() -> ScreenTest.adapter(screen) != null);
    idle(1000);
    // Once the one-second preparation ends, track 2 plays; the launch extra has not started track
    // 1 again.
    assertPlaying(2);
  }

  @Test
  public void pauseBlinksTheTimeUntilPlayOrStop()
  {
    open(60000, 180000);
    tap(0);
    click(R.id.pause);
    idle(500);
    // While paused, the current time blinks: hidden after 500 ms, shown again after another 500
    // ms.
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    idle(500);
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
    idle(500);
    click(R.id.play);
    idle(1000);
    // Once play resumes, the time stays shown a second later.
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
    click(R.id.pause);
    idle(500);
    menu(R.id.stop);
    idle(1000);
    // Stopping ends the blinking as well, with the time left shown.
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
  }

  @Test
  public void downloadedCopyPlaysInsteadOfTheUrl() throws IOException
  {
    Application app = RuntimeEnvironment.getApplication();
    final File copy = new File(app.getFilesDir(), "evening.mp3");
    assertTrue(copy.createNewFile());
    // A map registered under audio_cache.dat reports the evening url as cached in copy, so playing
    // that track should use the file.
    AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(null)
    {
      @Override
      boolean isCached(String key)
      {
        return EVENING.equals(key);
      }

      @Override
      String getFilePath(String key)
      {
        return copy.getPath();
      }
    });
    try
    {
      open(1000, 180000);
      // The copy's 5000 ms duration differs from the remote 180000, so the duration shows which
      // source plays.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
      tap(2);
      assertEquals(5000, service.getDuration());
      assertFalse(service.isStreaming());
      assertTrue(copy.delete());
      // With the copy deleted, the same track streams from its url again.
      tap(2);
      assertEquals(180000, service.getDuration());
      assertTrue(service.isStreaming());
    }
    finally
    {
      // Unregisters the map so later tests do not see it.
      AudioCacheService.registerCache("audio_cache.dat", null);
    }
  }
}

package com.Cydarex.Parton.Songs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: packaged files from the assets, downloaded
 * copies from the audio cache, anything else from its url. It is bound by the screen and started
 * with the play, pause, stop, previous and next actions, and tells its listeners about its state
 * through local broadcasts.
 */
public class AudioService
  extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum PlaybackState
  {
    Preparing, Playing, Paused, Stopped
  }

  /** The running service, which the playlist manager's hand-overs reach. */
  private static volatile AudioService instance;
  /** The track to play once a requested playlist has been handed over. */
  int trackIndex;
  private boolean playOnLoad;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private boolean streaming;
  private PlaybackState state = PlaybackState.Stopped;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;

  /** Called from the playlist manager's thread once it has loaded a playlist. */
  static void onPlaylistLoaded(Playlist playlist)
  {
    handOver(playlist);
  }

  /** Called from the playlist manager's thread once it has expanded a playlist. */
  static void onPlaylistExpanded(Playlist playlist)
  {
    handOver(playlist);
  }

  private static void handOver(final Playlist playlist)
  {
    // instance is read once, so the null check and the post use the same service.
    final AudioService service = instance;
    if (service != null)
    {
      // Moved to the main thread, where the service handles its requests; the manager calls from
      // its own thread.
      service.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          service.playLoadedPlaylist(playlist);
        }
      });
    }
  }

  /** A playlist asked for by a play request is adopted and its track played, once. */
  private void playLoadedPlaylist(Playlist loaded)
  {
    // Only a load this service asked for plays. playOnLoad is cleared first, so a later hand-over,
    // as after an expand, doesn't restart the track.
    if (playOnLoad)
    {
      playOnLoad = false;
      setPlaylist(loaded);
      play(trackIndex);
    }
  }

  PlaybackState getPlaybackState()
  {
    return state;
  }

  boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  boolean isPreparing()
  {
    return state == PlaybackState.Preparing;
  }

  boolean isActive()
  {
    return state != PlaybackState.Stopped;
  }

  /** Whether the track plays from its url, not from the assets nor a downloaded copy. */
  boolean isStreaming()
  {
    return isActive() && streaming;
  }

  Playlist getPlaylist()
  {
    return playlist;
  }

  void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    if (playlist != null)
    {
      // The playlist gets the current state at once, not only on the next change.
      playlist.playerState = state;
    }
  }

  void setPlayOnLoad(boolean playOnLoad)
  {
    this.playOnLoad = playOnLoad;
  }

  AudioItem getCurrentItem()
  {
    return currentItem;
  }

  String getNowPlayingText()
  {
    return currentItem != null ? currentItem.title : getString(R.string.no_track);
  }

  /** The position in milliseconds once the track is prepared, else -1. */
  int getPosition()
  {
    // MediaPlayer can't report a position or length before it is prepared, hence -1 while
    // Preparing.
    return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
  }

  /** The length in milliseconds once the track is prepared, else -1. */
  int getDuration()
  {
    return isPlaying() || isPaused() ? player.getDuration() : -1;
  }

  void seekTo(int position)
  {
    if (isPlaying() || isPaused())
    {
      player.seekTo(position);
      Intent intent = new Intent("com.Cydarex.Parton.Songs.broadcast.POSITION_CHANGED");
      intent.putExtra("com.Cydarex.Parton.Songs.extra.SEEK_POSITION", position);
      send(intent);
    }
  }

  void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
  }

  Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  Playlist.PlayOrder getPlayOrder()
  {
    return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
  }

  String getPlayAction()
  {
    return "com.Cydarex.Parton.Songs.audio.action.PLAY";
  }

  String getPauseAction()
  {
    return "com.Cydarex.Parton.Songs.audio.action.PAUSE";
  }

  String getStopAction()
  {
    return "com.Cydarex.Parton.Songs.audio.action.STOP";
  }

  String getPrevAction()
  {
    return "com.Cydarex.Parton.Songs.audio.action.PREV";
  }

  String getNextAction()
  {
    return "com.Cydarex.Parton.Songs.audio.action.NEXT";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Cleared in onDestroy only while it is still this service.
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (getPlayAction().equals(action))
    {
      // -1 when absent: the current track, or else the first.
      int index = intent.getIntExtra("com.Cydarex.Parton.Songs.extra.TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_ID");
      // A request naming the loaded playlist, or none, plays from the one the service has.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
      {
        // Another playlist: the manager is asked to load it and the track plays once it is
        // handed over.
        trackIndex = index;
        playOnLoad = true;
        PendingIntent loadIntent = intent.getParcelableExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_LOAD_INTENT");
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // The load can no longer be asked for, so no hand-over is awaited.
          playOnLoad = false;
        }
      }
      else if (playlist != null)
      {
        play(index);
      }
    }
    else if (getPauseAction().equals(action))
    {
      if (isPlaying())
      {
        player.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (getStopAction().equals(action))
    {
      if (isActive())
      {
        stop();
      }
    }
    else if (getPrevAction().equals(action))
    {
      // previous and advance say whether there is a track to move to; otherwise nothing changes.
      if (playlist != null && playlist.previous())
      {
        playCurrent();
      }
    }
    else if (getNextAction().equals(action))
    {
      if (playlist != null && playlist.advance(Playlist.Trigger.MANUAL))
      {
        playCurrent();
      }
    }
    // Not restarted after the process is killed; playback only starts on a new request.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    if (instance == this)
    {
      instance = null;
    }
    super.onDestroy();
  }

  /**
   * Plays the track at index, -1 meaning the playlist's current track or else the first. The
   * paused track resumes where it was.
   */
  private void play(int index)
  {
    if (index == -1)
    {
      // With the current index at 3, -1 plays track 3; with none, track 0.
      index = playlist.currentIndex() != -1 ? playlist.currentIndex() : 0;
    }
    // A paused player holding the same track resumes instead of being rebuilt, keeping its
    // position.
    if (isPaused() && AudioItem.sameItem(playlist.itemAt(index), currentItem))
    {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    playlist.setCurrentIndex(index);
    playCurrent();
  }

  /** Starts preparing the playlist's current track; it plays once prepared. */
  private void playCurrent()
  {
    // The old player is released before a new one is made, so at most one exists.
    releasePlayer();
    AudioItem item = playlist.currentItem();
    if (item == null)
    {
      stop();
      return;
    }
    // Worked out before currentItem is replaced; TRACK_CHANGED goes out only for another track,
    // not a replay of the same one.
    boolean changed = !AudioItem.sameItem(item, currentItem);
    currentItem = item;
    player = new MediaPlayer();
    // Listeners are set before prepareAsync, so no callback can come before them.
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      if (item.isLocalAsset())
      {
        streaming = false;
        String folder = playlist.folder;
        // Asset paths are relative to the playlist's folder when one is set.
        AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        player.setDataSource(descriptor);
        // MediaPlayer lets the caller close the descriptor once setDataSource has returned.
        descriptor.close();
      }
      else
      {
        // A downloaded copy is played when the cache holds one, else the url is streamed.
        String cachedPath = getCachedPath(item.url);
        streaming = cachedPath == null;
        player.setDataSource(streaming ? item.url : cachedPath);
      }
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // fail reads currentItem, already this track, for its message.
      fail();
      return;
    }
    // Preparing only once prepareAsync has been issued; onPrepared moves it to Playing.
    setState(PlaybackState.Preparing);
    Intent textIntent = new Intent("com.Cydarex.Parton.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
    textIntent.putExtra("com.Cydarex.Parton.Songs.extra.NOW_PLAYING_TEXT", getNowPlayingText());
    send(textIntent);
    if (changed)
    {
      send(new Intent("com.Cydarex.Parton.Songs.broadcast.TRACK_CHANGED"));
    }
  }

  /** The path of the cache's downloaded copy of url, or null when there is none. */
  private static String getCachedPath(String url)
  {
    // Only the map registered as audio_cache.dat is asked; a copy whose file is gone is streamed
    // instead.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    if (cache != null && cache.isCached(url))
    {
      String path = cache.getFilePath(url);
      if (new File(path).exists())
      {
        return path;
      }
    }
    return null;
  }

  private void stop()
  {
    releasePlayer();
    // Cleared, so the next track played counts as changed even if it is this one.
    currentItem = null;
    setState(PlaybackState.Stopped);
  }

  /** The current track can't be played: playback stops and listeners get a readable error. */
  private void fail()
  {
    // The title is read before stop clears currentItem.
    String title = currentItem.title;
    stop();
    Intent intent = new Intent("com.Cydarex.Parton.Songs.broadcast.ERROR");
    intent.putExtra("com.Cydarex.Parton.Songs.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
    send(intent);
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState state)
  {
    this.state = state;
    if (playlist != null)
    {
      playlist.playerState = state;
    }
    Intent intent = new Intent("com.Cydarex.Parton.Songs.broadcast.STATE_CHANGED");
    intent.putExtra("com.Cydarex.Parton.Songs.extra.STATE", state.name());
    intent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYER_TYPE", 0);
    send(intent);
  }

  private void send(Intent intent)
  {
    // Every broadcast of this service carries the DEFAULT category.
    intent.addCategory("android.intent.category.DEFAULT");
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  /** At the end of a track the playlist decides what follows: a track to play, or none. */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    // The playlist decides what follows a finished track; false means nothing, and playback stops.
    if (playlist.advance(Playlist.Trigger.COMPLETED))
    {
      playCurrent();
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    fail();
    // true marks the error handled, so MediaPlayer doesn't also call onCompletion.
    return true;
  }
}

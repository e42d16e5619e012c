/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time. It reports each outcome through local broadcasts and a status name written to private
 * SharedPreferences, which readStatus and the isX helpers let other components poll. LOAD builds
 * the static currentPlaylist from a file, EXPAND builds a new playlist from currentPlaylist's
 * metadata plus four string-array resources and can then save it, and SAVE writes currentPlaylist
 * to a private file. CANCEL is handled in onStartCommand on the main thread: it sets the volatile
 * flags that the worker checks after its long step.
 */
package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519134_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives service instances; successful LOAD and EXPAND replace it, and SAVE and
   * EXPAND read whatever was set last.
   */
  private static Playlist currentPlaylist;
  /**
   * Set in onCreate, which runs before any intent is handled, so every broadcast below can use it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread; nothing in this
   * class resets it.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced at each load and save so that a cancel reaches only the latest storage; the same
   * holds for the expander below.
   */
  private volatile Playlist.Storage playlistStorage;
  private volatile Playlist.Expander playlistExpander;
  
  public Audio519134_PlaylistManager()
  {
    // The name is given to IntentService's worker thread.
    super("Audio519134_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns the age check off; when the extra is missing, onHandleIntent defaults to
   * one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.LOAD", null, context, Audio519134_PlaylistManager.class);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistStorage = new Playlist.Storage();
    if (this.playlistStorage != null) {
      try
      {
        // The time is read before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        this.playlistStorage.load(this, filename);
        if ((!this.playlistStorage.isCancelled()) && (!(this.playlistStorage.state == Playlist.Storage.State.FAILED)))
        {
          // A positive max age rejects playlists saved too long ago or in the future
          long age = now - this.playlistStorage.savedAtMillis;
          // For example, with the one-day default of 86,400,000 ms, a playlist saved two days ago
          // has an age of 172,800,000 and is reported STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.playlistStorage, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled or failed read leaves the status at LOADING; onHandleIntent then sends
        // either a cancellation error or a not-loaded broadcast.
        return null;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return null;
  }
  
  /**
   * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus status = defaultStatus;
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
      }
    }
    return status;
  }
  
  public static String getPackagePrefix()
  {
    // Action and broadcast names share this prefix; extra keys use a shorter prefix without the
    // Audio519134 segment.
    return "com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null or empty playlist or filename, or an IOException from open, write, flush or close, ends
   * in ERROR_SAVING plus an error broadcast; only a full write reaches SAVED and PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStorage = new Playlist.Storage(playlist);
      if (this.playlistStorage == null) {
        return;
      }
      try
      {
        Playlist.Storage storage = this.playlistStorage;
        // The RUNNING state, together with the SAVING status, keeps onDestroy from marking this
        // storage cancelled.
        storage.state = Playlist.Storage.State.RUNNING;
        DataOutputStream out = null;
        try
        {
          // Private mode replaces any existing file.
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          storage.write(out);
          storage.state = Playlist.Storage.State.FINISHED;
        }
        catch (IOException e)
        {
          storage.state = Playlist.Storage.State.FAILED;
          // The rethrow runs the finally block first and then reaches the outer catch, which falls
          // through to ERROR_SAVING.
          throw e;
        }
        finally
        {
          // Flush and close run even after a write failure, and close after a flush failure; an
          // IOException here also ends in ERROR_SAVING.
          if (out != null)
          {
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
        // Returning here skips the error reporting below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name, so callers must call setStatus before this to
   * say which error occurred.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status rather than a live service instance, so they work from
   * any component holding a ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An unfinished load's storage is marked cancelled; during a save its state is left alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null) && (((this.playlistStorage.state == Playlist.Storage.State.PENDING) || (this.playlistStorage.state == Playlist.Storage.State.RUNNING)))) {
      this.playlistStorage.state = Playlist.Storage.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME");
        // A missing extra means one day; the 0 put there by createLoadIntent turns the age check
        // off.
        long maxAgeMillis = intent.getLongExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // The cancellation check runs after loading, so a cancel that arrives during the load wins
        // even if a playlist was built, and currentPlaylist is then not replaced.
        if ((this.cancelled) || ((this.playlistStorage != null) && (this.playlistStorage.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist == null) {
            return;
          }
          Intent broadcast = new Intent();
          broadcast.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast so that receivers calling
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcastManager.sendBroadcast(broadcast);
          return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed
        // read.
        broadcast.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already in currentPlaylist; without one it ends in
        // ERROR_EXPANDING with no playlist id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME");
          // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expanded = null;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the current playlist's id and title and copies its other
              // metadata, so only the tracks come from the four resource arrays.
              this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.Expander expander = this.playlistExpander;
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.genre = playlist.genre;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel during expansion overrides a playlist that has already been built, so
          // currentPlaylist keeps the unexpanded one.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast so that receivers see the
              // expanded playlist.
              currentPlaylist = expanded;
              broadcast.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.localBroadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              // Saving overwrites EXPANDED with SAVING and then with SAVED or ERROR_SAVING.
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel acts at once instead
    // of waiting behind the work in progress.
    if ((intent != null) && ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStorage != null) {
        this.playlistStorage.state = Playlist.Storage.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf ends the service and leads to onDestroy, so intents still queued behind the
      // current one are not handled.
      stopSelf();
    }
    // CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}

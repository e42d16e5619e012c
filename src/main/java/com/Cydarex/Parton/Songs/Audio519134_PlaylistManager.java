package com.Cydarex.Parton.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time off the main thread; the status is kept in
 * shared preferences so other components can read it through readStatus.
 */
public class Audio519134_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the loaded or expanded playlist outlives each service instance and is shared with
   * static callers.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcastManager;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.Storage playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  
  public Audio519134_PlaylistManager()
  {
    super("Audio519134_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.LOAD", null, paramContext, Audio519134_PlaylistManager.class);
    localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns the staleness check off; an intent without this extra gets one day in
    // onHandleIntent.
    localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Object localObject = null;
    this.playlistLoader = new Playlist.Storage();
    if (this.playlistLoader != null) {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        // A cancelled or failed load returns null without changing the status, which stays
        // LOADING.
        if ((!this.playlistLoader.isCancelled()) && (!(this.playlistLoader.state == Playlist.Storage.State.FAILED)))
        {
          // A positive max age rejects playlists saved too long ago or in the future
          long l2 = l1 - this.playlistLoader.savedAtMillis;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // The staleness check comes first so a stale playlist is never handed to AudioService.
          localObject = new Playlist(this.playlistLoader, this, (byte)0);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded((Playlist)localObject);
          return (Playlist)localObject;
        }
        return null;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return (Playlist)localObject;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return (Playlist)localObject;
      }
    }
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus2 = localPlaylistStatus1;
    if (localSharedPreferences != null) {
      if (localSharedPreferences.contains("STATUS")) {
        // valueOf throws if the stored text is not a PlaylistStatus name.
        localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus1.name()));
      }
    }
    return localPlaylistStatus2;
  }
  
  public static String getPackagePrefix()
  {
    return "com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty file name falls through to ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.Storage(paramPlaylist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        Playlist.Storage localStorage = this.playlistLoader;
        localStorage.state = Playlist.Storage.State.RUNNING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          // Mode 0 is private and replaces any existing file.
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
          localStorage.write(localDataOutputStream);
          localStorage.state = Playlist.Storage.State.FINISHED;
        }
        catch (IOException localIOException1)
        {
          localStorage.state = Playlist.Storage.State.FAILED;
          throw localIOException1;
        }
        finally
        {
          // Flush and close run even after a write failure, and close after a flush failure; an
          // IOException here also ends in ERROR_SAVING.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", paramString);
        this.localBroadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so a reader in another component sees the new status at
        // once.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A save in progress is left to finish so the file is not left half written.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (((this.playlistLoader.state == Playlist.Storage.State.PENDING) || (this.playlistLoader.state == Playlist.Storage.State.RUNNING)))) {
      this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String localObject1 = paramIntent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localObject1 == null) || ("".equals(localObject1)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(localObject1, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(localObject1, l);
        // Cancellation is checked after the load so a request cancelled mid-load reports
        // CANCELLED_LOADING, even if a playlist was built.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localObject1, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist == null) {
            return;
          }
          Intent localIntent = new Intent();
          localIntent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The playlist becomes current before listeners hear about it, so they can read it at
          // once.
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", localObject1);
          localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.localBroadcastManager.sendBroadcast(localIntent);
          return;
        }
        // Sent for stale, missing, unreadable, failed or cancelled-by-loader results; the status
        // extra tells them apart.
        Intent localIntent = new Intent();
        localIntent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", localObject1);
        this.localBroadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist already loaded; without one the request ends in
        // ERROR_EXPANDING.
        Playlist localObject2 = currentPlaylist;
        if (localObject2 != null)
        {
          String localObject3 = localObject2.id;
          int i = 0;
          int j = paramIntent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localFileName = paramIntent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME");
          // Saving after expanding needs the SAVE_AFTER_EXPANDING flag and a file name other than
          // empty.
          if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            i = 1;
          }
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localObject2.id);
            localExpanded = null;
          }
          else if (localObject2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.Expander(localObject2.id, localObject2.title);
              if (this.playlistExpander != null)
              {
                // Each id must name a string array resource; the default of 0 is not a valid
                // resource id.
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.Expander localExpander = this.playlistExpander;
                localExpander.author = localObject2.author;
                localExpander.description = localObject2.description;
                localExpander.imageUrl = localObject2.imageUrl;
                localExpander.genre = localObject2.genre;
                localExpanded = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localObject3);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expanding, while listeners get
            // the expanded one.
            AudioService.onPlaylistExpanded(localObject2);
            if (localExpanded != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localExpanded;
              localIntent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
              this.localBroadcastManager.sendBroadcast(localIntent);
            }
            if (i != 0)
            {
              savePlaylist(localExpanded, localFileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localObject3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist = currentPlaylist;
        String localFileName = paramIntent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist, localFileName);
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.CANCEL".equals(str))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the calling thread because onHandleIntent would run it only after
    // the current request ends.
    if ((paramIntent != null) && ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf leads to onDestroy, which also cancels any pending or running loader or expander.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

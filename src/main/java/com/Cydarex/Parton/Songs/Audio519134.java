/*
 * Shows one playlist of audio tracks, built from resource arrays or loaded from a saved playlist
 * file, and drives playback in a separate AudioService. Each playback command is an action intent
 * sent through startService. In onStart the activity binds AudioService and AudioCacheService and
 * registers local receivers for playback state, ringtone results, cache errors and
 * playlist-manager results; onStop undoes all of this. Loading, expanding and saving are delegated
 * to a playlist manager service, whose broadcasts replace the shared playlist field, hand it to
 * AudioService and redraw the list. Shuffle and repeat modes persist in shared preferences and are
 * mirrored into both the activity's playlist and the service's playlist.
 */
package com.Cydarex.Parton.Songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and the list adapter calls back
 * into it for track taps and track context menus.
 */
public class Audio519134 extends AndromoActivity
  implements View.OnClickListener,
  AudioListAdapter.AdapterItemClickListener,
  AudioListAdapter.AdapterContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance, so the ads check in isAdsEnabled runs once per process instead of
   * once per activity.
   */
  private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
  /**
   * Background color last applied to the music controls bar from a toolbar color change.
   */
  private int controlsColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. Other code
   * compares it with the no_track string to decide whether a new title may overwrite it. It is
   * saved and restored across recreation.
   */
  private String statusText;
  /**
   * Set when the service connects and cleared only in onDestroy, so it may be null before the
   * first connection. Every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Service instance taken from the cache binder; CacheSyncTask and the cache context-menu actions
   * call it directly while it is bound.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background pass that brings the list's cache flags in line with the files; onStop cancels it.
   */
  private CacheSyncTask syncTask;
  /**
   * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved and restored so a recreated dialog reopens at
   * the same place.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track info dialog. All of them go into the saved instance state, so the
   * dialog can be refilled after recreation without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched behind progress dialog 3. It is saved as a parcelable, and a
   * non-null value after recreation marks a fetch to resume.
   */
  AudioItem pendingItem;
  /**
   * Loader running for pendingItem; cancelling the progress dialog or destroying the activity
   * cancels it.
   */
  PendingTask currentTask;
  /**
   * Compared by hasChangedUrl. A live item whose url equals this value skips the Shoutcast fetch
   * and shows its info without server data.
   */
  volatile String lastFailedUrl;
  /**
   * True when a saved playlist exists. It gates reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the playlist and the bound service are available,
   * in onServiceConnected or refreshPlaylistView.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose expanded action view serves as the progress animation; null until the
   * menu is created, or when the refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records an animation request made before the options menu existed, so onCreateOptionsMenu can
   * start it later.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; only playlists that can be expanded from a
   * saved file get it.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The activity's playlist. After onServiceConnected it may be the very object the service holds,
   * so changes to it are then seen by the service too.
   */
  private Playlist playlist;
  private ConnectionTask pendingTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Position of this class in the activity_000_classes array, found in onCreate; -1 when absent.
   * The share fallback text uses it to name the activity.
   */
  int activityIndex = -1;
  /**
   * Ringtone request held across permission dialogs and the system settings screen: type 1, 2 or 3
   * for ringtone, notification or alarm. -1 in either field means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single toast is reused so that a new message replaces the text of the one on screen.
   */
  private Toast toast = null;
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  /**
   * serviceBound turns true on connection. bindRequested stays true from the bindService call
   * until onStop, so onStart never binds twice while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Feature switches checked both when the context menu is built and when its items are handled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Next visibility the blink runnable applies to the current-time view.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Bound to the looper of the thread that constructs the activity, so posted dialog work runs on
   * that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed once
   * by onServiceConnected or refreshPlaylistView and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Reconciles the activity's playlist with the service's on every connection, then carries out
   * any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and the service comes from its serviceRef, which can
      // yield null; the code below checks for that.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Called first so the seek bar, times and buttons reflect the service before any playlist
      // swap.
      updateControls();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startTimeBlink();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist that isSameAs ours, the service's
        // object is adopted, so both sides share the current index and state. If the service has
        // an empty playlist or none, ours is handed over. A different non-empty playlist is left
        // in place.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.trackIndex = 0;
            // Track index 0 and play-on-load false keep the service from starting playback by
            // itself when it receives the list.
            audioService.setPlayOnLoad(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setPlayOnLoad(false);
        }
        // An explicit track index wins over the generic auto-play flag. Both are cleared
        // afterwards, so auto-play happens at most once per request.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Refreshed last, because the playlist may have been replaced above.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its reference and bindRequested stays true,
      // so onStart does not bind again before onStop.
      serviceBound = false;
    }
  };
  /**
   * Points the cache service at the shared cache file, merges this activity's own cache file into
   * it, and then starts CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      AudioCacheService service = cacheService;
      if ("audio_cache.dat".length() > 0)
      {
        // If a cache is loaded under another non-empty filename, that cache is registered and
        // saved first, so switching loses none of its entries. An empty or null filename switches
        // with the second argument true; no loaded cache switches with false.
        if (service.cache != null)
        {
          if (!"audio_cache.dat".equals(service.currentFilename))
          {
            if (service.currentFilename == null || service.currentFilename.length() <= 0)
            {
              service.switchCache("audio_cache.dat", true);
            }
            else
            {
              AudioCacheService.registerCache(service.currentFilename, service.cache);
              service.saveCache(service.currentFilename);
              service.switchCache("audio_cache.dat", false);
            }
          }
        }
        else
        {
          service.switchCache("audio_cache.dat", false);
        }
      }
      // The merge runs only when the activity's own file has not been recorded as missing and is
      // not already the current cache.
      if ("Audio519134_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(service, "Audio519134_cache.dat")
          && !"Audio519134_cache.dat".equals(service.currentFilename))
      {
        // merge the activity's own cache file into the shared one
        Intent intent = new Intent(service, AudioCacheLoader.class);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.FILENAME", "Audio519134_cache.dat");
        intent.putExtra("com.Cydarex.Parton.Songs.extra.MERGE_AND_DELETE", true);
        service.startService(intent);
      }
      // The cached flags of the list are brought in step with the files once the cache is bound.
      syncTask = new CacheSyncTask();
      // Set before execute, because doInBackground reads the playlist and both services through
      // this reference.
      syncTask.activity = Audio519134.this;
      syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingTask = null;
    }
  };
  /**
   * BlinkTask holds a handler, this runnable, a delay and a scheduled flag, which startTimeBlink
   * and stopTimeBlink manage. Blinking marks a paused track.
   */
  private BlinkTask blinkTask = new BlinkTask(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        int visibility;
        // Toggles the time view between visible and invisible on each run, so two runs make one
        // blink cycle.
        if (timeBlinkVisible)
        {
          visibility = View.VISIBLE;
        }
        else
        {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and the current-time text to the service position and reposts itself every
   * 1000 ms while the service is playing. Once playback stops, the next run does not repost, so
   * the chain ends.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 is shown as 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Audio519134.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. Example: title Song, no album, artist Bob, year 1999 gives
   * "Song (Bob, 1999)"; adding album LP gives "Song (LP, Bob, 1999)"; year only gives "Song
   * (1999)". A stream gets its url after a space. An item with no title yields just its url, and a
   * null item yields an empty string. The result is always wrapped in the listening_to string
   * resource.
   */
  private String formatNowPlaying(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist)
            {
              details = details + ", " + artist;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + artist;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        String url = item.url;
        if (url != null && url.length() > 0)
        {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the age limit as
   * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver, and the second one starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.LOAD", null, this, Audio519134_PlaylistManager.class);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", "Audio519134_playlist.json");
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields from an item and optional Shoutcast data. With server data, the
   * description follows the title after a blank line, and the status, listener counts, peak,
   * maximum and bitrate each take one line. Artist, album and year are always cleared, so
   * onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;
    // none() is compared by identity, as a sentinel for missing Shoutcast data.
    if (info != null && info != ShoutcastInfo.none())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends the running fetch and shows the info dialog. The work is posted to the handler so dialog
   * calls run on the handler's thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the progress dialog. showDialog(2) then triggers
          // onPrepareDialog, which reads the fields set just before.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasChangedUrl(item.url);
        }
      });
    }
  }

  /**
   * Sequential shows the shuffle icon in the normal icon color. Shuffle keeps the current drawable
   * and tints it with the accent color. Any other value resets to the plain icon.
   */
  private void updateShuffleIndicator(Playlist.PlayOrder playOrder)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (playOrder)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.iconColor;
          break;
        case SHUFFLE:
          color = this.accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a play order to the activity's playlist and to the service's playlist, reshuffling
   * each when turning shuffle on. The order is persisted under PLAYLIST_MODE with commit, which
   * writes before returning. A toast appears only for a non-empty message; menu actions pass null.
   */
  private void setPlaylistMode(Playlist.PlayOrder playOrder, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE)
      {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE)
      {
        boolean copied = false;
        // The service list takes a copy of the activity's shuffle order when its track list is
        // empty or the same size, so both agree on the next track. Otherwise it shuffles on its
        // own.
        if (this.playlist != null)
        {
          Playlist current = this.playlist;
          if (current != null && current.shuffledTracks != null && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
              || current.shuffledTracks.size() == servicePlaylist.tracks.size()))
          {
            // keep the service's shuffle order in step with the activity's
            servicePlaylist.shuffledTracks = new ArrayList<>(current.shuffledTracks);
            copied = true;
          }
        }
        if (!copied)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(playOrder);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Off shows the repeat icon in the icon color, one-track shows the repeat-one icon in accent,
   * and all-tracks shows the repeat icon. The accent filter applied after the switch sets the
   * final tint for both active modes.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.iconColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.colorFromAttr(this, R.attr.colorPrimary));
          color = this.accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service and the playlist, updates the indicator and persists it
   * under REPEAT_MODE. The repeat button cycles Off, One track, All tracks, Off.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument. Back or
   * an outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while the service plays this
   * activity's playlist, so playback of another playlist shows play here. The buttons are found
   * lazily and kept.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is unbound or the filename is null or empty; otherwise it checks
   * the path the cache service gives for that name.
   */
  private boolean isCachedFilePresent(String filename)
  {
    return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
  }

  /**
   * True for a non-null url that differs from lastFailedUrl; a null url gives false.
   */
  private boolean hasChangedUrl(String url)
  {
    return url != null && !url.equals(this.lastFailedUrl);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * Saves the request, then makes sure storage write permission is held. Without it, the method
   * shows a rationale dialog whose OK starts the system request, or requests directly; either way
   * onRequestPermissionsResult finishes the job. With the permission already held, the ringtone is
   * set now and the pending request is cleared.
   */
  private void requestWriteStorageThenSetRingtone(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    // The request code equals the request type, so onRequestPermissionsResult can tell the three
    // kinds apart.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any answer other than positive drops the pending request.
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The pending type stored above still holds the request type, so it serves as the
                // request code.
                ActivityCompat.requestPermissions(Audio519134.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                return;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Type 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound. Any other
    // value sets nothing.
    switch (requestType)
    {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Hands a new playlist to the service while keeping its current track. If the activity's
   * playlist does not match the service's field by field, and the service's playlist is not
   * isSameAs the new one, the method returns and the service keeps its own. Otherwise the
   * service's current track is located in the new list, and its playback state is copied before
   * the hand-over.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.reset();
        Playlist current = this.playlist;
        boolean same = true;
        if (current != servicePlaylist)
        {
          if (current instanceof Playlist)
          {
            Playlist other = (Playlist) current;
            // Ten fields are compared one by one through Equality.equal: title, id, description,
            // folder, play order, source type, repeat mode, sort order, tracks and shuffled
            // tracks.
            if (!Equality.equal(servicePlaylist.title, other.title) || !Equality.equal(servicePlaylist.id, other.id)
                || !Equality.equal(servicePlaylist.description, other.description) || !Equality.equal(servicePlaylist.folder, other.folder)
                || !Equality.equal(servicePlaylist.playOrder, other.playOrder) || !Equality.equal(servicePlaylist.sourceType, other.sourceType)
                || !Equality.equal(servicePlaylist.repeatMode, other.repeatMode) || !Equality.equal(servicePlaylist.sortOrder, other.sortOrder)
                || !Equality.equal(servicePlaylist.tracks, other.tracks) || !Equality.equal(servicePlaylist.shuffledTracks, other.shuffledTracks))
            {
              same = false;
            }
          }
          else
          {
            same = false;
          }
        }
        if (!same)
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // find the service's current track in the new playlist, first by item, then by url
          int index = servicePlaylist.currentIndex();
          findIndex:
          {
            // The service's own index is kept when it points at the item the service reports as
            // current. Otherwise the new list is searched first for an equal item, then for a url
            // match ignoring case. Example: current url a.mp3, tracks [x.mp3, A.MP3] with no equal
            // item; the url search stops at index 1.
            if (index == -1 || !AudioItem.sameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
            {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null)
              {
                findItem:
                {
                  if (newPlaylist.tracks != null && currentItem != null)
                  {
                    int size = newPlaylist.tracks.size();
                    for (index = 0; index < size; index++)
                    {
                      if (currentItem.equals(newPlaylist.tracks.get(index)))
                      {
                        // This labeled break leaves index at the matching position and skips the
                        // url search.
                        break findItem;
                      }
                    }
                  }
                  index = -1;
                }
                if (index == -1)
                {
                  String url = currentItem.url;
                  if (newPlaylist.tracks != null && url != null)
                  {
                    int size = newPlaylist.tracks.size();
                    for (index = 0; index < size; index++)
                    {
                      if (url.equalsIgnoreCase(newPlaylist.tracks.get(index).url))
                      {
                        break findIndex;
                      }
                    }
                    index = -1;
                  }
                  else
                  {
                    index = -1;
                  }
                }
              }
              else
              {
                index = -1;
              }
            }
          }
          // When nothing matched, index is -1 and the new playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Empty or null messages are ignored. The toast is created once with empty text and then reused.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A color of -1 means derive the accent from the primary text color of the toolbar theme. If no
   * theme resolves, the previous accent stays. The icon color starts as the accent and is replaced
   * by the theme's secondary text color when a theme resolves. Playback buttons, title and times
   * take the accent; the shuffle and repeat indicators take the icon color.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    this.iconColor = this.accentColor;
    int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(this.accentColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
    {
      timeCurrentView.setTextColor(this.accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
    {
      timeTotalView.setTextColor(this.accentColor);
    }
  }

  /**
   * Explains the need, then opens the system screen that grants this package permission to modify
   * system settings, with request code 50. onActivityResult resumes the pending request from
   * there. Declining or cancelling clears it.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.Cydarex.Parton.Songs"));
            startActivityForResult(intent, 50);
            return;
          }
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
    {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null)
    {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist cursor, then reads the item from the adapter's playlist. When the adapter
   * has no item at that index, nothing is sent. Otherwise the service gets the playlist and a play
   * intent with the index. If not yet bound, that same intent is used to bind, and
   * onServiceConnected refreshes the controls instead of the last line.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(this.playlist);
      audioService.trackIndex = 0;
      audioService.setPlayOnLoad(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.Cydarex.Parton.Songs.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view forces the next title update to look the view up again.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * Checks the selected track, then starts SetRingtoneService with the item, the playlist folder
   * and the ringtone type. The result comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(int index, int type)
  {
    // Ringtone files need mounted external storage. Each failure path below shows its own long
    // toast and returns.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
        {
          item = this.playlist.itemAt(index);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          // A live stream has no file to copy, so it is refused with a message naming the sound
          // type.
          if (item.mediaType.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // The phone ringtone is refused on devices without telephony.
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.Cydarex.Parton.Songs.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.Cydarex.Parton.Songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Throws for any type other than the three RingtoneManager types; the callers here pass only
   * those three.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the view cannot be found, so saved state and later comparisons
   * see the latest title.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null)
    {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.titleView != null)
    {
      this.titleView.setText(text);
    }
  }

  /**
   * Lowercasing gives "audio_event".
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds a fresh playlist description (key, automatic refresh, the stored modes, this class
   * name) and publishes it through the manager's static setCurrentPlaylist before starting EXPAND.
   * The manager is told to save after expanding; its PLAYLIST_EXPANDED or error broadcast stops
   * the animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519134_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio519134/playlist_958450_413647_519134";
    builder.refresh = Playlist.Refresh.AUTOMATIC;
    builder.playOrder = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClass = getClass().getName();
    Audio519134_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519134_track_files);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519134_track_titles);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519134_track_descriptions);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519134_track_types);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", "Audio519134_playlist.json");
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or gives it the current playlist, and restores the saved
   * scroll row. Once both the playlist and the service exist, a pending auto-play runs only when
   * the service is preparing, or is paused on a different playlist. Example: service paused on
   * this same playlist, so nothing plays, and the request is still cleared.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
    {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (this.playlist != null && audioService != null)
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean same = this.playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isPreparing() || audioService.isPaused() && !same)
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
        {
          // With no auto-play request at all, autoPlayPending is left untouched.
          return;
        }
        boolean same = this.playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isPreparing() || audioService.isPaused() && !same)
        {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Preferences shared by name, holding the shuffle and repeat modes. The list scroll row goes to
   * the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.Cydarex.Parton.Songs.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, defaulting to Off. The playlist and service fallbacks are
   * reached only when no preferences object is returned. valueOf throws for a stored name that is
   * not a constant of the enum.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else
    {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (this.playlist != null)
      {
        return this.playlist.repeatMode;
      }
      if (audioService != null)
      {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Zeroes the seek bar and time text without changing the total time or the title.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
    {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null)
    {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Same lookup as getRepeatMode, for the play order, defaulting to sequential.
   */
  private Playlist.PlayOrder getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.PlayOrder playOrder;
    if (prefs != null)
    {
      playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
    }
    else
    {
      playOrder = null;
    }
    if (playOrder == null)
    {
      if (this.playlist != null)
      {
        return this.playlist.playOrder;
      }
      if (audioService != null)
      {
        return audioService.getPlayOrder();
      }
      playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the player state and
   * current track when a playlist exists. It runs in onPause and before a refresh.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The scheduled flag keeps a second call from posting the runnable twice. The first toggle
   * happens after the task's delay.
   */
  private void startTimeBlink()
  {
    if (this.blinkTask != null)
    {
      BlinkTask task = this.blinkTask;
      if (!task.scheduled)
      {
        task.handler.postDelayed(task.runnable, task.delayMillis);
        task.scheduled = true;
      }
    }
  }

  /**
   * True only when the service is set and holds a playlist that isSameAs the activity's; most
   * playback controls and broadcasts depend on this.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below API 23 no runtime grant exists for system settings, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager is treated as having a phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh action view as the progress indicator. Before the options menu exists, the
   * request is remembered instead.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.expandActionView();
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any remembered request, so a later menu creation does not restart the animation.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.collapseActionView();
    }
    this.startProgressWhenReady = false;
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Syncs seek bar, times, title and buttons with the service. The seek bar is looked up on every
   * call because onStop clears it. When the service is not playing this activity's playlist,
   * everything resets to the no-track state and the list is redrawn. While it is playing, the
   * progress updater is scheduled.
   */
  private void updateControls()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (audioService.isActive())
        {
          this.seekBar.setMax(audioService.getDuration());
          // The service's title replaces the current one only when no title view is cached, no
          // title is recorded, or the no-track text is showing.
          if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying())
          {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call. Only drags by the user seek, and only
        // while the service plays this playlist; the time text follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      // The recycler view is set in onCreate, so this runs only after onCreate.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE action
   * starts; the manager answers with a PLAYLIST_SAVED or error broadcast.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.action.SAVE", null, this, Audio519134_PlaylistManager.class);
    intent.putExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.FILENAME", "Audio519134_playlist.json");
    Audio519134_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Needs the time view to be known. The view is left visible, so a stop never leaves the time
   * hidden.
   */
  private void stopTimeBlink()
  {
    if (this.blinkTask != null && this.currentTimeView != null)
    {
      BlinkTask task = this.blinkTask;
      task.handler.removeCallbacks(task.runnable);
      task.scheduled = false;
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative indices from the adapter are ignored.
   */
  @Override
  public final void onTrackSelected(int index)
  {
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    getEventKey();
    getString(R.string.Audio519134_activity_title);
  }

  /**
   * A background of -1 leaves the controls bar color unchanged. The foreground goes to
   * applyThemeColors, where -1 means derive colors from the theme.
   */
  @Override
  protected final void onToolbarColorChanged(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.controlsColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(this.controlsColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  /**
   * The group id of each item encodes the action: 6 track info, 1 ringtone, 2 notification sound,
   * 3 alarm sound, 4 share. The item id is the track index, and onContextItemSelected reads it
   * back with getItemId. The ringtone entry needs a phone.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.itemAt(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasPhoneService())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    // Same array that onCreate searches to find activityIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio519134_activity_title);
  }

  @Override
  protected final boolean isAdsEnabled()
  {
    // Computed once and cached in the static state; ads are enabled exactly when AdHelper returns
    // an ad unit.
    AndromoActivity.ActivityState state = Audio519134.activityState;
    if (!state.checked)
    {
      state.adsEnabled = !"none".equals("none") || AdHelper.getAdUnit(this) != null;
      state.checked = true;
    }
    return state.adsEnabled;
  }

  @Override
  protected final void applyLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds()
  {
    super.loadAds();
    AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes back from the system write-settings screen. If the grant is now held
    // and a request is pending, the flow continues with the storage-permission step; otherwise the
    // pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1)
        {
          requestWriteStorageThenSetRingtone(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play gives the service the playlist and plays its current index, or 0 without a playlist.
   * Pause and stop forward actions to the service. Previous and next go through the service only
   * while it plays this playlist; otherwise they just move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(this.playlist);
        audioService.trackIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Cydarex.Parton.Songs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
        intent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventKey();
        getString(R.string.Audio519134_activity_title);
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.Trigger.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles against the stored preference rather than the playlist's field.
      if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap moves to the next mode: Off to one track, one track to all tracks, all tracks to
      // Off.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Group 6 opens progress dialog 3 for track info. Groups 1 to 3 go to write settings first when
   * needed, then to storage permission. Group 4 shares the track. Groups 11 to 19 handle
   * downloads, playback and cached files. An item id of -1 goes to super, and so does an unknown
   * group in the inner switch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean reset = false;
        outer:
        switch (groupId)
        {
          case 1:
            if (this.ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                requestWriteStorageThenSetRingtone(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            // A disabled feature breaks out of the labeled switch and still returns true, so the
            // item counts as consumed.
            break;
          case 2:
            if (this.notificationEnabled)
            {
              if (canWriteSettings())
              {
                requestWriteStorageThenSetRingtone(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmEnabled)
            {
              if (canWriteSettings())
              {
                requestWriteStorageThenSetRingtone(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareEnabled)
            {
              if (this.playlist != null)
              {
                AudioItem track = this.playlist.itemAt(itemId);
                if (track != null)
                {
                  // The fallback to the activity title applies only when the formatted text is
                  // empty.
                  String text = formatNowPlaying(track);
                  String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null)
              {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
          {
            switch (groupId)
            {
              case 11:
                if (this.playlist != null)
                {
                  AudioItem track = this.playlist.itemAt(itemId);
                  if (track != null && track.isCacheable() && !track.mediaType.isLive())
                  {
                    // download the track and start playing it once it is cached
                    int requestCode = IdGenerator.next();
                    Playlist current = this.playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.Cydarex.Parton.Songs.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.Cydarex.Parton.Songs.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYER_TYPE", 0);
                    if (current != null)
                    {
                      playIntent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_ID", current.id);
                    }
                    playIntent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_MANAGER_PREFIX", Audio519134_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty())
                    {
                      playIntent.putExtra("com.Cydarex.Parton.Songs.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio519134_PlaylistManager.createLoadIntent(this, "Audio519134_playlist.json");
                    playIntent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                      // With the cache service bound, the download is requested directly;
                      // otherwise the DOWNLOAD action is started with the same url and autoplay
                      // intent.
                      if (this.cacheService != null)
                      {
                        this.cacheService.download(track.url, false, true, autoplayIntent);
                        // Plain breaks leave the inner switch and return true after it.
                        break;
                      }
                      Intent downloadIntent = new Intent("com.Cydarex.Parton.Songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", track.url);
                      downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break outer;
              case 12:
                if (this.playlist != null)
                {
                  AudioItem track = this.playlist.itemAt(itemId);
                  if (track != null && track.isCacheable() && !track.mediaType.isLive())
                  {
                    // Downloads only tracks not already cached, without starting playback.
                    if (this.cacheService != null)
                    {
                      this.cacheService.downloadIfMissing(track.url);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.Cydarex.Parton.Songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", track.url);
                    downloadIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break outer;
              case 13:
                if (this.playlist != null && this.cacheService != null)
                {
                  AudioItem track = this.playlist.itemAt(itemId);
                  if (track != null)
                  {
                    AudioCacheService service = this.cacheService;
                    String url = track.url;
                    if (service.cache != null && url != null && url.length() > 0)
                    {
                      CacheItem.Status state = service.cache.getState(url);
                      // Only queued or downloading items can be cancelled; the cancel intent
                      // carries the url, the current time and the active cache filename.
                      if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
                      {
                        Intent cancelIntent = new Intent("com.Cydarex.Parton.Songs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", url);
                        cancelIntent.putExtra("com.Cydarex.Parton.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.Cydarex.Parton.Songs.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                        service.startService(cancelIntent);
                        return true;
                      }
                    }
                  }
                }
                break outer;
              case 14:
              // Both groups play the chosen track.
              case 15:
                playTrack(itemId);
                break;
              case 16:
                // Pause and stop act only when the chosen track is the current one in the
                // service's copy of this playlist; otherwise they fall through and return true.
                if (audioService != null && this.playlist != null
                    && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
                {
                  audioService.trackIndex = 0;
                  audioService.setPlayOnLoad(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              case 17:
                if (audioService != null && this.playlist != null
                    && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
                {
                  audioService.trackIndex = 0;
                  audioService.setPlayOnLoad(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              case 18:
                // For the current track, playback seeks to 0 and the stored progress is reset. For
                // any other track, only the stored progress is reset, and only when the cache
                // service is bound. The list is redrawn after a reset.
                if (audioService != null && this.playlist != null)
                {
                  if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
                  {
                    audioService.trackIndex = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo(0);
                    if (this.cacheService != null)
                    {
                      this.cacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
                    }
                    reset = true;
                  }
                  else if (this.cacheService != null)
                  {
                    this.cacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
                    reset = true;
                  }
                  if (reset)
                  {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break outer;
              case 19:
                if (this.playlist != null)
                {
                  AudioItem track = this.playlist.itemAt(itemId);
                  if (track != null)
                  {
                    // Deletes the cached file directly when bound, otherwise through the DELETE
                    // action.
                    if (this.cacheService != null)
                    {
                      this.cacheService.delete(track.url);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.Cydarex.Parton.Songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.Cydarex.Parton.Songs.extra.FROM_URI", track.url);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break outer;
              default:
                return super.onContextItemSelected(menuItem);
            }
            getEventKey();
            getString(R.string.Audio519134_activity_title);
            return true;
          }
        }
      }
      else if (this.playlist != null)
      {
        AudioItem track = this.playlist.itemAt(itemId);
        if (track != null)
        {
          // The dialog's prepare step starts the actual fetch for pendingItem.
          track.mediaType.isLive();
          this.pendingItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up toolbar, controls and list. It restores dialog and title state, takes any auto-play
   * request from the intent, and gets a playlist. A saved playlist is loaded through the manager,
   * or one is built from resource arrays and saved; a manager that is already busy is left to
   * finish. Themed colors come last, once the views exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.show();
      actionBar.setTitle(R.string.Audio519134_activity_title);
    }
    // The controls layout is inflated into the stub. If inflation yields nothing the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id the inflated layout root already has instead of giving it a new one.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    // The list must be set up here, before refreshPlaylistView or updateControls use it.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.activityIndex == -1)
    {
      String[] classes = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String prefix = getPackageName() + ".";
      int length = classes.length;
      int index = -1;
      // Class names in the array are stored without the package, so each entry gets the package
      // name and a dot prefixed. The first entry equal to this class's full name gives the index.
      for (int i = 0; i < length; i++)
      {
        if (className.equals(prefix + classes[i]))
        {
          index = i;
          break;
        }
      }
      this.activityIndex = index;
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch in progress when the activity was destroyed counts as restoring track info, which
      // forces an age limit of 0 on the reload.
      if (this.pendingItem != null)
      {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no auto-play track requested. The extra is used once, so a recreation does not
      // play it again.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.removeExtra("AutoPlayTrack");
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // While the manager is still loading or expanding, no new request is sent; its broadcasts
    // arrive once receivers are registered in onStart.
    if (!Audio519134_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.hasSaved(this);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The saved playlist is reused if younger than a day, while restoring track info forces a
        // max age of 0.
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio519134/playlist_958450_413647_519134";
        builder.source = Playlist.Builder.Source.RESOURCE;
        Resources resources = getResources();
        builder.addTracks(resources.getStringArray(R.array.Audio519134_track_files),
            resources.getStringArray(R.array.Audio519134_track_titles),
            resources.getStringArray(R.array.Audio519134_track_descriptions),
            resources.getStringArray(R.array.Audio519134_track_types));
        builder.refresh = Playlist.Refresh.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        this.playlist = builder.build();
        refreshPlaylistView();
        // Saved once shown, so a later start loads it and can refresh it.
        savePlaylist();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // Only a fresh start recomputes these flags; after recreation the saved values stay.
        this.needRefreshAction = this.playlistExpandable = Playlist.hasSaved(this);
      }
      if (Audio519134_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    // The volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      this.rotation = display.getRotation();
    }
    // -1 makes applyThemeColors derive colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info dialog with the inflated custom view; OK and cancel both mark it
   * hidden. Dialog 3 is an indeterminate progress dialog whose cancel stops the running loader and
   * discards the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
      {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (currentTask != null)
            {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is kept as an action-bar button or removed. The refresh item stays only while a
   * saved playlist can be refreshed, and a remembered animation request is started once the item
   * is known.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // The share item always stays on the action bar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Cancels a running info loader and drops references to the item and the service before the base
   * teardown.
   */
  @Override
  protected void onDestroy()
  {
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items that handled is false for go on to super. The shuffle items apply their change first and
   * then pass through as well.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
      case R.id.goto_current_track:
        if (this.playlist != null && this.playlist.currentIndex() != -1)
        {
          this.layoutManager.scrollToPosition(this.playlist.currentIndex());
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventKey();
        getString(R.string.Audio519134_activity_title);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // While the service is active, its now-playing text is shared, plus the url for a stream.
        // Otherwise the playlist's current item is formatted. With neither, the activity title is
        // used.
        if (audioService != null && audioService.isActive())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + currentItem.url;
          }
        }
        else if (this.playlist != null && this.playlist.currentIndex() != -1)
        {
          text = formatNowPlaying(this.playlist.currentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    // Stores the list scroll row so refreshPlaylistView can restore it.
    super.onPause();
    savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the stored fields, one section per field. Dialog 3 starts a fetch
   * matching the pending item: Shoutcast data for live items, asset metadata for bundled files,
   * remote metadata otherwise. A fetch that cannot start posts a task instead.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // The dialog is filled from the saved trackInfo fields, so it looks the same after
      // recreation. Each section is shown only when its text is non-empty and hidden
      // otherwise.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll happens after the view has been laid out with the new text.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.mediaType.isLive())
        {
          // When the url equals lastFailedUrl, the dialog opens without server data.
          if (hasChangedUrl(item.url))
          {
            this.pendingItem = item;
            ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
            ShoutcastInfoLoader loader = new ShoutcastInfoLoader(callback);
            this.currentTask = loader;
            loader.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.none());
          return;
        }
        this.pendingItem = item;
        LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
        if (item.isLocalAsset())
        {
          AssetInfoLoader loader = new AssetInfoLoader(callback);
          this.currentTask = loader;
          try
          {
            String url = item.url;
            // Asset paths are relative to the playlist's folder when one is set; a playlist still
            // loading after a rotation has none yet.
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            // openFd can throw an IOException, for example for a missing asset; the handler below
            // clears the fetch and posts a dialog for the item.
            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.handler != null)
            {
              this.handler.post(new ShowTrackDialogTask(this, item));
            }
            return;
          }
        }
        TrackInfoLoader loader = new TrackInfoLoader(callback);
        this.currentTask = loader;
        loader.execute(new String[] { item.url });
        return;
      }
      // With no pending item, a task is posted that reports the info could not be fetched.
      if (this.handler != null)
      {
        this.handler.post(new UnableToGetTrackInfoTask(this));
      }
    }
  }

  /**
   * Checks the radio items that match the stored modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 set the pending track's sound only when the first result is a grant. Whatever the
   * result, the pending request is cleared afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, as in
        // requestWriteStorageThenSetRingtone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Resumes ads and refreshes an expandable playlist according to the manager's stored status:
   * EXPANDED re-expands, SAVED reloads with a one-day age limit, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Audio519134_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is recreating the activity; onPause sets it back to false.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll is read from the live view only while the dialog shows; otherwise the key is
   * not written and restore falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services unless a bind is already pending, and registers the four local receivers
   * once each. Registering through LocalBroadcastManager means only broadcasts sent within this
   * process arrive. Every step is undone in onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.get(this);
    if (!this.serviceBound && !this.bindRequested)
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.Cydarex.Parton.Songs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.Cydarex.Parton.Songs.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      bindService(new Intent("com.Cydarex.Parton.Songs.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Cydarex.Parton.Songs.broadcast.STATE_CHANGED");
      filter.addAction("com.Cydarex.Parton.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.Cydarex.Parton.Songs.broadcast.POSITION_CHANGED");
      filter.addAction("com.Cydarex.Parton.Songs.broadcast.TRACK_CHANGED");
      filter.addAction("com.Cydarex.Parton.Songs.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Cydarex.Parton.Songs.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateControls();
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
   * sync. It unbinds, unregisters and nulls the receivers so onStart starts clean. The cached seek
   * bar and title view are dropped so they are looked up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audio519134_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (this.syncTask != null)
    {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // A bind still connecting or disconnected is released too; unbinding resets both flags so
    // onStart binds again.
    if (this.serviceBound || this.bindRequested)
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * A successful ringtone change shows nothing; an error shows the service's message as a toast.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.Cydarex.Parton.Songs.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        if ("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR".equals(action))
        {
          showToast(intent.getStringExtra("com.Cydarex.Parton.Songs.SetRingtoneService.ERROR_MESSAGE"));
        }
      }
    }
  }

  /**
   * Applies playlist-manager results. The hand-over decision is made before the playlist is
   * replaced: the service must exist, and hold no playlist or one isSameAs the old one. Loaded and
   * expanded playlists take the stored modes, overriding the file's, and are synced into the
   * service and shown. A failed load starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getShuffleMode();
        Playlist loadedPlaylist = Audio519134_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // Only a loaded playlist is saved again; an expansion was already saved by the manager.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          updateControls();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getShuffleMode();
        Playlist expandedPlaylist = Audio519134_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Saved needs no action. An error stops the animation only for an expansion failure; valueOf
      // throws for a status name that is not a PlaylistStatus constant.
      if (!"com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.Cydarex.Parton.Songs.Audio519134.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.Cydarex.Parton.Songs.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Shows the cache service's error broadcasts as toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A failed download carries its message under FILE, other errors under ERROR_MESSAGE; an
      // error with neither shows nothing.
      String message = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.ERROR_MESSAGE");
      showToast(message != null ? message : intent.getStringExtra("com.Cydarex.Parton.Songs.extra.FILE"));
    }
  }

  /**
   * Updates the controls from playback broadcasts, but only while the service plays this
   * activity's playlist. Every state change also redraws the list so row states follow.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }
      if ("com.Cydarex.Parton.Songs.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.STATE");
        intent.getIntExtra("com.Cydarex.Parton.Songs.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing shows the new title and pause, and zeroes the progress. Stopped zeroes
          // progress and blanks a real title. Playing runs a full update. Paused shows play and
          // starts the time blink.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position updates change the seek bar only when it is known; the time text is set together
      // with it.
      if ("com.Cydarex.Parton.Songs.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.Cydarex.Parton.Songs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
        return;
      }
      if ("com.Cydarex.Parton.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the service is stopped and a real title shows, the
        // incoming text is blanked.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Track changes need no action here; errors replace the title with the message when one is
      // given.
      if (!"com.Cydarex.Parton.Songs.broadcast.TRACK_CHANGED".equals(action)
          && "com.Cydarex.Parton.Songs.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.Cydarex.Parton.Songs.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs on a background thread and reconciles each track's cache record with the files on storage
   * and with what the service is playing. It returns whether any record changed, so onPostExecute
   * redraws only when needed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio519134 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null)
      {
        String storageState = Environment.getExternalStorageState();
        // Read-only storage still counts, since only the existence of the file is checked.
        boolean storageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
        boolean cachingEnabled = CacheSettings.isEnabled();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playingThisPlaylist)
          {
            currentItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // Playback of another playlist means no status is set for a current track, because
            // playingThisPlaylist is false.
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early once onStop cancels the task.
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem track = activity.playlist.itemAt(index);
            if (track != null)
            {
              String url = track.url;
              boolean isCurrent;
              if (currentItem != null && track.url != null && currentItem.url != null)
              {
                // Urls are normalized, then compared ignoring case.
                isCurrent = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
              }
              else
              {
                isCurrent = false;
              }
              if (activity.cacheService.isFileReady(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  // A record marked downloaded whose file is gone, or whose storage is
                  // unavailable, loses its flag.
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filename)))
                  {
                    activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename))
                  {
                    activity.cacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status state = cacheItem.state;
                // With caching enabled, queued tracks are re-requested. Playing or streaming marks
                // on tracks that are not current become STOPPED.
                if (cachingEnabled && state == CacheItem.Status.QUEUED)
                {
                  if (track.isCacheable() && !track.mediaType.isLive())
                  {
                    activity.cacheService.downloadIfMissing(track.url);
                  }
                }
                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                    && (!playingThisPlaylist || !isCurrent))
                {
                  activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused;
              // in any other state its record stays as it is.
              if (playingThisPlaylist && isCurrent)
              {
                CacheItem.Status newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newState = CacheItem.Status.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.Status.PAUSED;
                }
                activity.cacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem track = activity.playlist.itemAt(index);
            if (track != null)
            {
              String url = track.url;
              if (activity.cacheService.isFileReady(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename))
                  {
                    continue;
                  }
                  activity.cacheService.setItemFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename))
                  {
                    activity.cacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Nothing is redrawn after a cancellation or when no record changed.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

package com.Cydarex.Parton.Songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order (in order or shuffled) and a repeat mode.
 */
public class Playlist
{
  /** The file the screen saves its playlist to and loads it from. */
  static final String SAVED_FILENAME = "Audio519134_playlist.json";

  public enum PlayOrder
  {
    SEQUENTIAL, SHUFFLE
  }

  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum Refresh
  {
    AUTOMATIC
  }

  /** What moves the playlist on: the user, or the end of the current track. */
  public enum Trigger
  {
    MANUAL, COMPLETED
  }

  /**
   * Shared by all playlists; reset() replaces it for every later shuffle.
   */
  private static Random random = new Random();

  String id;
  String title;
  String author;
  String description;
  String imageUrl;
  String genre;
  String folder;
  String sortOrder;
  PlayOrder playOrder = PlayOrder.SEQUENTIAL;
  Builder.Source sourceType = Builder.Source.RESOURCE;
  RepeatMode repeatMode = RepeatMode.OFF;
  ArrayList<AudioItem> tracks = new ArrayList<>();
  /** The track indexes in shuffled order. */
  ArrayList<Integer> shuffledTracks;
  AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  /**
   * -1 means there is no current track. setCurrentIndex only ever stores a valid index.
   */
  private int currentIndex = -1;

  private Playlist()
  {
  }

  /** The playlist that storage has loaded. */
  Playlist(Storage storage, Context context)
  {
    // The loaded lists are shared with saved, not copied.
    Playlist saved = storage.playlist;
    this.id = saved.id;
    this.title = saved.title;
    this.author = saved.author;
    this.description = saved.description;
    this.imageUrl = saved.imageUrl;
    this.genre = saved.genre;
    this.folder = saved.folder;
    this.sortOrder = saved.sortOrder;
    this.playOrder = saved.playOrder;
    this.sourceType = saved.sourceType;
    this.repeatMode = saved.repeatMode;
    this.tracks = saved.tracks;
    this.shuffledTracks = saved.shuffledTracks;
    this.currentIndex = saved.currentIndex;
  }

  /** Starts a new random sequence for shuffling. */
  static void reset()
  {
    random = new Random();
  }

  /** Whether the screen's playlist has been saved to the app's files. */
  static boolean hasSaved(Context context)
  {
    return context.getFileStreamPath(SAVED_FILENAME).exists();
  }

  int size()
  {
    return tracks.size();
  }

  boolean isValidIndex(int index)
  {
    return index >= 0 && index < tracks.size();
  }

  AudioItem itemAt(int index)
  {
    return isValidIndex(index) ? tracks.get(index) : null;
  }

  String urlAt(int index)
  {
    AudioItem item = itemAt(index);
    return item != null ? item.url : null;
  }

  int currentIndex()
  {
    return currentIndex;
  }

  AudioItem currentItem()
  {
    return itemAt(currentIndex);
  }

  void setCurrentIndex(int index)
  {
    if (isValidIndex(index))
    {
      currentIndex = index;
    }
  }

  boolean isCurrentTrack(int index)
  {
    // An invalid index never counts as current, even when currentIndex is also -1.
    return isValidIndex(index) && index == currentIndex;
  }

  /** Two playlists are the same list when they have the same id. */
  boolean isSameAs(Playlist other)
  {
    // Two null ids count as the same list.
    return other != null && Equality.equal(id, other.id);
  }

  /** Makes a new shuffled order of all tracks. */
  void shuffle()
  {
    shuffledTracks = new ArrayList<>();
    for (int i = 0; i < tracks.size(); i++)
    {
      shuffledTracks.add(i);
    }
    Collections.shuffle(shuffledTracks, random);
  }

  /**
   * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
   * last track only ALL_TRACKS wraps to the first. Returns false when there is no next track.
   */
  boolean advance(Trigger trigger)
  {
    // Only the end of a track repeats it; a MANUAL skip moves on even in ONE_TRACK.
    if (trigger == Trigger.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
    {
      return true;
    }
    // With no current track, -1 + 1 gives position 0, the first track in play order.
    int position = toPosition(currentIndex) + 1;
    if (position >= tracks.size())
    {
      // When there is no wrap, currentIndex is left as it was.
      if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty())
      {
        return false;
      }
      position = 0;
    }
    currentIndex = toTrack(position);
    return true;
  }

  /** Moves to the track before in play order; before the first only ALL_TRACKS wraps to the last. */
  boolean previous()
  {
    // From the first track or from no track the position is negative; with ALL_TRACKS and 5 tracks
    // it becomes 4.
    int position = toPosition(currentIndex) - 1;
    if (position < 0)
    {
      if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty())
      {
        return false;
      }
      position = tracks.size() - 1;
    }
    currentIndex = toTrack(position);
    return true;
  }

  private boolean isShuffled()
  {
    // An order whose size differs from the track count, as after the tracks change, is ignored.
    return playOrder == PlayOrder.SHUFFLE && shuffledTracks != null && shuffledTracks.size() == tracks.size();
  }

  /**
   * The place of a track in play order; -1 stays -1. A playlist in SHUFFLE order without an order
   * of its own gets one first.
   */
  private int toPosition(int index)
  {
    // This also rebuilds an order that no longer matches the track count, so reading a position
    // can change shuffledTracks.
    if (playOrder == PlayOrder.SHUFFLE && !isShuffled())
    {
      shuffle();
    }
    // indexOf gives -1 for an index missing from the order, so advance then starts from position
    // 0.
    return isShuffled() && index >= 0 ? shuffledTracks.indexOf(index) : index;
  }

  private int toTrack(int position)
  {
    // Callers wrap position into 0..size-1 before calling.
    return isShuffled() ? shuffledTracks.get(position) : position;
  }

  /** Builds the screen's playlist from the four track arrays. */
  public static class Builder
  {
    public enum Source
    {
      RESOURCE
    }

    private final Context context;
    String key;
    String title;
    String author;
    String description;
    String imageUrl;
    String genre;
    Refresh refresh;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String activityClass;
    Source source = Source.RESOURCE;
    private final ArrayList<AudioItem> tracks = new ArrayList<>();

    Builder(Context context)
    {
      this.context = context;
    }

    boolean isCancelled()
    {
      return false;
    }

    /** Adds a track for each file, with the title, description and type at the same place. */
    Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // titles, descriptions and types must be at least as long as files, and each type must be a
      // MediaType name. A cancel stops the loop but keeps the tracks already added.
      for (int i = 0; i < files.length && !isCancelled(); i++)
      {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.valueOf(types[i])));
      }
      return this;
    }

    Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = key;
      playlist.title = title;
      // A title set on the builder wins; the screen's title is looked up only when none was given.
      if (title == null && context != null && activityClass != null)
      {
        // The playlist is named after the screen that shows it.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Only the simple class name is looked up, e.g. "a.b.Foo" becomes "Foo". A name not in the
        // array gives index -1.
        playlist.title = ActivityTitles.get(context, Arrays.asList(classes).indexOf(activityClass.substring(activityClass.lastIndexOf('.') + 1)));
      }
      playlist.author = author;
      playlist.description = description;
      playlist.imageUrl = imageUrl;
      playlist.genre = genre;
      playlist.playOrder = playOrder;
      playlist.repeatMode = repeatMode;
      playlist.sourceType = source;
      // A copy, so tracks added to the builder later leave this playlist unchanged.
      playlist.tracks = new ArrayList<>(tracks);
      if (playOrder == PlayOrder.SHUFFLE)
      {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  /** Rebuilds a playlist from the track arrays off the main thread; it can be cancelled. */
  public static class Expander
    extends Builder
  {
    enum State
    {
      PENDING, RUNNING, FINISHED, CANCELLED
    }

    /**
     * Volatile, because cancel() and the expanding thread both read and write it.
     */
    volatile State state = State.PENDING;

    Expander(String id, String title)
    {
      // With no context, build() never looks up the screen's title.
      super(null);
      this.key = id;
      this.title = title;
    }

    @Override
    boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    void cancel()
    {
      state = State.CANCELLED;
    }

    @Override
    Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      state = State.RUNNING;
      super.addTracks(files, titles, descriptions, types);
      return this;
    }

    /** The expanded playlist, or null once cancelled. */
    @Override
    Playlist build()
    {
      // A cancel during addTracks leaves a partial list, which is dropped here.
      if (isCancelled())
      {
        return null;
      }
      state = State.FINISHED;
      return super.build();
    }
  }

  /** Writes a playlist to a file and reads it back, with the time it was saved. */
  public static class Storage
  {
    enum State
    {
      PENDING, RUNNING, FINISHED, FAILED, CANCELLED
    }

    volatile State state = State.PENDING;
    long savedAtMillis;
    Playlist playlist;

    Storage()
    {
    }

    Storage(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    void write(DataOutputStream out) throws IOException
    {
      savedAtMillis = System.currentTimeMillis();
      out.writeLong(savedAtMillis);
      // This order is the file format: load reads the same fields in the same order, and changing
      // one side breaks files saved earlier.
      for (String text : new String[] { playlist.id, playlist.title, playlist.author, playlist.description, playlist.imageUrl,
          playlist.genre, playlist.folder, playlist.sortOrder, playlist.playOrder.name(), playlist.sourceType.name(), playlist.repeatMode.name() })
      {
        writeText(out, text);
      }
      out.writeInt(playlist.currentIndex);
      out.writeInt(playlist.tracks.size());
      for (AudioItem item : playlist.tracks)
      {
        for (String text : new String[] { item.url, item.title, item.description, item.album, item.artist, item.year, item.mediaType.name() })
        {
          writeText(out, text);
        }
      }
      // -1 marks no shuffled order, kept apart from an empty one (0).
      out.writeInt(playlist.shuffledTracks != null ? playlist.shuffledTracks.size() : -1);
      if (playlist.shuffledTracks != null)
      {
        for (int index : playlist.shuffledTracks)
        {
          out.writeInt(index);
        }
      }
    }

    /**
     * Reads the playlist saved in the app's file filename. A missing file throws
     * FileNotFoundException; one that can't be read leaves the state FAILED.
     */
    void load(Context context, String filename) throws IOException
    {
      state = State.RUNNING;
      // Opened outside the try, so a missing file throws to the caller instead of being caught.
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
      try
      {
        savedAtMillis = in.readLong();
        Playlist loaded = new Playlist();
        loaded.id = readText(in);
        loaded.title = readText(in);
        loaded.author = readText(in);
        loaded.description = readText(in);
        loaded.imageUrl = readText(in);
        loaded.genre = readText(in);
        loaded.folder = readText(in);
        loaded.sortOrder = readText(in);
        loaded.playOrder = PlayOrder.valueOf(readText(in));
        loaded.sourceType = Builder.Source.valueOf(readText(in));
        loaded.repeatMode = RepeatMode.valueOf(readText(in));
        loaded.currentIndex = in.readInt();
        for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
        {
          // Java evaluates the arguments left to right, so url, title and description are read in
          // the order they were written.
          AudioItem item = new AudioItem(readText(in), readText(in), readText(in), null);
          item.album = readText(in);
          item.artist = readText(in);
          item.year = readText(in);
          // The type comes after year, as it was written; the null passed above is replaced here.
          item.mediaType = AudioItem.MediaType.valueOf(readText(in));
          loaded.tracks.add(item);
        }
        int shuffled = in.readInt();
        if (shuffled >= 0)
        {
          loaded.shuffledTracks = new ArrayList<>();
          for (int i = 0; i < shuffled; i++)
          {
            loaded.shuffledTracks.add(in.readInt());
          }
        }
        // A cancelled load keeps the previous playlist and state.
        if (!isCancelled())
        {
          playlist = loaded;
          state = State.FINISHED;
        }
      }
      catch (IOException | RuntimeException e)
      {
        // A truncated file or an unknown enum name sets FAILED; a load that was cancelled stays
        // CANCELLED.
        if (!isCancelled())
        {
          state = State.FAILED;
        }
      }
      finally
      {
        in.close();
      }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException
    {
      // The flag before each string keeps null apart from "". writeUTF throws for text over 65535
      // encoded bytes.
      out.writeBoolean(text != null);
      if (text != null)
      {
        out.writeUTF(text);
      }
    }

    private static String readText(DataInputStream in) throws IOException
    {
      return in.readBoolean() ? in.readUTF() : null;
    }
  }
}

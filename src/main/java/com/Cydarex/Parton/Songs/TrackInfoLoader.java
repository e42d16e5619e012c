package com.Cydarex.Parton.Songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its url and hands them on, or null when it has none or they
 * can't be read. A cancelled lookup hands on nothing.
 */
final class TrackInfoLoader
  extends AsyncTask<String, Void, TrackTags>
  implements PendingTask
{
  private final TrackTagsListener listener;

  TrackInfoLoader(TrackTagsListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(String... urls)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // Given an empty header map, the url is read as a remote source with no extra request
      // headers.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      // Runs after both success and failure, so the retriever is never left unreleased.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags)
  {
    // The listener gets null both when the source has no tags and when reading failed.
    this.listener.onTagsLoaded(tags);
  }

  /** The artist, album and year the retriever's source holds; null when it holds none of them. */
  static TrackTags readTags(MediaMetadataRetriever retriever)
  {
    TrackTags tags = new TrackTags();
    tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return tags.artist == null && tags.album == null && tags.year == null ? null : tags;
  }

  static void release(MediaMetadataRetriever retriever)
  {
    try
    {
      retriever.release();
    }
    catch (IOException e)
    {
      // A failed release is only logged, so it cannot replace the lookup's result.
      e.printStackTrace();
    }
  }
}

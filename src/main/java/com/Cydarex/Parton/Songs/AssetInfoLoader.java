package com.Cydarex.Parton.Songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a packaged track's tags from its asset and hands them on, or null when it has none or
 * they can't be read. The asset is closed once read. A cancelled lookup hands on nothing.
 */
final class AssetInfoLoader
  extends AsyncTask<AssetFileDescriptor, Void, TrackTags>
  implements PendingTask
{
  private final TrackTagsListener listener;

  AssetInfoLoader(TrackTagsListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(AssetFileDescriptor... files)
  {
    // Only the first descriptor is read.
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return TrackInfoLoader.readTags(retriever);
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      TrackInfoLoader.release(retriever);
      // The asset is closed whether or not reading worked; a failed close is only logged and
      // leaves the result as it is.
      try
      {
        file.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags)
  {
    this.listener.onTagsLoaded(tags);
  }
}

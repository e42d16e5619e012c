package com.Cydarex.Parton.Songs;

/** Told of a track's tags once they are read; null when it has none. */
interface TrackTagsListener
{
  /**
   * Called on the main thread, from the loader's onPostExecute.
   */
  void onTagsLoaded(TrackTags tags);
}

package com.Cydarex.Parton.Songs;

/**
 * Hands one item's stream statistics to the screen, and remembers the url of a lookup that failed.
 */
final class ShoutcastInfoCallback
  implements TrackInfoTask.Callback
{
  final Audio519134 activity;
  final AudioItem item;

  ShoutcastInfoCallback(Audio519134 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only a bad response or no connection records the URL as failed; other codes are ignored.
    if ((code == TrackInfoTask.BAD_RESPONSE) || (code == TrackInfoTask.NO_CONNECTION)) {
      // The screen keeps only the latest failed url; a later failure replaces it.
      this.activity.lastFailedUrl = url;
    }
  }
}

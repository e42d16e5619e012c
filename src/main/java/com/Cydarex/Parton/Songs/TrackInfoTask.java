package com.Cydarex.Parton.Songs;

/** A lookup of a live stream's statistics, and the codes it reports failures with. */
interface TrackInfoTask
{
  /** The stream's server could not be reached. */
  int NO_CONNECTION = -1;
  /** The server answered with something that is not its status page. */
  int BAD_RESPONSE = -3;

  /**
   * onError, when called, comes just before onInfoLoaded, which then gets ShoutcastInfo.none().
   */
  interface Callback
  {
    void onInfoLoaded(ShoutcastInfo info);

    void onError(String url, int code);
  }
}

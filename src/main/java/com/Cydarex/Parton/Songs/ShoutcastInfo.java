package com.Cydarex.Parton.Songs;

/** A live stream's statistics, as its server's status page gives them. */
final class ShoutcastInfo
{
  /**
   * Its fields are never written here; since every failed lookup shares it, callers must not
   * change it.
   */
  private static final ShoutcastInfo NONE = new ShoutcastInfo();

  int online;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  String songTitle = "";

  /** Shared by all lookups that found no statistics. */
  static ShoutcastInfo none()
  {
    return NONE;
  }

  /** The song the stream plays now. */
  String getDescription()
  {
    return songTitle;
  }
}

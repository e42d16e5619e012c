package com.Cydarex.Parton.Songs;

/** The tags read from a track's audio. */
final class TrackTags
{
  /**
   * Each field is null when the source has no such tag.
   */
  String artist;
  String album;
  String year;
}

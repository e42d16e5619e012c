package com.Cydarex.Parton.Songs;

/** How tracks are played: streamed from where they are. */
public enum PlayerType
{
  /**
   * The only value, and the default when no preference is saved.
   */
  STREAM
}

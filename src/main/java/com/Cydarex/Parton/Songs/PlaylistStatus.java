package com.Cydarex.Parton.Songs;

/** Where the playlist manager is with its last request; kept by name in shared preferences. */
public enum PlaylistStatus
{
  /**
   * Stored by name, so renaming or removing a value makes a stored status unreadable.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}

package com.Cydarex.Parton.Songs;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences
{
  static PlayerType get(Context context)
  {
    // A stored name that is no longer in PlayerType makes valueOf throw.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
  }
}

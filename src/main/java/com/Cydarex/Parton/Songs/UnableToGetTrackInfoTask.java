/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message; it changes no
 * track-info fields.
 */
package com.Cydarex.Parton.Songs;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
  implements Runnable
{
  final Audio519134 activity;

  UnableToGetTrackInfoTask(Audio519134 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package com.Cydarex.Parton.Songs;

import android.os.Handler;

/** Runs an action every delayMillis for as long as it stays scheduled. */
final class BlinkTask
{
  final Handler handler = new Handler();
  final long delayMillis = 500L;
  boolean scheduled;
  final Runnable runnable;

  BlinkTask(final Runnable action)
  {
    this.runnable = new Runnable()
    {
      @Override
      public void run()
      {
        action.run();
        // Checked after the action runs, so clearing scheduled stops the repeat once the current
        // run ends.
        if (scheduled)
        {
          handler.postDelayed(this, delayMillis);
        }
      }
    };
  }
}

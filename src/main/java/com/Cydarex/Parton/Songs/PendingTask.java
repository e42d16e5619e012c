package com.Cydarex.Parton.Songs;

/** A running background lookup that can be cancelled. */
interface PendingTask
{
  /**
   * mayInterruptIfRunning says whether a lookup that is already running may be stopped.
   */
  boolean cancel(boolean mayInterruptIfRunning);
}

package com.Cydarex.Parton.Songs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ints that differ from each other, such as PendingIntent request codes. */
final class IdGenerator
{
  private static final AtomicInteger lastId = new AtomicInteger();

  static int next()
  {
    // The first value is 1, and each call from any thread gets the next value.
    return lastId.incrementAndGet();
  }
}

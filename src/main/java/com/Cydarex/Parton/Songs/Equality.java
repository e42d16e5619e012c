package com.Cydarex.Parton.Songs;

/** Null-safe comparison of two values. */
final class Equality
{
  static boolean equal(Object a, Object b)
  {
    // Two nulls are equal; null never equals a non-null value.
    return a == null ? b == null : a.equals(b);
  }
}

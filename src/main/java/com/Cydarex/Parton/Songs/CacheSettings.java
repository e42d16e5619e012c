package com.Cydarex.Parton.Songs;

import android.os.Environment;

/** Whether tracks can be downloaded to the cache: only while external storage is writable. */
final class CacheSettings
{
  static boolean isEnabled()
  {
    // Storage that is read-only or not present gives false, so downloading stays off.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}

package com.Cydarex.Parton.Songs;

import android.content.Context;
import android.content.res.Resources;

/** The titles of the app's screens, by their place in activity_000_classes. */
final class ActivityTitles
{
  /** The string "<class>_activity_title" of the screen at index, or "" when there is none. */
  static String get(Context context, int index)
  {
    Resources resources = context.getResources();
    String[] classes = resources.getStringArray(R.array.activity_000_classes);
    if (index < 0 || index >= classes.length)
    {
      return "";
    }
    // getIdentifier looks the string up by name at run time and gives 0 when no such resource
    // exists, which is mapped to "" below.
    int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
    return id != 0 ? resources.getString(id) : "";
  }
}

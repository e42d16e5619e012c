/*
 * Static helpers that read values from a context's theme: a colour or a style id resolved from an
 * attribute, a wrapper context that applies another theme, and the primary or secondary text
 * colour, looked up as a styled attribute with a fallback colour.
 */
package com.Cydarex.Parton.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils
{
  static int colorFromAttr(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // Resolving is on, so references are followed and data holds the final colour, not the id of a
    // colour resource.
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  /** The style a theme attribute names, or 0 when the theme has none. */
  static int resolveThemeResId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // Resolving is off, so data keeps the id the attribute refers to instead of following it.
    return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
  }

  static Context createThemedContext(Context context, int themeResId)
  {
    return new ContextThemeWrapper(context, themeResId);
  }

  static int getPrimaryTextColor(Context context)
  {
    return textColor(context, android.R.attr.textColorPrimary, 0xFF000000);
  }

  static int getSecondaryTextColor(Context context, int defaultColor)
  {
    return textColor(context, android.R.attr.textColorSecondary, defaultColor);
  }

  private static int textColor(Context context, int attr, int defaultColor)
  {
    // The default colour is returned when the context's style does not set the attribute.
    TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
    int color = attributes.getColor(0, defaultColor);
    attributes.recycle();
    return color;
  }
}

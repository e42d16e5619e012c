package com.Cydarex.Parton.Songs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays the screen out, loads ads when they are enabled and hands the
 * theme's toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity
  extends AppCompatActivity
{
  /** What a screen works out once per process. */
  public static class ActivityState
  {
    boolean checked;
    boolean adsEnabled;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // applyLayout runs before loadAds, so a screen's loadAds can reach the views of its layout.
    applyLayout();
    setTitle(getActivityTitle());
    if (isAdsEnabled())
    {
      loadAds();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The screen's own onCreate has built its controls by now. -1: no colour of its own for the
    // text, the screen takes the toolbar theme's.
    onToolbarColorChanged(ThemeUtils.colorFromAttr(this, R.attr.colorPrimary), -1);
  }

  public abstract String[] getActivityClasses();

  protected abstract String getActivityTitle();

  protected abstract boolean isAdsEnabled();

  protected abstract void applyLayout();

  /**
   * Called once from onPostCreate with the theme's colorPrimary; a foregroundColor of -1 means the
   * screen has no text colour of its own.
   */
  protected abstract void onToolbarColorChanged(int backgroundColor, int foregroundColor);

  /** The base screen has no ad space of its own; a screen that has one shows its ads. */
  public void loadAds()
  {
  }

  protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu)
  {
    // The base adds no items; menuInflater goes unused here and the result is AppCompatActivity's
    // own.
    return super.onCreateOptionsMenu(menu);
  }
}

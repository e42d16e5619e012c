/*
 * Starts the app the way the launcher would and records what appears on screen. The order matters:
 * the host media is registered first, then the activity is resolved from the manifest and set up,
 * and the host is settled before anything is read. The track rows and each player control are then
 * printed, and the whole window is drawn into a bitmap.
 */
package com.Cydarex.Parton.Songs;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the songs screen from the manifest's launcher intent, as the
 * launcher would, with the device's media; prints what the screen shows and saves a picture of it
 * to target/songs-screen.png. Run by `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  @Test
  public void start() throws Exception
  {
    Host host = new Host();
    // Registered before the activity is built, so the media already exists when setup() first runs
    // the activity.
    host.registerTrackMedia(1000, 180000);
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // If the manifest's launcher activity is not an Audio519134, asSubclass throws
    // ClassCastException. setup() takes the activity through create, start and resume.
    Audio519134 activity = (Audio519134) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Audio519134.class), launch)
        .setup().get();
    host.settle();

    System.out.println("Title: " + activity.getActionBar().getTitle());
    // Child 0 of the recycler holds one view per track row, and each row is read as a TextView.
    ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    for (int i = 0; i < rows.getChildCount(); i++)
    {
      System.out.println("Track " + (i + 1) + ": " + ((TextView) rows.getChildAt(i)).getText());
    }
    for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total, R.id.indicator_shuffle, R.id.prev,
        R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat })
    {
      View view = activity.findViewById(id);
      // Example: a view named pause that is GONE or INVISIBLE and disabled prints "pause (hidden),
      // disabled". Only TextViews add their text in quotes.
      System.out.println(activity.getResources().getResourceEntryName(id) + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
          + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (view.isEnabled() ? ", enabled" : ", disabled"));
    }

    View window = activity.getWindow().getDecorView();
    // createBitmap throws IllegalArgumentException if the decor view has not been laid out and has
    // a width or height of zero.
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    // The path is relative to the working directory, so the target folder must already exist.
    try (OutputStream out = new FileOutputStream("target/songs-screen.png"))
    {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/songs-screen.png");
  }
}

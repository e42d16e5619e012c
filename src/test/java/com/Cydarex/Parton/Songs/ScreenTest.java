/*
 * Checks what a user sees and does on the Audio519134 screen: the opening list and idle controls,
 * tapping a row to play, shuffle and repeat icons and tints, sharing, scrolling to the current
 * track, the state kept across recreation, and how AspectRatioImageView sizes itself. A fresh
 * screen is built and settled before each test. The static helpers adapter, row, text and choose
 * reach into the RecyclerView and the context-menu dialog; they are package-visible, and
 * PlaylistTest uses adapter.
 */
package com.Cydarex.Parton.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
  private Host host;
  private ActivityController<Audio519134> controller;

  /**
   * The adapter is null until the screen sets it, which is why tests that restart the screen wait
   * for it to be non-null.
   */
  static AudioListAdapter adapter(Activity activity)
  {
    return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
  }

  static View row(Activity activity, int position)
  {
    return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
  }

  static String text(Activity activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Long-presses a row and chooses the context menu item with that label, as the user does. */
  static void choose(Host host, Activity activity, int position, String label)
  {
    // The test fails at once if the long press is not handled.
    assertTrue(row(activity, position).performLongClick());
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++)
    {
      // Labels are compared through each adapter item's toString.
      if (label.equals(items.getAdapter().getItem(i).toString()))
      {
        shadowOf(items).performItemClick(i);
        host.settle();
        return;
      }
    }
    // If no entry matches, the test fails and names the missing label.
    throw new AssertionError("no " + label + " in the context menu");
  }

  private static boolean tinted(Activity activity, int id, int color)
  {
    // The tint check is an equality test against a SRC_IN filter of that color, so a filter with
    // another mode counts as untinted.
    return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN).equals(((ImageView) activity.findViewById(id)).getColorFilter());
  }

  private static int icon(Activity activity, int id)
  {
    // Returns the drawable resource id that Robolectric recorded when the icon was created.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Before
  public void open()
  {
    host = new Host();
    // Every test starts with a fresh screen launched as ACTION_MAIN and settled.
    controller = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    host.settle();
  }

  @Test
  public void opensWithEveryTrackInOrderAndIdleControls()
  {
    Audio519134 activity = controller.get();
    assertEquals("Songs", activity.getActionBar().getTitle().toString());
    String[] titles = activity.getResources().getStringArray(R.array.Audio519134_track_titles);
    // There is one row per entry in the titles array, and each row is a TextView showing its title
    // in order.
    assertEquals(titles.length, adapter(activity).getItemCount());
    for (int i = 0; i < titles.length; i++)
    {
      assertEquals(titles[i], ((TextView) row(activity, i)).getText().toString());
    }
    // Nothing is playing yet, so the screen shows no track title, zero times and a disabled seek
    // bar.
    assertEquals("No track", text(activity, R.id.track_title));
    assertEquals("0:00", text(activity, R.id.time_current));
    assertEquals("0:00", text(activity, R.id.time_total));
    assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
  }

  @Test
  public void tappingATrackAsksThePlayerToPlayIt()
  {
    row(controller.get(), 1).performClick();
    Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("com.Cydarex.Parton.Songs.audio.action.PLAY", play.getAction());
    // The default of -1 makes a missing index extra fail the check.
    assertEquals(1, play.getIntExtra("com.Cydarex.Parton.Songs.extra.TRACK_INDEX", -1));
    // Tapping also makes row 1 the list's current track.
    assertEquals(1, adapter(controller.get()).playlist.currentIndex());
  }

  @Test
  public void shuffleAndRepeatSwitchTintAndOutliveARestart()
  {
    Audio519134 activity = controller.get();
    // On is opaque white and off is the controls_icon color.
    int on = 0xFFFFFFFF;
    int off = activity.getColor(R.color.controls_icon);
    assertTrue(tinted(activity, R.id.indicator_shuffle, off));
    activity.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertTrue(tinted(activity, R.id.indicator_shuffle, on));
    assertEquals(Playlist.PlayOrder.SHUFFLE, adapter(activity).playlist.playOrder);

    // Repeat cycles from off to one track to all tracks, and the restarted screen's click from all
    // tracks turns it off.
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));
    assertTrue(tinted(activity, R.id.indicator_repeat, on));

    // Shuffle on and repeat-all are set before the restart, and both come back in the new screen.
    controller.pause().stop().destroy();
    Audio519134 restarted = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    host.await(() -> adapter(restarted) != null);
    assertTrue(tinted(restarted, R.id.indicator_shuffle, on));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, adapter(restarted).playlist.repeatMode);
    // The menu's shuffle-off item switches shuffle as the indicator does.
    shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
    assertTrue(tinted(restarted, R.id.indicator_shuffle, off));
    restarted.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertTrue(tinted(restarted, R.id.indicator_repeat, off));
  }

  @Test
  public void shareSendsWhatIsPlayingFromTheMenuAndATrackFromItsContextMenu()
  {
    Audio519134 activity = controller.get();
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    // With nothing playing, the shared text names the screen, while sharing row 2 names that
    // track.
    assertEquals("Listening to Songs", shared.getStringExtra(Intent.EXTRA_TEXT));
    choose(host, activity, 2, "Share");
    assertEquals("Listening to Evening Song", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  @Config(qualifiers = "land")
  public void goToCurrentTrackScrollsToItOrTellsThereIsNone()
  {
    Audio519134 activity = controller.get();
    assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    // Track media is registered, with the values 60000 and 180000, before row 1 is tapped, which
    // gives the screen a current track.
    host.registerTrackMedia(60000, 180000);
    row(activity, 1).performClick();
    host.settle();
    // Scrolling to row 3 pushes row 1 out of full view, and idling the main looper lets layout run
    // before the check.
    activity.layoutManager.scrollToPosition(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.layoutManager.findFirstCompletelyVisibleItemPosition() > 1);
    // Go-to-current scrolls row 1 back into the first fully visible place.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
  }

  @Test
  @Config(qualifiers = "land")
  public void recreationKeepsTheTitleTextTheTrackInfoAndTheListPosition()
  {
    host.registerTrackMedia(60000, 180000);
    // Row 0, titled Morning Tone, is made current before the info for row 3 is opened.
    row(controller.get(), 0).performClick();
    // The live stream's server is down: its info shows title and description.
    choose(host, controller.get(), 3, "Track info");
    // The track info for row 3 appears only later, hence the wait.
    host.await(() -> controller.get().showingTrackInfo);
    LinearLayoutManager layoutManager = controller.get().layoutManager;
    layoutManager.scrollToPosition(2);
    shadowOf(Looper.getMainLooper()).idle();
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    // A position above 0 gives the check after recreation meaning, since it shows the list did not
    // simply reset to the top.
    assertTrue(position > 0);

    // The test waits for the new adapter before reading the restored title, track info and scroll
    // position.
    controller.recreate();
    host.await(() -> adapter(controller.get()) != null);
    assertEquals("Morning Tone", text(controller.get(), R.id.track_title));
    assertTrue(controller.get().showingTrackInfo);
    assertEquals("Songs Radio", controller.get().trackInfoTitle);
    assertEquals("The songs server's live stream.", controller.get().trackInfoDescription);
    assertEquals(position, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
  }

  @Test
  public void aspectRatioImageViewTakesItsImagesRatioCappedByTheNamedAncestor()
  {
    Activity activity = controller.get();
    AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
    AspectRatioImageView view = new AspectRatioImageView(activity, both);
    // With adjust set to width|height, a 100 x 50 bitmap in an exact 300 x 300 spec measures 300
    // wide and 300 / 2 = 150 high.
    view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());

    // Only the width adjusts, capped through the ancestor with id recycler at a ratio of 0.5.
    AttributeSet capped = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").addAttribute(R.attr.parentViewId, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5").build();
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
    view = new AspectRatioImageView(activity, capped);
    view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
    // The view sits two levels below the 200 x 200 ancestor, so the lookup goes past the direct
    // parent.
    ancestor.addView(new FrameLayout(activity));
    ((ViewGroup) ancestor.getChildAt(0)).addView(view);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    assertEquals(300, view.getMeasuredWidth());
    // The expected height of 50 equals half of the ancestor's 200 width, 100, at the image's 2:1
    // ratio, while the measured width stays 300.
    assertEquals(50, view.getMeasuredHeight());

    // In a window with no such ancestor, the size is not capped.
    view = new AspectRatioImageView(activity, capped);
    // Under the content view no ancestor has the recycler id, so the height is again 300 / 2 =
    // 150.
    view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    assertEquals(150, view.getMeasuredHeight());
  }
}

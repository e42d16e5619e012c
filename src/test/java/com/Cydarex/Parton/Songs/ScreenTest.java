package com.Cydarex.Parton.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
  @Test
  public void opensWithEveryTrackAndIdleControls()
  {
    Host host = new Host();
    ActivityController<Audio519134> controller = Robolectric.buildActivity(Audio519134.class, new Intent(Intent.ACTION_MAIN)).setup();
    host.settle();
    Audio519134 activity = controller.get();
    assertEquals("Songs", activity.getActionBar().getTitle().toString());
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
  }
}

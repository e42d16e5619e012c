/* Stand-in for the ad service, which is not rebuilt: with no ad unit there is no ad to show, so
   the ad layout is hidden, and there is nothing to resume. */
package com.Cydarex.Parton.Songs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void show(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    public static void resume() {
    }
}

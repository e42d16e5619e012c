/* Stand-in for the ad service, which is not rebuilt: no ad unit is configured. */
package com.Cydarex.Parton.Songs;

import android.app.Activity;

public final class AdHelper {
    private AdHelper() {
    }

    public static String getAdUnit(Activity activity) {
        return null;
    }
}

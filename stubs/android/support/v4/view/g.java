/* Stand-in for the support library's MenuItem helper, named "g" as the app calls it (not obtainable
   here): shows or hides the refresh item's progress by expanding or collapsing its action view. */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    // Starts the progress: expands the item's action view (an indeterminate ProgressBar).
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    // Stops the progress: collapses the action view again.
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

/* Stand-in for the support library's LinearLayoutManager (not obtainable here): the vertical
   layout of the RecyclerView stand-in, which does the scrolling and the visibility check. */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    // Scrolls so that the row is at the top, now or after the next layout pass.
    public void scrollToPosition(int position) {
        recyclerView.scrollToRow(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView.firstWhollyVisibleRow();
    }
}

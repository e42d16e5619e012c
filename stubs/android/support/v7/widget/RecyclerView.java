/* Stand-in for the support library's RecyclerView (not obtainable here): a ScrollView holding one
   vertical LinearLayout with one row view per adapter item, rebuilt on setAdapter and on the
   adapter's notifyDataSetChanged. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private Adapter adapter;
    private int pendingRow = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Row views sit in this one child, not directly in the list as in the real RecyclerView.
        addView(rows, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Only a hint for the real list's layout; nothing to do here.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    void rebuildRows() {
        rows.removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    // Brings the row to the top now if the rows are laid out, else after the next layout pass
    // (dropped there if the row does not exist, as in the real list).
    void scrollToRow(int position) {
        pendingRow = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingRow();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingRow();
    }

    private void applyPendingRow() {
        if (pendingRow >= 0 && pendingRow < rows.getChildCount()) {
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingRow).getTop() - getPaddingTop());
        }
        pendingRow = -1;
    }

    // The first laid-out row wholly inside the visible area, -1 when none.
    int firstWhollyVisibleRow() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.isLaidOut() && rows.getTop() + row.getTop() >= top
                    && rows.getTop() + row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds the rows at once, while the real list rebinds on its next layout pass.
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        // The position it was last bound at, -1 before that.
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}

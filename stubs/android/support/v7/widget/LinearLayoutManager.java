/*
 * Small stand-in for the Android Support Library's LinearLayoutManager: items in one vertical
 * column.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The item is brought to the top at the next layout. */
    public void scrollToPosition(int position) {
        // Dropped while no view holds the manager; the library keeps it.
        if (recyclerView != null) {
            recyclerView.pendingScrollPosition = position;
            recyclerView.requestLayout();
        }
    }

    /** The first item wholly in view, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.holders.size(); i++) {
            View view = recyclerView.holders.get(i).itemView;
            int itemTop = recyclerView.getItemTop(i);
            if (itemTop >= top && itemTop + view.getHeight() <= bottom && view.getHeight() > 0) {
                return i;
            }
        }
        return -1;
    }
}

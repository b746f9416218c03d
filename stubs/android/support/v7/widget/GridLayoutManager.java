/*
 * Small stand-in for the Android Support Library's GridLayoutManager: items in rows of span
 * columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /** A new count lays the items out again. */
    public void setSpanCount(int spanCount) {
        // Unlike the library, a count below 1 is accepted.
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    @Override
    int getColumnCount() {
        return spanCount;
    }
}

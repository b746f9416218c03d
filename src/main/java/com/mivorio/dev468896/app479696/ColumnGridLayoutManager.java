package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This layout manager adjusts the column count to the available width.
 * On wide screens, the column count is increased until the column width
 * comes closest to the desired column width.
 * Otherwise the desired column count is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Desired column count, kept in step with every setSpanCount call so a recompute always starts
     * from the last requested value, not from a widened count.
     */
    protected int baseSpanCount;
    /**
     * Held weakly so the layout manager never keeps a detached RecyclerView alive; it starts out
     * empty, so computeSpanCount returns its input unchanged until attachment.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * One-shot listener: it removes itself on the first global layout, then recomputes once the
     * width is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            /* Recompute the span count now that the RecyclerView has been
             * laid out and its width is known; the asked count stays the base.
             */
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }

    /**
     * Creates a vertical ColumnGridLayoutManager
     *
     * @param context
     * Current context, will be used to access resources.
     * @param spanCount
     * The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the actual number of columns to be used for the RecyclerView
     * this ColumnGridLayoutManager is managing, given a desired number of columns.
     * @param spanCount the desired number of columns
     * @return the number of columns that should be used
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means layout has not happened yet; returning the desired count keeps the
        // grid usable until the listener recomputes.
        if (recyclerView.getWidth() == 0) {
            // This method is being called on the first layout pass; widths have
            // not yet been computed here. Set up a listener to get called right
            // after the first layout pass; it will recompute.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isWideScreen(context)) {
            // figure out the span count whose column width comes closest
            // to the desired column width.
            int rvWidth = recyclerView.getWidth();
            int necessarySpanCount = spanCount;
            int minDelta = Integer.MAX_VALUE;
            // The target column width is the reference width split into the desired count, e.g. a
            // reference of 1200 and 3 spans gives 400.
            int desiredColWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            int lastDelta = Integer.MAX_VALUE;
            // Tries at most nine counts, from spanCount to spanCount + 8, and never fewer columns
            // than desired.
            for (int i = 0; i < 9; i++) {
                int span = spanCount + i;
                // With rvWidth 1800 and desired width 400: 3 spans gives 600 (delta 200), 4 gives
                // 450 (50), 5 gives 360 (40), 6 gives 300 (100), so 5 wins.
                int colWidth = rvWidth / span;
                int currDelta = Math.abs(colWidth - desiredColWidth);
                if (currDelta < minDelta) {
                    minDelta = currDelta;
                    necessarySpanCount = span;
                } else if (currDelta > lastDelta) {
                    break;
                }
                lastDelta = currDelta;
            }
            return necessarySpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Store the view before recomputing, since computeSpanCount reads it through this
        // reference.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later recomputes return the desired count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Every explicit span change becomes the new base for width-based recomputes.
        this.baseSpanCount = spanCount;
    }
}

/*
 * A RecyclerView with the three standard constructors that, on leaving its window, runs the normal
 * detach handling first and then clears its adapter.
 */
package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches its {@link RecyclerView.Adapter} when this view
 * is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so none stay bound to the
        // released adapter.
        swapAdapter(null, true);
    }
}

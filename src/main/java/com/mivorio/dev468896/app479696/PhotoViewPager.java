package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The gallery's pager. A touch that ends where it went down is a tap, and the pager performs a
 * click for it (as accessibility expects of a view that handles touches); a touch that moves
 * further, or that changed the page, is a swipe.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * Where the touch in progress went down; null between touches, and once the screen has reset
     * it because the page changed.
     */
    PointF touchState;
    private final int touchSlop;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Recorded before the pager handles the event, so every touch has its start.
            touchState = new PointF(ev.getX(), ev.getY());
        }
        // The pager sees every event first; the click decision comes after.
        boolean handled = super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Measured as a straight line in pixels: with a slop of 24, a move of 10 by 10 is
            // about 14.1 and still a tap. CANCEL and a reset touchState never click.
            if (action == MotionEvent.ACTION_UP && touchState != null
                    && Math.hypot(ev.getX() - touchState.x, ev.getY() - touchState.y) < touchSlop) {
                performClick();
            }
            // Cleared after every UP or CANCEL, so the next touch starts fresh.
            touchState = null;
        }
        return handled;
    }
}

/*
 * Draws a foreground drawable over the inset borders on top of a LinearLayout's children.
 * fitSystemWindows stores a copy of the insets and turns drawing on when a drawable exists. draw
 * paints four border strips from those insets, shifted by the scroll position. The drawable's
 * callback is set only while the view is attached to a window.
 */
package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area below the status bar and above the navigation bar.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Comes from the insetForeground attribute; when it is null, draw paints nothing.
     */
    private Drawable scrimDrawable;

    /**
     * Stays null until the first fitSystemWindows call, which keeps draw from painting strips
     * early.
     */
    private Rect insets;
    /**
     * A single Rect reused for every strip, avoiding allocation during draw.
     */
    private Rect scrimRect = new Rect();

	public static interface InsetsCallback {
	}

	private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the same styleable attribute set as ScrimInsetsFrameLayout, so both layouts take
        // the same XML attribute.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing is switched off here and turned back on in fitSystemWindows only if a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: at 720x1280 with insets top 48 and bottom 96, the top strip is y 0 to 48, the
        // bottom strip is y 1184 to 1280, and zero side insets give empty side strips.
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges of the view.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the caller's Rect can change freely; true tells the framework the insets were
        // consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw for the next animation frame.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registered so the drawable can invalidate this view, and cleared in
            // onDetachedFromWindow so the detached view is no longer referenced.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }
	
	/**
	* Stores the insets callback.
	*
	* @param callback the callback to store.
	*/
	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}
}

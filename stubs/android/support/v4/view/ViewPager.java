/*
 * Small stand-in for the Android Support Library's ViewPager: shows one page of its adapter at a
 * time, keeps the pages beside it ready, and a horizontal swipe moves one page on (never past
 * either end), telling the OnPageChangeListener.
 */
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Unlike the library, it takes only a FragmentStatePagerAdapter and has no scroll animation: the
 * pages follow the finger and then jump into place.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * onPageScrolled here takes two arguments; the library's listener also receives the offset in
     * pixels.
     */
    public interface OnPageChangeListener {
        /** Scrolled: the page at the left edge and how far (0..1) the next one has come in. */
        void onPageScrolled(int position, float positionOffset);

        /** A new page is selected. */
        void onPageSelected(int position);

        /** The scroll state changed: idle, dragging or settling. */
        void onPageScrollStateChanged(int state);
    }

    private FragmentStatePagerAdapter adapter;
    private OnPageChangeListener listener;
    /** The pages made by the adapter, by position: the current one and its neighbours. */
    private final SparseArray<Object> pages = new SparseArray<Object>();
    private int currentItem;
    private int pageMargin;
    private final int touchSlop;
    private float downX;
    private boolean dragging;
    /** How far the pages are dragged, in pixels; positive towards the next page. */
    private int dragOffset;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        if (this.adapter != null) {
            for (int i = 0; i < pages.size(); i++) {
                this.adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
            }
            this.adapter.finishUpdate(this);
            pages.clear();
        }
        this.adapter = adapter;
        currentItem = 0;
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setPageMargin(int marginPixels) {
        pageMargin = marginPixels;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * smoothScroll is ignored: the page changes at once, where the library would animate.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item != currentItem) {
            currentItem = item;
            populate();
            if (listener != null) {
                listener.onPageSelected(item);
                listener.onPageScrolled(item, 0f);
            }
        }
    }

    /** Makes the current page and its neighbours, and lets go of the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            if (Math.abs(position - currentItem) > 1 || position >= count) {
                adapter.destroyItem(this, position, pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        for (int position = currentItem - 1; position <= currentItem + 1; position++) {
            if (position >= 0 && position < count && pages.get(position) == null) {
                pages.put(position, adapter.instantiateItem(this, position));
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPages();
    }

    /** Places each page beside the current one, shifted by the drag. */
    private void layoutPages() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position < 0) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left = getPaddingLeft() + (position - currentItem) * (width + pageMargin) - dragOffset;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private int positionOf(View child) {
        for (int i = 0; i < pages.size(); i++) {
            if (adapter.isViewFromObject(child, pages.valueAt(i))) {
                return pages.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - ev.getX();
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (listener != null) {
                        listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                    }
                }
                if (dragging) {
                    dragTo(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Any nonzero drag, however short or slow, moves one page on release; the
                    // library instead weighs the distance and fling velocity.
                    int direction = dragOffset > 0 ? 1 : dragOffset < 0 ? -1 : 0;
                    dragging = false;
                    dragOffset = 0;
                    if (listener != null) {
                        // SETTLING and IDLE are reported back to back, with no settle animation
                        // between them.
                        listener.onPageScrollStateChanged(SCROLL_STATE_SETTLING);
                    }
                    if (direction != 0 && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setCurrentItem(currentItem + direction, true);
                    }
                    layoutPages();
                    if (listener != null) {
                        listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                return true;
        }
        return false;
    }

    /** Moves the pages with the finger, but not past the first or last page. */
    private void dragTo(float dx) {
        if ((currentItem == 0 && dx < 0) || (currentItem == adapter.getCount() - 1 && dx > 0)) {
            dx = 0;
        }
        dragOffset = (int) dx;
        layoutPages();
        if (listener != null) {
            float pageWidth = getWidth() + pageMargin;
            float offset = pageWidth > 0 ? dragOffset / pageWidth : 0f;
            if (offset >= 0) {
                listener.onPageScrolled(currentItem, offset);
            } else {
                listener.onPageScrolled(currentItem - 1, 1f + offset);
            }
        }
    }
}

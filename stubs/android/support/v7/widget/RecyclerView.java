/*
 * Small stand-in for the Android Support Library's RecyclerView: a scrolling column that shows
 * one view per item of its adapter (or rows of span columns for a GridLayoutManager), made and
 * bound by the adapter, bound again when the adapter says its data changed. Tells its layout
 * manager when it is attached to and detached from the window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout column;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();
    /** The item views in adapter order. */
    final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    /** Position to scroll to on the next layout, or -1. */
    int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Makes each item view, as the view always shows every item. */
    public static abstract class Adapter<VH extends ViewHolder> {
        /**
         * One view at a time; the library lets an adapter serve several.
         */
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.dataChanged();
            }
        }
    }

    /** Holds one item view and the position it shows. */
    public static abstract class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Tells how the items are arranged: one column, or span columns. */
    public static abstract class LayoutManager {
        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        int getColumnCount() {
            return 1;
        }
    }

    /** The item views the view lets go of. */
    public final class Recycler {
    }

    /** Every item is shown, so a fixed size changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            if (isAttachedToWindow()) {
                layoutManager.onDetachedFromWindow(this, recycler);
            }
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            // A manager already on another view is taken over; the library throws.
            layout.recyclerView = this;
            if (isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
        rebuild();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Every view is made again, so both ways are the same here. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && !holders.isEmpty()) {
            if (pendingScrollPosition < holders.size()) {
                scrollTo(0, getItemTop(pendingScrollPosition));
            }
            pendingScrollPosition = -1;
        }
    }

    /** Top of an item view within the column. */
    int getItemTop(int position) {
        View view = holders.get(position).itemView;
        View parent = (View) view.getParent();
        return view.getTop() + (parent != column ? parent.getTop() : 0);
    }

    void bind(int position) {
        ViewHolder holder = holders.get(position);
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
    }

    /** Binds the views again when the items keep their count and types, else makes them anew. */
    void dataChanged() {
        if (holders.size() != adapter.getItemCount()) {
            rebuild();
            return;
        }
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).viewType != adapter.getItemViewType(i)) {
                rebuild();
                return;
            }
        }
        for (int i = 0; i < holders.size(); i++) {
            bind(i);
        }
    }

    /** Makes and binds a view for each item, in rows of the layout manager's column count. */
    void rebuild() {
        column.removeAllViews();
        holders.clear();
        if (adapter == null || layoutManager == null) {
            return;
        }
        int columns = Math.max(1, layoutManager.getColumnCount());
        LinearLayout row = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int viewType = adapter.getItemViewType(i);
            // Every item gets its own view and none is reused, unlike the library, which creates
            // only the views on screen.
            ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
            holder.viewType = viewType;
            holders.add(holder);
            bind(i);
            if (columns == 1) {
                column.addView(holder.itemView);
            } else {
                if (i % columns == 0) {
                    row = new LinearLayout(getContext());
                    column.addView(row, new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                row.addView(holder.itemView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        // A last row that is not full keeps its columns the same width as the others.
        if (row != null) {
            row.setWeightSum(columns);
        }
    }
}

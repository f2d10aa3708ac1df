/*
 * Keeps a RecyclerView grid's column count matched to its width on tablets. When the layout
 * manager attaches, it holds the view through a weak reference and recomputes the span count. If
 * the view has not been measured yet, it registers a one-shot global layout listener that
 * recomputes once a width exists. The spanCount field mirrors every value passed to setSpanCount,
 * so each recomputation starts from the last count applied.
 */
package com.alnedor.marioowimbounanikosha;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts the number of columns on tablets to the width of the RecyclerView
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the layout manager does not keep a detached view alive; while it is empty,
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Precondition: spanCount must be positive, since it divides the screen width to give the
     * desired column width. It tries spanCount through spanCount + 8 and stops as soon as the gap
     * widens; e.g. screen 1200, spanCount 2, desired 600, view 1000: 2 columns give 500 (gap 100),
     * 3 give 333 (gap 267), so 2 is kept.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }
        // A zero width means the view is not laid out yet, so the real count is left to the
        // listener.
        if (recycler.getWidth() == 0) {
            ViewTreeObserver observer = recycler.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ColumnCountUpdater(recycler));
            return spanCount;
        }

        Context context = recycler.getContext();
        if (DisplayUtils.isTablet(context)) {
            // Try up to 9 column counts and pick the one whose column width is closest to the desired width
            int w = recycler.getWidth();  // Width of RecyclerView
            int s = DisplayUtils.getScreenWidth(context);  // Width of screen
            int d = s / spanCount;  // Desired column width
            int n = spanCount;
            int diff0 = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i ++) {
                int _n = n + i;
                int w1 = w / _n;
                int diff1 = Math.abs(w1 - d);
                if (diff1 < diff0) {
                    diff0 = diff1;
                    spanCount = _n;
                }
                else if (diff1 > diff0) {
                    break;
                }
            }
        }
        else {
            recycler.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler)
    {
        super.onAttachedToWindow(recycler);
        // Set before computing, otherwise computeSpanCount would see no view and return the count
        // unchanged.
        recyclerRef = new WeakReference<>(recycler);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recycle)
    {
        super.onDetachedFromWindow(recycler, recycle);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removes itself first so it runs once rather than on every layout pass.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            GridLayoutManager grid = (GridLayoutManager)recyclerView.getLayoutManager();
            grid.setSpanCount(computeSpanCount(spanCount));
        }
    }

}

package com.belnovo.songs.ikhits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * LayoutManager that changes the span count of a GridLayoutManager to ensure
 * that the width of each child view is close to a fixed value.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The attached recycler that this manager controls
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * The span count that was last set
     */
    protected int spanCount;

    /**
     * Default constructor
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // Call the overridden constructor
        super(context, spanCount);
    }

    /**
     * Returns the ideal span count based on the width of the attached recycler
     * view and the ideal column width
     */
    protected final int computeSpanCount(int spanCount) {
        // Initialize the span count as given
        int bestSpanCount = spanCount;
        // Get a reference to the recycler that is attached to the manager
        RecyclerView recyclerView = recyclerRef.get();
        // If the recycler view exists
        if (recyclerView != null) {
            // If the recycler view has not been laid-out
            if (recyclerView.getWidth() == 0) {
                // Update the span count when global layout is calculated
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanUpdateListener(recyclerView));
                // Recyclerview has been laid-out
            } else {
                // Get a reference to the context that the recycler view is using
                Context context = recyclerView.getContext();
                // If the device is a tablet
                if (DisplayUtils.isTablet(context)) {
                    // Get the width of the recycler view
                    final int recyclerWidth = recyclerView.getWidth();
                    // Save the ideal column width
                    final int bestColWidth = DisplayUtils
                            .getScreenWidth(context) / spanCount;
                    // Initialize the best col count as specified
                    int bestColumnCount = spanCount;
                    // Example: on a 1200 px screen with spanCount 3, the target column width is
                    // 400. In a 1000 px recycler, 3 columns give 333 (diff 67) and 4 give 250
                    // (diff 150). The diff grew, so the search stops and keeps 3.
                    int bestChildWidthDiff = Integer.MAX_VALUE;
                    int lastChildWidthDiff = Integer.MAX_VALUE;
                    // At most nine counts are tried, from spanCount to spanCount + 8. Column width
                    // only shrinks as the count grows, so the first rise in the diff ends the
                    // search.
                    for (int cols = 0; cols < 9; cols++) {
                        // Calculate the child width for the current span count
                        int currentColumnCount = spanCount + cols;
                        // spanCount must be at least 1, or the division here and the one for
                        // bestColWidth throw ArithmeticException.
                        int currColWidth = recyclerWidth
                                / currentColumnCount;
                        // Find the difference between the child and best widths
                        int childWidthDiff = Math.abs(currColWidth - bestColWidth);
                        // If the difference is less than the previous difference
                        if (childWidthDiff < bestChildWidthDiff) {
                            // Save the current diff and span count as best
                            bestColumnCount = currentColumnCount;
                            // The strict < keeps the smaller column count when two counts are
                            // equally close.
                            bestChildWidthDiff = childWidthDiff;
                            // Otherwise if the current child width is increasing and
                            // the current child width is not the closest
                        } else if (childWidthDiff > lastChildWidthDiff) {
                            // Break because the correct column count has been found
                            break;
                        }
                        // Save the child width diff as last checked
                        lastChildWidthDiff = childWidthDiff;
                    }
                    // Save the best span
                    bestSpanCount = bestColumnCount;
                }
            }
        }
        // Return the best span count
        return bestSpanCount;
    }

    /**
     * @see android.support.v7.widget.RecyclerView.LayoutManager#onAttachedToWindow(android.support.v7.widget.RecyclerView)
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // Call the overriden method
        super.onAttachedToWindow(view);
        // Update the attached recycler reference
        recyclerRef = new WeakReference<>(view);
        // Set the span count to the ideal span count
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * @see android.support.v7.widget.RecyclerView.LayoutManager#onDetachedFromWindow(android.support.v7.widget.RecyclerView, android.support.v7.widget.RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // Call the overriden method
        super.onDetachedFromWindow(view, recycler);
        // Update the attached recycler reference
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count to the specified number.
     *
     * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(int spanCount) {
        // Set the span count using the overridden method
        super.setSpanCount(spanCount);
        // Update the stored span count
        this.spanCount = spanCount;
    }

    /**
     * Updates the span count of the attached view once it has been laid out.
     */
    protected final class SpanUpdateListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The view whose items need to change spans when layout changes
         */
        private RecyclerView recyclerView;

        /**
         * Constructs the update listener
         *
         * @param recyclerView the view whose items need to change spans when layout changes
         */
        public SpanUpdateListener(RecyclerView recyclerView) {
            // Save the attached view to edit when the layout is refreshed
            this.recyclerView = recyclerView;
        }

        /**
         * Updates the span count of the attached grid
         *
         * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
         */
        @Override
        public final void onGlobalLayout() {
            // If the API level is pre-16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Remove the listener using the old method
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Otherwise
            } else {
                // Remove the listener using the new method
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Update the span count for the current configuration
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // computeSpanCount and spanCount belong to the outer manager. setSpanCount stores the
            // result, so the next call uses it as both the new target and the starting count. The
            // listener has already removed itself, so it fires once per registration. If the width
            // is still 0, computeSpanCount registers a new listener. The recycler's layout manager
            // must still be a GridLayoutManager for the cast.
            manager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

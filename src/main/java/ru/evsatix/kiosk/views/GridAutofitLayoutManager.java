package ru.evsatix.kiosk.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose column count follows the width: as many columns of at least columnWidth pixels as
 * fit, and at least one. The count is worked out again when the width changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private final int mColumnWidth;
    private int mLastWidth = -1;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        mColumnWidth = Math.max(1, columnWidth);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && width != mLastWidth) {
            mLastWidth = width;
            setSpanCount(Math.max(1, width / mColumnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}

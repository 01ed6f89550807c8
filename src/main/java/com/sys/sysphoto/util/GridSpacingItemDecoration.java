/*
 * Sets item offsets for a grid RecyclerView so that its columns are evenly spaced. The horizontal
 * gap is either fixed or, in the item-width mode, worked out from the list width on each call.
 */
package com.sys.sysphoto.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格列表的间距
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private int verticalSpacing;
    private boolean includeEdge;
    private int itemWidth;

    /**
     * 固定间距；includeEdge为true时四周也留间距
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.verticalSpacing = spacing;
        this.includeEdge = includeEdge;
    }

    /**
     * 固定宽度的子项在列表宽度内均匀分布，四周也留间距
     */
    public GridSpacingItemDecoration(int spanCount, int verticalSpacing, int itemWidth) {
        this.spanCount = spanCount;
        this.verticalSpacing = verticalSpacing;
        this.itemWidth = itemWidth;
        this.includeEdge = true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        int spacing = this.spacing;
        if (itemWidth > 0) {
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            // The free width is shared among spanCount + 1 gaps. For example, width 1000 with 3
            // items of 300 gives 25 per gap. If the items overflow, the gap is clamped to 0.
            spacing = Math.max(0, (width - spanCount * itemWidth) / (spanCount + 1));
        }

        if (includeEdge) {
            // Each column's left offset plus the previous column's right offset equals spacing.
            // With 3 columns and spacing 12, the left/right pairs are 12/4, 8/8 and 4/12. Only the
            // first row gets a top gap, and every row gets a bottom gap.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing;
        } else {
            // Without edges the outer sides are 0, so with 3 columns and spacing 12 the pairs are
            // 0/8, 4/4 and 8/0. Rows after the first get the vertical gap on top.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = verticalSpacing;
            }
        }
    }
}

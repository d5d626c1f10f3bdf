/*
 * Lays out a RecyclerView's items as a vertical grid of cells whose height is the cell width
 * divided by cellAspectRatio; each item covers the columns and rows its SpanSizeLookup gives.
 * computeCells turns the item count into one cell rectangle per item plus a row count. onMeasure
 * uses these to size the list when its height is not exact. fill turns the cells into pixel bounds
 * and lays out only the items that meet the window at scrollOffset. onLayoutChildren and
 * scrollVerticallyBy keep scrollOffset between 0 and the content height minus the visible height.
 */
package com.cysavo.smeeth.logic;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical grid of square-ish cells (width / height = cellAspectRatio) in which an item may
 * cover several columns and rows, as its SpanSize says. Items are placed in order, each in the
 * first free place from the top left where it fits (so a 2x2 tile leaves 1x1 cells beside it for
 * the next items). Unless its height is fixed, the list is as tall as its rows (the hot posts
 * grid sits inside the outer list).
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    private final SpanSizeLookup spanSizeLookup;
    private final int columns;
    private final float cellAspectRatio;

    /** Cell rectangles (column, row, right column, bottom row) per item, in cells. */
    private final List<Rect> itemCells = new ArrayList<>();
    /**
     * The largest bottom row of any placed cell; 0 when there are no items.
     */
    private int rowCount;
    /**
     * Pixels scrolled past the top of the content, kept within 0..maxScrollOffset().
     */
    private int scrollOffset;
    /**
     * Reused for each child's decoration insets in fill, so no Rect is made per child.
     */
    private final Rect decorInsets = new Rect();

    /**
     * Columns below 1 become 1 and a non-positive ratio becomes 1, so cell sizes never divide by
     * zero or go negative.
     */
    public SpannedGridLayoutManager(SpanSizeLookup spanSizeLookup, int columns, float cellAspectRatio) {
        this.spanSizeLookup = spanSizeLookup;
        this.columns = Math.max(1, columns);
        this.cellAspectRatio = cellAspectRatio > 0 ? cellAspectRatio : 1f;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // With auto-measure off, RecyclerView calls the onMeasure below, which sizes the list from
        // its rows.
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getMinimumWidth());
        int height;
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
            height = View.MeasureSpec.getSize(heightSpec);
        } else {
            // Cells are placed here too, since measuring can come before any layout pass.
            // cellHeight gets the width being measured, because getWidth() may not hold it yet.
            // Example: width 1080, no padding, 3 columns, ratio 1 gives cells 360 high, and 3 rows
            // give 1080; chooseSize then caps this under an AT_MOST spec.
            computeCells(getItemCount());
            int content = cellOffset(rowCount, cellHeight(width)) + getPaddingTop() + getPaddingBottom();
            height = chooseSize(heightSpec, content, getMinimumHeight());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items, all views, cells, rows and the offset are reset, so a later refill starts
        // from the top.
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            itemCells.clear();
            rowCount = 0;
            scrollOffset = 0;
            return;
        }
        computeCells(state.getItemCount());
        // Item changes or a new size can shrink the content, so the old offset is clamped before
        // filling.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
        fill(recycler);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) return 0;
        // Example: offset 100, dy 500, max 300 gives a target of 300 and returns 200. Returning
        // less than dy tells RecyclerView the edge was reached.
        int target = Math.max(0, Math.min(scrollOffset + dy, maxScrollOffset()));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return visibleHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight();
    }

    /** Places every item, in order, at the first free cell block (top to bottom, left to right) it fits. */
    private void computeCells(int itemCount) {
        itemCells.clear();
        List<boolean[]> taken = new ArrayList<>();
        int firstOpenRow = 0;
        rowCount = 0;
        // Example with 3 columns and spans 2x2 then five 1x1. The tile takes columns 0-1 of rows
        // 0-1, the next two items fill column 2 of rows 0 and 1, and the last three fill row 2, so
        // rowCount ends at 3.
        for (int position = 0; position < itemCount; position++) {
            SpanSize span = spanSizeLookup.getSpanSize(position);
            // Width is clamped to 1..columns and height to at least 1, so every item fits in a
            // row.
            int colSpan = Math.max(1, Math.min(columns, span.width));
            int rowSpan = Math.max(1, span.height);
            // Rows already full are skipped for good, so later items do not rescan the top of the
            // grid.
            while (firstOpenRow < taken.size() && isRowFull(taken.get(firstOpenRow))) {
                firstOpenRow++;
            }
            Rect cell = null;
            // fits treats rows past the taken list as free, and colSpan is at most columns, so
            // this loop ends at the latest on the first new row.
            for (int row = firstOpenRow; cell == null; row++) {
                for (int col = 0; col + colSpan <= columns; col++) {
                    if (fits(taken, row, col, rowSpan, colSpan)) {
                        cell = new Rect(col, row, col + colSpan, row + rowSpan);
                        break;
                    }
                }
            }
            for (int row = cell.top; row < cell.bottom; row++) {
                while (taken.size() <= row) taken.add(new boolean[columns]);
                for (int col = cell.left; col < cell.right; col++) taken.get(row)[col] = true;
            }
            itemCells.add(cell);
            rowCount = Math.max(rowCount, cell.bottom);
        }
    }

    private boolean isRowFull(boolean[] row) {
        for (boolean cell : row) {
            if (!cell) return false;
        }
        return true;
    }

    private boolean fits(List<boolean[]> taken, int row, int col, int rowSpan, int colSpan) {
        // Only rows already in taken can block; rows below it are empty.
        for (int r = row; r < row + rowSpan && r < taken.size(); r++) {
            for (int c = col; c < col + colSpan; c++) {
                if (taken.get(r)[c]) return false;
            }
        }
        return true;
    }

    /** Lays out the items whose cells meet the visible window; the others are recycled. */
    private void fill(RecyclerView.Recycler recycler) {
        // All children are detached and the visible ones re-added on each pass, so nothing carries
        // over from the previous offset.
        detachAndScrapAttachedViews(recycler);
        float cellWidth = cellWidth();
        float cellHeight = cellHeight(getWidth());
        int windowTop = scrollOffset;
        int windowBottom = scrollOffset + visibleHeight();
        for (int position = 0; position < itemCells.size(); position++) {
            Rect cell = itemCells.get(position);
            // Edges come from rounding each cell index times the cell size, so neighbouring items
            // share the same pixel edge with no gap. With a cell height of 333.33, rows start at
            // 0, 333, 667 and 1000.
            int top = cellOffset(cell.top, cellHeight);
            int bottom = cellOffset(cell.bottom, cellHeight);
            // Tested in content space against the window; an item that only touches the window
            // edge is skipped.
            if (bottom <= windowTop || top >= windowBottom) continue;
            int left = getPaddingLeft() + cellOffset(cell.left, cellWidth);
            int right = getPaddingLeft() + cellOffset(cell.right, cellWidth);
            // Shifts to screen space: the padding is added and the scroll is taken away.
            top += getPaddingTop() - scrollOffset;
            bottom += getPaddingTop() - scrollOffset;

            View view = recycler.getViewForPosition(position);
            addView(view);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            calculateItemDecorationsForChild(view, decorInsets);
            // The cell minus margins and decoration insets is measured exactly, so
            // layoutDecoratedWithMargins fills the cell. max(0, …) keeps a cell that is too small
            // from giving a negative size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left - lp.leftMargin
                    - lp.rightMargin - decorInsets.left - decorInsets.right), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top - lp.topMargin
                    - lp.bottomMargin - decorInsets.top - decorInsets.bottom), View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            layoutDecoratedWithMargins(view, left, top, right, bottom);
        }
        // Views that were detached but not re-added stay in scrap and are recycled here. The loop
        // runs over a copy because recycling removes them from the scrap list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private float cellWidth() {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
    }

    private float cellHeight(int width) {
        return (float) (width - getPaddingLeft() - getPaddingRight()) / columns / cellAspectRatio;
    }

    private static int cellOffset(int cells, float cellSize) {
        return Math.round(cells * cellSize);
    }

    private int visibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int contentHeight() {
        return cellOffset(rowCount, cellHeight(getWidth()));
    }

    /**
     * Zero when the content fits in the window, so short lists do not scroll.
     */
    private int maxScrollOffset() {
        return Math.max(0, contentHeight() - visibleHeight());
    }

    /** How many columns and rows an item covers. */
    public static class SpanSize {
        /**
         * Columns covered; computeCells clamps it to 1..columns.
         */
        final int width;
        /**
         * Rows covered; computeCells raises it to at least 1.
         */
        final int height;

        public SpanSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Gives each item's SpanSize by its position. */
    public interface SpanSizeLookup {
        SpanSize getSpanSize(int position);
    }
}

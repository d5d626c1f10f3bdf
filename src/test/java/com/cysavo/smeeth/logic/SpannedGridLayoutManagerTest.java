/*
 * Lays out nine items in a SpannedGridLayoutManager with three columns and an aspect ratio of 1,
 * where items 1 and 6 span 2x2 cells. It then checks the list's measured height and the bounds
 * each item gets. Tags set at bind time let boundsOf find an item's view by its position.
 */
package com.cysavo.smeeth.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpannedGridLayoutManagerTest {

    /**
     * The hot posts grid (3 columns, square cells, a 2x2 tile at positions 1 and 6): each item
     * takes the first free place where it fits, and the list is as tall as its rows.
     */
    @Test
    public void itemsFillTheFirstFreeCellsAroundTheBigTiles() {
        Context context = ApplicationProvider.getApplicationContext();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new SpannedGridLayoutManager(new SpannedGridLayoutManager.SpanSizeLookup() {
            @Override
            public SpannedGridLayoutManager.SpanSize getSpanSize(int position) {
                boolean big = position == 1 || position == 6;
                return new SpannedGridLayoutManager.SpanSize(big ? 2 : 1, big ? 2 : 1);
            }
        }, 3, 1f));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The position tag is what boundsOf searches for.
                holder.itemView.setTag(position);
            }

            @Override
            public int getItemCount() {
                return 9;
            }
        });

        // A width of 300 px over 3 columns gives 100 px square cells, and the unspecified height
        // lets the list size itself to its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());

        // Trace of the placement. Row 0 holds item 0 in column 0, and item 1 covers columns 1-2 of
        // rows 0-1. Item 2 takes column 0 of row 1, and items 3-5 fill row 2. Item 6 covers
        // columns 0-1 of rows 3-4, with items 7 and 8 in column 2. Five rows of 100 px make 500.
        assertEquals(500, list.getMeasuredHeight());
        assertEquals(new Rect(0, 0, 100, 100), boundsOf(list, 0));
        assertEquals(new Rect(100, 0, 300, 200), boundsOf(list, 1));
        assertEquals(new Rect(0, 100, 100, 200), boundsOf(list, 2));
        assertEquals(new Rect(200, 200, 300, 300), boundsOf(list, 5));
        assertEquals(new Rect(0, 300, 200, 500), boundsOf(list, 6));
        assertEquals(new Rect(200, 400, 300, 500), boundsOf(list, 8));
    }

    private static Rect boundsOf(RecyclerView list, int position) {
        View view = list.findViewWithTag(position);
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}

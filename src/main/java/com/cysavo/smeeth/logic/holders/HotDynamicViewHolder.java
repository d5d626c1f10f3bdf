/*
 * Wraps a row that contains its own nested RecyclerView and chooses how that inner list lays out
 * its cells. The constructor starts it as a plain three-column grid. Because holders are recycled,
 * a row reused for another type keeps its previous layout manager until updateLayoutManager runs
 * again.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.SpannedGridLayoutManager;

public class HotDynamicViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView hotBody;

    public HotDynamicViewHolder(View itemView) {
        super(itemView);

        hotBody = itemView.findViewById(R.id.rvRdhbDynamicHotBody);

        GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 3);
        hotBody.setLayoutManager(layoutManager);
        hotBody.setItemAnimator(new DefaultItemAnimator());
        hotBody.setNestedScrollingEnabled(false);
    }

    /**
     * Any type below 2, including negative values, gets a new three-column grid, and 2 or above
     * gets the spanned layout. A new manager is built on every call, even when the type has not
     * changed.
     */
    public void updateLayoutManager(int type) {
        if (type < 2) {
            GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 3);
            hotBody.setLayoutManager(layoutManager);
        } else {
            // Each block of six items holds one 2x2 tile, at the second slot in even blocks and the first slot in odd ones
            SpannedGridLayoutManager layoutManager = new SpannedGridLayoutManager(
                    new SpannedGridLayoutManager.SpanSizeLookup() {
                        @Override
                        public SpannedGridLayoutManager.SpanSize getSpanSize(int pos) {
                            // Example: pos 1 is block 0 (even) at slot 1, so 2x2. Pos 6 is block 1
                            // (odd) at slot 0, so 2x2. Pos 7 is block 1 at slot 1, so 1x1.
                            if ((pos / 6) % 2 == 0) {
                                if (pos % 6 == 1) {
                                    return new SpannedGridLayoutManager.SpanSize(2, 2);
                                } else {
                                    return new SpannedGridLayoutManager.SpanSize(1, 1);
                                }
                            } else {
                                if (pos % 6 == 0) {
                                    return new SpannedGridLayoutManager.SpanSize(2, 2);
                                } else {
                                    return new SpannedGridLayoutManager.SpanSize(1, 1);
                                }
                            }
                        }
                    },
                    3,
                    1f);

            hotBody.setLayoutManager(layoutManager);
        }
    }
}

/*
 * Holds the single text view of a loading row in a list, looked up once when the row's view is
 * created.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;

public class DynamicLoadingViewHolder extends RecyclerView.ViewHolder {
    public TextView loadingText;

    public DynamicLoadingViewHolder(View itemView) {
        super(itemView);

        loadingText = itemView.findViewById(R.id.tvRdfDynamicLoadingText);
    }
}

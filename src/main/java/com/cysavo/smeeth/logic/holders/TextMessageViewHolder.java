/*
 * Holds the one text view of a simple message row, found by id once when the row is created.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;

public class TextMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView messageText;

    public TextMessageViewHolder(View itemView) {
        super(itemView);

        messageText = itemView.findViewById(R.id.tvRcd_MessageData);
    }
}

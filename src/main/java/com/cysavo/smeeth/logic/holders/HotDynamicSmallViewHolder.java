/*
 * Holds the cover image and the video-indicator icon of one small cell inside the nested hot-post
 * grid, looked up once per created view.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;

public class HotDynamicSmallViewHolder extends RecyclerView.ViewHolder {
    public ImageView dynamicCover;
    public ImageView dynamicVideoIcon;

    public HotDynamicSmallViewHolder(View itemView) {
        super(itemView);
        
        dynamicCover = itemView.findViewById(R.id.ivRdhbsDynamicCover);
        dynamicVideoIcon = itemView.findViewById(R.id.ivRdhbsDynamicVideoIcon);
    }
}

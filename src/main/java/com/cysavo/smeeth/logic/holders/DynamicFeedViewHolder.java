/*
 * Holds the views of one feed row, found once by resource id when the row is inflated, so an
 * adapter can fill them on every bind without searching the hierarchy again. The fields are public
 * and non-final. Code that binds a row writes to them directly and decides which ones to show.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;

public class DynamicFeedViewHolder extends RecyclerView.ViewHolder {
    public ImageView countDownPicture;
    public ImageView headPicture;
    public ImageView popular;
    public ImageView dynamicCover;
    public ImageView dynamicVideoIcon;
    public TextView nickname;
    public TextView uploadTime;
    public TextView countdownGroup;
    public TextView countdownText;
    public ImageView lockIcon;
    public TextView dynamicText;

    /**
     * Each lookup returns null if the inflated layout lacks that id, so this holder must be given
     * a view built from the matching row layout.
     */
    public DynamicFeedViewHolder(View itemView) {
        super(itemView);

        countDownPicture = itemView.findViewById(R.id.ivRdfbCountDownPicture);
        headPicture = itemView.findViewById(R.id.ivRdfbHeadPicture);
        popular = itemView.findViewById(R.id.ivRdfbPopular);
        dynamicCover = itemView.findViewById(R.id.ivRdfbDynamicCover);
        dynamicVideoIcon = itemView.findViewById(R.id.ivRdfbDynamicVideoIcon);
        nickname = itemView.findViewById(R.id.tvRdfbNickname);
        uploadTime = itemView.findViewById(R.id.tvRdfbUploadTime);
        countdownGroup = itemView.findViewById(R.id.tvRdfbCountdownGroup);
        countdownText = itemView.findViewById(R.id.tvRdfbCountdownText);
        lockIcon = itemView.findViewById(R.id.ivRdfbLockIcon);
        dynamicText = itemView.findViewById(R.id.tvRdfbDynamicText);
    }
}

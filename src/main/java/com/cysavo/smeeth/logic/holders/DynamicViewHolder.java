/*
 * Caches every view of one full-size post row, from the video player and texture surface through
 * the picture, counters and an inline edit field, so an adapter binding or recycling the row
 * reaches them without repeated searches. All fields are set only in the constructor. Nothing here
 * reacts to input or changes visibility, so the code that binds the holder has to do that.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.cysavo.smeeth.R;

public class DynamicViewHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout group;
    /**
     * Both the ExoPlayer PlayerView and a separate TextureView are captured for the video area,
     * together with an image view for a blurred backdrop. This holder attaches no player to either
     * of them.
     */
    public PlayerView dynamicVideo;
    public TextureView dynamicVideoTexture;
    public ImageView dynamicVideoBlur;
    public ImageView dynamicPicture;
    public ImageView headPicture;
    public ImageView menu;
    public ImageView countDownPicture;
    public ImageView chatMessage;
    public ImageView like;
    public ImageView modifyCancel;
    public ImageView rhinestonePicture;
    public ImageView popupWindowBackground;
    public TextView nickname;
    public TextView countdownGroup;
    public TextView date;
    public TextView countdownText;
    public TextView dynamicText;
    public TextView follow;
    public TextView unlock;
    public TextView dynamicPage;
    public TextView modifyConfirm;
    public TextView likeNumber;
    public TextView rhinestoneNumber;
    public TextView dynamicExpiredTime;
    public EditText modifyDynamicText;

    /**
     * Must receive a view inflated from the layout that defines these ids. A missing id leaves its
     * field null rather than throwing, and the failure only shows later, when binding code uses
     * that field.
     */
    public DynamicViewHolder(View itemView) {
        super(itemView);

        // The root ConstraintLayout is kept as a field so that binding code can act on the whole
        // row at once.
        group = itemView.findViewById(R.id.clRdwGroup);
        dynamicVideo = itemView.findViewById(R.id.pvRdwDynamicVideo);
        dynamicVideoTexture = itemView.findViewById(R.id.tvRdwDynamicVideo);
        dynamicVideoBlur = itemView.findViewById(R.id.ivRdwDynamicVideoBlur);
        dynamicPicture = itemView.findViewById(R.id.ivRdwDynamicPicture);
        headPicture = itemView.findViewById(R.id.ivRdwHeadPicture);
        menu = itemView.findViewById(R.id.ivRdwMenu);
        countDownPicture = itemView.findViewById(R.id.ivRdwCountDownPicture);
        chatMessage = itemView.findViewById(R.id.ivRdwChatMessage);
        like = itemView.findViewById(R.id.ivRdwLike);
        modifyCancel = itemView.findViewById(R.id.ivRdwModifyCancel);
        rhinestonePicture = itemView.findViewById(R.id.ivRdwRhinestonePicture);
        popupWindowBackground = itemView.findViewById(R.id.ivRdwPopupWindowBackground);
        nickname = itemView.findViewById(R.id.tvRdwNickname);
        countdownGroup = itemView.findViewById(R.id.tvRdwCountdownGroup);
        date = itemView.findViewById(R.id.tvRdwDate);
        countdownText = itemView.findViewById(R.id.tvRdwCountdownText);
        dynamicText = itemView.findViewById(R.id.tvRdwDynamicText);
        follow = itemView.findViewById(R.id.tvRdwFollow);
        unlock = itemView.findViewById(R.id.tvRdwUnlock);
        dynamicPage = itemView.findViewById(R.id.tvRdwDynamicPage);
        modifyConfirm = itemView.findViewById(R.id.tvRdwModifyConfirm);
        likeNumber = itemView.findViewById(R.id.tvRdwLikeNumber);
        rhinestoneNumber = itemView.findViewById(R.id.tvRdwRhinestoneNumber);
        dynamicExpiredTime = itemView.findViewById(R.id.tvRdwDynamicExpiredTime);
        modifyDynamicText = itemView.findViewById(R.id.etRdwModifyDynamicText);
    }
}

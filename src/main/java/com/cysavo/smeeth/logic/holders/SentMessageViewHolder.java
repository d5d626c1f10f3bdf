/*
 * Mirrors the incoming-chat holder for sent rows. It has the same text, picture, video, gift and
 * animation sections with their date and dynamic-preview views, but no chat face and no diamond
 * views, and its caption margin views sit on the left instead of the right. Ids are resolved once
 * at creation, and nothing is shown or hidden here.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cysavo.smeeth.R;

public class SentMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView messageTextBackground;
    public TextView messageText;
    public TextView messageTextDate;

    /**
     * Dynamic-preview views attached to a text message. The picture and video groups below carry
     * the same four views under their own ids.
     */
    public TextView messageTextDynamicText;
    public TextView messageTextDynamicPictureBackground;
    public ImageView messageTextDynamicPicture;
    public ImageView messageTextDynamicPictureVideoIcon;

    public TextView messagePictureBackground;
    public ImageView messagePicture;
    public TextView messagePictureText;
    /**
     * A left-margin text view beside the caption, the counterpart of the right-margin view in the
     * received holder.
     */
    public TextView messagePictureTextMarginLeft;
    public TextView messagePictureDate;
    public TextView messagePictureDynamicText;
    public TextView messagePictureDynamicPictureBackground;
    public ImageView messagePictureDynamicPicture;
    public ImageView messagePictureDynamicPictureVideoIcon;

    /**
     * The video section keeps both a still image and a play-icon overlay, plus caption and preview
     * views like the picture section.
     */
    public TextView movieBackground;
    public ImageView movie;
    public TextView movieText;
    public TextView movieTextMarginLeft;
    public ImageView movieVideoIcon;
    public TextView movieDate;
    public TextView movieDynamicText;
    public TextView movieDynamicPictureBackground;
    public ImageView movieDynamicPicture;
    public ImageView movieDynamicPictureVideoIcon;

    /**
     * No sent section has a diamond view, so any code shared with received rows must not assume
     * those fields exist.
     */
    public ImageView gift;
    public TextView giftDate;

    /**
     * A Lottie view, which plays an animation instead of showing a still image.
     */
    public LottieAnimationView animation;
    public TextView animationDate;

    /**
     * Each id must exist in the inflated layout, or its field stays null until binding code fails
     * on it.
     */
    public SentMessageViewHolder(View itemView) {
        super(itemView);

        ConstraintLayout group = itemView.findViewById(R.id.clRcmGroup);

        messageTextBackground = itemView.findViewById(R.id.tvRcmMessageTextBackground);
        messageText = itemView.findViewById(R.id.tvRcmMessageText);
        messageTextDate = itemView.findViewById(R.id.tvRcmMessageTextDate);

        messageTextDynamicText = itemView.findViewById(R.id.tvRcmMessageTextDynamicText);
        messageTextDynamicPictureBackground = itemView.findViewById(R.id.tvRcmMessageTextDynamicPictureBackground);
        messageTextDynamicPicture = itemView.findViewById(R.id.ivRcmMessageTextDynamicPicture);
        messageTextDynamicPictureVideoIcon = itemView.findViewById(R.id.ivRcmMessageTextDynamicPictureVideoIcon);

        messagePictureBackground = itemView.findViewById(R.id.tvRcmMessagePictureBackground);
        messagePicture = itemView.findViewById(R.id.ivRcmMessagePicture);
        messagePictureText = itemView.findViewById(R.id.tvRcmMessagePictureText);
        messagePictureTextMarginLeft = itemView.findViewById(R.id.tvRcmMessagePictureTextMarginLeft);
        messagePictureDate = itemView.findViewById(R.id.tvRcmMessagePictureDate);
        messagePictureDynamicText = itemView.findViewById(R.id.tvRcmMessagePictureDynamicText);
        messagePictureDynamicPictureBackground = itemView.findViewById(R.id.tvRcmMessagePictureDynamicPictureBackground);
        messagePictureDynamicPicture = itemView.findViewById(R.id.ivRcmMessagePictureDynamicPicture);
        messagePictureDynamicPictureVideoIcon = itemView.findViewById(R.id.ivRcmMessagePictureDynamicPictureVideoIcon);

        movieBackground = itemView.findViewById(R.id.tvRcmMessageMovieBackground);
        movie = itemView.findViewById(R.id.ivRcmMessageMovie);
        movieText = itemView.findViewById(R.id.tvRcmMessageMovieText);
        movieTextMarginLeft = itemView.findViewById(R.id.tvRcmMessageMovieTextMarginLeft);
        // The video play icon's id leaves out the Movie word that its neighbouring ids use.
        movieVideoIcon = itemView.findViewById(R.id.ivRcmMessageVideoIcon);
        movieDate = itemView.findViewById(R.id.tvRcmMessageMovieDate);
        movieDynamicText = itemView.findViewById(R.id.tvRcmMessageMovieDynamicText);
        movieDynamicPictureBackground = itemView.findViewById(R.id.tvRcmMessageMovieDynamicPictureBackground);
        movieDynamicPicture = itemView.findViewById(R.id.ivRcmMessageMovieDynamicPicture);
        movieDynamicPictureVideoIcon = itemView.findViewById(R.id.ivRcmMessageMovieDynamicPictureVideoIcon);

        gift = itemView.findViewById(R.id.ivRcmMessageGift);
        giftDate = itemView.findViewById(R.id.tvRcmMessageGiftDate);

        animation = itemView.findViewById(R.id.lavRcmMessageAnimation);
        animationDate = itemView.findViewById(R.id.tvRcmMessageAnimationDate);
    }
}

/*
 * Caches the views of one incoming chat row. Its layout holds separate sections for plain text,
 * picture, video, gift and animated messages, each with its own date and diamond views, plus
 * dynamic-preview views for the text, picture and video sections. The constructor only resolves
 * ids and neither picks a section nor hides any, so showing one section and hiding the rest is
 * left to the code that binds the holder.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cysavo.smeeth.R;

public class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * The chat face exists only in incoming rows, and the sent-row holder has no matching field.
     */
    public ImageView chatFace;

    public TextView messageTextBackground;
    public TextView messageText;
    public TextView messageTextDiamond;
    public TextView messageTextDate;

    /**
     * The same set of four views (dynamic text, picture background, picture and video icon)
     * appears again in the picture and video groups below under their own ids. The three groups
     * have to be kept in step when the layout changes.
     */
    public TextView messageTextDynamicText;
    public TextView messageTextDynamicPictureBackground;
    public ImageView messageTextDynamicPicture;
    public ImageView messageTextDynamicPictureVideoIcon;

    public TextView messagePictureText;
    /**
     * The received layout pairs the picture caption with a right-margin text view, while the sent
     * holder captures a left-margin one instead.
     */
    public TextView messagePictureTextMarginRight;
    public TextView messagePictureDiamond;
    public TextView messagePictureDate;
    public TextView messagePictureBackground;
    public ImageView messagePicture;
    public TextView messagePictureDynamicText;
    public TextView messagePictureDynamicPictureBackground;
    public ImageView messagePictureDynamicPicture;
    public ImageView messagePictureDynamicPictureVideoIcon;

    public TextView movieText;
    public TextView movieTextMarginRight;
    public TextView movieDiamond;
    public TextView movieDate;
    public TextView movieBackground;
    public ImageView movie;
    public ImageView movieVideoIcon;
    public ImageView movieDynamicPicture;
    public TextView movieDynamicPictureBackground;
    public TextView movieDynamicText;
    public ImageView movieDynamicPictureVideoIcon;

    /**
     * The gift and animation sections have no caption or preview views, only the media itself, a
     * date and a diamond view.
     */
    public TextView giftDiamond;
    public TextView giftDate;
    public ImageView gift;

    public TextView animationDiamond;
    /**
     * This is a Lottie view rather than an ImageView, so it plays a vector animation instead of
     * showing a still image.
     */
    public LottieAnimationView animation;
    public TextView animationDate;

    /**
     * Lookups run once at creation. A view missing from the inflated layout leaves its field null,
     * and this only surfaces when binding code touches it.
     */
    public ReceivedMessageViewHolder(View itemView) {
        super(itemView);

        ConstraintLayout group = itemView.findViewById(R.id.clRcfGroup);
        chatFace = itemView.findViewById(R.id.ivRcfChatFace);

        messageTextBackground = itemView.findViewById(R.id.tvRcfMessageTextBackground);
        messageText = itemView.findViewById(R.id.tvRcfMessageText);
        messageTextDiamond = itemView.findViewById(R.id.tvRcfMessageTextDiamond);
        messageTextDate = itemView.findViewById(R.id.tvRcfMessageTextDate);

        messageTextDynamicText = itemView.findViewById(R.id.tvRcfMessageTextDynamicText);
        messageTextDynamicPictureBackground = itemView.findViewById(R.id.tvRcfMessageTextDynamicPictureBackground);
        messageTextDynamicPicture = itemView.findViewById(R.id.ivRcfMessageTextDynamicPicture);
        messageTextDynamicPictureVideoIcon = itemView.findViewById(R.id.ivRcfMessageTextDynamicPictureVideoIcon);

        messagePictureText = itemView.findViewById(R.id.tvRcfMessagePictureText);
        messagePictureTextMarginRight = itemView.findViewById(R.id.tvRcfMessagePictureTextMarginRight);
        messagePictureDiamond = itemView.findViewById(R.id.tvRcfMessagePictureDiamond);
        messagePictureDate = itemView.findViewById(R.id.tvRcfMessagePictureDate);
        messagePictureBackground = itemView.findViewById(R.id.tvRcfMessagePictureBackground);
        messagePicture = itemView.findViewById(R.id.ivRcfMessagePicture);
        messagePictureDynamicText = itemView.findViewById(R.id.tvRcfMessagePictureDynamicText);
        messagePictureDynamicPictureBackground = itemView.findViewById(R.id.tvRcfMessagePictureDynamicPictureBackground);
        messagePictureDynamicPicture = itemView.findViewById(R.id.ivRcfMessagePictureDynamicPicture);
        messagePictureDynamicPictureVideoIcon = itemView.findViewById(R.id.ivRcfMessagePictureDynamicPictureVideoIcon);

        // Video section ids use the MessageMovie prefix, but the play icon's id leaves out Movie,
        // so a search by that prefix will miss it.
        movieText = itemView.findViewById(R.id.tvRcfMessageMovieText);
        movieTextMarginRight = itemView.findViewById(R.id.tvRcfMessageMovieTextMarginRight);
        movieDiamond = itemView.findViewById(R.id.tvRcfMessageMovieDiamond);
        movieDate = itemView.findViewById(R.id.tvRcfMessageMovieDate);
        movieBackground = itemView.findViewById(R.id.tvRcfMessageMovieBackground);
        movie = itemView.findViewById(R.id.ivRcfMessageMovie);
        movieVideoIcon = itemView.findViewById(R.id.ivRcfMessageVideoIcon);
        movieDynamicPicture = itemView.findViewById(R.id.ivRcfMessageMovieDynamicPicture);
        movieDynamicPictureBackground = itemView.findViewById(R.id.tvRcfMessageMovieDynamicPictureBackground);
        movieDynamicText = itemView.findViewById(R.id.tvRcfMessageMovieDynamicText);
        movieDynamicPictureVideoIcon = itemView.findViewById(R.id.ivRcfMessageMovieDynamicPictureVideoIcon);

        giftDiamond = itemView.findViewById(R.id.tvRcfMessageGiftDiamond);
        giftDate = itemView.findViewById(R.id.tvRcfMessageGiftDate);
        gift = itemView.findViewById(R.id.ivRcfMessageGift);

        animationDiamond = itemView.findViewById(R.id.tvRcfMessageAnimationDiamond);
        animation = itemView.findViewById(R.id.lavRcfMessageAnimation);
        animationDate = itemView.findViewById(R.id.tvRcfMessageAnimationDate);
    }
}

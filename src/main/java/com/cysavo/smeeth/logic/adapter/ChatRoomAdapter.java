/*
 * Displays a chat room's rows in a RecyclerView. Each ProfileInfo's level picks a date, sent or
 * received layout, and its city value picks which of five content groups (movie, picture, text,
 * gift, animation) is shown. onBindViewHolder sets group visibility first, then dates, captions
 * and Glide images, then attaches throttled Rx tap and long-press handlers. Media taps call
 * requestUnlock, whose ExpiryCheckCallback opens an expired dialog or a wall dialog, and its
 * listener sets the row's phone value to "1" so the next bind drops the blur. Long-presses open
 * ControlListDialog, whose menuListener deletes the row, and adding a row removes a repeated date
 * row.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.jakewharton.rxbinding3.view.RxView;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.AppUtils;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.ValueChecker;
import com.cysavo.smeeth.logic.holders.ReceivedMessageViewHolder;
import com.cysavo.smeeth.logic.holders.SentMessageViewHolder;
import com.cysavo.smeeth.logic.holders.TextMessageViewHolder;
import com.cysavo.smeeth.logic.listener.IndexedActionCallback;
import com.cysavo.smeeth.logic.listener.PlaybackListener;
import com.cysavo.smeeth.ui.HLTutorialActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.ControlListDialog;
import com.cysavo.smeeth.ui.dialog.DynamicExpiredDialogFragment;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;

import api.model.ProfileInfo;
import api.model.UserProfile;

import io.reactivex.functions.Consumer;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the row list and the shared Glide options, and creates dialogs from the context. Every
 * dialog path casts context to FragmentActivity, so the adapter must be built with an activity of
 * that type.
 */
public class ChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Circular 150x150 request with a downloading placeholder, used only for the received sender's
     * avatar in chatFace.
     */
    private RequestOptions placeholderOptions;
    private BlurTransformation blurTransform;
    private RoundedCornersTransformation cornerTransform;
    private CropSquareTransformation centerCrop;
    /**
     * Square crop, then blur, then rounded corners; applied in this order so the blur and the
     * corners act on the already squared bitmap.
     */
    private MultiTransformation messageImageOptions;
    /**
     * Square crop plus rounded corners without blur, shared by every unblurred image in this
     * adapter.
     */
    private MultiTransformation avatarOptions;
    private RequestOptions friendAvatarRequest;
    private RequestOptions myAvatarRequest;
    /**
     * Backing list for all rows; a row's index is its adapter position. ExpiryCheckCallback reads
     * it through the adapter reference, so it always sees the current list, even after
     * clearMessages replaces it.
     */
    ArrayList<ProfileInfo> messages = new ArrayList<>();
    /**
     * Stays null until setRoomId is called, and is passed as-is into the control dialog's "roomid"
     * argument.
     */
    private String roomId;
    Context context;
    /**
     * Holds the dialog opened most recently by showControlList; menuListener dismisses this
     * instance, so it must be assigned before the dialog can call back.
     */
    private ControlListDialog controlDialog;
    /**
     * Callback given to each ControlListDialog. The indexed action closes the dialog and removes
     * row p from the list; the plain action only closes it.
     */
    private IndexedActionCallback menuListener = new IndexedActionCallback() {
        @Override
        public void onActionAt(int p) {
            controlDialog.dismiss();

            deleteMessage(p);
        }

        @Override
        public void onAction() {
            controlDialog.dismiss();
        }
    };

    /**
     * Builds every transformation once so each bind reuses the same option objects instead of
     * allocating new ones per row.
     */
    public ChatRoomAdapter(Context context) {
        this.context = context;

        // Corner radius 48 px with zero margin on all four corners; it is shared by the blurred
        // and unblurred chains.
        cornerTransform = new RoundedCornersTransformation(48, 0, RoundedCornersTransformation.CornerType.ALL);
        centerCrop = new CropSquareTransformation();

        // Radius 300 gives a heavy blur, used only in the chain for pictures that have not been
        // unlocked.
        blurTransform = new BlurTransformation(300);
        messageImageOptions = new MultiTransformation<>(centerCrop, blurTransform, cornerTransform);
        avatarOptions = new MultiTransformation<>(centerCrop, cornerTransform);
        placeholderOptions = RequestOptions
                .circleCropTransform()
                .override(150, 150)
                .placeholder(R.drawable.downloading_circle);
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888; this chain blurs, and it is
        // only chosen for received movie or picture rows whose phone value is "0".
        friendAvatarRequest = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(messageImageOptions);
        // Same format as friendAvatarRequest without the blur; used for sent media, gifts, dynamic
        // pictures and received media whose phone value is "1".
        myAvatarRequest = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(avatarOptions);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the date divider, 1 the sent bubble and 2 the received bubble; the
        // type comes from getItemViewType, that is, the row's level.
        switch (viewType) {
            case 0:
                View textView = LayoutInflater
                        .from(context)
                        .inflate(R.layout.recyclerview_chatroom_date, parent, false);
                return new TextMessageViewHolder(textView);
            case 1:
                View sentView = LayoutInflater
                        .from(context)
                        .inflate(R.layout.recyclerview_chatroom_mymessage, parent, false);
                return new SentMessageViewHolder(sentView);
            case 2:
                View receivedView = LayoutInflater
                        .from(context)
                        .inflate(R.layout.recyclerview_chatroom_friendmessage, parent, false);
                return new ReceivedMessageViewHolder(receivedView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The same item feeds every branch below; only the holder's runtime type decides which one
        // runs.
        final ProfileInfo item = messages.get(position);

        // For date rows the uid string is the label shown.
        if (holder instanceof TextMessageViewHolder) {
            ((TextMessageViewHolder) holder).messageText.setText(item.getUid());
        }

        if (holder instanceof SentMessageViewHolder) {
            final SentMessageViewHolder sent = (SentMessageViewHolder) holder;

            // Visibility is reset on every bind because holders are recycled: a holder that last
            // showed a picture row must hide that group before it shows, say, a gift row.
            applyContentVisibility(sent, item.getCity(),
                    item.getWebsite(), item.getCompany());

            // Turns a "yyyy-MM-dd HH:mm:ss" signature value into an am/pm marker followed by a
            // 12-hour time, with Taiwan locale strings; an hour of 15 becomes 03 after the
            // afternoon marker. The same text goes into all five date views.
            setDateText(sent, AppUtils
                    .getInstance()
                    .reformatDate(item.getSignature(),
                            "yyyy-MM-dd HH:mm:ss",
                            "aahh:mm", Locale.TAIWAN));

            // The city value must be non-null, because a Java switch on a null String throws
            // NullPointerException. Types 1 to 4 set the caption from province and load their
            // images; type 5 treats the occupation value as an animation URL and starts playback.
            switch (item.getCity()) {
                case "1":
                    setMessageText(sent, item.getProvince());
                    bindSentMovie(item, sent);
                    break;
                case "2":
                    setMessageText(sent, item.getProvince());
                    bindSentPicture(item, sent);
                    break;
                case "3":
                    setMessageText(sent, item.getProvince());
                    bindSentDynamicText(item, sent);
                    break;
                case "4":
                    setMessageText(sent, item.getProvince());
                    bindSentGift(item, sent);
                    break;
                case "5":
                    sent.animation.setAnimationFromUrl(item.getOccupation());
                    sent.animation.playAnimation();
                    break;
            }

            // Runs after applyContentVisibility so an empty province hides the picture and movie
            // captions even when their group was just made visible; moving it earlier would let
            // the visibility pass show them again.
            if (TextUtils.isEmpty(item.getProvince())) {
                sent.messagePictureText.setVisibility(View.GONE);
                sent.movieText.setVisibility(View.GONE);
            }

            // The handlers capture this bind's position, so a row that moves keeps its old index
            // until it is bound again.
            bindSentTextClick(position, item, sent);

            bindSentPictureClick(position, item, sent);

            bindSentMovieClick(position, item, sent);
        }

        if (holder instanceof ReceivedMessageViewHolder) {
            final ReceivedMessageViewHolder received = (ReceivedMessageViewHolder) holder;

            // Loads the sender avatar from the birthplace value into the circular placeholder
            // request.
            Glide.with(context)
                    .load(item.getBirthplace())
                    .apply(placeholderOptions)
                    .into(received.chatFace);

            applyContentVisibility(received, item.getCity(),
                    item.getWebsite(), item.getCompany());

            setDateText(received, AppUtils
                    .getInstance()
                    .reformatDate(item.getSignature(),
                            "yyyy-MM-dd HH:mm:ss",
                            "aahh:mm", Locale.TAIWAN));

            // Shows at most one badge, matching the content type, and only when the school value
            // is non-empty and not "0".
            bindReceivedDiamond(item, received);

            switch (item.getCity()) {
                case "1":
                    setMessageText(received, item.getProvince());
                    bindReceivedMovie(item, received);
                    break;
                case "2":
                    setMessageText(received, item.getProvince());
                    bindReceivedPicture(item, received);
                    break;
                case "3":
                    setMessageText(received, item.getProvince());
                    bindReceivedDynamicText(item, received);
                    break;
                case "4":
                    setMessageText(received, item.getProvince());
                    bindReceivedGift(item, received);
                    break;
                case "5":
                    received.animation.setAnimationFromUrl(item.getOccupation());
                    received.animation.playAnimation();
                    break;
            }

            if (TextUtils.isEmpty(item.getProvince())) {
                received.messagePictureText.setVisibility(View.GONE);
                received.movieText.setVisibility(View.GONE);
            }

            bindReceivedTextClick(position, item, received);

            bindReceivedPictureClick(position, item, received);

            bindReceivedMovieClick(position, item, received);

            // A tap on the avatar opens the profile dialog described in bindAboutItClick.
            bindAboutItClick(item, received);
        }
    }

    /**
     * Opens AboutItDialogFragment with the item's avatarUrl value under "m_s_id" when the sender
     * avatar is tapped.
     */
    @SuppressLint("CheckResult")
    private void bindAboutItClick(final ProfileInfo item, final ReceivedMessageViewHolder received) {
        // throttleFirst passes the first tap and drops further taps for one second, so a double
        // tap opens only one dialog. The Disposable is not kept (hence the CheckResult
        // suppression); RxBinding replaces the view's listener on the next bind.
        RxView.clicks(received.chatFace)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // Throws ClassCastException if the context is not a FragmentActivity.
                        FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("m_s_id", item.getAvatarUrl());
                        AboutItDialogFragment dialog = new AboutItDialogFragment();
                        dialog.setArguments(bundle);
                        dialog.show(manager, "HLAboutItDialogFragmentV2");
                    }
                });
    }

    /**
     * Tapping a sent picture runs the same unlock request as tapping a received one.
     */
    @SuppressLint("CheckResult")
    private void bindSentPictureClick(final int position, final ProfileInfo item, final SentMessageViewHolder sent) {
        RxView.clicks(sent.messagePicture)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        requestUnlock(item, position);
                    }
                });

    }

    @SuppressLint("CheckResult")
    private void bindSentMovieClick(final int position, final ProfileInfo item, final SentMessageViewHolder sent) {
        RxView.clicks(sent.movie)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        requestUnlock(item, position);
                    }
                });
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's level unchanged, so levels must stay within 0 to 2 for
        // onCreateViewHolder to produce a holder.
        return messages != null ? messages.get(position).getLevel() : 0;
    }

    @Override
    public int getItemCount() {
        // Row count is the list size; an empty list shows nothing.
        return messages != null ? messages.size() : 0;
    }

    /**
     * Shows exactly one of the five groups for types "1" to "5" and hides all five for any other
     * value. For example, "3" makes the text group visible and passes GONE to the movie, picture,
     * gift and animation helpers. The URL and company values are forwarded so each helper can
     * decide on its attached dynamic preview.
     */
    private void applyContentVisibility(
            ReceivedMessageViewHolder item,
            final String contentType,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        switch (contentType) {
            case "1":
                setMovieVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "2":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "3":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "4":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "5":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            // Unknown content types hide every group, so a recycled holder shows no stale content,
            // only the date rows that stay outside these groups.
            default:
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
        }
    }

    /**
     * Sets the six movie views to the requested mode. The dynamic preview appears only when a
     * picture URL exists, and its video icon only when the group is visible and emptyStatus
     * returns "1" for the company value.
     */
    private void setMovieVisibility(
            ReceivedMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.movieText.setVisibility(modeVisibility);
        item.movieTextMarginRight.setVisibility(modeVisibility);
        item.movieDate.setVisibility(modeVisibility);
        item.movieBackground.setVisibility(modeVisibility);
        item.movie.setVisibility(modeVisibility);
        item.movieVideoIcon.setVisibility(modeVisibility);

        // With an empty or null URL the preview stays hidden even in VISIBLE mode; with a URL it
        // follows the mode, so hiding the group hides it too.
        if (TextUtils.isEmpty(dynamicPictureUrl)) {
            item.movieDynamicText.setVisibility(View.GONE);
            item.movieDynamicPicture.setVisibility(View.GONE);
            item.movieDynamicPictureBackground.setVisibility(View.GONE);
        } else {
            item.movieDynamicText.setVisibility(modeVisibility);
            item.movieDynamicPicture.setVisibility(modeVisibility);
            item.movieDynamicPictureBackground.setVisibility(modeVisibility);
        }

        // Both conditions are needed: mode VISIBLE alone would show the icon over previews that
        // are not videos, and the company check alone would leave the icon showing inside a hidden
        // group.
        if (modeVisibility == View.VISIBLE &&
                "1".equals(ValueChecker.getInstance().emptyStatus(dynamicSex))) {
            item.movieDynamicPictureVideoIcon.setVisibility(View.VISIBLE);
        } else {
            item.movieDynamicPictureVideoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as the movie group applied to the picture views: the caption, its right margin
     * spacer, date, background and image follow the mode, and the preview and its icon are gated
     * as above.
     */
    private void setPictureVisibility(
            ReceivedMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.messagePictureText.setVisibility(modeVisibility);

        item.messagePictureTextMarginRight.setVisibility(modeVisibility);

        item.messagePictureDate.setVisibility(modeVisibility);

        item.messagePictureBackground.setVisibility(modeVisibility);

        item.messagePicture.setVisibility(modeVisibility);

        if (TextUtils.isEmpty(dynamicPictureUrl)) {
            item.messagePictureDynamicText.setVisibility(View.GONE);
            item.messagePictureDynamicPicture.setVisibility(View.GONE);
            item.messagePictureDynamicPictureBackground.setVisibility(View.GONE);
        } else {
            item.messagePictureDynamicText.setVisibility(modeVisibility);
            item.messagePictureDynamicPicture.setVisibility(modeVisibility);
            item.messagePictureDynamicPictureBackground.setVisibility(modeVisibility);
        }

        if (modeVisibility == View.VISIBLE &&
                "1".equals(ValueChecker.getInstance().emptyStatus(dynamicSex))) {
            item.messagePictureDynamicPictureVideoIcon.setVisibility(View.VISIBLE);
        } else {
            item.messagePictureDynamicPictureVideoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The text bubble's background, body and date follow the mode; its attached preview and video
     * icon use the same URL and company gates as the other groups.
     */
    private void setTextVisibility(
            ReceivedMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.messageTextBackground.setVisibility(modeVisibility);
        item.messageText.setVisibility(modeVisibility);
        item.messageTextDate.setVisibility(modeVisibility);

        if (TextUtils.isEmpty(dynamicPictureUrl)) {
            item.messageTextDynamicText.setVisibility(View.GONE);
            item.messageTextDynamicPicture.setVisibility(View.GONE);
            item.messageTextDynamicPictureBackground.setVisibility(View.GONE);
        } else {
            item.messageTextDynamicText.setVisibility(modeVisibility);
            item.messageTextDynamicPicture.setVisibility(modeVisibility);
            item.messageTextDynamicPictureBackground.setVisibility(modeVisibility);
        }

        if (modeVisibility == View.VISIBLE &&
                "1".equals(ValueChecker.getInstance().emptyStatus(dynamicSex))) {
            item.messageTextDynamicPictureVideoIcon.setVisibility(View.VISIBLE);
        } else {
            item.messageTextDynamicPictureVideoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the gift image and its date together.
     */
    private void setGiftVisibility(
            ReceivedMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.giftDate.setVisibility(modeVisibility);

        item.gift.setVisibility(modeVisibility);
    }

    /**
     * Shows or hides the animation view and its date together; playback itself is started in
     * onBindViewHolder.
     */
    private void setAnimationVisibility(
            ReceivedMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.animation.setVisibility(modeVisibility);

        item.animationDate.setVisibility(modeVisibility);
    }

    /**
     * Sent-side counterpart of the received overload: same type-to-group table, with Java overload
     * resolution choosing the sent helpers by holder type.
     */
    private void applyContentVisibility(
            SentMessageViewHolder item,
            final String contentType,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        switch (contentType) {
            case "1":
                setMovieVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "2":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );

                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "3":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "4":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            case "5":
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.VISIBLE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
            default:
                setMovieVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setPictureVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setTextVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setGiftVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                setAnimationVisibility(
                        item,
                        View.GONE,
                        dynamicPictureUrl,
                        dynamicSex
                );
                break;
        }
    }

    /**
     * Matches the received movie rules; the sent layout has a left margin spacer instead of a
     * right one.
     */
    private void setMovieVisibility(
            SentMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.movieBackground.setVisibility(modeVisibility);
        item.movieText.setVisibility(modeVisibility);
        item.movieTextMarginLeft.setVisibility(modeVisibility);
        item.movieDate.setVisibility(modeVisibility);
        item.movie.setVisibility(modeVisibility);
        item.movieVideoIcon.setVisibility(modeVisibility);

        if (TextUtils.isEmpty(dynamicPictureUrl)) {
            item.movieDynamicText.setVisibility(View.GONE);
            item.movieDynamicPicture.setVisibility(View.GONE);
            item.movieDynamicPictureBackground.setVisibility(View.GONE);
        } else {
            item.movieDynamicText.setVisibility(modeVisibility);
            item.movieDynamicPicture.setVisibility(modeVisibility);
            item.movieDynamicPictureBackground.setVisibility(modeVisibility);
        }

        if (modeVisibility == View.VISIBLE &&
                "1".equals(ValueChecker.getInstance().emptyStatus(dynamicSex))) {
            item.movieDynamicPictureVideoIcon.setVisibility(View.VISIBLE);
        } else {
            item.movieDynamicPictureVideoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Picture group for sent rows, using the same preview URL and video icon gating as the
     * received version.
     */
    private void setPictureVisibility(
            SentMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.messagePictureBackground.setVisibility(modeVisibility);

        item.messagePicture.setVisibility(modeVisibility);

        item.messagePictureText.setVisibility(modeVisibility);

        item.messagePictureTextMarginLeft.setVisibility(modeVisibility);

        item.messagePictureDate.setVisibility(modeVisibility);

        if (TextUtils.isEmpty(dynamicPictureUrl)) {
            item.messagePictureDynamicText.setVisibility(View.GONE);
            item.messagePictureDynamicPicture.setVisibility(View.GONE);
            item.messagePictureDynamicPictureBackground.setVisibility(View.GONE);
        } else {
            item.messagePictureDynamicText.setVisibility(modeVisibility);
            item.messagePictureDynamicPicture.setVisibility(modeVisibility);
            item.messagePictureDynamicPictureBackground.setVisibility(modeVisibility);
        }

        if (modeVisibility == View.VISIBLE &&
                "1".equals(ValueChecker.getInstance().emptyStatus(dynamicSex))) {
            item.messagePictureDynamicPictureVideoIcon.setVisibility(View.VISIBLE);
        } else {
            item.messagePictureDynamicPictureVideoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Text group for sent rows; in the visible branch modeVisibility is VISIBLE, so the icon ends
     * up visible just as in the received version.
     */
    private void setTextVisibility(
            SentMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.messageTextBackground.setVisibility(modeVisibility);
        item.messageText.setVisibility(modeVisibility);
        item.messageTextDate.setVisibility(modeVisibility);

        if (TextUtils.isEmpty(dynamicPictureUrl)) {
            item.messageTextDynamicText.setVisibility(View.GONE);
            item.messageTextDynamicPicture.setVisibility(View.GONE);
            item.messageTextDynamicPictureBackground.setVisibility(View.GONE);
        } else {
            item.messageTextDynamicText.setVisibility(modeVisibility);
            item.messageTextDynamicPicture.setVisibility(modeVisibility);
            item.messageTextDynamicPictureBackground.setVisibility(modeVisibility);
        }

        if (modeVisibility == View.VISIBLE &&
                "1".equals(ValueChecker.getInstance().emptyStatus(dynamicSex))) {
            item.messageTextDynamicPictureVideoIcon.setVisibility(modeVisibility);
        } else {
            item.messageTextDynamicPictureVideoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Gift image and date for sent rows follow the mode together.
     */
    private void setGiftVisibility(
            SentMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.giftDate.setVisibility(modeVisibility);

        item.gift.setVisibility(modeVisibility);
    }

    /**
     * Animation view and date for sent rows follow the mode together.
     */
    private void setAnimationVisibility(
            SentMessageViewHolder item,
            final int modeVisibility,
            final String dynamicPictureUrl,
            final String dynamicSex
    ) {
        item.animationDate.setVisibility(modeVisibility);

        item.animation.setVisibility(modeVisibility);
    }

    /**
     * Appends the row and notifies its insertion at the new last index, then runs the duplicate
     * check. If the new row is a date already in the list, the last match is the new row itself,
     * so it is removed right after insertion.
     */
    public void addMessage(ProfileInfo item) {
        messages.add(item);
        notifyItemInserted(messages != null ? messages.size() - 1 : 0);
        removeDuplicates(item);
    }

    /**
     * Inserts at the top. Every later row moved down one place, so rows 1 to size-1 are rebound to
     * refresh the positions their click handlers captured. With a list of 4 rows, inserting makes
     * 5 and rebinds rows 1 to 4.
     */
    public void prependMessage(ProfileInfo item) {
        messages.add(0, item);
        notifyItemInserted(0);
        notifyItemRangeChanged(1, messages.size() - 1);
        // Here a repeated date keeps the new top row: for matches at 0 and 5, lastMatch is 5 and
        // the older row is dropped.
        removeDuplicates(item);
    }

    /**
     * Replaces the list with a new empty one instead of clearing it, then redraws everything; a
     * later roomId or new rows are added to this new list.
     */
    public void clearMessages() {
        messages = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Writes one formatted time into all five date views, so whichever group is visible shows it.
     */
    private void setDateText(SentMessageViewHolder item, String date) {
        item.animationDate.setText(date);
        item.giftDate.setText(date);
        item.movieDate.setText(date);
        item.messagePictureDate.setText(date);
        item.messageTextDate.setText(date);
    }

    private void setDateText(ReceivedMessageViewHolder item, String date) {
        item.animationDate.setText(date);
        item.giftDate.setText(date);
        item.movieDate.setText(date);
        item.messagePictureDate.setText(date);
        item.messageTextDate.setText(date);
    }

    /**
     * Puts the same caption into the text, picture and movie views; only the view in the visible
     * group is seen.
     */
    private void setMessageText(ReceivedMessageViewHolder item, String text) {
        item.messageText.setText(text);
        item.messagePictureText.setText(text);
        item.movieText.setText(text);
    }

    private void setMessageText(SentMessageViewHolder item, String text) {
        item.messageText.setText(text);
        item.messagePictureText.setText(text);
        item.movieText.setText(text);
    }

    /**
     * Chooses the image by unlock state: phone "0" loads through the blurred request, "1" through
     * the unblurred one, and any other value loads nothing into the movie view.
     */
    private void bindReceivedMovie(final ProfileInfo item, ReceivedMessageViewHolder received) {
        switch (item.getPhone()) {
            case "0": {
                // The email value takes priority as the image source; when it is empty, the
                // occupation value is used instead.
                if (TextUtils.isEmpty(item.getEmail())) {
                    loadImage(item.getOccupation(), friendAvatarRequest, received.movie);
                } else {
                    loadImage(item.getEmail(), friendAvatarRequest, received.movie);
                }
                break;
            }
            case "1": {
                if (TextUtils.isEmpty(item.getEmail())) {
                    loadImage(item.getOccupation(), myAvatarRequest, received.movie);
                } else {
                    loadImage(item.getEmail(), myAvatarRequest, received.movie);
                }
                break;
            }
        }

        // Loads the play icon both over the movie and over its attached dynamic preview, with a
        // cross-fade.
        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(received.movieVideoIcon);

        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(received.movieDynamicPictureVideoIcon);

        // When emptyStatus returns "1" for the company value, the company string is the preview
        // source; otherwise the website value is used. The same test controls the preview's video
        // icon in the visibility helpers.
        if ("1".equals(ValueChecker
                .getInstance()
                .emptyStatus(item.getCompany()))) {
            loadImage(item.getCompany(), myAvatarRequest, received.movieDynamicPicture);
        } else {
            loadImage(item.getWebsite(), myAvatarRequest, received.movieDynamicPicture);
        }
    }

    /**
     * Picture rows follow the movie rules: phone "0" blurs, "1" shows clearly, and email falls
     * back to occupation when empty.
     */
    private void bindReceivedPicture(ProfileInfo item, ReceivedMessageViewHolder received) {
        switch (item.getPhone()) {
            case "0": {
                if (TextUtils.isEmpty(item.getEmail())) {
                    loadImage(item.getOccupation(), friendAvatarRequest, received.messagePicture);
                } else {
                    loadImage(item.getEmail(), friendAvatarRequest, received.messagePicture);
                }
                break;
            }
            case "1": {
                if (TextUtils.isEmpty(item.getEmail())) {
                    loadImage(item.getOccupation(), myAvatarRequest, received.messagePicture);
                } else {
                    loadImage(item.getEmail(), myAvatarRequest, received.messagePicture);
                }
                break;
            }
        }

        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(received.messagePictureDynamicPictureVideoIcon);

        if ("1".equals(ValueChecker
                .getInstance()
                .emptyStatus(item.getCompany()))) {
            loadImage(item.getCompany(), myAvatarRequest, received.messagePictureDynamicPicture);
        } else {
            loadImage(item.getWebsite(), myAvatarRequest, received.messagePictureDynamicPicture);
        }
    }

    /**
     * Text rows have no main image, only the play icon and the dynamic preview chosen from company
     * or website.
     */
    private void bindReceivedDynamicText(ProfileInfo item, ReceivedMessageViewHolder received) {
        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(received.messageTextDynamicPictureVideoIcon);

        if ("1".equals(ValueChecker
                .getInstance()
                .emptyStatus(item.getCompany()))) {
            loadImage(item.getCompany(), myAvatarRequest, received.messageTextDynamicPicture);
        } else {
            loadImage(item.getWebsite(), myAvatarRequest, received.messageTextDynamicPicture);
        }
    }

    /**
     * Gift rows load the occupation value unblurred into the gift view.
     */
    private void bindReceivedGift(ProfileInfo item, ReceivedMessageViewHolder received) {
        loadImage(item.getOccupation(), myAvatarRequest, received.gift);
    }

    /**
     * Sent text rows get the same preview and icon as received text rows.
     */
    private void bindSentDynamicText(ProfileInfo item, SentMessageViewHolder sent) {
        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(sent.messageTextDynamicPictureVideoIcon);

        if ("1".equals(ValueChecker
                .getInstance()
                .emptyStatus(item.getCompany()))) {
            loadImage(item.getCompany(), myAvatarRequest, sent.messageTextDynamicPicture);
        } else {
            loadImage(item.getWebsite(), myAvatarRequest, sent.messageTextDynamicPicture);
        }
    }

    /**
     * Sent gifts load the occupation value unblurred, like received gifts.
     */
    private void bindSentGift(ProfileInfo item, SentMessageViewHolder sent) {
        loadImage(item.getOccupation(), myAvatarRequest, sent.gift);
    }

    /**
     * Sent pictures never check the phone value and always load unblurred; email is preferred over
     * occupation.
     */
    private void bindSentPicture(ProfileInfo item, SentMessageViewHolder sent) {
        if (TextUtils.isEmpty(item.getEmail())) {
            loadImage(item.getOccupation(), myAvatarRequest, sent.messagePicture);
        } else {
            loadImage(item.getEmail(), myAvatarRequest, sent.messagePicture);
        }

        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(sent.messagePictureDynamicPictureVideoIcon);

        if ("1".equals(ValueChecker
                .getInstance()
                .emptyStatus(item.getCompany()))) {
            loadImage(item.getCompany(), myAvatarRequest, sent.messagePictureDynamicPicture);
        } else {
            loadImage(item.getWebsite(), myAvatarRequest, sent.messagePictureDynamicPicture);
        }
    }

    /**
     * Sent movies always load unblurred, with play icons on the movie and on its preview, and the
     * preview source chosen from company or website.
     */
    private void bindSentMovie(ProfileInfo item, SentMessageViewHolder sent) {
        if (TextUtils.isEmpty(item.getEmail())) {
            loadImage(item.getOccupation(), myAvatarRequest, sent.movie);
        } else {
            loadImage(item.getEmail(), myAvatarRequest, sent.movie);
        }

        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(sent.movieVideoIcon);

        Glide.with(context)
                .load(R.drawable.video_play_white_black)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(sent.movieDynamicPictureVideoIcon);

        if ("1".equals(ValueChecker.getInstance().emptyStatus(item.getCompany()))) {
            loadImage(item.getCompany(), myAvatarRequest, sent.movieDynamicPicture);
        } else {
            loadImage(item.getWebsite(), myAvatarRequest, sent.movieDynamicPicture);
        }
    }

    /**
     * Shared Glide call: cross-fades in the image from the URL using the given option chain. Glide
     * ties the request to the view, so a recycled view's newer request replaces the older one.
     */
    private void loadImage(String imageUrl, RequestOptions what, ImageView where) {
        Glide.with(context)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(what)
                .into(where);
    }

    /**
     * A tap on a received movie sends the unlock request for this row, throttled to one per
     * second.
     */
    @SuppressLint("CheckResult")
    private void bindReceivedMovieClick(
            final int itemPosition,
            final ProfileInfo item,
            final ReceivedMessageViewHolder received
    ) {
        RxView.clicks(received.movie)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        requestUnlock(item, itemPosition);
                    }
                });
    }

    /**
     * A tap on a received picture sends the same throttled unlock request as a movie tap.
     */
    @SuppressLint("CheckResult")
    private void bindReceivedPictureClick(
            final int itemPosition,
            final ProfileInfo item,
            final ReceivedMessageViewHolder received
    ) {
        RxView.clicks(received.messagePicture)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        requestUnlock(item, itemPosition);
                    }
                });
    }

    /**
     * A long press anywhere on the received row opens the copy and delete menu, passing the text
     * currently shown in messageText as the copy text.
     */
    @SuppressLint("CheckResult")
    private void bindReceivedTextClick(
            final int itemPosition,
            final ProfileInfo item,
            final ReceivedMessageViewHolder received
    ) {
        RxView.longClicks(received.itemView)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        showControlList(item, itemPosition, String.valueOf(received.messageText.getText()));
                    }
                });
    }

    /**
     * Hides all badges when the school value is empty or "0"; otherwise shows only the badge of
     * the row's content group with that value as its text. For example, city "4" with school "12"
     * shows the gift badge reading 12.
     */
    private void bindReceivedDiamond(
            final ProfileInfo item,
            final ReceivedMessageViewHolder sent
    ) {
        if (TextUtils.isEmpty(item.getSchool())) {
            setDiamondVisibility(sent, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            return;
        } else if ("0".equals(item.getSchool())) {
            setDiamondVisibility(sent, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            return;
        }

        // Uses the same 1 to 5 mapping as applyContentVisibility so the badge sits in the visible
        // group; other values hide all badges.
        switch (item.getCity()) {
            case "1": {
                setDiamondVisibility(sent, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                sent.movieDiamond.setText(item.getSchool());
                break;
            }
            case "2": {
                setDiamondVisibility(sent, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                sent.messagePictureDiamond.setText(item.getSchool());
                break;
            }
            case "3": {
                setDiamondVisibility(sent, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                sent.messageTextDiamond.setText(item.getSchool());
                break;
            }
            case "4": {
                setDiamondVisibility(sent, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                sent.giftDiamond.setText(item.getSchool());
                break;
            }
            case "5": {
                setDiamondVisibility(sent, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                sent.animationDiamond.setText(item.getSchool());
                break;
            }
            default: {
                setDiamondVisibility(sent, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                break;
            }
        }
    }

    /**
     * Applies one visibility per group badge, in the order movie, picture, text, gift, animation.
     */
    private void setDiamondVisibility(
            final ReceivedMessageViewHolder sent,
            final int movie,
            final int picture,
            final int text,
            final int gift,
            final int animation
    ) {
        sent.movieDiamond.setVisibility(movie);
        sent.messagePictureDiamond.setVisibility(picture);
        sent.messageTextDiamond.setVisibility(text);
        sent.giftDiamond.setVisibility(gift);
        sent.animationDiamond.setVisibility(animation);
    }

    /**
     * Long-press on a sent row opens the same menu as on received rows.
     */
    @SuppressLint("CheckResult")
    private void bindSentTextClick(
            final int itemPosition,
            final ProfileInfo item,
            final SentMessageViewHolder sent
    ) {
        RxView.longClicks(sent.itemView)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        showControlList(item, itemPosition, String.valueOf(sent.messageText.getText()));
                    }
                });
    }

    /**
     * Packs the menu arguments: "2" for both the delete and copy status, the copy text, the
     * nickname value as "cr_id", the room id and the row position as a string. The dialog is
     * stored in controlDialog so menuListener can dismiss it.
     */
    private void showControlList(ProfileInfo item, int itemPosition, String text) {
        Bundle bundle = new Bundle();
        bundle.putString("deleteStatus", "2");
        bundle.putString("copyStatus", "2");
        bundle.putString("copyText", text);
        bundle.putString("cr_id", item.getNickname());
        bundle.putString("roomid", roomId);
        bundle.putString("chatMessagePosition", String.valueOf(itemPosition));

        // With a null context no dialog opens and controlDialog keeps its previous value.
        if (context != null) {
            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
            controlDialog = new ControlListDialog();
            controlDialog.setArguments(bundle);
            controlDialog.setMessageCallback(menuListener);
            controlDialog.show(manager, "hlControlListDialogFragment");
        }
    }

    /**
     * Removes the row and notifies the removal. When the removed row was not the last one, it
     * rebinds from that index so later rows refresh their captured positions. Removing index 2 of
     * 5 leaves size 4 and rebinds from 2; removing index 4 of 5 leaves size 4, which equals the
     * index, so no rebind happens.
     */
    public void deleteMessage(int itemPosition) {
        if (!messages.isEmpty()) {
            // An empty list is skipped; a position outside a non-empty list throws
            // IndexOutOfBoundsException from remove.
            messages.remove(itemPosition);
            notifyItemRemoved(itemPosition);
            if (itemPosition != messages.size()) {
                notifyItemRangeChanged(itemPosition, messages.size());
            }
        }
    }

    // Only date rows are checked; when the same date appears more than once, the last match is removed.
    private void removeDuplicates(ProfileInfo item) {
        if (item.getLevel() != 0) {
            return;
        }
        // Counts every row whose uid text contains the new uid, at any level, and remembers the
        // index of the last one. For uids "A", "B", "A" and a new "A", the count is 2 and
        // lastMatch is 2.
        int matchCount = 0;
        int lastMatch = 0;
        int i = 0;
        for (ProfileInfo duplicate : messages) {
            // String.valueOf turns a null uid into "null", and contains is a substring test, so
            // "AB" matches a new uid of "A".
            if (String.valueOf(duplicate.getUid()).contains(item.getUid())) {
                matchCount++;
                lastMatch = i;
            }
            i++;
        }
        // A single match is the row just added, so nothing is removed; two or more remove only the
        // last match.
        if (matchCount > 1) {
            deleteMessage(lastMatch);
        }
    }

    /**
     * Opens the tutorial activity only while the stored "Finger_Slide_Close" value is null. Both
     * unlock outcomes, expired or shown, call it.
     */
    void showTutorial() {
        if (LocalStorage
                .getInstance(context)
                .getString("Finger_Slide_Close") == null) {
            Intent intentTutorial = new Intent(context, HLTutorialActivity.class);
            context.startActivity(intentTutorial);
        }
    }

    /**
     * Handles the unlock response for one row, keeping the profile and the position captured at
     * tap time. On success it either shows the expired dialog or opens the wall dialog; errors go
     * to showApiError.
     */
    class ExpiryCheckCallback implements ApiClient.ResponseCallback {
        final ChatRoomAdapter adapter;
        final ProfileInfo profile;
        final int position;

        ExpiryCheckCallback(ChatRoomAdapter adapter, ProfileInfo profile, int position) {
            this.adapter = adapter;
            this.profile = profile;
            this.position = position;
        }

        @Override
        public void onSuccess(String data) {
            try {
                // The payload must hold a "returnData" object; a missing key or malformed JSON
                // throws JSONException, which is caught below, so no dialog opens.
                JSONObject j2 = new JSONObject(data).getJSONObject("returnData");
                // When handleExpiredCode has shown the expired dialog, or the context was null,
                // nothing more is done.
                if (adapter.handleExpiredCode(j2.optString("value")))
                    return;

                // Builds a one-entry list for the wall dialog from the row's values plus "1" in
                // one slot and the response's "endtime"; optString returns an empty string when
                // that key is absent.
                ArrayList<UserProfile> users = new ArrayList<>();
                users.add(new UserProfile(
                        false,
                        "",
                        "",
                        profile.getNickname(),
                        "",
                        "",
                        "",
                        profile.getAvatarUrl(),
                        "",
                        profile.getProvince(),
                        profile.getOccupation(),
                        profile.getSignature(),
                        "",
                        profile.getHobby(),
                        profile.getCity(),
                        profile.getPhone(),
                        "",
                        "1",
                        "",
                        "",
                        "",
                        j2.optString("endtime")
                ));

                // The dialog receives the list, "8" as the source page and canLoadDynamicData
                // false, so it shows only this entry.
                FragmentManager fragmentManager = ((FragmentActivity) adapter.context).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putSerializable("dynamic_wall_array_list", users);
                bundle.putString("fromWherePage", "8");
                bundle.putBoolean("canLoadDynamicData", false);
                DynamicWallDialogFragment dialog = new DynamicWallDialogFragment();
                dialog.setArguments(bundle);
                dialog.show(fragmentManager, "HLDynamicWallDialogFragment");

                // The tutorial check runs after the dialog is shown, so the tutorial activity may
                // open on top of it.
                adapter.showTutorial();

                // The listener is attached after show; it marks the row unlocked once playback
                // progress is reported.
                dialog.setPageListener(new StatusChangeListener(this));
            } catch (JSONException ignore) {

            }
        }

        /**
         * Server or network errors go to the shared error dialog.
         */
        @Override
        public void onError(String number, String msg) {
            adapter.showApiError(number, msg);
        }

        /**
         * Forwards playback events from the wall dialog to the row that was tapped.
         */
        class StatusChangeListener implements PlaybackListener {
            final ExpiryCheckCallback callback;

            StatusChangeListener(ExpiryCheckCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onProgress(int atSecond) {
                // Every progress event sets phone to "1" and rebinds the row, so bindReceivedMovie
                // and bindReceivedPicture switch to the unblurred request. Repeated events only
                // repeat the same assignment.
                adapter.messages.get(position).setPhone("1");
                adapter.notifyItemChanged(position);
            }

            @Override
            public void onFinished() {

            }
        }
    }

    /**
     * Returns true when the response's code is "4005": it shows DynamicExpiredDialogFragment and
     * runs the tutorial check, or does nothing if the context is null. Any other code returns
     * false so the caller goes on to the wall dialog.
     */
    private boolean handleExpiredCode(String code) {
        if ("4005".equals(code)) {
            if (context == null)
                return true;

            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            DynamicExpiredDialogFragment dialogV2 = new DynamicExpiredDialogFragment();
            dialogV2.show(fragmentManager, "hlDynamicExpiredDialogFragment");
            showTutorial();
            return true;
        }
        return false;
    }

    /**
     * Sends the row's avatarUrl, nickname, signature, a fixed "0", phone and hobby values to the
     * unlock endpoint; the answer arrives in ExpiryCheckCallback for this row and position.
     */
    private void requestUnlock(final ProfileInfo item, final int itemPosition) {
        ApiClient.getInstance().unlockCredit(
                item.getAvatarUrl(),
                item.getNickname(),
                item.getSignature(),
                "0",
                item.getPhone(),
                item.getHobby(),
                new ExpiryCheckCallback(ChatRoomAdapter.this, item, itemPosition)
        );
    }

    /**
     * Shows one error dialog at a time: it returns early when there is no context or when
     * ApiErrorDialogFragment reports that one is already showing, otherwise it passes the error
     * number and message through the bundle.
     */
    private void showApiError(String errorNumber, String apiErrorMessage) {
        if (context == null) {
            return;
        }

        if (ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }

        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        Bundle data = new Bundle();
        data.putString("api_error_number", errorNumber);
        data.putString("api_error_msg", apiErrorMessage);
        ApiErrorDialogFragment.newInstance(data).show(fragmentManager, "hlApiErrorDialogFragment");
    }

    /**
     * Stores the id sent with later control-menu dialogs; rows already showing a menu keep the
     * value from when it opened.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}

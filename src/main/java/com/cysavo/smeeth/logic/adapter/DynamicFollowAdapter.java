/*
 * Feeds a RecyclerView with a list of UserProfile posts, followed by one footer row whose text is
 * set through setHeaderText. The bind helpers fill each post row by turning profile string fields
 * into visibility flags and Glide image loads: a video badge, a blurred or clear cover, a
 * description, a hot badge and a countdown. Tapping the cover opens DynamicWallDialogFragment over
 * the whole list, and that dialog's progress callback marks a post unlocked and rebinds it.
 * Tapping the avatar opens AboutItDialogFragment for that profile.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.TimeAgoFormatter;
import com.cysavo.smeeth.logic.holders.DynamicFeedViewHolder;
import com.cysavo.smeeth.logic.holders.DynamicLoadingViewHolder;
import com.cysavo.smeeth.logic.listener.PlaybackListener;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;
import com.jakewharton.rxbinding3.view.RxView;

import api.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DynamicFollowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<UserProfile> items;
    private Context context;
    /**
     * These Glide options are built once and shared by every row. Avatars are circle-cropped and
     * decoded at 150x150, covers use a square placeholder, and locked covers are blurred.
     * PREFER_RGB_565 uses 2 bytes per pixel instead of 4 when the image has no alpha.
     */
    private com.bumptech.glide.request.RequestOptions bodyOptions;
    private com.bumptech.glide.request.RequestOptions lockedOptions;
    private com.bumptech.glide.request.RequestOptions unlockedOptions;
    /**
     * Shown in the footer row; starts empty.
     */
    private String headerText = "";

    public DynamicFollowAdapter(Context context) {

        this.items = new ArrayList<UserProfile>();
        this.context = context;
        this.bodyOptions = com.bumptech.glide.request.RequestOptions.circleCropTransform()
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.downloading_circle)
                .override(150, 150);

        this.lockedOptions = new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.downloading_square)
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .transform(new jp.wasabeef.glide.transformations.BlurTransformation(300));

        this.unlockedOptions = new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.downloading_square)
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 1 is a post and type 2 is the footer, as chosen by getItemViewType; any other
        // type returns null.
        switch (viewType) {

            case 1: {

                View view = LayoutInflater.from(this.context)
                        .inflate(R.layout.recyclerview_dynamic_follow_body, parent, false);

                return new DynamicFeedViewHolder(view);

            }

            case 2: {

                View view = LayoutInflater.from(this.context)
                        .inflate(R.layout.recyclerview_dynamic_footer, parent, false);

                return new DynamicLoadingViewHolder(view);

            }

            default:
                return null;
        }
    }

    // 設定資料
    public void setHeaderText(String headerText) {

        this.headerText = headerText;
        // The footer always sits at index items.size(), e.g. 5 for five posts, so only that row is
        // rebound.
        notifyItemChanged(items.size());
    }

    /**
     * Returns the live list rather than a copy, so caller changes bypass adapter notifications. A
     * reference a caller keeps stops tracking the adapter after clear swaps in a new list.
     */
    public List getItems() {
        return items;
    }

    public void clear() {
        items = new ArrayList<UserProfile>();
        notifyDataSetChanged();
    }

    public void addItem(UserProfile profile) {
        items.add(profile);
        notifyItemInserted(items.size());
    }

    private void bindDescription(UserProfile profile, DynamicFeedViewHolder holder) {
        // The description and the countdown are both shown only when getHometown is non-empty and
        // not "0". For example, "3" shows them, while "" or "0" hides them.
        boolean emptyComment = TextUtils.isEmpty(profile.getHometown());
        boolean emptyCount = "0".equals(profile.getHometown());
        if(!emptyComment && !emptyCount) {
            // Once that check passes, the description still hides when getJob is empty.
            boolean isEmpty = TextUtils.isEmpty(profile.getJob());
            if(isEmpty) {
                holder.dynamicText.setVisibility(View.GONE);
            } else {
                holder.dynamicText.setVisibility(View.VISIBLE);
                holder.dynamicText.setText(profile.getJob());
            }
        } else {
            holder.dynamicText.setVisibility(View.GONE);
        }
    }

    private void bindCountdown(UserProfile profile, DynamicFeedViewHolder holder) {
        boolean emptyComment = TextUtils.isEmpty(profile.getHometown());
        boolean emptyCount = "0".equals(profile.getHometown());
        if(!emptyComment && !emptyCount) {
            holder.countdownGroup.setVisibility(View.VISIBLE);
            holder.countDownPicture.setVisibility(View.VISIBLE);
            holder.countdownText.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(this.context).load(R.drawable.reciprocal_white)
                    .into(holder.countDownPicture);
            // The countdown text is the countDownHour string resource formatted with getMarital,
            // resolved through the application instance.
            holder.countdownText.setText(HLApplication.getInstance().
                    getString(R.string.countDownHour, profile.getMarital()));
        } else {
            holder.countdownGroup.setVisibility(View.GONE);
            holder.countDownPicture.setVisibility(View.GONE);
            holder.countdownText.setVisibility(View.GONE);
        }
    }

    private void loadHotTag(UserProfile profile, DynamicFeedViewHolder holder) {

        // 判斷人氣指數
        if(Integer.parseInt(profile.getLanguage()) > 5) {
            holder.popular.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(this.context).load(R.drawable.fire_hot)
                    .into(holder.popular);
        } else {
            holder.popular.setVisibility(View.GONE);
        }
    }

    private void bindVideoIcon(UserProfile profile, DynamicFeedViewHolder holder) {
        // *** 判斷媒體種類(圖片/影片)
        if("1".equals(profile.getBio())) {
            holder.dynamicVideoIcon.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(this.context).load(R.drawable.video_play_white_black)
                    .into(holder.dynamicVideoIcon);
        } else {
            holder.dynamicVideoIcon.setVisibility(View.GONE);
        }
    }

    private void bindLockIcon(UserProfile profile, DynamicFeedViewHolder holder) {
        // *** 加密功能
        if("0".equals(profile.getTagline())) {
            holder.lockIcon.setVisibility(View.VISIBLE);
            com.bumptech.glide.RequestBuilder<Drawable> requestBuilder1 = com.bumptech.glide.Glide.with(this.context).load(ApiConfig.getInstance()
                    .buildWatermarkedImageUrl(profile.getEducation(), profile.getBio()))
                    .apply(this.lockedOptions);
            //*** 淡入淡出
            requestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            requestBuilder1.into(holder.dynamicCover);

            com.bumptech.glide.Glide.with(this.context).load(R.drawable.lock_white_black)
                    .into(holder.lockIcon);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
            com.bumptech.glide.RequestBuilder<Drawable> requestBuilder1 = com.bumptech.glide.Glide.with(this.context).load(ApiConfig.getInstance()
                    .buildWatermarkedImageUrl(profile.getEducation(), profile.getBio()))
                    .apply(this.unlockedOptions);
            //*** 淡入淡出
            requestBuilder1.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
            requestBuilder1.into(holder.dynamicCover);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof DynamicFeedViewHolder) {

            // Post rows occupy indices 0 to items.size() - 1, so items.get is reached only for
            // posts and never for the footer.
            final UserProfile profile = items.get(position);

            // Every helper sets visibility in both of its branches, because a recycled holder
            // keeps the badges and images of the row it last showed.
            DynamicFeedViewHolder dynamicFeedViewHolder = (DynamicFeedViewHolder)holder;
            //*** 判斷媒體種類(圖片/影片)
            bindVideoIcon(profile, dynamicFeedViewHolder);
            //*** 加密功能
            bindLockIcon(profile, dynamicFeedViewHolder);
            // 內容描述空值判斷
            bindDescription(profile, dynamicFeedViewHolder);
            // 判斷Hot Tag
            loadHotTag(profile, dynamicFeedViewHolder);
            //數字倒數計時
            bindCountdown(profile, dynamicFeedViewHolder);

            // 基本資料
            com.bumptech.glide.Glide.with(this.context).load(profile.getBirthday())
                    .apply(bodyOptions).into(dynamicFeedViewHolder.headPicture);
            // The avatar loads from getBirthday above. The nickname comes from getRegion, and the
            // relative upload time comes from getIncome through TimeAgoFormatter; the description
            // text below is set from getJob even when bindDescription has hidden it.
            dynamicFeedViewHolder.nickname.setText(profile.getRegion());
            dynamicFeedViewHolder.uploadTime.setText(new TimeAgoFormatter().formatRelativeTime(profile.getIncome()));

            // Dynamic Text
            dynamicFeedViewHolder.dynamicText.setText(profile.getJob().trim());

            // Tapping the cover puts the whole ArrayList and this row's position into the Bundle,
            // using the position captured when the row was bound, and tells the dialog not to load
            // more data.
            RxView.clicks(dynamicFeedViewHolder.dynamicCover).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                @Override
                public void accept(kotlin.Unit unit) {

                    Bundle args = new Bundle();
                    args.putSerializable("dynamic_wall_array_list", items);
                    args.putString("fromWherePage", "2");
                    args.putInt("position", position);
                    // 可以進行圖片上滑動態更新API
                    args.putBoolean("canLoadDynamicData", false);

                    // context must be a FragmentActivity, or this cast throws when the cover is
                    // tapped.
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    DynamicWallDialogFragment dynamicWallDialogFragment = new DynamicWallDialogFragment();
                    dynamicWallDialogFragment.setArguments(args);
                    // 將fragment顯示出來
                    dynamicWallDialogFragment.show(fm,
                            "HLDynamicWallDialogFragment");
                    // dynamicWallDialog 監聽器
                    dynamicWallDialogFragment.setPageListener(new PlaybackListener() {
                        @Override
                        public void onProgress(int position) {
                            // This position comes from the dialog and shadows the bound row's
                            // position. Setting the tagline to "1" makes bindLockIcon, on rebind,
                            // load the cover unblurred and hide the lock badge.
                            items.get(position).setTagline("1");
                            notifyItemChanged(position);
                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            });

            // 點選head picture進入about it
            RxView.clicks(dynamicFeedViewHolder.headPicture).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                @Override
                public void accept(kotlin.Unit unit) {

                    Bundle args = new Bundle();
                    // getWeight goes into the arguments under the key "m_s_id".
                    args.putString("m_s_id", profile.getWeight());
                    AboutItDialogFragment dialogFragment = new AboutItDialogFragment();
                    dialogFragment.setArguments(args);
                    dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(),
                            "HLAboutItDialogFragmentV2");
                }
            });


        } else if(holder instanceof DynamicLoadingViewHolder) {

            DynamicLoadingViewHolder loadingViewHolder = (DynamicLoadingViewHolder)holder;
            // The footer shows the latest headerText; setHeaderText triggers this rebind.
            loadingViewHolder.loadingText.setText(this.headerText);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still shows one row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        // Equivalent to position == items.size(). With 4 posts, position 4 is the footer (type 2)
        // and positions 0 to 3 are posts (type 1).
        if(position + 1 == items.size() + 1) {
            return 2;
        } else {
            return 1;
        }
    }
}

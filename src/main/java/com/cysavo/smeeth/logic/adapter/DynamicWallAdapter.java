/*
 * Shows a grid of UserProfile entries, each as a cover image that Glide loads from a watermarked
 * URL built by ApiConfig, with a play icon on some entries. Entries arrive one at a time through
 * addItem or are all dropped by clearItems, and every row uses the same HotDynamicSmallViewHolder
 * layout. Tapping a row opens DynamicWallDialogFragment with the whole list and the tapped
 * position. When that dialog is dismissed, the event is forwarded to whatever DismissListener is
 * set on the adapter at that moment.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.holders.HotDynamicSmallViewHolder;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;
import com.jakewharton.rxbinding3.view.RxView;

import api.model.UserProfile;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 功能：動態牆資料輸出 Adapter
 */
public class DynamicWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for the grid; each tap also passes it whole to the dialog as its list argument.
     */
    private ArrayList<UserProfile> items;
    private Context context;
    private DismissListener dismissListener;
    /**
     * Request options built once and shared by every row: a placeholder while loading, RGB_565
     * decoding (2 bytes per pixel instead of 4 for ARGB_8888) and a 150x150 target size.
     */
    private com.bumptech.glide.request.RequestOptions glideOptions;

    /**
     * 動態牆資料輸出 Adapter
     * @param context 呼叫端環境 Context
     */
    public DynamicWallAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
        this.glideOptions = new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.downloading_square)
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .override(150, 150);
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Swaps in a new empty list instead of clearing the old one, then redraws everything because
     * every position may have changed.
     */
    public void clearItems() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_dynamic_hot_body_spanned, parent, false);
        return new HotDynamicSmallViewHolder(view);
    }

    /**
     * Appends and announces only the new last position; adding to a list of 3 entries notifies
     * index 3.
     */
    public void addItem(UserProfile item) {
        items.add(item);
        int index = items.size() - 1;
        notifyItemInserted(index);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final UserProfile item = items.get(position);
        if (holder instanceof HotDynamicSmallViewHolder) {
            final HotDynamicSmallViewHolder hotDynamicSmallViewHolder
                    = (HotDynamicSmallViewHolder) holder;

            // The cover URL is built from the entry's getEducation and getBio values, and the
            // shared options apply the placeholder and size cap.
            com.bumptech.glide.Glide.with(context)
                    .load(ApiConfig.getInstance().buildWatermarkedImageUrl(item.getEducation(), item.getBio()))
                    .apply(glideOptions)
                    .into(hotDynamicSmallViewHolder.dynamicCover);

            // Only entries whose getBio value is exactly "1" get the play icon; the else branch
            // hides it again because a recycled row may still show it from an earlier entry.
            if ("1".equals(item.getBio())) {
                hotDynamicSmallViewHolder.dynamicVideoIcon.setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(context).load(R.drawable.video_play_white_black).into(hotDynamicSmallViewHolder.dynamicVideoIcon);
            } else {
                hotDynamicSmallViewHolder.dynamicVideoIcon.setVisibility(View.GONE);
            }

            /**
             * 為了防止連點點到兩個以上 item 加 delay 防護
             */
            RxView.clicks(hotDynamicSmallViewHolder.itemView)
                    .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                    .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                @Override
                public void accept(kotlin.Unit unit) {
                    // The dialog receives the full list, a fromWherePage marker, the position
                    // captured at bind time and canLoadDynamicData set to false.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("dynamic_wall_array_list", items);
                    bundle.putString("fromWherePage", "1");
                    bundle.putInt("position", position);
                    bundle.putBoolean("canLoadDynamicData", false);

                    // The cast means taps work only when the adapter was built with a
                    // FragmentActivity; any other Context throws ClassCastException here.
                    androidx.fragment.app.FragmentManager supportFragmentManager = ((androidx.fragment.app.FragmentActivity) context).getSupportFragmentManager();
                    DynamicWallDialogFragment dynamicWallDialogFragment = new DynamicWallDialogFragment();
                    dynamicWallDialogFragment.setArguments(bundle);
                    dynamicWallDialogFragment.show(supportFragmentManager, "HLDynamicWallDialogFragment");

                    // The inner callback reads the adapter's dismissListener when the dismissal
                    // happens, so a listener set after the dialog opened still gets it, and with
                    // none set the dismissal is ignored.
                    dynamicWallDialogFragment.setDismissListener(new DismissListener() {
                        @Override
                        public void onDismiss() {
                            if (dismissListener == null) return;
                            dismissListener.onDismiss();
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }
}

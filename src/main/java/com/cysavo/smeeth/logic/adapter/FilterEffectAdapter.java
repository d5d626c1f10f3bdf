/*
 * Lists filter effects from SessionInfo entries, marks the chosen one with a confirm overlay and
 * reports the chosen entry's token through a CodeCallback. getItemViewType sends the first and
 * last positions to a header/footer layout and every other position to the filter layout, so the
 * entries at both ends are drawn as padding. A tap sets the tapped entry's flag, clears it on all
 * the others, then refreshes the new position and the earlier one tracked in selectedIndex.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLKeys;
import com.cysavo.smeeth.logic.listener.CodeCallback;

import api.model.SessionInfo;

import java.util.ArrayList;

/**
 * 功能：濾鏡效果頁
 */
public class FilterEffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SessionInfo> items;
    private Context context;

    private CodeCallback confirmCallback;
    /**
     * Position tapped most recently, used to repaint the earlier selection; it starts at 0, the
     * header slot, before any tap.
     */
    private int selectedIndex = 0;

    /**
     * 濾鏡效果頁 Holder
     */
    private class FilterEffectHolder extends RecyclerView.ViewHolder {

        /**
         * The confirm picture and its background are shown or hidden together to mark the selected
         * filter.
         */
        private ImageView confirmPictureView;
        private TextView confirmBackgroundView;

        private ImageView pictureView;
        private TextView nameText;

        private FilterEffectHolder(@NonNull View itemView) {
            super(itemView);

            pictureView = itemView.findViewById(R.id.ivRfe_FilterEffectPicture);
            confirmPictureView = itemView.findViewById(R.id.ivRfe_FilterEffectConfirmPicture);
            nameText = itemView.findViewById(R.id.tvRfe_ChineseName);
            confirmBackgroundView = itemView.findViewById(R.id.tvRfe_FilterEffectConfirmBackground);
        }
    }

    /**
     * 濾鏡效果頁（Header / Footer）
     */
    private class HeaderFooterHolder extends RecyclerView.ViewHolder {
        private HeaderFooterHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * 濾鏡效果頁（輸出用）
     */
    public FilterEffectAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Any viewType other than 1 or 2 would leave the holder null; getItemViewType only returns
        // those two.
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;

        switch (viewType)
        {
            case 1 : {

                view = LayoutInflater.from(context).inflate(R.layout.recyclerview_filter_effect, viewGroup, false);
                viewHolder =  new FilterEffectHolder(view);

                break;
            }

            case 2 : {

                view = LayoutInflater.from(context).inflate(R.layout.recyclerview_filter_effect_header_footer, viewGroup, false);
                viewHolder =  new HeaderFooterHolder(view);

                break;
            }
        }

        return viewHolder;
    }

    public void addItem(SessionInfo item) {
        if (items == null) {
            notifyItemInserted(0);
        } else {
            items.add(item);
            notifyItemInserted(items.size() - 1);
            // The old last position was drawn as a footer and now becomes a filter row, so it is
            // refreshed; after the fourth add, index 2 changes type.
            if (items.size() > 1) {
                notifyItemChanged(items.size() - 2);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // With 3 entries, positions 0 and 2 are type 2 and position 1 is type 1; with a single
        // entry, position 0 is both first and last.
        if (position == 0 || items.size() - 1 == position)
        {
            return 2;
        } else {

            return 1;
        }
    }

    /**
     * 點擊完成觸發
     * @param callback 回傳點到項目的 token
     */
    public void setConfirmCallback(CodeCallback callback) {
        this.confirmCallback = callback;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // The entry is read for every position, but header and footer holders skip everything
        // below.
        final SessionInfo item = items.get(position);
        if (holder instanceof FilterEffectHolder) {
            final FilterEffectHolder filterEffectHolder = (FilterEffectHolder) holder;

            // isLoggedIn drives the selected overlay; the else branch hides it again on recycled
            // rows.
            if (item.isLoggedIn()) {
                com.bumptech.glide.Glide.with(context).load(R.drawable.confirm_white).into(filterEffectHolder.confirmPictureView);
                filterEffectHolder.confirmPictureView.setVisibility(View.VISIBLE);
                filterEffectHolder.confirmBackgroundView.setVisibility(View.VISIBLE);
            } else {
                filterEffectHolder.confirmPictureView.setVisibility(View.GONE);
                filterEffectHolder.confirmBackgroundView.setVisibility(View.GONE);
            }

            // The picture is loaded from the getExpireTime value and the label shows getUserId.
            com.bumptech.glide.Glide.with(context).load(item.getExpireTime()).into(filterEffectHolder.pictureView);
            filterEffectHolder.nameText.setText(item.getUserId());

            com.jakewharton.rxbinding3.view.RxView.clicks(holder.itemView).throttleFirst(1000L, java.util.concurrent.TimeUnit.MILLISECONDS).subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                @Override
                public void accept(kotlin.Unit unit) {

                    // Without a callback, a tap does nothing at all, and the selection is not
                    // moved either.
                    if (confirmCallback == null) return;
                    confirmCallback.onCode(item.getToken());

                    /**
                     * 只將點到的項目設為選取狀態
                     */
                    int index = 0;
                    // The flag is written on every entry, header and footer included, and position
                    // is the value captured when this row was bound.
                    for (SessionInfo sessionInfo : items) {
                        if (index == position) {

                            items.get(position).setLoggedIn(HLKeys.SCSS_FILTER_ENABLE_TO_USE_1);
                        } else {

                            items.get(index).setLoggedIn(HLKeys.SCSS_FILTER_ENABLE_TO_USE_0);
                        }
                        index++;
                    }
                    /**
                     * 刷新新舊選取項目
                     */
                    notifyItemChanged(position);
                    // The old position is refreshed before selectedIndex is overwritten, so it
                    // repaints without its overlay; tapping the same row twice refreshes that one
                    // position twice.
                    notifyItemChanged(selectedIndex);
                    selectedIndex = position;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (items != null)
        {
            return items.size();
        }
        return 0;
    }
}

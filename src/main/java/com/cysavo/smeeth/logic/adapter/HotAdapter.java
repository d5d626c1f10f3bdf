/*
 * Shows exactly two rows. Row 0 hosts a nested RecyclerView driven by an inner DynamicWallAdapter,
 * and row 1 is a tappable footer that shows headerText. Profiles added here go straight to the
 * inner adapter, and the inner adapter's dismiss event is relayed to this adapter's
 * DismissListener. setHeight sizes the nested list and rebinds both rows.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.holders.DynamicLoadingViewHolder;
import com.cysavo.smeeth.logic.holders.HotDynamicViewHolder;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.listener.IndexListener;
import com.jakewharton.rxbinding3.view.RxView;

import api.model.UserProfile;

import java.util.concurrent.TimeUnit;

public class HotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the holder most recently created for row 0; onBindViewHolder calls updateLayoutManager
     * on it.
     */
    private HotDynamicViewHolder hotViewHolder;
    private Context context;
    /**
     * Pixel height applied to the nested list; it stays 0 until setHeight is called.
     */
    private int height = 0;
    private DynamicWallAdapter innerAdapter;
    private String headerText = "";
    private IndexListener clickListener;
    private DismissListener dismissListener;

    public HotAdapter(Context context) {

        this.context = context;
        innerAdapter = new DynamicWallAdapter(this.context);
        // The relay reads dismissListener when the event fires, so a listener set later through
        // setDismissListener still receives it.
        this.innerAdapter.setDismissListener(new DismissListener() {
            @Override
            public void onDismiss() {
                if(dismissListener == null) {
                    return;
                }
                dismissListener.onDismiss();
            }
        });
    }

    /**
     * Delegates to the inner adapter's clearItems without notifying this adapter.
     */
    public void refresh() {
        this.innerAdapter.clearItems();
    }

    public void setClickListener(IndexListener listener) {
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case 1: {

                View view = LayoutInflater.from(this.context)
                        .inflate(R.layout.recyclerview_dynamic_hot_body, parent, false);

                hotViewHolder = new HotDynamicViewHolder(view);

                return hotViewHolder;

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

    public void setHeight(int h) {
        height = h;
        notifyDataSetChanged();
    }

    public void setDismissListener(DismissListener listener) {

        dismissListener = listener;
    }


    /**
     * Only the inner adapter is updated; this adapter's two rows are not rebound.
     */
    public void addItem(UserProfile profile) {

        innerAdapter.addItem(profile);
    }

    public void setHeaderText(String str) {

        headerText = str;
        // Row 1 is the footer, so only that row is rebound with the new text.
        notifyItemChanged(1);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof HotDynamicViewHolder) {

            HotDynamicViewHolder hotHolder = (HotDynamicViewHolder)holder;
            // The height from setHeight is written straight into the nested list's layout params.
            // The inner adapter's getSize is passed to updateLayoutManager before the adapter is
            // attached.
            hotHolder.hotBody.getLayoutParams().height = height;
            hotViewHolder.updateLayoutManager(innerAdapter.getSize());
            hotHolder.hotBody.setAdapter(innerAdapter);
        }
        if(holder instanceof DynamicLoadingViewHolder) {

            DynamicLoadingViewHolder footerHolder = (DynamicLoadingViewHolder) holder;
            // The footer can only be bound at position 1, so a tap reports 1 to the IndexListener,
            // at most once per 1000 ms.
            footerHolder.loadingText.setText(headerText);
            // 點擊swipe to load more
            RxView.clicks(footerHolder.itemView).throttleFirst(1000, TimeUnit.MILLISECONDS)
                    .subscribe(new io.reactivex.functions.Consumer<kotlin.Unit>() {
                        @Override
                        public void accept(kotlin.Unit unit) {
                            if(clickListener != null) {
                                clickListener.onIndexSelected(position);
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // Always two rows, the nested list at 0 and the footer at 1, no matter how many profiles
        // were added.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        if(position == 0) {
            return 1;
        } else {
            return 2;
        }
    }
}

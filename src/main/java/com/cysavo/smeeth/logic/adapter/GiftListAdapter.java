/*
 * Shows one page of gifts from OrderInfo entries in a grid, each as a static picture or a Lottie
 * animation, with its name, its price and a rhinestone icon. A row's isPaid flag marks it as
 * selected. Tapping an unselected row only moves the selection; tapping the selected row calls
 * ApiClient.fetchGroup with the session user, targetId, the session token and the row's order id.
 * A successful reply stores the new coin amount, error code 7001 shows a toast owned by the row,
 * and any other error opens ApiErrorDialogFragment. The requesting flag, shared by all rows, keeps
 * at most one call pending.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLKeys;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import api.model.OrderInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 功能：禮物畫面 - 列表切換
 */
public class GiftListAdapter extends RecyclerView.Adapter<GiftListAdapter.GiftHolder> {

    /**
     * 禮物狀態列表
     */
    private ArrayList<OrderInfo> items;

    private Context context;
    /**
     * Position selected by the most recent tap on an unselected row; it starts at 0.
     */
    private int selectedPosition;
    /**
     * Passed to fetchGroup; it stays empty until setTargetId is called.
     */
    private String targetId;

    /**
     * True while a fetchGroup call is pending; both the success and the error callback clear it,
     * and a tap made in the meantime is dropped.
     */
    private boolean requesting;
    /**
     * Holds the subscription of the row bound or subscribed most recently; each bind replaces it.
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * 禮物列表
     */
    public class GiftHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout itemRoot;
        private LottieAnimationView animationView;
        private ImageView giftPictureView;
        private TextView giftNameText;
        private TextView rhinestoneCountText;
        private ImageView rhinestonePictureView;

        /**
         * 顯示錯誤 toast
         */
        private NoticeToast noticeToast;
        private TextView noticeToastText;

        public GiftHolder(View view) {
            super(view);

            itemRoot = view.findViewById(R.id.clRgl_Group);
            animationView = view.findViewById(R.id.lavRgl_GiftAnimation);
            giftPictureView = view.findViewById(R.id.ivRgl_GiftPicture);
            rhinestonePictureView = view.findViewById(R.id.ivRgl_GiftRhinestonePicture);
            TextView giftGroupText = view.findViewById(R.id.tvRgl_GiftGroup);
            giftNameText = view.findViewById(R.id.tvRgl_GiftName);
            rhinestoneCountText = view.findViewById(R.id.tvRgl_GiftRhinestoneNumber);

            // Each holder builds its own centered toast from view_toast_notice and keeps its text
            // view, so a message can be set just before show.
            NoticeToast.Builder builder = new NoticeToast.Builder(context);
            builder.setGravity(Gravity.CENTER, 0, 0);
            builder.setLayout(R.layout.view_toast_notice);
            noticeToast = builder.build();

            noticeToastText = (TextView) noticeToast.findView(R.id.tvVtn_NoticeText);
        }
    }

    /**
     * 禮物列表 Constructor
     */
    public GiftListAdapter(Context context) {
        this.items = new ArrayList<>();
        this.selectedPosition = 0;
        this.targetId = "";
        this.requesting = false;

        this.context = context;
    }

    @NonNull
    @Override
    public GiftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        GiftHolder viewHolder = null;
        View view = null;

        view = LayoutInflater.from(context).inflate(R.layout.recyclerview_gift_list, parent, false);
        viewHolder = new GiftHolder(view);

        return viewHolder;
    }

    public void addItem(OrderInfo item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void setTargetId(String targetId)
    {
        this.targetId = targetId;
    }

    /**
     * 其他 API 錯誤
     *
     * @param code 錯誤代碼
     * @param msg 錯誤訊息
     */
    private void showApiError(String code, String msg) {
        // With no Context there is nothing to show the dialog on; if the shared dialog instance
        // reports it is already showing, no second one is opened.
        if (context == null) return;

        ApiErrorDialogFragment apiErrorDialogFragment = ApiErrorDialogFragment.getInstance();

        if (apiErrorDialogFragment.isShowing()) return;

        // Requires the Context to be a FragmentActivity; any other Context throws
        // ClassCastException at this cast.
        androidx.fragment.app.FragmentManager supportFragmentManager = ((androidx.fragment.app.FragmentActivity) context).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", code);
        bundle.putString("api_error_msg", msg);

        ApiErrorDialogFragment dialogFragment = ApiErrorDialogFragment.newInstance(bundle);
        dialogFragment.show(supportFragmentManager, "hlApiErrorDialogFragment");
    }

    @Override
    public void onBindViewHolder(@NonNull final GiftListAdapter.GiftHolder holder, final int position) {

        final OrderInfo item = items.get(position);

        // Statuses "s" and "4" show a static picture, while "d" and "5" play a Lottie animation,
        // both sourced from getCreateTime; each hides the other view, which a recycled row may
        // still show. An empty value skips loading, and other statuses load neither.
        switch (item.getStatus())
        {
            case "s" : case "4" :
            {
                holder.giftPictureView.setVisibility(View.VISIBLE);
                holder.animationView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.getCreateTime()))
                    com.bumptech.glide.Glide.with(context).load(item.getCreateTime()).into(holder.giftPictureView);

                break;
            }
            case "d" : case "5" : {

                holder.animationView.setVisibility(View.VISIBLE);
                holder.giftPictureView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.getCreateTime())) {
                    holder.animationView.setAnimationFromUrl(item.getCreateTime());
                    holder.animationView.playAnimation();
                }

                break;
            }
        }

        // Name and price are shown as plain strings from the entry; every row uses the same
        // rhinestone drawable.
        holder.giftNameText.setText(item.getProductName());
        holder.rhinestoneCountText.setText(item.getPrice());
        com.bumptech.glide.Glide.with(context).load(R.drawable.rhinestone_color).into(holder.rhinestonePictureView);

        // isPaid picks between two rounded outline drawables, and both branches set one so a
        // recycled row never keeps its old background.
        if (item.isPaid()) {
            holder.itemRoot.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rounded_hollow_ffffff_width1_radius18));
        } else {
            holder.itemRoot.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rounded_hollow_1c1421_width1_radius18));
        }

        /**
         * 為了防止連點點到兩個以上 item 加 delay 防護
         */
        com.jakewharton.rxbinding3.view.RxView.clicks(holder.itemRoot).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new io.reactivex.Observer<kotlin.Unit>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

                // Only the latest subscription is kept here; onComplete disposes whichever one is
                // stored when it runs.
                disposable = d;
            }

            @Override
            public void onNext(kotlin.Unit unit) {
                
                // A selected row sends the request; any other row just becomes the selection.
                if (item.isPaid()) {

                    if (requesting) return;
                    requesting = true;

                    ApiClient.getInstance().fetchGroup(SessionStore.getUserId(), targetId, SessionStore.getToken(), item.getOrderId(),
                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess2(String data) {
                                    // Cleared before parsing, so a parse failure below still lets
                                    // the next tap send a request.
                                    requesting = false;

                                    try {
                                        // Expects an object whose returnData holds
                                        // m_rhinestone_coin as a string; any parse error is
                                        // swallowed and the stored amount stays as it was.
                                        JSONObject rootObject = new JSONObject(data);
                                        JSONObject returnObject = rootObject.getJSONObject("returnData");
                                        SessionStore.setCoinAmount(returnObject.getString("m_rhinestone_coin"));
                                    } catch (Exception exception) {

                                    }
                                }

                                @Override
                                public void onError(String code, String msg) {
                                    requesting = false;

                                    switch (code) {
                                        // 7001 gets a fixed string resource in this row's toast;
                                        // every other code goes through showApiError, which does
                                        // nothing if a dialog is already showing.
                                        case "7001" : {
                                            holder.noticeToastText.setText(context.getResources().getString(R.string.apiReturnValue7001Text));
                                            holder.noticeToast.show();

                                            break;
                                        }

                                        default : {
                                            showApiError(code, msg);

                                            break;
                                        }
                                    }
                                }
                            }
                    );

                    // This runs right after fetchGroup is called, not inside its callbacks, so the
                    // selection is cleared on every row whether or not the request succeeds, and
                    // only this position is redrawn.
                    int index = 0;
                    for (OrderInfo orderInfo: items) {
                        items.get(index).setPaid(HLKeys.SCSS_PAYMENT_ENABLE_TO_USE_0);
                        index++;
                    }
                    notifyItemChanged(position);

                } else {

                    /**
                     * 濾鏡列表也用相同方式 可優化
                     */
                    int index = 0;
                    // The tapped row becomes selected and every other row is cleared, the same way
                    // the filter list does it.
                    for (OrderInfo orderInfo : items) {
                        if (index == position) {
                            items.get(position).setPaid(HLKeys.SCSS_PAYMENT_ENABLE_TO_USE_1);
                        } else {
                            items.get(index).setPaid(HLKeys.SCSS_PAYMENT_ENABLE_TO_USE_0);
                        }
                        index++;
                    }

                    notifyItemChanged(position);
                    // Refreshes the old position, then records the new one; moving from 2 to 5
                    // repaints rows 5 and 2.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                }
            }

            // Errors from the click stream are ignored.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

                disposable.dispose();
            }
        });

    }
}

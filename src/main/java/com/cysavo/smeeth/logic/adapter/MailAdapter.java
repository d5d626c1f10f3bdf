/*
 * Lists mailbox messages stored as DeviceInfo entries, each with a date line, a text body and an
 * optional picture. The date comes from getOsVersion, the body joins getBrand and getImei, and
 * getAppVersion holds a picture URL. Glide loads that picture center-cropped with rounded corners.
 * Entries are appended with addItem or all dropped by clearItems.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;

import api.model.DeviceInfo;

import java.util.ArrayList;

/**
 * 功能：信箱頁面 Adapter
 */
public class MailAdapter extends RecyclerView.Adapter<MailAdapter.MailHolder> {

    private Context context;
    private ArrayList<DeviceInfo> items;

    /**
     * 信箱要使用的 Holder
     */
    public class MailHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private TextView contentText;
        private ImageView pictureView;

        public MailHolder(View view) {
            super(view);

            dateText = view.findViewById(R.id.tvRmo_OfficialDate);
            contentText = view.findViewById(R.id.tvRmo_OfficialContent);
            pictureView = view.findViewById(R.id.tvRmo_OfficialPicture);
        }
    }

    /**
     * 信箱頁面 Adapter 要顯示的資料
     */
    public MailAdapter(Context context) {
        this.items = new ArrayList<>();

        this.context = context;
    }

    @NonNull
    @Override
    public MailAdapter.MailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MailAdapter.MailHolder viewHolder = null;
        View view = null;

        view = LayoutInflater.from(context).inflate(R.layout.recyclerview_mail_official, parent, false);
        viewHolder = new MailAdapter.MailHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MailAdapter.MailHolder holder, int position) {

        final DeviceInfo item = items.get(position);

        if (holder instanceof MailHolder) {

            holder.dateText.setText(item.getOsVersion());
            // The two parts are joined with no separator and then trimmed; a null part appears as
            // the text "null".
            String temp = item.getBrand() + item.getImei();
            holder.contentText.setText(temp.trim());

            // An empty or null URL hides the picture; otherwise the picture is shown again,
            // because a recycled row may still have it hidden.
            if (TextUtils.isEmpty(item.getAppVersion())) {
                holder.pictureView.setVisibility(View.GONE);
            } else {
                holder.pictureView.setVisibility(View.VISIBLE);

                /**
                 * 套入 Glide 進行圖片顯示
                 */
                com.bumptech.glide.Glide.with(holder.itemView)
                        .load(item.getAppVersion())
                        .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new com.bumptech.glide.load.MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop()
                                , new jp.wasabeef.glide.transformations.RoundedCornersTransformation(20, 0,
                                jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL))))
                        .into(holder.pictureView);
            }
        }
    }

    /**
     * 清空所有 item
     */
    public void clearItems() {
        // Replaces the list and redraws every row.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addItem(DeviceInfo item) {
        items.add(item);
        // items was already dereferenced by add on the line above, so this always notifies the new
        // last index.
        notifyItemInserted(items != null ? items.size() - 1 : 0);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }
}

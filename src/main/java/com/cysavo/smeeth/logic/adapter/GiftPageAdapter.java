/*
 * Holds pages of gifts, one per NamePair, where the first value is the page id and the second is a
 * JSON array of gift records. Binding a page creates a new GiftListAdapter in a 3-column grid and
 * passes it the current targetId. It then fills that adapter by turning the gl_ fields of each
 * JSON object into an OrderInfo that starts unselected. setTargetId has to be called before pages
 * bind, or their lists get the earlier value.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLKeys;

import api.model.NamePair;
import api.model.OrderInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：禮物畫面 - 頁面切換
 */
public class GiftPageAdapter extends RecyclerView.Adapter<GiftPageAdapter.GiftPageHolder> {

    private ArrayList<NamePair> pages;
    private Context context;
    private String targetId;

    /**
     * These two hold only the grid and list adapter of the page bound most recently; each bind
     * replaces them.
     */
    private GridLayoutManager layoutManager;
    private GiftListAdapter giftAdapter;

    /**
     * 禮物頁面
     */
    public class GiftPageHolder extends RecyclerView.ViewHolder {

        private RecyclerView pageList;

        public GiftPageHolder(View view) {
            super(view);

            pageList  = view.findViewById(R.id.rvRgp_GiftPage);
        }
    }

    /**
     * 禮物要切換頁面 Constructor
     */
    public GiftPageAdapter(Context context) {
        this.pages = new ArrayList<>();
        this.targetId = "";

        this.context = context;
    }

    public void addPage(NamePair page) {
        pages.add(page);
        notifyItemInserted(pages.size() - 1);
    }

    /**
     * Returns the first value of the page at index; an index outside 0 to size - 1 throws.
     */
    public String getPageId(int index) {
        return pages.get(index).getFirst();
    }

    public void setTargetId(String targetId)
    {
        this.targetId = targetId;
    }

    @NonNull
    @Override
    public GiftPageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        GiftPageHolder viewHolder = null;
        View view = null;

        view = LayoutInflater.from(context).inflate(R.layout.recyclerview_gift_page, parent, false);
        viewHolder = new GiftPageHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull GiftPageAdapter.GiftPageHolder holder, int position) {

        final NamePair page = pages.get(position);

        // A fresh list adapter is built on every bind, so the selection inside a page is lost when
        // that page is rebound.
        giftAdapter = new GiftListAdapter(context);
        giftAdapter.setTargetId(targetId);
        layoutManager = new GridLayoutManager(context, 3);

        holder.pageList.setLayoutManager(layoutManager);
        holder.pageList.setItemAnimator(new DefaultItemAnimator());
        holder.pageList.setAdapter(giftAdapter);

        try {
            // Missing keys become empty strings through optString; a malformed array or a
            // non-object element ends parsing at that point, and the gifts added before it stay in
            // the list.
            JSONArray jsonArray = new JSONArray(page.getSecond());
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                OrderInfo order = new OrderInfo(
                        jsonObject.optString("gl_id"), jsonObject.optString("gl_tag"),
                        jsonObject.optString("gl_c_name"), jsonObject.optString("gl_e_name"),
                        jsonObject.optString("gl_sort"), jsonObject.optString("gl_prices"),
                        jsonObject.optString("gl_file_type"), jsonObject.optString("gl_file"),
                        HLKeys.SCSS_PAYMENT_ENABLE_TO_USE_0
                );

                giftAdapter.addItem(order);
            }
        } catch (Exception exception) {

        }
    }

    @Override
    public int getItemCount() {

        if (pages != null) {
            return pages.size();
        }
        return 0;
    }
}

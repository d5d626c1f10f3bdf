/*
 * Shows a list of ValueHolder strings with one TextView per row, and reports the value of a tapped
 * row to a ValueCallback. Rows are appended one at a time with addItem and removed all at once
 * with clear.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.listener.ValueCallback;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.functions.Consumer;

import api.model.ValueHolder;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BirthdayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created empty in the constructor; clear replaces it with a new list and never sets it to
     * null.
     */
    private ArrayList<ValueHolder> items;
    private Context context;
    private ValueCallback listener;

    public BirthdayAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.recyclerview_birthday_select, parent, false);

        return new BirthdayViewHolder(view);
    }

    /**
     * Swaps in a fresh list instead of emptying the old one, then rebinds every row.
     */
    public void clear() {
        items = new ArrayList<ValueHolder>();
        notifyDataSetChanged();
    }

    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }

    /**
     * Appends the value and announces only the new last position, e.g. index 3 when the list grows
     * from 3 to 4 entries, so existing rows are not rebound.
     */
    public void addItem(ValueHolder valueHolder) {

        if(items == null) {
            notifyItemInserted(0);
        } else {
            items.add(valueHolder);
            notifyItemInserted(items.size() - 1);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ValueHolder valueHolder = items.get(position);

        if(holder instanceof BirthdayViewHolder) {

            BirthdayViewHolder birthdayViewHolder = (BirthdayViewHolder)holder;
            birthdayViewHolder.dateText.setText(valueHolder.getValue());
            // throttleFirst lets the first click through and drops any further clicks for the next
            // 1000 ms, so a quick double tap reports the value once. The listener is read at click
            // time, so one set after binding is still used.
            RxView.clicks(birthdayViewHolder.dateText).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(new Consumer<kotlin.Unit>() {
                @Override
                public void accept(kotlin.Unit unit) {
                    if(listener == null) {
                        return;
                    }
                    listener.onValue(valueHolder.getValue());
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    private class BirthdayViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;

        private BirthdayViewHolder(View itemView) {
            super(itemView);

            this.dateText = itemView.findViewById(R.id.tvRbs_Date);

        }

    }
}

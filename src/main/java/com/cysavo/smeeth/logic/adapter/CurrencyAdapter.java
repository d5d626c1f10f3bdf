package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.listener.NameCallback;

import api.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Currency chips of the store. Each KeyValue holds the currency's info key (the code the store
 * rows carry) and its display name. Tapping a chip hands its key to the NameCallback; the chip
 * whose key equals the selected code is highlighted.
 */
public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder> {

  private ArrayList<KeyValue> items = new ArrayList<>();
  private Context context;
  private NameCallback listener;
  private String selectedCode = "";

  public CurrencyAdapter(Context context) {
    this.context = context;
  }

  public void setListener(NameCallback listener) {
    this.listener = listener;
  }

  public void addItem(KeyValue item) {
    items.add(item);
    notifyItemInserted(items.size() - 1);
  }

  public List<KeyValue> getItems() {
    return items;
  }

  /**
   * Marks the chip with this key as selected and rebinds all chips.
   */
  public void setSelectedCode(String code) {
    selectedCode = code;
    notifyDataSetChanged();
  }

  @Override
  public CurrencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context)
        .inflate(R.layout.recyclerview_store_currency, parent, false);
    return new CurrencyViewHolder(view);
  }

  @Override
  public void onBindViewHolder(CurrencyViewHolder holder, int position) {
    final KeyValue item = items.get(position);
    holder.nameText.setText(item.getValue());
    if (item.getKey().equals(selectedCode)) {
      holder.nameText.setBackgroundResource(R.drawable.rounded_c65276_radius19);
    } else {
      holder.nameText.setBackgroundResource(R.drawable.rounded_hollow_ffffff_width1_radius18);
    }
    holder.nameText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener == null) {
          return;
        }
        listener.onName(item.getKey());
      }
    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public class CurrencyViewHolder extends RecyclerView.ViewHolder {

    private TextView nameText;

    public CurrencyViewHolder(View itemView) {
      super(itemView);
      nameText = itemView.findViewById(R.id.tvRsc_CurrencyName);
    }
  }
}

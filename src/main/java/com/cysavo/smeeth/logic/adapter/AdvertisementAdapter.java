/*
 * Keeps an append-only list of ContactInfo, inflates one picture row per item and binds each row
 * by position. The tap handler reads the listener at tap time, so setListener may be called before
 * or after items are added.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.listener.ItemCallback;

import api.model.ContactInfo;

import java.util.ArrayList;

/**
 * Store advertisement carousel: one full-width picture per ContactInfo (getPhone holds the picture
 * URL). Tapping a picture hands its ContactInfo to the ItemCallback.
 */
public class AdvertisementAdapter extends RecyclerView.Adapter<AdvertisementAdapter.AdvertisementViewHolder> {

  /**
   * Only grows, through addItem; getItemCount and binding both read this list.
   */
  private ArrayList<ContactInfo> items = new ArrayList<>();
  private Context context;
  private ItemCallback listener;

  public AdvertisementAdapter(Context context) {
    this.context = context;
  }

  public void setListener(ItemCallback listener) {
    this.listener = listener;
  }

  public void addItem(ContactInfo item) {
    // Only the new last position is announced, so rows already shown are not rebound.
    items.add(item);
    notifyItemInserted(items.size() - 1);
  }

  @Override
  public AdvertisementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context)
        .inflate(R.layout.recyclerview_store_advertisement, parent, false);
    return new AdvertisementViewHolder(view);
  }

  @Override
  public void onBindViewHolder(AdvertisementViewHolder holder, int position) {
    final ContactInfo item = items.get(position);
    Glide.with(context).load(item.getPhone()).into(holder.pictureView);
    // Each bind sets a new click listener over the old one, so a recycled view reports its current
    // item.
    holder.pictureView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener set, the tap is ignored.
        if (listener == null) {
          return;
        }
        listener.onItem(item);
      }
    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public class AdvertisementViewHolder extends RecyclerView.ViewHolder {

    private ImageView pictureView;

    public AdvertisementViewHolder(View itemView) {
      super(itemView);
      pictureView = itemView.findViewById(R.id.ivRsa_AdvertisementPicture);
    }
  }
}

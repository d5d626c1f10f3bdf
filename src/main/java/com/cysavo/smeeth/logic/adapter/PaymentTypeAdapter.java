/*
 * Shows a single-choice list of payment options, where each StatusInfo's success flag marks
 * whether that row is the selected one and its msg is the row label. Items are appended with
 * addPaymentType. Tapping the radio label of an unselected row runs selectOnly, so that row
 * becomes the only selected one, and then passes its code, timestamp and request id to the
 * listener given to setSelectionListener. The listener is called without a null check, so it has
 * to be set before any row is tapped.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.listener.ThreeStringCallback;

import api.model.StatusInfo;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.PaymentTypeViewHolder> {

  /**
   * Adapter positions are indexes into this list, and the stored items are changed in place when
   * the selection moves.
   */
  private List<StatusInfo> paymentTypes = new ArrayList<>();

  private Context context;

  public PaymentTypeAdapter(Context mContext) {
    this.context = mContext;
  }


  @Override
  public PaymentTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context)
        .inflate(R.layout.recyclerview_paymenttype_item, parent, false);
    return new PaymentTypeViewHolder(v);
  }

  public class PaymentTypeViewHolder extends RecyclerView.ViewHolder {

    private ImageView radioImage;
    private TextView itemText, radioText;

    public PaymentTypeViewHolder(View itemView) {
      super(itemView);
      radioImage = itemView.findViewById(R.id.ivRpiRadioButtonImage);
      itemText = itemView.findViewById(R.id.tvRpiPaymentItem);
      radioText = itemView.findViewById(R.id.tvRpiRadioButtonText);
    }

  }

  @Override
  public void onBindViewHolder(PaymentTypeViewHolder holder, int position) {
    StatusInfo item = paymentTypes.get(position);
    if (holder instanceof PaymentTypeViewHolder) {
      // The radio drawable comes only from the item's success flag, so a rebind after selectOnly
      // redraws the selection.
      if (item.getSuccess()) {
        holder.radioImage.setBackgroundResource(R.drawable.radio_button_727171_true);
      } else {
        holder.radioImage.setBackgroundResource(R.drawable.radio_button_727171_false);
      }
      holder.itemText.setText(item.getMsg());

      holder.radioText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the row that is already selected does nothing, so the listener fires only when
          // the selection changes.
          if (!item.getSuccess()) {
            selectOnly(item.getCode());
            selectionListener.onTriple(item.getCode(), item.getTimestamp(), item.getRequestId());
          }

        }
      });

    }
  }

  @Override
  public int getItemCount() {
    return paymentTypes == null ? 0 : paymentTypes.size();
  }

  /**
   * Walks every item, sets success to true where the code matches and false elsewhere, and
   * refreshes each row. For example, with codes A, B and C and A selected, selectOnly("C") leaves
   * only C true and refreshes all three rows. If several items share the code, all of them become
   * selected.
   */
  private void selectOnly(String code) {

    for (int i = 0; i < paymentTypes.size(); i++) {
      if (code.equals(paymentTypes.get(i).code)) {
        paymentTypes.get(i).setSuccess(true);
        notifyItemChanged(i);
      } else {
        paymentTypes.get(i).setSuccess(false);
        notifyItemChanged(i);
      }
    }

  }

  public void addPaymentType(StatusInfo item) {
    paymentTypes.add(item);
    // The new item is last, so its position is size minus one.
    notifyItemInserted(paymentTypes.size() - 1);
  }

  /**
   * 监听
   */
  private ThreeStringCallback selectionListener;

  public void setSelectionListener(ThreeStringCallback selectionListener) {
    this.selectionListener = selectionListener;
  }
}

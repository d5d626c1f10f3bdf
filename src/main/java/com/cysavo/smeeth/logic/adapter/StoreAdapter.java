/*
 * Builds a store screen as one RecyclerView whose row kind is fixed by position: a header showing
 * the title, then an auto-scrolling advertisement carousel, then a horizontal currency selector,
 * then product rows. The carousel and the selector are nested adapters that setContactInfo and
 * addCurrency create on first use and then add to. Choosing a currency in the selector stores its
 * key, rebinds the product rows and forwards the code to the name callback. Product rows whose
 * province does not match the selected key are hidden and collapsed to zero size. Taps on an
 * advertisement go to the item callback, and taps on a buy area go to the payload callback.
 * disposeTimer stops the carousel's scroll timer.
 */
package com.cysavo.smeeth.logic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.AppConfig;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.AppUtils;
import com.cysavo.smeeth.logic.CurrencyHelper;
import com.cysavo.smeeth.logic.listener.ItemCallback;
import com.cysavo.smeeth.logic.listener.NameCallback;
import com.cysavo.smeeth.logic.listener.PayloadCallback;

import api.model.AddressInfo;
import api.model.ContactInfo;
import api.model.KeyValue;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Makes the carousel settle on one item per swipe. It is created together with the carousel
   * adapter.
   */
  private PagerSnapHelper snapHelper;
  private GridLayoutManager advertisementLayoutManager, currencyLayoutManager;
  private AdvertisementAdapter advertisementAdapter;
  private CurrencyAdapter currencyAdapter;
  private ContactInfo contactInfo;
  private ArrayList<AddressInfo> items;
  private Context context;
  /**
   * The current carousel timer subscription, replaced each time the carousel row binds.
   */
  private Disposable disposable;
  /**
   * Chooses the buy background drawable for every product row (see setSelected).
   */
  private boolean isSelectedItem = false;
  /**
   * Empty until a currency is chosen. The first product bind fills it with the first currency key.
   */
  private String selectedCurrencyId = "";
  private String title;
  private NameCallback nameCallback;//货币金额类型
  private ItemCallback itemClickCallback;//广告
  private PayloadCallback payloadCallback;//提交订单

  public StoreAdapter(Context context) {
    this.context = context;
    this.items = new ArrayList<>();
  }

  /**
   * Positions map to fixed types: 0 to 1 (header), 1 to 2 (carousel), 2 to 3 (currency selector),
   * and any later position, such as 5, to 4 (product).
   */
  @Override
  public int getItemViewType(int position) {
    switch (position) {
      case 0:
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      default:
        return 4;
    }
  }

  /**
   * Ignores a repeat of the selected code. Otherwise it stores the code, refreshes the product
   * rows, pushes the code back into the selector so its highlight matches, and forwards the code
   * to the outer listener if one is set.
   */
  private NameCallback currencyNameCallback = new NameCallback() {
    @Override
    public void onName(String code) {
      if (selectedCurrencyId.equals(code)) {
        return;
      }
      selectedCurrencyId = code;
      // Rebinds from position 3 on, so bindStoreInfo applies the currency filter again to every
      // product row.
      notifyItemRangeChanged(3, items.size());
      currencyAdapter.setSelectedCode(selectedCurrencyId);
      if (nameCallback == null) {
        return;
      }
      nameCallback.onName(code);
    }
  };

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case 1:
        View v1 = LayoutInflater.from(context)
            .inflate(R.layout.view_store_rhinestone, parent, false);
        return new RhinestoneViewHolder(v1);
      case 2:
        View v2 = LayoutInflater.from(context)
            .inflate(R.layout.view_store_advertisement, parent, false);
        return new AdvertisementViewHolder(v2);
      case 3:
        View v3 = LayoutInflater.from(context)
            .inflate(R.layout.view_store_currency, parent, false);
        return new CurrencyViewHolder(v3);
      case 4:
        View v4 = LayoutInflater.from(context)
            .inflate(R.layout.recyclerview_store_info, parent, false);
        return new StoreInfoViewHolder(v4);
      default:
        return null;
    }
  }

  private ItemCallback advertisementItemCallback = new ItemCallback() {
    @Override
    public void onItem(ContactInfo item) {
      if (itemClickCallback == null) {
        return;
      }
      itemClickCallback.onItem(item);
    }
  };

  public void setItemCallback(ItemCallback itemCallback) {
    this.itemClickCallback = itemCallback;
  }

  @SuppressLint("CheckResult")
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every position reads from items, including the header rows 0 to 2, so items needs an entry
    // for each of those positions even though only product rows use it.
    AddressInfo item = items.get(position);
    if (holder instanceof RhinestoneViewHolder) {
      bindRhinestone(holder);
    }
    if (holder instanceof AdvertisementViewHolder) {
      bindAdvertisement(holder);
    }
    if (holder instanceof CurrencyViewHolder) {
      bindCurrency(holder);
    }
    if (holder instanceof StoreInfoViewHolder) {
      bindStoreInfo(holder, item);
    }
  }

  /**
   * The first call builds the carousel's one-row horizontal grid, its adapter wired to
   * advertisementItemCallback, and the snap helper. Every call records contactInfo and appends it
   * to the carousel as one more item.
   */
  public void setContactInfo(ContactInfo contactInfo) {
    if (advertisementAdapter == null) {
      advertisementLayoutManager = new GridLayoutManager(context, 1);
      advertisementLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
      advertisementAdapter = new AdvertisementAdapter(context);
      advertisementAdapter.setListener(advertisementItemCallback);
      snapHelper = new PagerSnapHelper();
    }
    this.contactInfo = contactInfo;
    advertisementAdapter.addItem(contactInfo);
  }

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  public void addItem(AddressInfo item) {
    if (items == null) {
      notifyItemInserted(0);
    } else {
      items.add(item);
      notifyItemInserted(items.size() - 1);
    }
  }

  private void bindRhinestone(RecyclerView.ViewHolder holder) {
    RhinestoneViewHolder rhinestoneViewHolder = (RhinestoneViewHolder) holder;
    Glide.with(context).load(R.drawable.rhinestone_color).into(rhinestoneViewHolder.pictureView);
    rhinestoneViewHolder.numberText.setText(title);
  }

  private void bindAdvertisement(RecyclerView.ViewHolder holder2) {
    AdvertisementViewHolder holder = (AdvertisementViewHolder) holder2;
    // Reads contactInfo directly, so setContactInfo must run before position 1 binds. With no
    // phone, the carousel row is hidden and collapsed.
    if (TextUtils.isEmpty(contactInfo.getPhone())) {
      holder.setItemVisible(false);
    } else {
      holder.setItemVisible(true);
      holder.recyclerView.setLayoutManager(advertisementLayoutManager);
      holder.recyclerView.setAdapter(advertisementAdapter);
      snapHelper.attachToRecyclerView(holder.recyclerView);

      // The item count is taken at bind time and the timer wraps around it. With no items, no
      // timer starts.
      final int count = advertisementAdapter.getItemCount();
      if (count < 1) {
        return;
      }
      // Stops any earlier timer first, so a rebind does not leave two timers scrolling the
      // carousel.
      disposeTimer();
      // Emits 0 at once and then every 3 seconds. With 3 items, ticks 0, 1, 2, 3 and 4 scroll to
      // positions 0, 1, 2, 0 and 1.
      Observable.interval(0, 3, TimeUnit.SECONDS)//每3秒发射一个事件
          .observeOn(AndroidSchedulers.mainThread())//指定主线程接收
          .subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
              StoreAdapter.this.disposable = disposable;
            }

            @Override
            public void onNext(Long aLong) {
              holder.recyclerView.smoothScrollToPosition((int) (aLong % count));
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
          });
    }
  }

  /**
   * Rebinds every row so each product row picks up the other buy background.
   */
  public void setSelected(boolean isSelected) {
    isSelectedItem = isSelected;
    notifyDataSetChanged();
  }

  /**
   * Does nothing before the first carousel bind. Otherwise it stops the current timer, and calling
   * it again after that has no further effect.
   */
  public void disposeTimer() {
    if (disposable == null) {
      return;
    }
    disposable.dispose();
  }

  private void bindStoreInfo(RecyclerView.ViewHolder holder2, AddressInfo item) {
    StoreInfoViewHolder holder = (StoreInfoViewHolder) holder2;
    if (isSelectedItem) {
      Glide.with(context).load(R.drawable.rounded_d29d56_radius19).into(holder.buyBackground);
    } else {
      Glide.with(context).load(R.drawable.rounded_c65276_radius19).into(holder.buyBackground);
    }

    //第一次默认选中第一个货币
    if (TextUtils.isEmpty(selectedCurrencyId)) {
      // Assumes addCurrency has run at least once. The first currency's key becomes the default
      // selection and is also marked in the selector.
      selectedCurrencyId = currencyAdapter.getItems().get(0).getKey();
      currencyAdapter.setSelectedCode(selectedCurrencyId);
    }

    holder.numberText.setText(item.getDistrict());
    // The price text is the currency code for the item's province, a space string, and the
    // formatted city amount.
    String currencyCode = CurrencyHelper.getInstance().toCurrencyCode(item.getProvince());
    String space = HLApplication.getInstance().getResources().getString(R.string.space);
    String formatNumber = AppUtils.getInstance().formatNumber(item.getCity());
    holder.buyButton.setText(currencyCode + space + formatNumber);
    // Only rows whose province equals the selected currency key are shown. The others are set to
    // GONE and also reduced to zero size so they take no space.
    if (selectedCurrencyId.equals(item.getProvince())) {
      holder.itemView.setVisibility(View.VISIBLE);
      holder.setItemVisible(true);
    } else {
      holder.itemView.setVisibility(View.GONE);
      holder.setItemVisible(false);
    }

    // The bonus and its divider show only when detailAddress is neither empty nor "0". The bonus
    // text is the bonus label, a space and that value.
    if (!TextUtils.isEmpty(item.getDetailAddress()) && !"0"
        .equals(item.getDetailAddress())) {//赠送
      holder.verticalLine.setVisibility(View.VISIBLE);
      holder.bonusView.setVisibility(View.VISIBLE);
      String bonusText = HLApplication.getInstance().getResources()
          .getString(R.string.tvRes_RhinestoneBonusText_text);
      String space2 = HLApplication.getInstance().getResources().getString(R.string.space);
      String bonus = item.getDetailAddress();
      holder.bonusView.setText(bonusText + space2 + bonus);
    } else {
      holder.verticalLine.setVisibility(View.GONE);
      holder.bonusView.setVisibility(View.GONE);
    }

    //通天柱显示
    double bigStore = AppConfig.supportPipelineMinAmount;
    // City must be numeric text, since it is parsed as a double. The support label shows when the
    // amount is at least the configured minimum; with a minimum of 500, "500" shows it and "499.9"
    // hides it.
    if (Double.valueOf(item.getCity()) >= bigStore) {
      holder.supportPipeline.setVisibility(View.VISIBLE);
    } else {
      holder.supportPipeline.setVisibility(View.GONE);
    }

    Glide.with(context).load(R.drawable.rhinestone_color).into(holder.pictureView);
    // Only the first tap in each 1000 ms window reaches the payload callback, which receives the
    // item captured at this bind.
    RxView.clicks(holder.buyBackground).throttleFirst(1000, TimeUnit.MILLISECONDS)
        .subscribe(new Consumer<Unit>() {
          @Override
          public void accept(Unit unit) {
            if (payloadCallback == null) {
              return;
            }
            payloadCallback.onPayload(item);
          }
        });
  }

  private class StoreInfoViewHolder extends RecyclerView.ViewHolder {

    private ImageView pictureView, buyBackground;
    private AppCompatTextView numberText, bonusView, supportPipeline, buyButton, verticalLine;

    private StoreInfoViewHolder(View view) {
      super(view);
      pictureView = view.findViewById(R.id.ivRsi_RhinestonePicture);
      buyBackground = view.findViewById(R.id.ivRsi_RhinestoneBuyBackground);
      numberText = view.findViewById(R.id.tvRsi_RhinestoneNumber);
      verticalLine = view.findViewById(R.id.tvRsi_VerticalLine);
      bonusView = view.findViewById(R.id.tvRsi_RhinestoneBonus);
      supportPipeline = view.findViewById(R.id.tvRsi_SupportPipeline);
      buyButton = view.findViewById(R.id.tvRsi_RhinestoneBuy);
    }

    /**
     * Hides the row both by visibility and by a 0 by 0 layout size, and restores wrap-content
     * height and match-parent width when shown. The layout params are cast to RecyclerView's own
     * type, so the holder must be inside a RecyclerView.
     */
    private void setItemVisible(boolean isVisible) {
      RecyclerView.LayoutParams params2 = (RecyclerView.LayoutParams) itemView.getLayoutParams();
      if (isVisible) {
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        itemView.setVisibility(View.VISIBLE);
      } else {
        itemView.setVisibility(View.GONE);
        params2.height = 0;
        params2.width = 0;
      }
      itemView.setLayoutParams(params2);
    }
  }

  private class CurrencyViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView recyclerView;

    private CurrencyViewHolder(View view) {
      super(view);
      recyclerView = view.findViewById(R.id.rvVsc_StoreCurrency);
    }
  }

  public void setNameCallback(NameCallback nameCallback) {
    this.nameCallback = nameCallback;
  }

  private class AdvertisementViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView recyclerView;

    private void setItemVisible(boolean isVisible) {
      RecyclerView.LayoutParams params2 = (RecyclerView.LayoutParams) itemView.getLayoutParams();
      if (isVisible) {
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        itemView.setVisibility(View.VISIBLE);
      } else {
        itemView.setVisibility(View.GONE);
        params2.height = 0;
        params2.width = 0;
      }
      itemView.setLayoutParams(params2);
    }

    private AdvertisementViewHolder(View view) {
      super(view);
      recyclerView = view.findViewById(R.id.rvVsa_StoreAdvertisement);
    }
  }

  public void setPayloadCallback(PayloadCallback payloadCallback) {
    this.payloadCallback = payloadCallback;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  private class RhinestoneViewHolder extends RecyclerView.ViewHolder {

    private TextView numberText;
    private ImageView pictureView;

    private RhinestoneViewHolder(View view) {
      super(view);
      numberText = view.findViewById(R.id.tvVsr_RhinestoneNumber);
      pictureView = view.findViewById(R.id.ivVsr_RhinestonePicture);
    }
  }

  /**
   * The first call builds the selector's one-row horizontal grid and its adapter, wired to
   * currencyNameCallback. Every call appends one currency.
   */
  public void addCurrency(KeyValue keyValue) {
    if (currencyAdapter == null) {
      currencyLayoutManager = new GridLayoutManager(context, 1);
      currencyLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
      currencyAdapter = new CurrencyAdapter(context);
      currencyAdapter.setListener(currencyNameCallback);
    }
    currencyAdapter.addItem(keyValue);
  }

  /**
   * Attaches the shared layout manager and selector adapter that addCurrency built to this row's
   * inner list.
   */
  private void bindCurrency(RecyclerView.ViewHolder holder2) {
    CurrencyViewHolder holder = (CurrencyViewHolder) holder2;
    holder.recyclerView.setLayoutManager(currencyLayoutManager);
    holder.recyclerView.setAdapter(currencyAdapter);
    holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
  }
}

/*
 * Shows a stored-value store screen. It fetches store data, fills a StoreAdapter with ads and
 * per-currency options, and routes taps to payment, web and profile screens. onCreate binds the
 * views, builds the adapter and requests store info. The reply sets the enabled and VIP flags,
 * which later option and chat-link taps read. A separate balance request, sent on start and
 * restart, writes the coin amount to SessionStore and the adapter header. A restart replaces the
 * adapter and requests store info again, so the rows are rebuilt rather than appended to the old
 * ones.
 */
package com.cysavo.smeeth.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.ContactInfo;
import api.model.AddressInfo;
import api.model.KeyValue;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.CurrencyHelper;
import com.cysavo.smeeth.logic.Logger;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.StoreAdapter;
import com.cysavo.smeeth.logic.listener.ItemCallback;
import com.cysavo.smeeth.logic.listener.NameCallback;
import com.cysavo.smeeth.logic.listener.PayloadCallback;
import com.cysavo.smeeth.logic.listener.ReadyMarker;
import com.cysavo.smeeth.ui.HLWebViewDialogActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.PaymentMaintenanceDialog;
import com.cysavo.smeeth.ui.dialog.PaymentTypePrimaryDialog;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HLPayStoreActivity extends RxAppCompatActivity {
    // 是否是 VIP
    private boolean isVip = false;
    // false时候显示维护页面
    private boolean storedValueEnabled = true;
    // 储值选项栈资讯 Adapter
    private StoreAdapter storeAdapter;

    private RecyclerView storeRecyclerView;
    private ImageView toolbarBackView, backgroundView;
    private TextView problemTextView, lineTextView;

    /**
     * initViews subscribes this after the views are found, so onSubscribe is where the back icon
     * gets loaded. Each click that passes the throttle finishes the activity.
     */
    private Observer<? super Unit> toolbarBackListener = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLPayStoreActivity.this)
                    .load(R.drawable.toolbar_back)
                    .into(toolbarBackView);
        }

        @Override
        public void onNext(Unit unit) {
            finish();
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * The dark image loaded here on subscribe stays unless applyStoreStatus loads the VIP image
     * into the same view. Clicks are consumed with no effect.
     */
    private Observer<? super Unit> backgroundListener = new Observer<Unit>() {

        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLPayStoreActivity.this)
                    .load(R.drawable.background_dark)
                    .into(backgroundView);
        }

        @Override
        public void onNext(Unit unit) {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Line 聊天室
     */
    private Observer<? super Unit> lineClickListener = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Unit unit) {
            try {
                // getPackageInfo throws NameNotFoundException when the chat app's package is
                // absent, so this call serves as the installed check. isVip, taken from the last
                // store reply, picks which account link opens.
                HLPayStoreActivity.this.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (isVip) {
                    intent.setData(Uri.parse("line://ti/p/@examplevip"));
                } else {
                    intent.setData(Uri.parse("line://ti/p/@examplesupport"));
                }
                startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                //系統川到LINE尚未安裝
                //開啟瀏覽器並連到LINE下載頁面
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * 储值选项栈资讯 Callback
     */
    private ApiClient.ResponseCallback storeInfoCallback = new ApiClient.ResponseCallback() {
        // showTexts runs before parsing, so the texts appear even when the reply is malformed.
        // applyStoreStatus must run before the rows load, because it sets the flags that option
        // taps read.
        @Override
        public void onSuccess(String result) {
            showTexts();
            JSONObject returnData = null;
            try {
                JSONObject object = new JSONObject(result);
                returnData = object.getJSONObject("returnData");

                applyStoreStatus(returnData); //设定储值功能启用状态、VIP 状态
            } catch (JSONException e) {
                Logger.log(e.getMessage());
            }
            // A reply without returnData leaves the store empty.
            if (returnData == null) return;
            // Uses whatever balance SessionStore holds right now; a later balance reply from
            // requestCoinBalance updates the header again.
            storeAdapter.setTitle(SessionStore.getCoinAmount());
            loadAdvertisements(returnData); //放入 Adapter，型态为 ContactInfo
            loadCurrencies(returnData); //放入 Key-Value 组
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            showApiError(errorCode, errorMsg);
        }
    };

    /**
     * 付款方式选择
     */
    private ReadyMarker paymentTypeListener = new ReadyMarker() {};

    /**
     * Keeps only the most recent name the adapter reports; each call overwrites the previous
     * value.
     */
    private NameCallback urlCallback = new NameCallback() {
        @Override
        public void onName(String name) {
            selectedPaymentUrl = name;
        }
    };

    /**
     * Dispatches on the item's address code. "11" opens the company string in the in-app web view
     * under "link". "12" opens it in Chrome. "13" parses the zip code as an event type. "10",
     * unknown codes and event type 2 do nothing. A null address, a non-numeric zip code or a
     * failed start throws, and the catch only logs it. For example, code "13" with zip code "1"
     * and a remark equal to the current member id just finishes the activity. The click report
     * below is sent on every path, including after an exception.
     */
    private ItemCallback itemClickListener = new ItemCallback() {
        @Override
        public void onItem(ContactInfo info) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            try {
                switch (info.getAddress()) {
                    case "10":
                        break;
                    case "11":
                        bundle.putString("link", info.getCompany()); //内部网页, 导入 link 画面上
                        intent.setClass(HLPayStoreActivity.this, HLWebViewDialogActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case "12":
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(info.getCompany())); //外部网页, 导入浏览器浏览
                        intent.setPackage("com.android.chrome");
                        startActivity(intent);
                        break;
                    case "13":
                        int eventType = Integer.parseInt(info.getZipCode());
                        switch (eventType) {
                            case 1:
                                //連到他人個人頁面
                                if (!info.getRemark().equals(SessionStore.getMemberId())) {
                                    bundle.putString("m_s_id", info.getRemark());
                                    bundle.putString("tag_name", "");
                                    AboutItDialogFragment aboutItDialogFragment = new AboutItDialogFragment();
                                    aboutItDialogFragment.setArguments(bundle);
                                    aboutItDialogFragment.show(getSupportFragmentManager(), "HLAboutItDialogFragmentV2");

                                } else {
                                    //點擊自己的廣告時關閉頁面
                                    finish();
                                }
                                break;
                            case 2:
                                break;
                            case 3:
                                finish();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            ApiClient.getInstance().reportBannerClick(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "1", info.getName(), emptyCallback);
        }
    };

    /**
     * Created once in initViews and reused for every tap on an option with several payment
     * methods; its arguments are replaced on each tap.
     */
    private PaymentTypePrimaryDialog paymentTypeDialog;

    /**
     * Written only by urlCallback.
     */
    private String selectedPaymentUrl;

    /**
     * 儲值選項點擊事件監聽
     */
    private PayloadCallback paymentClickListener = new PayloadCallback() {
        @Override
        public void onPayload(AddressInfo data) {
            if (storedValueEnabled) { // 儲值功能 啟動中
                try {
                    JSONArray paymentInformationArray = new JSONArray(data.getPostcode());

                    String url = new JSONObject(paymentInformationArray.get(0).toString()).optString("paymentUrl");

                    if (paymentInformationArray.length() > 1) {//有多組選項要選擇用哪一個付款方式
                        Bundle bundle = new Bundle();
                        bundle.putString("paymentInformation", data.getPostcode());
                        bundle.putInt("selectButton", 0);
                        paymentTypeDialog.setArguments(bundle);
                        paymentTypeDialog.setResultListener(paymentTypeListener);
                        paymentTypeDialog.show(getSupportFragmentManager(), "hlPaymentTypeDialogFragmentV2");
                    } else if (paymentInformationArray.length() == 1) {
                        openInChrome(url, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else { // 儲值功能 停用中
                Bundle bundle = new Bundle();
                // This branch only runs when storedValueEnabled is false, so "maintain" is always
                // false here.
                bundle.putBoolean("maintain", storedValueEnabled);
                PaymentMaintenanceDialog maintenanceDialog = new PaymentMaintenanceDialog();
                maintenanceDialog.setArguments(bundle);
                maintenanceDialog.show(getSupportFragmentManager(), "hlPaymentMaintainDialogFragment");
            }
        }
    };

    /**
     * Receives the banner-click report reply; both the result and any error are dropped, so a
     * failed report shows no dialog.
     */
    private ApiClient.ResponseCallback emptyCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(String result) {

        }

        @Override
        public void onError(String errorCode, String errorMsg) {

        }
    };

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays. The order matters:
     * initRecycler needs the RecyclerView found in initViews, and the store reply writes into the
     * adapter that initRecycler creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_store);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        initViews();
        initRecycler();
        requestStoreInfo();
    }

    /**
     * The null check covers the case where initRecycler never built the adapter; the adapter's
     * timer is stopped here as well as in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (storeAdapter != null) {
            storeAdapter.disposeTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (storeAdapter != null) {
            storeAdapter.disposeTimer();
        }
    }

    /**
     * StoreAdapter.addItem appends rows, so a fresh adapter is built before refetching. Reusing
     * the old one would repeat the blank and option rows.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        requestCoinBalance();
        initRecycler();
        requestStoreInfo();
    }

    /**
     * Runs on first launch and on every return to the foreground, so the balance header is
     * refreshed each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        requestCoinBalance();
    }

    /**
     * throttleFirst passes the first click and drops any others within the next second.
     * bindToLifecycle disposes each subscription at the lifecycle event matching the one it was
     * bound in, here onDestroy for onCreate.
     */
    private void initViews() {
        toolbarBackView = findViewById(R.id.ivAps_ToolbarBack);
        backgroundView = findViewById(R.id.ivAps_StoreBackground);
        problemTextView = findViewById(R.id.tvAps_StoredProblemText);
        lineTextView = findViewById(R.id.tvAps_Line);
        storeRecyclerView = findViewById(R.id.rvAps_StoreInfo);

        RxView.clicks(toolbarBackView)
                .compose(bindToLifecycle()) //新增 Lifecycle 监听
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(toolbarBackListener);

        RxView.clicks(backgroundView)
                .compose(bindToLifecycle()) //新增 Lifecycle 监听
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(backgroundListener);

        RxView.clicks(lineTextView)
                .compose(bindToLifecycle()) //新增 Lifecycle 监听
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(lineClickListener);

        // The payment type dialog is made here once, after the click streams are set up, and
        // paymentClickListener reuses it.
        paymentTypeDialog = new PaymentTypePrimaryDialog();
    }

    /**
     * A one-column grid lays out one row per line. Removing the item animator stops the
     * notifyItemChanged(0) balance refresh from playing a change animation. The callbacks are set
     * before the adapter is attached.
     */
    private void initRecycler() {
        GridLayoutManager addressLayoutManager = new GridLayoutManager(this, 1);

        storeAdapter = new StoreAdapter(this);
        storeAdapter.setPayloadCallback(paymentClickListener);
        storeAdapter.setItemCallback(itemClickListener);
        storeAdapter.setNameCallback(urlCallback);
        storeRecyclerView.setItemAnimator(null);
        storeRecyclerView.setLayoutManager(addressLayoutManager);
        storeRecyclerView.setAdapter(storeAdapter);
    }

    /**
     * Called only from the store-info success path, so these two texts stay in their layout state
     * until a store reply arrives.
     */
    private void showTexts() {
        problemTextView.setVisibility(View.VISIBLE);
        lineTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is shown once the activity is finishing. Nothing is shown either while the instance
     * from ApiErrorDialogFragment.getInstance() reports that it is showing, so overlapping store
     * and balance errors give at most one dialog from this check.
     */
    private void showApiError(String errorCode, String errorMsg) {
        if (isFinishing()) return;
        //只允許顯示一個 apiErrorMsgDialog
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;

        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", errorCode);
        bundle.putString("api_error_msg", errorMsg);

        ApiErrorDialogFragment apiErrorDialog = ApiErrorDialogFragment.newInstance(bundle);
        apiErrorDialog.show(getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    /**
     * The reply goes to storeInfoCallback, which uses the storeAdapter field as it stands when the
     * reply arrives.
     */
    private void requestStoreInfo() {
        ApiClient.getInstance().fetchStoreInfo(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), "Android", storeInfoCallback);
    }

    /**
     * 载入 Adapter Key-Value 对，为支援的货币种类
     */
    private void loadCurrencies(JSONObject jsonObject) {
        // Three blank option rows are added before any currency's options. For example, two
        // currencies with four options each give the adapter 3 + 8 = 11 AddressInfo rows.
        for (int i = 0; i < 3; i++) {
            storeAdapter.addItem(new AddressInfo("", "", "", "", "", "", ""));
        }

        try {
            // A missing supportedCurrency array throws here and is logged. The three blank rows
            // added above stay in the adapter.
            JSONArray currencyList = Objects.requireNonNull(jsonObject).getJSONArray("supportedCurrency");
            int arrayLength = currencyList.length();
            String currency;
            for (int i = 0; i < arrayLength; i++) {
                currency = currencyList.optString(i);

                if (i == 0) {
                    CurrencyHelper.getInstance().toCurrencyInfoKey(currency);
                }
                // The same converted key labels the currency pair and names the JSON array that
                // loadStoredValues reads. Currencies are handled in array order, so each
                // currency's options follow the previous currency's options.
                storeAdapter.addCurrency(new KeyValue(CurrencyHelper.getInstance().toCurrencyInfoKey(currency), currency));

                // 放入 Adapter 中。型态为 `AddressInfo`
                loadStoredValues(jsonObject, CurrencyHelper.getInstance().toCurrencyInfoKey(currency));
            }
        } catch (JSONException e) {
            Logger.log(e.getMessage());
        }
    }

    /**
     * 载入 Adapter ContactInfo，为广告资料
     */
    private void loadAdvertisements(JSONObject jsonObject) {
        try {
            // An empty array sets a single all-blank ContactInfo. Otherwise setContactInfo is
            // called once per entry in array order. optString fills absent fields with "". A
            // non-object entry throws, so the entries after it are skipped and the error is
            // logged.
            JSONArray advertisementList = Objects.requireNonNull(jsonObject).getJSONArray("advertisingInformation");
            int arrayLength = advertisementList.length();
            if (arrayLength == 0) { //没有资料
                storeAdapter.setContactInfo(new ContactInfo("", "", "", "", "", "", "", ""));
            } else {
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject ad = advertisementList.getJSONObject(i);
                    storeAdapter.setContactInfo(new ContactInfo(
                            ad.optString("num"),
                            ad.optString("content"),
                            ad.optString("pic_url"),
                            ad.optString("link"),
                            ad.optString("template"),
                            ad.optString("eventtype"),
                            ad.optString("function"),
                            ad.optString("fun_data")));
                }
            }
        } catch (JSONException e) {
            Logger.log(e.getMessage());
        }
    }

    /**
     * 儲存 储值功能启用状态、VIP 状态
     */
    private void applyStoreStatus(JSONObject jsonObject) {
        // 储值功能启用状态
        storedValueEnabled = jsonObject.optBoolean("whetherTheStoredValueIsOn", false);
        // VIP 状态
        isVip = jsonObject.optBoolean("whetherItIsVip", false);
        if (isVip) {
            storeAdapter.setSelected(isVip);
            Glide.with(this)
                    .load(R.drawable.background_vip)
                    .into(backgroundView);
        }
    }

    /**
     * 查询 Coin 余额
     */
    private void requestCoinBalance() {
        // The member id is passed as both of the first two arguments. getString throws when
        // m_rhinestone_coin is absent, and the catch is silent, so SessionStore and the header
        // keep their previous balance. notifyItemChanged(0) redraws only position 0.
        ApiClient.getInstance().fetchSubscription(SessionStore.getMemberId(), SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject jsonObject = json.getJSONObject("returnData");
                    String rhinestoneCoin = jsonObject.getString("m_rhinestone_coin");
                    SessionStore.setCoinAmount(rhinestoneCoin);
                    // The store reply may have drawn the header already: show the new balance there.
                    storeAdapter.setTitle(rhinestoneCoin);
                    storeAdapter.notifyItemChanged(0);
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                showApiError(errorCode, errorMsg);

            }
        });
    }

    /**
     * 载入 Adapter AddressInfo 中。为储值选项资料，包含金额、价格、货币
     *
     * @param currency   货币种类
     */
    private void loadStoredValues(JSONObject jsonObject, String currency) {
        try {
            JSONArray valueList = Objects.requireNonNull(jsonObject).getJSONArray(currency);
            int arrayLength = valueList.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject coin = valueList.getJSONObject(i);
                storeAdapter.addItem(new AddressInfo(
                        currency,
                        coin.optString("storedValue"),
                        coin.optString("amount"),
                        coin.optString("rhinestoneAmount"),
                        coin.optString("productNumber"),
                        coin.optString("giftPoints"),
                        coin.optString("paymentInformation")));
            }
        } catch (JSONException e) {
            Logger.log(e.getMessage());
        }
    }

    /**
     * The parameters are appended with "&", so paymentUrl is expected to carry a query string
     * already. For example, "…/pay?x=1" becomes "…/pay?x=1&user_id=<Base64 id>&token_id=<Base64
     * token>". The intent is pinned to the Chrome package and marked BROWSABLE.
     */
    public void openInChrome(String paymentUrl, final String checkoutId) {
        String encodedId = CurrencyHelper.getInstance().encodeBase64(SessionStore.getMemberId());
        String encodedToken = CurrencyHelper.getInstance().encodeBase64(SessionStore.getDecodedPayload());

        String urlWithParameter = paymentUrl + "&user_id=" + encodedId + "&token_id=" + encodedToken;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithParameter));
        intent.setPackage("com.android.chrome");
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }
}

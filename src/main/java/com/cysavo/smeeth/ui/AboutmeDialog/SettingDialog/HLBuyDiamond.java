/*
 * Runs a diamond-buying screen in one of two layouts, chosen by the ApiUrls.isCnVersion flag. In
 * the CN layout, buttons either open an external chat contact or ask the server whether a card
 * channel is open. Otherwise the screen fetches a product list from the server and shows it in a
 * one-column grid, then starts the billing helper, which queries inventory for the listed product
 * ids and consumes any it finds. A price tap starts a purchase flow with request code 10001. A
 * successful purchase is sent to the server, whose returned balance updates the screen and the
 * session before the purchase is consumed.
 */
package com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.FollowManager;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.util.IabHelper;
import com.cysavo.smeeth.util.IabResult;
import com.cysavo.smeeth.util.Inventory;
import com.cysavo.smeeth.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the screen state; storedItems is shared by the list loader, the inventory query and the
 * adapter, so the list must be loaded before billing starts.
 */
public class HLBuyDiamond extends AppCompatActivity {

    /**
     * Created anew on each "0" reply from checkMycard; its own back handling and close image
     * dismiss it.
     */
    private Dialog serviceDialog;
    private TextView buyLineText;
    private TextView buyMycardText;
    /**
     * Null until loadStoredItems gets a "0" status, then replaced on every successful response;
     * rows and inventory queries index into it.
     */
    private ArrayList<StoredItem> storedItems;
    private RecyclerView buyList;
    private TextView amountText;
    private ImageView backButton;
    private TextView moreDiscountText;
    private ConstraintLayout problemGroup;

    private BuyDiamondAdapter adapter;
    /**
     * Static, so a single helper is shared across instances of this activity; onDestroy disposes
     * and clears it, and onActivityResult and loadInventory check for null before use.
     */
    static IabHelper billingHelper;
    private Inventory inventory;
    /**
     * Stays empty in the CN branch; the other branch fills it from resources before initBilling
     * can run.
     */
    private String publicKey =  "";

    /**
     * Passed unchanged to every purchase flow.
     */
    private String developerPayload = "";
    /**
     * Shown when a purchase succeeds and dismissed by either callback of saveDiamond.
     */
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Billing is set up only in the else branch, after the product list arrives; the CN layout
        // never calls initBilling.
        if (ApiUrls.isCnVersion) {
            setContentView(R.layout.setting_buy_diamond_cn);
            bindLineViews();
            // With mode 0 a "1" reply opens nothing, so on entry this call only shows the service
            // dialog when the reply is "0".
            checkMycard(0);
        } else {
            setContentView(R.layout.setting_buy_diamond);
             publicKey = getResources().getString(R.string.BASE64ENCODEDPUBLICKEY);
            bindViews();
            loadStoredItems();
        }
    }

    /**
     * Both layouts share this listener; each case only fires for a view that the current layout
     * actually contains.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_setting_back:
                    finishActivity();
                    break;
                case R.id.tv_more_discount:
                    // The user id is Base64-encoded and appended as the user_id query parameter of
                    // the shop page, which opens outside the app through ACTION_VIEW.
                    String encodeId = new String(Base64.encode(UserSession.getUserId()
                            .getBytes(), Base64.DEFAULT));
                    Intent chain = new Intent();
                    chain.setAction(Intent.ACTION_VIEW);
                    chain.setData(Uri.parse("https://shop.example/Stored_value/Index?user_id=" + encodeId));
                    startActivity(chain);
                    break;
                case R.id.clSba_StoredProblemTextGroup:

                    try {
                        // getPackageInfo throws NameNotFoundException when the chat app is not
                        // installed, so the catch opens its store page instead of the contact
                        // link.
                        getPackageManager().getPackageInfo("jp.naver.line.android", 0);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("line://ti/p/@example"));
                        startActivity(intent);

                    } catch (PackageManager.NameNotFoundException e) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android"));
                        startActivity(intent);
                    }
                    break;
                 // Same installed-app check and fallback as the problem group above, reached from
                 // the CN layout's button.
                 case R.id.tv_buy_line:

                    try {
                        getPackageManager().getPackageInfo("jp.naver.line.android", 0);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("line://ti/p/@example"));
                        startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android"));
                        startActivity(intent);
                    }
                    break;

                case R.id.tv_buy_mycard:
                    // Mode 1 lets a "1" reply open the shop page directly.
                    checkMycard(1);
                    break;
            }
        }
    };

    /**
     * Asks the server for stored-value info on the "Mycard" channel and reads
     * returnData.stored_check: "0" shows a full-screen service dialog, and "1" opens the shop page
     * only when mode is 1. Other values, JSON errors and API errors produce no visible effect.
     */
    private void checkMycard(final int mode) {
        ApiClient.getInstance().getStoredValueInfo(UserSession.getLoginId(),
                UserSession.getLoginToken(), "Mycard",
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject returnValue = new JSONObject(response);
                            JSONObject returnData = returnValue.getJSONObject("returnData");
                            String check = returnData.getString("stored_check");

                            switch (check) {
                                case "0":
                                    // Overriding back makes the key close only this dialog,
                                    // leaving the activity open.
                                    serviceDialog = new Dialog(HLBuyDiamond.this, R.style.dialog){
                                        @Override
                                        public void onBackPressed() {
                                            serviceDialog.dismiss();
                                        }
                                    };
                                    serviceDialog.setContentView(R.layout.setting_buy_diamond_service);
                                    // This local shadows the backButton field; it is the dialog's
                                    // own close image.
                                    ImageView backButton = serviceDialog.findViewById(R.id.iv_service);
                                    backButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            serviceDialog.dismiss();
                                        }
                                    });
                                    serviceDialog.show();
                                    break;
                                case "1":
                                    if (mode == 1) {
                                        String encodeId = new String(Base64.encode(UserSession.getUserId()
                                                .getBytes(), Base64.DEFAULT));

                                        Intent chain = new Intent();
                                        chain.setAction(Intent.ACTION_VIEW);
                                        chain.setData(Uri.parse("https://shop.example/Stored_value/Index?user_id=" + encodeId));
                                        startActivity(chain);
                                    }
                                    break;
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onError(String code, String message) {

                    }
                });
    }

    /**
     * Binds the non-CN layout: the product list, the balance from the session, the back button,
     * the discount link and the problem group.
     */
    private void bindViews() {

        buyList = (RecyclerView) findViewById(R.id.rl_buy);

        amountText = findViewById(R.id.tv_amount);
        amountText.setText(UserSession.getDiamondCount());

        backButton = findViewById(R.id.iv_setting_back);
        backButton.setOnClickListener(clickListener);

        moreDiscountText = findViewById(R.id.tv_more_discount);
        moreDiscountText.setOnClickListener(clickListener);
        problemGroup = findViewById(R.id.clSba_StoredProblemTextGroup);
        problemGroup.setOnClickListener(clickListener);
    }

    /**
     * Binds the CN layout, which has separate chat and card buttons instead of a product list and
     * discount link.
     */
    private void bindLineViews() {
        amountText = findViewById(R.id.tv_amount);
        amountText.setText(UserSession.getDiamondCount());

        backButton = findViewById(R.id.iv_setting_back);
        backButton.setOnClickListener(clickListener);

        buyLineText = findViewById(R.id.tv_buy_line);
        buyLineText.setOnClickListener(clickListener);

        buyMycardText = findViewById(R.id.tv_buy_mycard);
        buyMycardText.setOnClickListener(clickListener);

        problemGroup = findViewById(R.id.clSba_StoredProblemTextGroup);
        problemGroup.setOnClickListener(clickListener);
    }

    /**
     * Fetches products for the "Android" channel. Only a returnValue of "0" builds the list; each
     * info entry becomes one StoredItem. For example, three entries give an adapter count of 3 and
     * three product ids for the later inventory query.
     */
    private void loadStoredItems() {
        ApiClient.getInstance().getStoredValueInfo(UserSession.getLoginId(),
                UserSession.getLoginToken(), "Android",
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // Reset on every response so a repeat load does not append duplicates.
                            storedItems = new ArrayList<>();

                            JSONObject returnValue = new JSONObject(response);
                            String status = returnValue.getString("returnValue");

                            switch (status) {
                                case "0":
                                    JSONObject returnData = returnValue.getJSONObject("returnData");

                                    JSONArray info = returnData.getJSONArray("info");

                                    for (int i = 0; i < info.length(); i++) {
                                        StoredItem s = new StoredItem();

                                        s.setNum(info.getJSONObject(i).getString("stored_num"));
                                        s.setNt(info.getJSONObject(i).getString("stored_nt"));
                                        s.setRhinestone(info.getJSONObject(i).getString("stored_rhinestone"));
                                        s.setPayId(info.getJSONObject(i).getString("stored_pay_id"));
                                        s.setEventImg(info.getJSONObject(i).getString("event_img"));
                                        s.setFree(info.getJSONObject(i).getString("stored_free"));
                                        s.setCheck(info.getJSONObject(i).getString("event_check"));

                                        storedItems.add(s);
                                    }
                                    // The adapter receives only a count and reads rows from
                                    // storedItems by position, so the count must match the list
                                    // size taken here.
                                    adapter = new BuyDiamondAdapter(
                                            getApplicationContext(), storedItems.size());
                                    // A span count of 1 lays the grid out as a single column.
                                    buyList.setLayoutManager(new GridLayoutManager(
                                            getApplicationContext(), 1));
                                    buyList.setAdapter(adapter);

                                    // Started only after storedItems is filled, because
                                    // loadInventory builds its product id list from it.
                                    initBilling();
                                    break;
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        // Only error code "9999" is shown to the user, as a suspension notice;
                        // every other code is ignored.
                        switch (code) {
                            case "9999":
                                Toast.makeText(HLBuyDiamond.this, "您已被停權", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Plain holder for one info entry; every value stays a string, and bindItem parses free as an
     * int.
     */
    private class StoredItem {
        private String num;
        private String nt;
        private String rhinestone;
        private String payId;
        private String eventImg;
        private String free;
        private String check;

        public void setNum(String num) {
            this.num = num;
        }

        public String getNt() {
            return nt;
        }

        public void setNt(String nt) {
            this.nt = nt;
        }

        public String getRhinestone() {
            return rhinestone;
        }

        public void setRhinestone(String rhinestone) {
            this.rhinestone = rhinestone;
        }

        public String getPayId() {
            return payId;
        }

        public void setPayId(String payId) {
            this.payId = payId;
        }

        public String getEventImg() {
            return eventImg;
        }

        public void setEventImg(String eventImg) {
            this.eventImg = eventImg;
        }

        public String getFree() {
            return free;
        }

        public void setFree(String free) {
            this.free = free;
        }

        public String getCheck() {
            return check;
        }

        public void setCheck(String check) {
            this.check = check;
        }
    }


    /**
     * Only request code 10001, the code purchaseItem uses, is considered; the helper gets the
     * result first, and super runs only when the helper does not handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode == 10001) {
            if (billingHelper != null && !billingHelper.handleActivityResult(requestCode,
                    resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Creates the helper with publicKey; loadInventory runs when setup finishes, and the setup
     * result is not inspected.
     */
    private void initBilling() {

        // 创建util.IabHelper对象
        billingHelper = new IabHelper(this, publicKey);
        // 开启setup，完成后查询库存
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(Purchase result) {
                loadInventory();
            }
        });
    }

    /**
     * An IabAsyncInProgressException is only logged, so a second tap while a flow is running has
     * no visible effect; any other exception shows a prompt to sign in to Google Play.
     */
    private void purchaseItem(String sku) {

        try {
            billingHelper.launchPurchaseFlow(this, sku, 10001, purchaseListener,developerPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();

        } catch (Exception e) {
            Toast.makeText(this, "請先登入Google Play",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Consume completion changes nothing on screen; the message read here is discarded.
     */
    private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(IabResult result, Purchase purchase) {
            purchase.getMessage();
        }
    };

    // 获取购买后的结果(异步)
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(Purchase purchase, IabResult result) {

            // The first parameter reports success and the second supplies the sku and token sent
            // to the server; the dialog is non-cancelable so it stays up until saveDiamond
            // dismisses it.
            if(!purchase.isFailure()){
                progressDialog = new AlertDialog.Builder(HLBuyDiamond.this,R.style.buyDialog)
                        .setView(R.layout.p_bar)
                        .setCancelable(false)
                        .show();
                // The IabResult is passed along because consumeAsync later needs it.
                saveDiamond(result,result.getSku(),result.getToken());
            }
        }
    };

    /**
     * Disposing and nulling the static helper makes a later loadInventory callback return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        billingHelper = null;
    }

    /**
     * Submits the sku and token, shows the new_diamond balance from the reply and stores it in the
     * session, consumes the purchase, records it with FollowManager, and then dismisses the dialog
     * 3000 ms later with a success toast. On a server error it dismisses at once with a failure
     * toast and logs the code.
     */
    private void saveDiamond(IabResult result, String sku, String token) {
        ApiClient.getInstance().submitPurchase(UserSession.getLoginId(),
                UserSession.getLoginToken(), sku, token,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject returnValue = new JSONObject(response);
                            JSONObject returnData =
                                    returnValue.getJSONObject("returnData");
                            String diamond = returnData.getString("new_diamond");

                            amountText.setText(diamond);
                            // The session copy is read back from the text view, so it holds
                            // exactly what is displayed.
                            UserSession.setDiamondCount(amountText.getText().toString());

                            // Consumption happens only after the server has returned a new
                            // balance.
                            billingHelper.consumeAsync(result, consumeListener);
                            FollowManager.getInstance().savePurchase(sku, token);

                            // The 3000 ms delay keeps the progress dialog on screen for three
                            // seconds after success before the toast appears.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(HLBuyDiamond.this, "儲值成功", Toast.LENGTH_SHORT).show();
                                }
                            }, 3000);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        progressDialog.dismiss();
                        Toast.makeText(HLBuyDiamond.this, "儲值失敗", Toast.LENGTH_SHORT).show();
                        Log.e("error", code + "   " + message);
                    }
                });
    }

    /**
     * System back and the back image both go through finishActivity, so the caller always receives
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Collects the payId of every loaded item and queries the inventory with details; each listed
     * id found in the inventory gets a consume call. For example, with ids A, B and C where only B
     * is owned, a single consumeAsync runs, for B. Other exceptions are swallowed.
     */
    private void loadInventory() {
        if (billingHelper == null) {
            return;
        }
        List<String> productIds = new ArrayList<>();
        for (int i=0;i<storedItems.size();i++) {
            productIds.add(storedItems.get(i).getPayId());
        }

        try {
            billingHelper.queryInventoryAsync(true, productIds, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(Purchase result, Inventory inventory) {
                    HLBuyDiamond.this.inventory = inventory;

                    try {
                        for (int i = 0; i< storedItems.size(); i++) {
                            // 還原未消耗的物品
                            if (inventory.findBySku(storedItems.get(i).getPayId()) != null) {
                                billingHelper.consumeAsync(inventory.findBySku(storedItems.get(i).getPayId()), consumeListener);
                            }
                        }
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }

    /**
     * Builds one row per loaded item; the count is fixed when the adapter is created.
     */
    public class BuyDiamondAdapter extends RecyclerView.Adapter {

        private Context context;
        private RequestOptions glideOptions;
        private int itemCount;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView countText;
            private TextView bonusText;
            private ImageView discountImage;
            private TextView priceButton;

            public ItemViewHolder(View itemView) {
                super(itemView);

                countText = (TextView) itemView.findViewById(R.id.tv_count1);
                bonusText = (TextView) itemView.findViewById(R.id.tv_moreprice_150);
                discountImage = (ImageView) itemView.findViewById(R.id.iv_discount_150);
                priceButton = (TextView) itemView.findViewById(R.id.btn_150);
            }
        }

        public BuyDiamondAdapter(Context context,
                                  int count) {
            this.context = context;
            this.itemCount = count;

            glideOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.loading_error)
                    .error(R.drawable.loading_error)
                    .priority(Priority.HIGH)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * 初始化Item ViewHolder.
         */
        public BuyDiamondAdapter.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.recyclerview_buy_item, parent, false);

            return new BuyDiamondAdapter.ItemViewHolder(view);
        }

        /**
         * 綁定Item ViewHolder.
         */
        public void bindItem(BuyDiamondAdapter.ItemViewHolder holder, int position) {
            // The row shows the rhinestone amount, and the button shows "NT. " followed by the nt
            // price.
            holder.countText.setText(storedItems.get(position).getRhinestone());
            holder.priceButton.setText("NT. " + storedItems.get(position).getNt());

            // With check "0", a positive free value hides the image and shows the bonus text, so
            // free "50" displays 加送50; a non-numeric free throws NumberFormatException. Any other
            // check value hides the text and loads the event image without memory or disk caching.
            if (storedItems.get(position).getCheck().equals("0")) {
                if (Integer.parseInt(storedItems.get(position).getFree()) > 0) {
                    holder.discountImage.setVisibility(View.GONE);
                    holder.bonusText.setText("加送" + storedItems.get(position).getFree());
                }
            } else {
                holder.bonusText.setVisibility(View.GONE);
                holder.discountImage.setVisibility(View.VISIBLE);

                Glide.with(HLBuyDiamond.this)
                        .load(storedItems.get(position).getEventImg())
                        .apply(new RequestOptions()
                                .fitCenter()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(holder.discountImage);
            }

            // Tapping the price starts a purchase for this row's payId.
            holder.priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseItem(storedItems.get(position).getPayId());
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * The cast holds because onCreateViewHolder always returns an ItemViewHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BuyDiamondAdapter.ItemViewHolder) holder, position);
        }
    }
}

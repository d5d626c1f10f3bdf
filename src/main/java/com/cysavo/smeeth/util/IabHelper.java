/*
 * Wraps the PlayBilling service for one-time items: startSetup checks version 3 support, and
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync each require a finished setup and take
 * the single busy slot held by asyncInProgress and asyncOperation until their answer is handled.
 * Answers are delivered through runnables posted to a main-looper handler, and each listener
 * receives a Purchase carrying a response code and message, plus the parsed IabResult or Inventory
 * when there is one. Purchase data is accepted only when verify confirms its signature under the
 * constructor's key, and dispose releases the service so later operations throw.
 */
package com.cysavo.smeeth.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.PlayBilling;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (Play billing version 3) for the diamond store: setup, the purchase flow, the
 * owned-items query and consuming. One operation runs at a time; starting another meanwhile throws
 * IabAsyncInProgressException. Results reach the listeners on the main thread. A purchase must
 * carry Play's signature of its data under the app's public key; without that key none verifies.
 */
public class IabHelper {

    /**
     * Negative codes are this helper's own; 0 is Play's success code, and other Play codes are
     * passed through to listeners unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String signatureBase64;
    /**
     * All listener calls and the deferred billing work run through this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayBilling service;
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    /**
     * The flow in progress: handleActivityResult accepts a result only while its request code
     * matches and purchaseListener is still set, and clears the listener so one flow answers once.
     */
    private int requestCode;
    private String purchasingSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(Purchase result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(Purchase result, IabResult purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabResult purchase, Purchase result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(Purchase result, Inventory inventory);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    /**
     * Support is checked on the calling thread; setupDone becomes true only for response 0, and
     * any other code leaves setup undone so later operations throw IllegalStateException. The
     * listener call is posted and skipped if dispose ran in between.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        service = PlayBilling.getInstance();
        final int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !disposed) {
                    listener.onIabSetupFinished(new Purchase(response,
                            setupDone ? "Setup successful." : "Error checking for billing v3 support."));
                }
            }
        });
    }

    /**
     * Opens Play's purchase sheet for the sku; its answer comes back through handleActivityResult
     * under requestCode, as the sheet's activity result.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        this.requestCode = requestCode;
        purchasingSku = sku;
        purchaseListener = listener;
        // The sheet's response code decides the result code: 0 maps to RESULT_OK and anything else
        // to RESULT_CANCELED, so e.g. code 1 is reported as IABHELPER_USER_CANCELLED (-1005).
        Bundle sheet = service.buy(context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        final Intent data = new Intent().putExtras(sheet);
        final int resultCode = sheet.getInt(PlayBilling.RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Posted rather than called directly, so the answer reaches the listener on the main
        // thread after this method has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * True when the result belongs to the running purchase flow (and has been handled).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and the busy flag dropped before any other check, so a disposed
        // helper or a failing branch still frees the slot for the next operation.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        if (disposed) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new Purchase(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as success, leaving the result code and the parsed data
        // to decide.
        int responseCode = data.getIntExtra(PlayBilling.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(PlayBilling.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(PlayBilling.INAPP_DATA_SIGNATURE);
            IabResult purchase;
            try {
                purchase = new IabResult(purchaseData);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new Purchase(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase for another sku than the one launched is reported as a verification
            // failure, with the parsed data attached so the caller can see what came back.
            if (!purchase.getSku().equals(purchasingSku) || !verify(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new Purchase(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new Purchase(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new Purchase(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new Purchase(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new Purchase(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** The items owned and not consumed yet. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs inside the posted runnable on the main thread; only entries whose signature
                // verifies are added, so an unverified one is dropped without changing the
                // response code.
                Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
                Inventory inventory = new Inventory();
                int response = owned.getInt(PlayBilling.RESPONSE_CODE);
                ArrayList<String> data = owned.getStringArrayList(PlayBilling.INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(PlayBilling.INAPP_DATA_SIGNATURE_LIST);
                if (response == BILLING_RESPONSE_RESULT_OK && data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        try {
                            if (verify(data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new IabResult(data.get(i)));
                            }
                        } catch (JSONException e) {
                            // A bad entry marks the whole query IABHELPER_BAD_RESPONSE, but the
                            // loop goes on, so the inventory still holds the other verified items.
                            response = IABHELPER_BAD_RESPONSE;
                        }
                    }
                }
                // Freed before the listener runs, so the listener can start the next operation,
                // such as consuming an item it found.
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new Purchase(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory."),
                            inventory);
                }
            }
        });
    }

    /** Uses up a bought item, so it can be bought again. */
    public void consumeAsync(final IabResult purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The purchase's token names what to consume; the listener gets the response code
                // with a message naming the sku.
                int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onConsumeFinished(purchase, new Purchase(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                                    : "Error consuming sku " + purchase.getSku()));
                }
            }
        });
    }

    /**
     * Refused while an operation holds the busy slot; afterwards handleActivityResult returns
     * false because the purchase listener is cleared, and the other operations throw
     * IllegalStateException.
     */
    public void dispose() throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation
                    + ") is in progress.");
        }
        setupDone = false;
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    /** Play's signature of the purchase data, checked with the app's public key. */
    private boolean verify(String signedData, String signature) {
        // With an empty key, data or signature nothing verifies, so every purchase and inventory
        // entry is refused.
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is read as a base64 X.509-encoded RSA public key; any decode, key or
            // signature error returns false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * A second operation before flagEndAsync throws, naming both the new operation and the running
     * one.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }
}

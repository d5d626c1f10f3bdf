/*
 * Lists the payment methods of one primary type, parsed from the "paymentMethods" JSON argument,
 * and opens the chosen method's URL in a browser on confirm. It reuses the primary dialog's layout
 * and adapter. The first method is preselected, and selectionListener replaces paymentUrl on each
 * pick. Cancel does not simply close: it rebuilds PaymentTypePrimaryDialog from the passed-through
 * full list and index, so the user returns to the primary choice.
 */
package com.cysavo.smeeth.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;

import api.model.StatusInfo;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.CurrencyHelper;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.PaymentTypeAdapter;
import com.cysavo.smeeth.logic.listener.ThreeStringCallback;
import com.cysavo.smeeth.logic.xmltool.HLMaxHeightRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import com.jakewharton.rxbinding3.view.RxView;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class PaymentTypeSecondaryDialog extends DialogFragment {
    private GridLayoutManager layoutManager;
    private Bundle arguments;
    private PaymentTypeAdapter adapter;

    private Activity activity;
    private Dialog dialog;

    private ConstraintLayout infoBackground;
    private TextView titleText, messageText;
    private TextView cancelText;
    private TextView confirmText;
    private HLMaxHeightRecyclerView infoList;

    private ArrayList<String> secondaryNames = new ArrayList<>();
    private ArrayList<String> secondaryTitles = new ArrayList<>();
    private ArrayList<String> secondaryMessages = new ArrayList<>();
    private ArrayList<String> paymentUrls = new ArrayList<>();
    /**
     * Kept only to pass back to PaymentTypePrimaryDialog on cancel. This dialog parses
     * paymentMethods instead.
     */
    private String paymentInformation = "";
    private String paymentMethods = "";
    private String paymentUrl = "";
    /**
     * The index of the primary entry in the full list, not of a method here. It is only handed
     * back on cancel.
     */
    private int selectButton = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_payment_type_v2);
        // Secures the host activity's window, as the primary dialog does.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // readArguments must run before loadPaymentTypes, and bindViews must create the adapter
        // and the views that loadPaymentTypes fills.
        readArguments();
        bindViews();
        loadPaymentTypes();

        return dialog;
    }

    private void readArguments() {
        arguments = getArguments();
        if (arguments == null) { return; }

        paymentInformation = arguments.getString("paymentInformation", "");
        paymentMethods = arguments.getString("paymentMethods", "");
        selectButton = arguments.getInt("selectButton", 0);
    }

    private void bindViews() {
        infoBackground = dialog.findViewById(R.id.clDptvInfoBackground);
        infoList = dialog.findViewById(R.id.rvDptvPaymentTypeInfoItem);
        cancelText = dialog.findViewById(R.id.tvDptvPaymentTypeInfoCancel);
        confirmText = dialog.findViewById(R.id.tvDptvPaymentTypeInfoConfirm);
        titleText = dialog.findViewById(R.id.tvDptvInfoTitle);
        messageText = dialog.findViewById(R.id.tvDptvInfoMessage);

        adapter = new PaymentTypeAdapter(activity);
        layoutManager = new GridLayoutManager(activity, 1);

        infoList.setLayoutManager(layoutManager); //設定RecyclerView的排版為list
        infoList.setAdapter(adapter); // 設定RecyclerView的adapter，通常都是設定自己寫的Class來進行客製化

        RxView.clicks(cancelText)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(cancelObserver);

        RxView.clicks(confirmText)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(confirmObserver);

        adapter.setSelectionListener(selectionListener);
    }

    private void loadPaymentTypes() {
        try {
            secondaryNames.clear();
            secondaryTitles.clear();
            secondaryMessages.clear();
            paymentUrls.clear();
            // A missing or empty paymentMethods argument makes this constructor throw, so the
            // catch skips the rest and no rows or text are set.
            JSONArray paymentList = new JSONArray(paymentMethods);

            for (int i = 0 ; i < paymentList.length(); i++) {
                JSONObject map1 = paymentList.getJSONObject(i);
                secondaryNames.add(map1.optString("serviceSecondaryName"));
                secondaryTitles.add(map1.optString("secondaryTypeMessageTitle"));
                secondaryMessages.add(map1.optString("secondaryTypeMessageContent"));
                paymentUrls.add(map1.optString("paymentUrl"));
            }

            for (int i = 0 ; i < secondaryNames.size(); i++) {
                // Row 0 is always the checked row and supplies the initial paymentUrl. The primary
                // dialog's selectButton plays no part here. Each row uses the shorter StatusInfo
                // constructor with a fixed "1".
                if (i == 0) {
                    adapter.addPaymentType(new StatusInfo(String.valueOf(i), true, secondaryNames.get(i), paymentUrls.get(i), "1"));
                    // Same URL form as in the primary dialog: the base URL plus "&user_id=" and
                    // "&token_id=" values, each passed through CurrencyHelper.encodeBase64.
                    paymentUrl = paymentUrls.get(0) + "&user_id=" + CurrencyHelper.getInstance().encodeBase64(SessionStore.getMemberId()) + "&token_id=" + CurrencyHelper.getInstance().encodeBase64(SessionStore.getDecodedPayload());
                }else{
                    adapter.addPaymentType(new StatusInfo(String.valueOf(i), false, secondaryNames.get(i), paymentUrls.get(i), "1"));
                }
            }

            // This guard covers an empty JSON array, where get(0) would otherwise throw.
            if (!secondaryTitles.isEmpty()) {
                titleText.setText(secondaryTitles.get(0));
                messageText.setText(secondaryMessages.get(0));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no parsed method the panel is hidden. It also runs after a caught
        // JSON error.
        if (secondaryMessages.isEmpty() || "".equals(secondaryMessages.get(0))) {
            infoBackground.setVisibility(View.GONE);
        } else {
            infoBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same launch and fallback as PaymentTypePrimaryDialog.openPaymentUrl. If no activity takes
     * the intent, ApiErrorDialogFragment appears with error number "24", unless one is already
     * showing.
     */
    public void openPaymentUrl() {
        Intent mIntend = new Intent(Intent.ACTION_VIEW);
        mIntend.setPackage("com.android.chrome");
        mIntend.addCategory(Intent.CATEGORY_BROWSABLE);
        mIntend.setData(Uri.parse(paymentUrl));
        try{
            startActivity(mIntend);
        }catch (Exception e){
            if (activity == null) { return; }
            if(ApiErrorDialogFragment.getInstance().isShowing()) { return; }

            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

            arguments = new Bundle();
            arguments.putString("api_error_number", "24");
            arguments.putString("api_error_msg", getResources().getString(R.string.payStoreUrlFailure_ShowText));

            ApiErrorDialogFragment
                    .newInstance(arguments)
                    .show(fragmentManager, "hlApiErrorDialogFragment");
        }
    }

    private Observer<? super Unit> confirmObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable disposable) {

        }

        @Override
        public void onNext(Unit unit) {
            // Confirm always opens the URL here, with no method-count branch, and closes the
            // dialog whether or not the launch worked.
            openPaymentUrl();
            dialog.dismiss();
        }

        @Override
        public void onError(Throwable throwable) {

        }

        @Override
        public void onComplete() {

        }
    };

    private Observer<? super Unit> cancelObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable disposable) {

        }

        @Override
        public void onNext(Unit unit) {
            // Example: if selectButton 2 was passed in, the new primary dialog starts with entry 2
            // checked, and that entry's method count decides what its confirm does next.
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            PaymentTypePrimaryDialog paymentTypePrimaryDialog = new PaymentTypePrimaryDialog();
            arguments = new Bundle();
            arguments.putString("paymentInformation", paymentInformation);
            arguments.putInt("selectButton", selectButton);
            paymentTypePrimaryDialog.setArguments(arguments);
            paymentTypePrimaryDialog.show(fragmentManager, "");

            dialog.dismiss();
        }

        @Override
        public void onError(Throwable throwable) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Only the first two values are used. The row index picks the title and message, and the
     * second value is the base of the new paymentUrl. The third value is ignored.
     */
    private ThreeStringCallback selectionListener = new ThreeStringCallback() {
        @Override
        public void onTriple(String isPrimary, String isStatusOne, String isStatusTwo) {
            // An empty message hides the panel without changing the texts.
            if ("".equals(secondaryMessages.get(Integer.valueOf(isPrimary)))) {
                infoBackground.setVisibility(View.GONE);
            } else {
                infoBackground.setVisibility(View.VISIBLE);
                titleText.setText(secondaryTitles.get(Integer.valueOf(isPrimary)));
                messageText.setText(secondaryMessages.get(Integer.valueOf(isPrimary)));
            }

            String paymentUrlTemp = isStatusOne + "&user_id="+ CurrencyHelper.getInstance().encodeBase64(SessionStore.getMemberId()) +
                    "&token_id="+ CurrencyHelper.getInstance().encodeBase64(SessionStore.getDecodedPayload());

            paymentUrl = paymentUrlTemp;
        }
    };
}

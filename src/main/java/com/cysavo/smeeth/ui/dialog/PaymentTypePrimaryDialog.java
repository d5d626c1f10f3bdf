/*
 * Lets the user pick a primary payment type from a JSON list. On confirm it either opens that
 * type's payment URL in a browser or, when the type has more than one method, hands off to
 * PaymentTypeSecondaryDialog. onCreateDialog reads the JSON and the preselected index, wires the
 * buttons and adapter, and then parses the list into parallel lists indexed by position. The
 * selected index, its URL and its method count are shared state: loadPaymentTypes sets them first,
 * selectionListener overwrites them on each pick, and confirmObserver reads them.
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
import com.cysavo.smeeth.logic.listener.ReadyMarker;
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

public class PaymentTypePrimaryDialog extends DialogFragment {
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

    /**
     * These are parallel lists with one slot per JSON entry, in the same order. The index from the
     * arguments and the index from the adapter callback both pick the same slot in each list.
     */
    private ArrayList<String> primaryTypes = new ArrayList<>();
    private ArrayList<String> primaryTitles = new ArrayList<>();
    private ArrayList<String> primaryMessages = new ArrayList<>();
    private ArrayList<String> paymentUrls = new ArrayList<>();
    private ArrayList<String> paymentMethods = new ArrayList<>();
    /**
     * A raw list holding each entry's method count as an Integer. It is read back through
     * String.valueOf and Integer.valueOf.
     */
    private ArrayList paymentMethodsCount = new ArrayList();
    private String paymentInformation = "";
    private String paymentUrl = "";
    /**
     * The number of secondary methods of the selected entry. A value of 1 makes confirm open the
     * URL directly, and any other value opens the secondary dialog.
     */
    private int isMethodCount = 1;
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
        // Secures the host activity's window rather than the dialog's.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Order matters here. readArguments must supply the JSON and the index first, and
        // bindViews must create the adapter and views before loadPaymentTypes fills and labels
        // them.
        readArguments();
        bindViews();
        loadPaymentTypes();

        return dialog;
    }

    private void readArguments() {
        arguments = getArguments();
        // With no bundle, the defaults remain: an empty JSON string and index 0.
        if (arguments == null) { return; }

        paymentInformation = arguments.getString("paymentInformation", "");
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
            primaryTypes.clear();
            primaryTitles.clear();
            primaryMessages.clear();
            paymentUrls.clear();
            paymentMethodsCount.clear();
            paymentMethods.clear();
            // The lists are cleared first so that a repeated call does not append duplicates. An
            // empty paymentInformation makes this constructor throw, so the catch skips everything
            // below and no rows are added.
            JSONArray paymentList = new JSONArray(paymentInformation);

            for (int i = 0 ; i < paymentList.length(); i++) {
                JSONObject map1 = paymentList.getJSONObject(i);
                primaryTypes.add(map1.optString("servicePrimaryType"));
                primaryTitles.add(map1.optString("primaryTypeMessageTitle"));
                primaryMessages.add(map1.optString("primaryTypeMessageContent"));
                paymentUrls.add(map1.optString("paymentUrl"));
                // optString returns a nested array as its JSON text, which is parsed again below.
                // A missing key gives "", which throws there and stops the rest of the try block.
                paymentMethods.add(map1.optString("paymentMethods"));
            }

            for (int i = 0 ; i < paymentMethods.size(); i++) {
                JSONArray paymentMethodsList = new JSONArray(paymentMethods.get(i));
                paymentMethodsCount.add(paymentMethodsList.length());
            }
            // Example: entries whose paymentMethods arrays have 1 and 3 items give counts [1, 3].
            // With selectButton 1, isMethodCount becomes 3, so confirm opens the secondary dialog.
            isMethodCount = Integer.valueOf(String.valueOf(paymentMethodsCount.get(selectButton)));

            for (int i = 0 ; i < primaryTypes.size(); i++) {
                // Only the preselected row is created checked, and only its URL is built into
                // paymentUrl. The other rows get the same fields with false.
                if (i == selectButton) {
                    adapter.addPaymentType(new StatusInfo(String.valueOf(i), true, primaryTypes.get(i), paymentUrls.get(i), paymentMethods.get(i), String.valueOf(paymentMethodsCount.get(i))));
                    // The base URL is joined directly with "&user_id=" and "&token_id=", with no
                    // "?" added. Those parameters carry the member id and the decoded session
                    // payload, each passed through CurrencyHelper.encodeBase64.
                    paymentUrl = paymentUrls.get(selectButton) + "&user_id=" + CurrencyHelper.getInstance().encodeBase64(SessionStore.getMemberId()) + "&token_id=" + CurrencyHelper.getInstance().encodeBase64(SessionStore.getDecodedPayload());
                }else{
                    adapter.addPaymentType(new StatusInfo(String.valueOf(i), false, primaryTypes.get(i), paymentUrls.get(i), paymentMethods.get(i), String.valueOf(paymentMethodsCount.get(i))));
                }
            }

            titleText.setText(primaryTitles.get(selectButton));
            messageText.setText(primaryMessages.get(selectButton));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs even after a JSON failure. The panel is hidden when the selected entry was
        // not parsed. Otherwise visibility follows the selected entry's message.
        if (selectButton >= primaryMessages.size() || "".equals(primaryMessages.get(selectButton))) {
            infoBackground.setVisibility(View.GONE);
        } else {
            infoBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a VIEW intent restricted to one browser package. If no activity can take it,
     * startActivity throws and the catch shows ApiErrorDialogFragment with error number "24" and
     * the payStoreUrlFailure text. This is skipped when such a dialog is already showing or the
     * host is gone.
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

            // Reuses the arguments field for the error bundle. The values read from it earlier
            // have already been copied into fields.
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
            // Confirm uses the state left by loadPaymentTypes or by the latest selection. For a
            // multi-method type, the secondary dialog receives that type's methods JSON plus the
            // full list and the index, so its cancel button can rebuild this dialog at the same
            // selection.
            if(isMethodCount == 1) {
                openPaymentUrl();
            }else {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                PaymentTypeSecondaryDialog paymentTypeSecondaryDialog = new PaymentTypeSecondaryDialog();
                arguments = new Bundle();
                arguments.putString("paymentMethods", paymentMethods.get(selectButton));
                arguments.putString("paymentInformation", paymentInformation);
                arguments.putInt("selectButton", selectButton);
                paymentTypeSecondaryDialog.setArguments(arguments);
                paymentTypeSecondaryDialog.show(fragmentManager, "");
            }
            // This dialog closes in both branches, including after a failed browser launch.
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
     * Adapter callback for a row pick. The code treats the first value as the row index, the
     * second as that row's base URL and the third as its method count.
     */
    private ThreeStringCallback selectionListener = new ThreeStringCallback() {
        @Override
        public void onTriple(String isPrimary, String isStatusOne, String isStatusTwo) {
            // An empty message hides the info panel and leaves the old title and message text in
            // the views, since they are only set in the else branch.
            if ("".equals(primaryMessages.get(Integer.valueOf(isPrimary)))) {
                infoBackground.setVisibility(View.GONE);
            } else {
                infoBackground.setVisibility(View.VISIBLE);
                titleText.setText(primaryTitles.get(Integer.valueOf(isPrimary)));
                messageText.setText(primaryMessages.get(Integer.valueOf(isPrimary)));
            }

            String paymentUrlTemp = isStatusOne + "&user_id="+ CurrencyHelper.getInstance().encodeBase64(SessionStore.getMemberId()) +
                    "&token_id="+ CurrencyHelper.getInstance().encodeBase64(SessionStore.getDecodedPayload());

            // Updating these three fields is what makes confirm act on the newly picked row.
            selectButton = Integer.valueOf(isPrimary);
            paymentUrl = paymentUrlTemp;
            isMethodCount = Integer.valueOf(isStatusTwo);

        }
    };

    public void setResultListener(final ReadyMarker isReadyMarker) {}
}

/*
 * Shows a dialog for editing the member's introduction text and saving it to the server.
 * onCreateDialog inflates the layout, binds the views, fills the input from the "info" argument
 * and then subscribes to Rx click and text streams. Finish sends the trimmed text through
 * updateMemberProfile. A success closes the dialog and notifies the host listener, and a failure
 * shows the shared API error dialog unless one is already open. Close just dismisses, and the
 * character count follows every text change.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.xmltool.HLEditText;

import java.util.concurrent.TimeUnit;

public class EditIntroductionDialogFragment extends DialogFragment {

    /**
     * Set by both onAttach overloads. It is the context for the dialog and Glide, and the
     * FragmentActivity used to show error dialogs.
     */
    private Activity activity;
    private Dialog dialog;
    private DismissListener dismissListener;
    private HLEditText inputView;
    private ImageView backgroundView;
    private ImageView closeButton;
    private TextView countText;
    private TextView finishButton;

    private io.reactivex.functions.Consumer<? super kotlin.Unit> closeObserver = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit kUnit) {
            dismiss();
        }
    };

    /**
     * The null check covers text events that arrive before countText is bound.
     * RxTextView.textChanges emits the current text on subscribe, so the count refreshes as soon
     * as bindEvents runs.
     */
    private io.reactivex.functions.Consumer<? super CharSequence> countObserver = new io.reactivex.functions.Consumer<CharSequence>() {
        @Override
        public void accept(CharSequence charSequence) {
            if (countText == null) {
                return;
            }

            countText.setText(getResources().getString(R.string.tvDeiIntroductionCountText_text, String.valueOf(charSequence.length())));
        }
    };

    private ApiClient.ResponseCallback apiCallback = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(String data) {
            // The dialog closes before the listener is told, so the host reacts after the editor
            // is gone.
            dismiss();

            if (dismissListener != null){
                dismissListener.onDismiss();
            }
        }

        @Override
        public void onFailure(String errorNumber, String errorMsg) {
            if (activity == null) {
                return;
            }

            // The shared instance is checked so that only one error dialog shows at a time.
            if (ApiErrorDialogFragment.getInstance().isShowing()) {
                return;
            }

            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Bundle data = new Bundle();
            data.putString("api_error_number", errorNumber);
            data.putString("api_error_msg", errorMsg);

            ApiErrorDialogFragment.newInstance(data).show(fm, "hlApiErrorDialogFragment");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> finishObserver = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit kUnit) {
            // Sends the trimmed input as the introduction with type "2" and empty strings for the
            // other profile fields. An all-whitespace input is sent as an empty string.
            ApiClient.getInstance().updateMemberProfile(SessionStore.getMemberId(), "2", "", String.valueOf(inputView.getText()).trim(), "", "", "", SessionStore.getDecodedPayload(), apiCallback);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    private void bindViews() {
        closeButton = dialog.findViewById(R.id.ivFeiEditBack);
        backgroundView = dialog.findViewById(R.id.ivDeiIntroductionBackground);
        countText = dialog.findViewById(R.id.tvDeiIntroductionCountText);
        finishButton = dialog.findViewById(R.id.tvDeiIntroductionInputFinish);
        inputView = dialog.findViewById(R.id.etDeiIntroductionInputText);

        Glide.with(activity)
                .load(Integer.valueOf(R.drawable.background_dark))
                .into(backgroundView);
        Glide.with(activity)
                .load(Integer.valueOf(R.drawable.toolbar_back))
                .into(closeButton);
    }

    @SuppressLint("CheckResult")
    private void bindEvents() {
        // throttleFirst drops taps within one second of an accepted tap, so a quick double tap on
        // finish sends one request.
        com.jakewharton.rxbinding3.view.RxView.clicks(closeButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(closeObserver);
        com.jakewharton.rxbinding3.view.RxView.clicks(finishButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(finishObserver);
        com.jakewharton.rxbinding3.widget.RxTextView.textChanges(inputView).subscribe(countObserver);
    }

    /**
     * Must run after bindViews. Without arguments or a bound input it leaves the fields untouched,
     * and a missing "info" key yields null text.
     */
    private void loadArguments() {
        Bundle data = getArguments();

        if (data == null) {
            return;
        }
        if (inputView == null) {
            return;
        }
        inputView.setText(data.getString("info"));
        // The count is set from the input's length right after filling it, so the label matches
        // the preset text.
        countText.setText(getResources().getString(R.string.tvDeiIntroductionCountText_text, String.valueOf(inputView.length())));
    }

    @Override
    public void dismiss() {
        try {
            // Any exception from dismissing is swallowed. The success callback can arrive at any
            // time.
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_edit_introduction);
        // Blocks screenshots and screen recording of the host window
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // bindViews runs first because loadArguments and bindEvents both use the bound views.
        bindViews();
        loadArguments();
        bindEvents();

        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Any exception from showing is swallowed, so a failed show leaves no dialog and
            // reports nothing.
            super.show(manager, tag);
        } catch (Exception e) {
        }
    }
}

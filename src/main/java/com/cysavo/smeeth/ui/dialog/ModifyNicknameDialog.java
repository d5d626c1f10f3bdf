/*
 * Shows a dialog where the user edits a nickname and sends it to the server. onCreateDialog sets
 * the layout, looks up the views, fills the field from the "m_nickName" argument and then
 * subscribes the click, text and editor listeners, in that order, because each later step uses the
 * view fields set by bindViews. Both the throttled finish button and the keyboard's Done action
 * send the trimmed text through ApiClient.updateProfile, with this dialog as the callback. On
 * success the dialog closes and then tells the DismissListener. On failure an
 * ApiErrorDialogFragment opens and the dialog stays up.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.DismissListener;
import com.cysavo.smeeth.logic.xmltool.HLEditText;

import java.util.concurrent.TimeUnit;

/**
 * Implements ApiClient.ResponseCallback so that submitNickname can pass the dialog itself as the
 * callback, which sends the server reply to onSuccess2 or onError.
 */
public class ModifyNicknameDialog extends DialogFragment
        implements TextView.OnEditorActionListener,
        ApiClient.ResponseCallback {

    /**
     * Built in onCreateDialog; every findViewById in bindViews depends on its content view having
     * been set first.
     */
    private Dialog dialog;

    /**
     * Set by either onAttach overload; used as the Glide context, the Dialog's context and the
     * source of the fragment manager for error dialogs.
     */
    private Activity activity;

    /**
     * Optional; when it is null, a successful update still closes the dialog but notifies no one.
     */
    private DismissListener listener;

    private ImageView backgroundImage, backButton;

    private TextView finishButton;

    private HLEditText nicknameInput;

    /**
     * Back clicks close the dialog without calling the listener, so only a successful update
     * reaches DismissListener.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> backClickConsumer = new io.reactivex.functions.Consumer<kotlin.Unit>() {

        @Override
        public void accept(kotlin.Unit unit) {
            ModifyNicknameDialog.this.dismiss();
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> finishClickConsumer = new io.reactivex.functions.Consumer<kotlin.Unit>() {

        @Override
        public void accept(kotlin.Unit o) {
            // An empty or whitespace-only field is ignored.
            if (TextUtils.isEmpty(String.valueOf(nicknameInput.getText()).trim())) {
                return;
            } else {
                submitNickname();
            }
        }
    };

    /**
     * Recolors the finish button on every edit; the length counts spaces, so a field of only
     * spaces shows the active background even though finish and Done ignore it.
     */
    private io.reactivex.functions.Consumer<? super com.jakewharton.rxbinding3.widget.TextViewTextChangeEvent> nicknameChangeConsumer = new io.reactivex.functions.Consumer<com.jakewharton.rxbinding3.widget.TextViewTextChangeEvent>() {

        @Override
        public void accept(com.jakewharton.rxbinding3.widget.TextViewTextChangeEvent textViewTextChangeEvent) {
            updateFinishBackground(textViewTextChangeEvent.getText().length());
        }
    };

    /**
     * A length of zero selects the first drawable and any positive length selects the second; for
     * example "Ann" has length 3 and gets the gradient.
     */
    private void updateFinishBackground(int length) {
        if (length == 0) {
            finishButton.setBackground(
                    HLApplication.getInstance().getResources().getDrawable(R.drawable.rounded_b8b8b8_radius18));
        } else {
            finishButton.setBackground(
                    HLApplication.getInstance().getResources().getDrawable(R.drawable.rounded_gradation_ff9b60_ff11b4_radius18_angle0));
        }
    }

    /**
     * Callers check for blank text before calling this, because the method itself sends whatever
     * trimmed text the field holds.
     */
    private void submitNickname() {
        ApiClient.getInstance().updateProfile(
                SessionStore.getMemberId(),
                "1",
                String.valueOf(nicknameInput.getText()).trim(),
                "", "", "", "",
                SessionStore.getDecodedPayload(),
                this);
    }

    /**
     * Without arguments the field and background keep their layout defaults; a missing key falls
     * back to "", so the button starts with the zero-length background.
     */
    private void loadNickname() {
        Bundle bundle = getArguments();
        if (bundle == null) return;
        String nickname = bundle.getString("m_nickName", "");
        nicknameInput.setText(nickname);
        updateFinishBackground(nickname.length());
    }

    /**
     * Must run after setContentView in onCreateDialog, or every lookup returns null and the Glide
     * loads fail.
     */
    private void bindViews() {
        backButton = dialog.findViewById(R.id.ivDmnToolbarBack);
        backgroundImage = dialog.findViewById(R.id.ivDmnBackground);
        finishButton = dialog.findViewById(R.id.tvDmnModifyFinish);
        nicknameInput = dialog.findViewById(R.id.etDmnNicknameInput);

        Glide.with(activity).load(R.drawable.toolbar_back).into(backButton);
        Glide.with(activity).load(R.drawable.background_dark).into(backgroundImage);
    }

    /**
     * throttleFirst lets through the first click in each 1000 ms window and drops the rest, so
     * taps at 0 ms and 400 ms submit only once; the subscriptions are not kept, so they are never
     * disposed here.
     */
    @SuppressLint("CheckResult")
    private void bindListeners() {
        com.jakewharton.rxbinding3.view.RxView.clicks(backButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(backClickConsumer);
        com.jakewharton.rxbinding3.view.RxView.clicks(finishButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(finishClickConsumer);
        com.jakewharton.rxbinding3.widget.RxTextView.textChangeEvents(nicknameInput).subscribe(nicknameChangeConsumer);
        nicknameInput.setOnEditorActionListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; showApiError later casts it further to
        // FragmentActivity.
        activity = (Activity) context;
    }

    /**
     * Only Done with non-blank text submits; every path returns false, so the keyboard still runs
     * its default handling for the action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE: // 点击软键盘确认
                if (TextUtils.isEmpty(String.valueOf(nicknameInput.getText()).trim())) {
                    return false;
                } else {
                    submitNickname();
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Returns early when not attached, and skips the call while an error dialog is already
     * showing, so repeated failures do not stack dialogs.
     */
    private void showApiError(String errorNumber, String errorMsg) {
        if (activity == null) return;
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!
        // !!! 请注意不要让FragmentManager成为Activity的引用或作为全局变量(内存泄漏) !!!

        if (ApiErrorDialogFragment.getInstance().isShowing()) return;
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", errorNumber);
        bundle.putString("api_error_msg", errorMsg);
        ApiErrorDialogFragment.newInstance(bundle).show(fragmentManager, "hlApiErrorDialogFragment");
    }

    /**
     * Call before the dialog can succeed; a listener set after onSuccess2 has run is never
     * notified.
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // Any exception from super.dismiss() is swallowed.
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Deprecated overload kept alongside onAttach(Context) so activity is set on either path.
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_modify_nickname);
        // The flag is set on the host activity's window, not on the dialog's, and nothing here
        // clears it when the dialog closes.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // bindViews must come first, because loadNickname and bindListeners both use the view
        // fields it assigns.
        bindViews();
        loadNickname();
        bindListeners();
        return dialog;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from super.show(manager, tag) is swallowed.
        try {
            super.show(manager, tag);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onSuccess2(String s) {
        // dismiss() runs before the listener is told. The listener is notified only when the
        // update succeeds.
        dismiss();
        if (listener == null) return;
        listener.onDismiss();
    }

    @Override
    public void onError(String returnValue, String returnMsg) {
        // The dialog stays open after an error, so the user can edit the text and submit again.
        showApiError(returnValue, returnMsg);
    }
}

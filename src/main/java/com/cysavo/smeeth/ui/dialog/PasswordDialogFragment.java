/*
 * Runs a dialog with a four-digit keypad that sets, changes or removes a password kept in
 * LocalStorage together with a mail address. onCreateDialog binds the views, reads the stored
 * password and mail, and shows either the keypad (no password stored) or a menu with change and
 * delete actions. Each digit tap goes through appendDigit to one of four entry strings chosen by
 * step; the fourth digit starts a 500 ms delay whose listener checks the entry and moves to the
 * next step or resets it with a shake. Setting a password needs a first entry, a matching
 * confirmation and a valid mail, which is sent through ApiClient; onSuccess2 is the only place
 * that writes password and mail. Deleting needs the current password and removes both stored
 * values.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLEditText;

import java.util.concurrent.TimeUnit;

/**
 * Serves as its own editor-action listener for the mail field and as the ApiClient callback for
 * the mail submission.
 */
public class PasswordDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, ApiClient.ResponseCallback {
    /**
     * Set by whichever onAttach overload the framework calls; used as the context for Glide,
     * drawables and the toast, and cast to FragmentActivity in showApiError.
     */
    private Activity activity;
    private Dialog dialog;
    private LocalStorage secureStorage;
    /**
     * Loaded in bindViews; savedMail is also overwritten by submitMail, so onSuccess2 stores the
     * address that was actually sent.
     */
    private String savedPassword = "", savedMail = "";
    /**
     * One buffer per step, each capped at four digits by the guard in its append method; they are
     * cleared only by the listeners that reject a mismatch.
     */
    private String firstEntry = "", secondEntry = "", thirdEntry = "", inputOldPassword = "";
    /**
     * Matched as a string in appendDigit and backspaceListener; any other value makes digit and
     * backspace taps do nothing.
     */
    private String step = "1";//1为首次输入新密码；2为确认新密码；3输入旧密码（修改密码时）；4输入原密码（删除密码时）
    private ImageView dpiBackground, toolbarBackView, mailBackground, passwordBackground, backspaceIcon, passwordToolbarBack;
    private View modifyPasswordLayout, passwordInputLayout, mailInputLayout;
    /**
     * The four dot views show how many digits the current buffer holds, drawn by updateDots.
     */
    private TextView modifyPasswordView, deletePasswordView, passwordInputView, dotOne, dotTwo, dotThree, dotFour;
    private TextView keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine, keyZero;
    private TextView advancedGroupView, advancedView, backspaceGroupView, confirmView;
    private HLEditText mailInputView;
    private TextView noticeTextView;
    private NoticeToast noticeToast;
    /** The half-second pause after a fourth digit; disposed with the dialog's views. */
    private io.reactivex.disposables.Disposable stepDelay;

    /**
     * Casts the context to Activity, so attaching to a host that is not an Activity throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 6 is EditorInfo.IME_ACTION_DONE, so pressing Done on the soft keyboard submits the
        // trimmed mail just as the confirm button does.
        if (actionId == 6) {
            submitMail(String.valueOf(mailInputView.getText()).trim());
        }
        // Returning false leaves the keyboard's default Done handling in place.
        return false;
    }

    /**
     * Confirmation step: same pattern as appendFirst, but the delay leads to
     * compareSecondListener, which checks this buffer against firstEntry.
     */
    @SuppressLint("CheckResult")
    private void appendSecond(String input) {
        if (secondEntry.length() > 3) return;
        secondEntry += input;
        updateDots(secondEntry);
        // Only the fourth digit schedules the check; take(1) keeps just the first tick, delivered
        // on the main thread so the listener can touch views.
        if (4 == secondEntry.length()) {
            stepDelay = io.reactivex.Observable.interval(500L, 0L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).take(1L).subscribe(compareSecondListener);
        }
    }

    /**
     * With no stored password the keypad opens directly in step 1; otherwise the change/delete
     * menu is shown first.
     */
    private void updateLayoutVisibility() {
        if (TextUtils.isEmpty(savedPassword)) {
            passwordInputLayout.setVisibility(View.VISIBLE);
        } else {
            modifyPasswordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the dots but not the entry strings; callers that restart a step clear their own
     * buffer.
     */
    private void showStep(String step, String prompt) {
        this.step = step;
        passwordInputView.setText(prompt);
        updateDots("");
    }

    /**
     * Skips when the fragment is detached or an error dialog is already up, so repeated failures
     * don't stack dialogs.
     */
    private void showApiError(String number, String msg) {
        if (activity == null) return;
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", number);
        bundle.putString("api_error_msg", msg);
        ApiErrorDialogFragment.newInstance(bundle).show(manager, "hlApiErrorDialogFragment");
    }

    /**
     * Appends one digit to the new-password buffer. For taps 1, 2, 3, 4 the buffer becomes "1234",
     * all four dots change and the 500 ms delay starts; a fifth tap returns at the guard.
     * Backspace calls this with "" just to redraw the dots.
     */
    @SuppressLint("CheckResult")
    private void appendFirst(String input) {
        // Length above 3 means the buffer is full; further digits are dropped until a listener
        // resets it.
        if (firstEntry.length() > 3) return;
        firstEntry += input;
        updateDots(firstEntry);
        if (4 == firstEntry.length()) {
            stepDelay = io.reactivex.Observable.interval(500L, 0L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).take(1L).subscribe(promptConfirmListener);
        }
    }

    /**
     * Old-password step of the change flow; the delay leads to compareThirdListener.
     */
    @SuppressLint("CheckResult")
    private void appendThird(String input) {
        if (thirdEntry.length() > 3) return;
        thirdEntry += input;
        updateDots(thirdEntry);
        if (4 == thirdEntry.length()) {
            stepDelay = io.reactivex.Observable.interval(500L, 0L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).take(1L).subscribe(compareThirdListener);
        }
    }

    /**
     * Needs setContentView to have run first, because every lookup goes through the dialog's
     * content view.
     */
    private void bindViews() {
        dpiBackground = dialog.findViewById(R.id.ivDpiBackground);
        toolbarBackView = dialog.findViewById(R.id.ivDpiToolbarBack);
        modifyPasswordLayout = dialog.findViewById(R.id.iDpiPasswordModify);
        modifyPasswordView = dialog.findViewById(R.id.tvVpmModifyPassword);
        deletePasswordView = dialog.findViewById(R.id.tvVpmDeletePassword);
        passwordInputLayout = dialog.findViewById(R.id.iDpiPasswordInput);
        passwordBackground = dialog.findViewById(R.id.ivVpiPasswordBackground);
        passwordToolbarBack = dialog.findViewById(R.id.ivVpiToolbarBack);
        passwordInputView = dialog.findViewById(R.id.tvVpiPasswordInput);
        dotOne = dialog.findViewById(R.id.tvVpiPasswordInputRoundOne);
        dotTwo = dialog.findViewById(R.id.tvVpiPasswordInputRoundTwo);
        dotThree = dialog.findViewById(R.id.tvVpiPasswordInputRoundThree);
        dotFour = dialog.findViewById(R.id.tvVpiPasswordInputRoundFour);
        keyOne = dialog.findViewById(R.id.tvVpiInputOne);
        keyTwo = dialog.findViewById(R.id.tvVpiInputTwo);
        keyThree = dialog.findViewById(R.id.tvVpiInputThree);
        keyFour = dialog.findViewById(R.id.tvVpiInputFour);
        keyFive = dialog.findViewById(R.id.tvVpiInputFive);
        keySix = dialog.findViewById(R.id.tvVpiInputSix);
        keySeven = dialog.findViewById(R.id.tvVpiInputSeven);
        keyEight = dialog.findViewById(R.id.tvVpiInputEight);
        keyNine = dialog.findViewById(R.id.tvVpiInputNine);
        advancedGroupView = dialog.findViewById(R.id.tvVpiAdvancedGroup);
        advancedView = dialog.findViewById(R.id.tvVpiAdvanced);
        keyZero = dialog.findViewById(R.id.tvVpiInputZero);
        backspaceGroupView = dialog.findViewById(R.id.tvVpiInputBackspaceGroup);
        backspaceIcon = dialog.findViewById(R.id.ivVpiInputBackspace);
        mailInputLayout = dialog.findViewById(R.id.iDpiMailInput);
        mailBackground = dialog.findViewById(R.id.ivVmiMailInputBackground);
        mailInputView = dialog.findViewById(R.id.etVmiInputMail);
        confirmView = dialog.findViewById(R.id.tvVmiInputConform);

        Glide.with(activity).load(R.drawable.background_dark).into(dpiBackground);
        Glide.with(activity).load(R.drawable.background_dark).into(mailBackground);
        Glide.with(activity).load(R.drawable.background_light).into(passwordBackground);
        Glide.with(activity).load(R.drawable.toolbar_back).into(toolbarBackView);
        Glide.with(activity).load(R.drawable.toolbar_back).into(passwordToolbarBack);
        Glide.with(activity).load(R.drawable.backspace_white).into(backspaceIcon);

        // updateLayoutVisibility and all comparisons depend on these two values read here.
        secureStorage = LocalStorage.getInstance(activity);
        savedPassword = secureStorage.get("USER_PASSWORD");
        savedMail = secureStorage.get("USER_MAIL");
        // The advanced key is labelled cancel and is wired to closeListener in bindClicks.
        advancedView.setText(HLApplication.getInstance().getResources().getString(R.string.cancel));

        // The toast is built once and reused; showToast only swaps its text.
        NoticeToast.Builder builder = new NoticeToast.Builder(activity);
        builder.setGravity(Gravity.CENTER, 0, 0);
        builder.setLayout(R.layout.view_toast_notice);
        noticeToast = builder.build();
        noticeTextView = (TextView) noticeToast.findView(R.id.tvVtn_NoticeText);
    }

    /**
     * Navigation, confirm and backspace drop repeat taps within one second; digit keys are
     * unthrottled so fast typing registers every tap.
     */
    @SuppressLint("CheckResult")
    private void bindClicks() {
        com.jakewharton.rxbinding3.view.RxView.clicks(toolbarBackView).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(closeListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(passwordToolbarBack).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(closeListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(advancedGroupView).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(closeListener);
        // Each digit key feeds a fixed character into appendDigit through its own listener.
        com.jakewharton.rxbinding3.view.RxView.clicks(keyOne).subscribe(digitOneListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyTwo).subscribe(digitTwoListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyThree).subscribe(digitThreeListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyFour).subscribe(digitFourListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyFive).subscribe(digitFiveListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keySix).subscribe(digitSixListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keySeven).subscribe(digitSevenListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyEight).subscribe(digitEightListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyNine).subscribe(digitNineListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(keyZero).subscribe(digitZeroListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(confirmView).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(submitMailListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(modifyPasswordView).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(modifyPasswordListener);
        com.jakewharton.rxbinding3.view.RxView.clicks(deletePasswordView).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(deletePasswordListener);
        // Because of the throttle, holding or rapidly tapping backspace removes at most one digit
        // per second.
        com.jakewharton.rxbinding3.view.RxView.clicks(backspaceGroupView).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(backspaceListener);

        // Lets the keyboard's Done action submit the mail via onEditorAction.
        mailInputView.setOnEditorActionListener(this);
    }

    /**
     * Older overload; both overloads store the same field, so the reference is set whichever one
     * runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Order matters: views must exist before bindViews, listeners need the bound views, and the
     * layout choice needs savedPassword loaded by bindViews.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_password_input);
        bindViews();
        bindClicks();
        updateLayoutVisibility();
        return dialog;
    }

    /**
     * Relies on noticeTextView and noticeToast from bindViews, so only valid after onCreateDialog.
     */
    private void showToast(String noticeText) {
        noticeTextView.setText(noticeText);
        noticeToast.show();
    }

    /**
     * An address matching the platform EMAIL_ADDRESS pattern is stored and sent with "1" and the
     * member id; the reply arrives in onSuccess2 or onError. Anything else only shows a format
     * toast and leaves the current layout in place.
     */
    private void submitMail(String mail) {
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            // Stored before the request so onSuccess2 can persist the same address.
            this.savedMail = mail;
            ApiClient.getInstance().submitMail(SessionStore.getMemberId(), "1", mail, this);
        } else {
            showToast(getResources().getString(R.string.mailFormatError));
        }
    }

    /**
     * Takes four drawable resource ids, one per dot, in order.
     */
    private void setDotDrawables(int first, int second, int third, int fourth) {
        dotOne.setBackground(ContextCompat.getDrawable(activity, first));
        dotTwo.setBackground(ContextCompat.getDrawable(activity, second));
        dotThree.setBackground(ContextCompat.getDrawable(activity, third));
        dotFour.setBackground(ContextCompat.getDrawable(activity, fourth));
    }

    /**
     * Delete flow: the current password is collected here and checked by deleteVerifyListener
     * after the delay.
     */
    @SuppressLint("CheckResult")
    private void appendDeleteInput(String input) {
        if (inputOldPassword.length() > 3) return;
        inputOldPassword += input;
        updateDots(inputOldPassword);
        if (4 == inputOldPassword.length()) {
            stepDelay = io.reactivex.Observable.interval(500L, 0L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).take(1L).subscribe(deleteVerifyListener);
        }
    }

    /**
     * Slides all four dots 20 px right and back; repeat count 3 with reverse mode plays four 10 ms
     * legs, ending at the start position.
     */
    private void shakeDots() {
        TranslateAnimation animation = new TranslateAnimation(0, 20, 0, 0);
        animation.setDuration(10);
        animation.setRepeatCount(3);//动画重复次数
        // 2 is Animation.REVERSE, so alternate legs run backwards.
        animation.setRepeatMode(2);
        // One animation instance is shared so the four dots move in step.
        dotOne.setAnimation(animation);
        dotTwo.setAnimation(animation);
        dotThree.setAnimation(animation);
        dotFour.setAnimation(animation);
        animation.start();
    }

    /**
     * Any exception from showing, such as one thrown after the host saved its state, is swallowed
     * and the dialog just isn't shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception unused) {
        }
    }

    /**
     * Cancels a pending step delay so its listener doesn't run against destroyed views; only the
     * latest delay is tracked.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (stepDelay != null) stepDelay.dispose();
    }

    /**
     * Runs after the mail submission succeeds; secondEntry still holds the confirmed digits
     * because nothing clears it after a match.
     */
    @Override
    public void onSuccess2(String response) {
        secureStorage.put("USER_PASSWORD", secondEntry);
        secureStorage.put("USER_MAIL", savedMail);
        showToast(HLApplication.getInstance().getResources().getString(R.string.settingPasswordSuccess));
        dismiss();
    }

    /**
     * Swallows exceptions from dismissing, so closing after state loss doesn't crash.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception unused) {
        }
    }

    /**
     * Failures leave the stored password unchanged and surface through the error dialog.
     */
    @Override
    public void onError(String number, String msg) {
        showApiError(number, msg);
    }

    /**
     * Marks the first n dots with oval_e5e5e5_size20 and the rest with oval_661c1421_size20, where
     * n is the input length; for "37" the first two dots change. Lengths above 4 match no case and
     * leave the dots as they are.
     */
    private void updateDots(String input) {
        switch (input.length()) {
            case 0:
                setDotDrawables(R.drawable.oval_661c1421_size20, R.drawable.oval_661c1421_size20, R.drawable.oval_661c1421_size20, R.drawable.oval_661c1421_size20);
                break;
            case 1:
                setDotDrawables(R.drawable.oval_e5e5e5_size20, R.drawable.oval_661c1421_size20, R.drawable.oval_661c1421_size20, R.drawable.oval_661c1421_size20);
                break;
            case 2:
                setDotDrawables(R.drawable.oval_e5e5e5_size20, R.drawable.oval_e5e5e5_size20, R.drawable.oval_661c1421_size20, R.drawable.oval_661c1421_size20);
                break;
            case 3:
                setDotDrawables(R.drawable.oval_e5e5e5_size20, R.drawable.oval_e5e5e5_size20, R.drawable.oval_e5e5e5_size20, R.drawable.oval_661c1421_size20);
                break;
            case 4:
                setDotDrawables(R.drawable.oval_e5e5e5_size20, R.drawable.oval_e5e5e5_size20, R.drawable.oval_e5e5e5_size20, R.drawable.oval_e5e5e5_size20);
                break;
        }
    }

    /**
     * Routes a digit to the buffer of the current step.
     */
    private void appendDigit(String number) {
        switch (step) {
            case "1":
                appendFirst(number);
                break;
            case "2":
                appendSecond(number);
                break;
            case "3":
                appendThird(number);
                break;
            case "4":
                appendDeleteInput(number);
                break;
        }
    }

    /**
     * Moves from the first entry to confirmation; firstEntry is kept for the comparison.
     */
    private io.reactivex.functions.Consumer<? super Long> promptConfirmListener = new io.reactivex.functions.Consumer<Long>() {
        @Override
        public void accept(Long l) {
            showStep("2", getResources().getString(R.string.conformPassword));
        }
    };

    private io.reactivex.functions.Consumer<? super Long> compareSecondListener = new io.reactivex.functions.Consumer<Long>() {
        @Override
        public void accept(Long l) {
            // TextUtils.equals compares by content; on a match the digits remain in secondEntry
            // for onSuccess2.
            if (TextUtils.equals(firstEntry, secondEntry)) {
                //进一步判断如果没有绑定过邮箱，则提示绑定邮箱，反之直接提交密码
                if (TextUtils.isEmpty(savedMail)) {
                    // Step stays "2" with a full buffer, so keypad taps are ignored while the mail
                    // form is shown.
                    passwordInputLayout.setVisibility(View.GONE);
                    mailInputLayout.setVisibility(View.VISIBLE);
                } else {
                    // With a mail already known, the existing address is resubmitted and no mail
                    // form is shown.
                    submitMail(savedMail);
                }
            } else {
                // A mismatch restarts from the first entry; both buffers are cleared so neither
                // attempt carries over.
                showStep("1", getResources().getString(R.string.passwordInputErrorPleaseTryAgainInput));
                firstEntry = "";
                secondEntry = "";
                shakeDots();
            }
        }
    };

    /**
     * Change flow: a correct old password leads to step 1, after which setting the new one follows
     * the same confirm and mail steps as a first setup.
     */
    private io.reactivex.functions.Consumer<? super Long> compareThirdListener = new io.reactivex.functions.Consumer<Long>() {
        @Override
        public void accept(Long l) {
            if (TextUtils.equals(savedPassword, thirdEntry)) {
                showStep("1", getResources().getString(R.string.inputNewPassword));
            } else {
                // A wrong old password clears only thirdEntry and stays on step 3, with no limit
                // on attempts.
                showStep("3", getResources().getString(R.string.passwordInputErrorPleaseTryAgainInput));
                thirdEntry = "";
                shakeDots();
            }
        }
    };

    /**
     * Delete flow check against the stored password.
     */
    private io.reactivex.functions.Consumer<? super Long> deleteVerifyListener = new io.reactivex.functions.Consumer<Long>() {
        @Override
        public void accept(Long l) {
            if (TextUtils.equals(savedPassword, inputOldPassword)) {
                // Both keys are removed, so the next opening shows the keypad for a new password.
                secureStorage.remove("USER_PASSWORD");
                secureStorage.remove("USER_MAIL");
                showToast(getResources().getString(R.string.deletePasswordSuccess));
                dismiss();
            } else {
                // Cleared before showStep so the next digit starts a fresh four-digit entry.
                inputOldPassword = "";
                showStep("4", getResources().getString(R.string.passwordInputErrorPleaseTryAgainInput));
                shakeDots();
            }
        }
    };

    /**
     * Confirm button path for the mail form, same as the keyboard's Done action.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> submitMailListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            submitMail(String.valueOf(mailInputView.getText()).trim());
        }
    };

    /**
     * Swaps the menu for the keypad and starts at step 3 so the old password must be entered
     * first.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> modifyPasswordListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            modifyPasswordLayout.setVisibility(View.GONE);
            passwordInputLayout.setVisibility(View.VISIBLE);
            showStep("3", getResources().getString(R.string.inputOldPassword));
        }
    };

    /**
     * Swaps the menu for the keypad at step 4, the delete check.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> deletePasswordListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            modifyPasswordLayout.setVisibility(View.GONE);
            passwordInputLayout.setVisibility(View.VISIBLE);
            showStep("4", getResources().getString(R.string.inputPassword));
        }
    };

    /**
     * The ten digit listeners differ only in the character they pass to appendDigit.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitOneListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("1");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitTwoListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("2");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitThreeListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("3");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitFourListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("4");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitFiveListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("5");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitSixListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("6");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitSevenListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("7");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitEightListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("8");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitNineListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("9");
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> digitZeroListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            appendDigit("0");
        }
    };

    /**
     * Trims the last digit of the current step's buffer, then calls its append method with "" to
     * redraw the dots; "123" becomes "12" and two dots stay marked. An empty buffer returns early.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> backspaceListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            switch (step) {
                case "1":
                    if (firstEntry.length() == 0) return;
                    firstEntry = TextUtils.substring(firstEntry, 0, firstEntry.length() - 1);
                    // After trimming the length is at most 3, so this call cannot start the step
                    // delay.
                    appendFirst("");
                    break;
                case "2":
                    if (secondEntry.length() == 0) return;
                    secondEntry = TextUtils.substring(secondEntry, 0, secondEntry.length() - 1);
                    appendSecond("");
                    break;
                case "3":
                    if (thirdEntry.length() == 0) return;
                    thirdEntry = TextUtils.substring(thirdEntry, 0, thirdEntry.length() - 1);
                    appendThird("");
                    break;
                case "4":
                    if (inputOldPassword.length() == 0) return;
                    inputOldPassword = TextUtils.substring(inputOldPassword, 0, inputOldPassword.length() - 1);
                    appendDeleteInput("");
                    break;
            }
        }
    };

    /**
     * Shared by both toolbar back buttons and the cancel key.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> closeListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit click) {
            dismiss();
        }
    };
}

/*
 * Shows an error dialog for a failed API call, driven by an error number and message passed in a
 * Bundle. Every caller shares one fragment from InstanceHolder, so newInstance only swaps the
 * arguments. The static showing flag is set after a successful show and cleared in onDetach, and
 * it turns away a second show while one is up. onCreateDialog reads the arguments, finds and wires
 * the views, fills the texts, then picks one panel, in that order, since each step uses fields the
 * one before it set. The chosen panel is server maintenance, a warning or the generic error, but
 * codes 9003 and 3003 instead open HLPayStoreActivity and close at once.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.functions.Consumer;
import kotlin.Unit;

import java.util.concurrent.TimeUnit;

/**
 * Api 错误弹窗
 */
public class ApiErrorDialogFragment extends DialogFragment {

    /**
     * Static rather than per instance; since getInstance hands out one shared fragment, this flag
     * stands for whether that fragment is on screen, from a completed show until onDetach.
     */
    private static boolean showing = false;

    private Activity activity;
    private Dialog   dialog;
    private String   errorMsg;
    /**
     * Starts empty, so if no arguments Bundle was ever set, bindErrorText takes the empty-code
     * branch and applyErrorState shows the generic error panel.
     */
    private String   errorNumber = "";
    private View     errorInfoView;
    private ImageView errorCloseIcon;
    private TextView  errorTextView;
    private TextView  errorNumberText;
    private View      warnInfoView;
    private TextView  warnText;
    private TextView  warnTitleText;
    private TextView  warnConfirmText;
    private View      serverMaintenanceView;
    private TextView  serverMaintenanceText;
    private ImageView maintenanceIcon;

    /**
     * Runs on taps of the close icon in the generic error panel; the subscription in initViews
     * lets at most one tap through per second.
     */
    private Consumer<? super Unit> closeClickObserver = new Consumer<Unit>() {
        @Override
        public void accept(Unit c) {
            // Dismiss the dialog.
            ApiErrorDialogFragment.this.dismiss();
        }
    };

    /**
     * Runs on taps of the confirm text in the warning panel, which applyErrorState shows for code
     * 1008.
     */
    private Consumer<? super Unit> confirmClickObserver = new Consumer<Unit>() {
        @Override
        public void accept(Unit c) {
            // Dismiss the dialog.
            ApiErrorDialogFragment.this.dismiss();
        }
    };

    /**
     * Returning true for KEYCODE_BACK consumes both its down and up events, so Back never closes
     * this dialog and the close icon or confirm text must be used. Other keys return false and get
     * default handling.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static final ApiErrorDialogFragment INSTANCE = new ApiErrorDialogFragment();
    }

    public static ApiErrorDialogFragment getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the shared instance, not a fresh one, so the Bundle given here replaces whatever
     * arguments an earlier call set.
     */
    public static ApiErrorDialogFragment newInstance(Bundle args) {
        // Set up the dialog fragment arguments.
        ApiErrorDialogFragment dialogFragment = getInstance();
        dialogFragment.setArguments(args);

        // Return the dialog fragment instance.
        return dialogFragment;
    }

    private static void setShowing(boolean showing) {
        ApiErrorDialogFragment.showing = showing;
    }

    /**
     * Instance method reading the static flag, so any reference answers for the one shared dialog.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * GONE also drops the panel from layout, not only from view; the three setters are combined in
     * applyErrorState so one panel at most is visible.
     */
    private void setErrorInfoVisible(boolean visible){
        if (visible){
            errorInfoView.setVisibility(View.VISIBLE);
        } else {
            errorInfoView.setVisibility(View.GONE);
        }
    }

    private void setWarnInfoVisible(boolean visible){
        if (visible){
            warnInfoView.setVisibility(View.VISIBLE);
        } else {
            warnInfoView.setVisibility(View.GONE);
        }
    }

    private void setServerMaintenanceVisible(boolean visible){
        if (visible){
            serverMaintenanceView.setVisibility(View.VISIBLE);
        } else {
            serverMaintenanceView.setVisibility(View.GONE);
        }
    }

    /**
     * With no Bundle, errorNumber and errorMsg keep their earlier values. A missing number becomes
     * 10001, which is outside 10 to 999 and not a special code, so errorMsg shows in the generic
     * panel.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // Read the API error number.
        errorNumber = arguments.getString("api_error_number", "10001");

        // Read the API error message.
        errorMsg = arguments.getString("api_error_msg", getResources().getString(R.string.returnDefault_ShowText));
        // The getString default covers only a missing or null entry; a stored empty value or the
        // literal text null would pass through, so both are replaced with the default text here.
        if (TextUtils.isEmpty(errorMsg) || "null".equals(errorMsg)) {
            errorMsg = getResources().getString(R.string.returnDefault_ShowText);
        }
    }

    /**
     * The Disposables returned by subscribe are not kept, hence the suppression; the click
     * subscriptions are never disposed here.
     */
    @SuppressLint("CheckResult")
    private void initViews() {
        dialog.setOnKeyListener(keyListener);

        errorInfoView = dialog.findViewById(R.id.iDae_ErrorInfo);
        errorNumberText = dialog.findViewById(R.id.tvVei_ErrorNumber);
        errorTextView = dialog.findViewById(R.id.tvVei_ErrorText);
        errorCloseIcon = dialog.findViewById(R.id.ivVei_ErrorClose);
        // throttleFirst passes the first tap and drops any others for one second, so a double tap
        // calls dismiss only once.
        RxView.clicks(errorCloseIcon)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(closeClickObserver);
        // Glide ties this load to the host activity's lifecycle.
        Glide.with(activity)
                .load(R.drawable.close_whitw_382e2b)
                .into(errorCloseIcon);

        warnInfoView = dialog.findViewById(R.id.iDae_WarnInfo);
        warnTitleText = dialog.findViewById(R.id.tvVwi_WarnTitle);
        warnText = dialog.findViewById(R.id.tvVwi_WarnText);
        warnConfirmText = dialog.findViewById(R.id.tvVwi_WarnConfirm);
        RxView.clicks(warnConfirmText)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(confirmClickObserver);

        serverMaintenanceView = dialog.findViewById(R.id.iDae_ServerInMaintenance);
        serverMaintenanceText = dialog.findViewById(R.id.tvVsm_ServerInMaintenanceText);
        // Lets a long maintenance message scroll inside the TextView instead of being cut off.
        serverMaintenanceText.setMovementMethod(ScrollingMovementMethod.getInstance());
        maintenanceIcon = dialog.findViewById(R.id.ivVsm_InMaintenanceIcon);
        Glide.with(activity)
                .load(R.drawable.in_maintenance_white)
                .into(maintenanceIcon);

    }

    /**
     * The code's range picks the text source. An empty code and 10 to 99 map local codes, and 100
     * to 999 maps HTTP status classes; anything else, non-numeric codes included, shows errorMsg
     * as given. For example, "11" gives the network failure text, "503" the 5XX text and "302"
     * the default text.
     */
    private void bindErrorText(){
        // The raw code is shown even when it is not numeric; such a code still appears here while
        // the message comes from the else branch.
        errorNumberText.setText(errorNumber);

        // A non-numeric code becomes -1, which fails both range checks; an empty code is caught by
        // the isEmpty test first.
        int code = parseErrorNumber(errorNumber);
        if (TextUtils.isEmpty(errorNumber) || (10 <= code && 99 >= code)) {
            errorTextView.setText(resolveErrorMessage(errorNumber, errorMsg));
        } else if (100 <= code && 999 >= code) {
            errorTextView.setText(httpStatusMessage(code));
        } else {
            // Code 10000 puts the message on the maintenance panel, which applyErrorState shows;
            // errorTextView is still set below, but its panel is hidden.
            if ("10000".equals(errorNumber)) {
                serverMaintenanceText.setText(errorMsg);
            }

            // Code 1008 parses to 1008, outside both ranges, so it reaches this branch and fills
            // the warning panel with a fixed title and the server message.
            if ("1008".equals(errorNumber)) {
                warnTitleText.setText(getResources().getString(R.string.verificationCodeError));
                warnText.setText(errorMsg);
            }
            errorTextView.setText(errorMsg);
        }

    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-digit text, and -1 is
     * returned for all of these.
     */
    private static int parseErrorNumber(String errorNumber) {
        try {
            return Integer.parseInt(errorNumber);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Maps the code string to a small key, then the key to what the user sees; it must run after
     * initViews because it touches the panel fields. Any code other than the four listed shows
     * only the generic error panel.
     */
    private void applyErrorState(){
        int stateKey;

        switch (errorNumber){
            case "10000":
                stateKey = 0;
                break;
            case "9003":
                stateKey = 1;
                break;
            case "3003":
                stateKey = 2;
                break;
            case "1008":
                stateKey = 3;
                break;
            default:
                stateKey = -1;
                break;
        }

        switch (stateKey){
            case 0:
                setServerMaintenanceVisible(true);
                setErrorInfoVisible(false);
                setWarnInfoVisible(false);
                break;
            case 1:         // Fallthrough
            case 2:
                // Codes 9003 and 3003 show no panel: the dialog opens HLPayStoreActivity with the
                // attached activity as context and closes itself.
                startActivity(new Intent(activity, HLPayStoreActivity.class));
                dismiss();
                break;
            case 3:
                setServerMaintenanceVisible(false);
                setErrorInfoVisible(false);
                setWarnInfoVisible(true);
                break;
            default:
                setServerMaintenanceVisible(false);
                setErrorInfoVisible(true);
                setWarnInfoVisible(false);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // activity was set in onAttach, which the fragment framework calls before onCreateDialog.
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_api_error);

        // Arguments come before texts and panel choice, and views must be found before anything is
        // bound to them.
        readArguments();

        initViews();

        bindErrorText();

        applyErrorState();

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host context is not an Activity.
        activity = (Activity) context;

    }

    @Override
    public void dismiss() {
        // Any exception from super.dismiss() is dropped, so a repeated or late dismissal does not
        // crash.
        try {
            super.dismiss();
        } catch (Exception e){

        }
    }


    /**
     * Matches local codes by exact string. So "010", which parses to 10 and enters here, matches
     * no case and returns errorMsg; codes in range with no case, such as "23" or "50", also return
     * errorMsg.
     */
    private String resolveErrorMessage(String errorNumber, String defaultMessage) {
        switch (errorNumber) {
            case "10":  // 手机未打开网络
                return getResources().getString(R.string.phoneNotOpenHttp_ShowText);
            case "11":  // 网络故障
                return getResources().getString(R.string.socketFailure_ShowText);
            case "12":  // 请求URL失败
                return getResources().getString(R.string.postUrlFailure_ShowText);
            case "13":  // 手机打开代理
                return getResources().getString(R.string.phoneOpenProxy_ShowText);
            case "14":  // 请求Json数据失败
                return getResources().getString(R.string.postJsonFailure_ShowText);
            case "15":  // 无法解析返回Json数据
                return getResources().getString(R.string.returnJsonFailure_ShowText);
            case "16":  // 异步任务失败
                return getResources().getString(R.string.androidAsyncFailure_ShowText);
            case "17":  // 发生未知异常
                return getResources().getString(R.string.exceptionFailure_ShowText);
            case "18":  // Facebook请求失败
                return getResources().getString(R.string.facebookLoginFailure_ShowText);
            case "19":  // Facebook解析Json失败
                return getResources().getString(R.string.facebookLoginJsonFailure_ShowText);
            case "20":  // Facebook请求异常
                return getResources().getString(R.string.facebookLoginExceptionFailure_ShowText);
            case "21":  // Facebook请求Result中IsSuccess失败
                return getResources().getString(R.string.facebookLoginIsSuccessFailure_ShowText);
            case "22":  // Google Auth请求失败
                return getResources().getString(R.string.googleLoginFailure_ShowText);
            case "24":  // 获取支付地址失败
                return getResources().getString(R.string.payStoreUrlFailure_ShowText);
            case "25":  // 获取不到App版本号
                return getResources().getString(R.string.unableToGetApplicationVersionNumber_ShowText);
            case "26":  // Facebook返回单Id为Null
                return getResources().getString(R.string.facebookIdIsNull_ShowText);
            case "":    // 空的错误编号
                return getResources().getString(R.string.emptyErrorNumber_ShowText);
            default:
                return defaultMessage;
        }
    }

    /**
     * Only 400 to 499 and 500 to 599 have their own text; other values reaching here from 100 to
     * 999, such as 204, get the default text.
     */
    private String httpStatusMessage(int errorNumber) {

        if (400 <= errorNumber && 499 >= errorNumber) { return getResources().getString(R.string.httpStatusCode4XX_ShowText); }
        if (500 <= errorNumber && 599 >= errorNumber) { return getResources().getString(R.string.httpStatusCode5XX_ShowText); }

        return getResources().getString(R.string.returnDefault_ShowText);

    }

    /**
     * Fragment.onAttach(Context) calls this overload when the host is an activity, so both assign
     * the same value.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            //这里为避免重复显示弹框,影响体验效果
            if (isShowing()) {
                return;
            }
            // The removal is queued as its own transaction ahead of the one super.show commits, so
            // if the manager still holds this shared instance, it is removed before being added
            // again.
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(this);
            ft.commit();
            super.show(manager, tag);
            // Set only after super.show returns. If anything throws, the flag stays false and the
            // exception is dropped.
            setShowing(true);
        } catch (Exception e) {

        }
    }

    /**
     * Clears the flag so a later call to show can show again. It also hides every panel so the reused
     * instance starts blank.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        setShowing(false);
        setServerMaintenanceVisible(false);
        setErrorInfoVisible(false);
        setWarnInfoVisible(false);
        // Dropping the activity and view references lets them be collected, since the shared
        // instance itself lives on in InstanceHolder.
        activity = null;
        dialog = null;
        errorInfoView = null;
        errorCloseIcon = null;
        errorTextView = null;
        errorNumberText = null;
        warnInfoView = null;
        warnText = null;
        warnTitleText = null;
        warnConfirmText = null;
        serverMaintenanceView = null;
        serverMaintenanceText = null;
        maintenanceIcon = null;
    }
}

/*
 * Shows one of four confirm-or-cancel panels, picked by the infoBlockadeStatus argument, and
 * reports the user's choice through the TextCallback given to setCallback. All confirm buttons
 * share one observer, which sends onTextPair with the status and, for the report list, the chosen
 * reason. All cancel buttons share another, which sends onText with the status; both then dismiss.
 * In the report list the first four radio choices store their label as the reason, while the last
 * hides the list and opens ReportReasonDialog, whose result goes out through the same callback.
 * With no callback set, confirm and cancel do nothing and the dialog stays open.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.listener.TextCallback;
import com.cysavo.smeeth.logic.xmltool.HLConstraintRadioGroup;
import com.jakewharton.rxbinding3.view.RxView;

import java.util.concurrent.TimeUnit;

/**
 * 屏蔽、删除与举报的弹窗弹框
 */
public class InfoBlockadeDialogFragment extends DialogFragment {

    private Activity activity;
    private Dialog   dialog;
    /**
     * Null until readArguments finds a Bundle; a missing key gives "0", which matches no case, so
     * no panel shows and confirm only dismisses.
     */
    private String   infoBlockadeStatus;
    /**
     * Starts empty; a radio choice fills it, and confirm on the report list is ignored until it
     * does.
     */
    private String   reportContent = "";

    private TextCallback          callback;
    private NoticeToast           noticeToast;
    private TextView              toastText;

    private View     blockadeView;
    private TextView blockadeConfirmText;
    private TextView blockadeCancelText;


    private View     deleteMessageView;
    private TextView deleteMessageConfirmText;
    private TextView deleteMessageCancelText;

    private View     reportListView;
    private TextView reportListConfirmText;
    private TextView reportListCancelText;

    private View     deleteDynamicView;
    private TextView dynamicMessageConfirmText;
    private TextView dynamicMessageCancelText;

    private HLConstraintRadioGroup reportRadioGroup;
    private RadioButton            personalAttacksRadio;
    private RadioButton            violentBloodyRadio;
    private RadioButton            stealingPictureRadio;
    private RadioButton            advertisementRadio;

    /**
     * Example: status "2" calls onTextPair("2", "") and closes. Status "3" with a radio label as
     * the reason shows a toast, passes the label and closes. With no reason yet, it returns and
     * the dialog stays open.
     */
    private io.reactivex.functions.Consumer<? super kotlin.Unit> confirmClickObserver = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit c) {
            if (callback == null){ return; }

            switch (infoBlockadeStatus) {
                case "1":     // Fallthrough
                case "2":     // Fallthrough
                case "4":     callback.onTextPair(infoBlockadeStatus, "");
                    break;
                case "3":
                    if (TextUtils.isEmpty(getReportContent())) { return; }
                    showToast(HLApplication.getInstance().getResources().getString(R.string.sendReportReason));
                    callback.onTextPair(infoBlockadeStatus, getReportContent());
                    break;
            }
            // Reached for every status except the empty-reason case, so an unknown status just
            // closes the dialog.
            InfoBlockadeDialogFragment.this.dismiss();
        }
    };

    private io.reactivex.functions.Consumer<? super kotlin.Unit> cancelClickObserver = new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override
        public void accept(kotlin.Unit c) {
            if (callback == null)       { return; }

            // The status tells the caller which panel was cancelled.
            callback.onText(infoBlockadeStatus);
            InfoBlockadeDialogFragment.this.dismiss();
        }
    };

    /**
     * Given to ReportReasonDialog. It closes this dialog first, even with no callback set, then
     * hides the report list and forwards the reason dialog's result unchanged.
     */
    private TextCallback reportCallback = new TextCallback() {
        @Override
        public void onTextPair(String text1, String text2) {
            InfoBlockadeDialogFragment.this.dismiss();
            if (callback == null)       { return; }

            reportListView.setVisibility(View.GONE);
            callback.onTextPair(text1, text2);
        }

        @Override
        public void onText(String tag) {
            InfoBlockadeDialogFragment.this.dismiss();
            if (callback == null)       { return; }

            reportListView.setVisibility(View.GONE);
            callback.onText(tag);
        }
    };

    /**
     * The first four choices only record the button's label as the reason, and submitting happens
     * on confirm. The last choice hands off at once without touching reportContent.
     */
    private HLConstraintRadioGroup.OnCheckedChangeListener reportCheckedListener = new HLConstraintRadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(HLConstraintRadioGroup group, int checkedId) {
            ReportReasonDialog reportReasonDialog;
            FragmentManager manager;

            switch (checkedId) {
                case R.id.rbVrlReportPersonalAttacks:
                    setReportContent(personalAttacksRadio.getText().toString());
                    break;
                case R.id.rbVrlReportViolentBloody:
                    setReportContent(violentBloodyRadio.getText().toString());
                    break;
                case R.id.rbVrlReportStealingPicture:
                    setReportContent(stealingPictureRadio.getText().toString());
                    break;
                case R.id.rbVrlReportAdvertisementMessage:
                    setReportContent(advertisementRadio.getText().toString());
                    break;
                case R.id.rbVrlReportElse:
                    // Guards the FragmentActivity cast below; the cast still throws if the host is
                    // an activity of another kind.
                    if (activity == null)   { return; }
                    // Hides the list while the reason dialog is up; this dialog stays open until
                    // reportCallback closes it.
                    reportListView.setVisibility(View.GONE);
                    manager = ((FragmentActivity) activity).getSupportFragmentManager();
                    reportReasonDialog = new ReportReasonDialog();
                    reportReasonDialog.setReportListener(reportCallback);
                    reportReasonDialog.show(manager, "hlReportReasonDialogFragment");
                    break;
            }

        }
    };

    /**
     * Called from onCreateDialog; showToast depends on both noticeToast and toastText set here.
     */
    private void initToast() {
        NoticeToast.Builder builder = new NoticeToast.Builder(activity);
        builder.setGravity(Gravity.CENTER, 0, 0);
        builder.setView(R.layout.view_toast_notice);
        noticeToast = builder.build();
        toastText = (TextView) noticeToast.findViewById(R.id.tvVtn_NoticeText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    private void showToast(String text) {
        toastText.setText(text);
        noticeToast.show();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // Read the status: 1 -> delete message, 2 -> blockade, 3 -> report list, 4 -> delete dynamic.
        infoBlockadeStatus = arguments.getString("infoBlockadeStatus", "0");

    }

    /**
     * Each panel's confirm and cancel texts share the same two observers, and each subscription
     * lets one tap through per 1000 ms. The returned Disposables are not kept, hence the
     * suppression.
     */
    @SuppressLint("CheckResult")
    private void initViews() {
        blockadeView = dialog.findViewById(R.id.iDciBlockade);
        blockadeConfirmText = dialog.findViewById(R.id.tvVbiBlockadeConfirm);
        blockadeCancelText = dialog.findViewById(R.id.tvVbiBlockadeCancel);
        RxView.clicks(blockadeConfirmText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(confirmClickObserver);
        RxView.clicks(blockadeCancelText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(cancelClickObserver);

        deleteMessageView = dialog.findViewById(R.id.iDciDeleteMessage);
        deleteMessageConfirmText = dialog.findViewById(R.id.tvVdmDeleteMessageConfirm);
        deleteMessageCancelText = dialog.findViewById(R.id.tvVdmDeleteMessageCancel);
        RxView.clicks(deleteMessageConfirmText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(confirmClickObserver);
        RxView.clicks(deleteMessageCancelText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(cancelClickObserver);

        reportListView = dialog.findViewById(R.id.iDciReportList);
        reportListConfirmText = dialog.findViewById(R.id.tvVrlReportListConfirm);
        reportListCancelText = dialog.findViewById(R.id.tvVrlReportListCancel);
        RxView.clicks(reportListConfirmText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(confirmClickObserver);
        RxView.clicks(reportListCancelText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(cancelClickObserver);

        deleteDynamicView = dialog.findViewById(R.id.iDciDeleteDynamic);
        dynamicMessageConfirmText = dialog.findViewById(R.id.tvVddDynamicMessageConfirm);
        dynamicMessageCancelText = dialog.findViewById(R.id.tvVddDynamicMessageCancel);
        RxView.clicks(dynamicMessageConfirmText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(confirmClickObserver);
        RxView.clicks(dynamicMessageCancelText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(cancelClickObserver);

        reportRadioGroup = dialog.findViewById(R.id.rgVrlReportList);
        personalAttacksRadio = dialog.findViewById(R.id.rbVrlReportPersonalAttacks);
        violentBloodyRadio = dialog.findViewById(R.id.rbVrlReportViolentBloody);
        stealingPictureRadio = dialog.findViewById(R.id.rbVrlReportStealingPicture);
        advertisementRadio = dialog.findViewById(R.id.rbVrlReportAdvertisementMessage);
        RadioButton radioButton = dialog.findViewById(R.id.rbVrlReportElse);

        reportRadioGroup.setOnCheckedChangeListener(reportCheckedListener);

    }

    /**
     * Exactly one panel is visible for statuses "1" to "4"; any other value hides all four.
     */
    private void updateViewVisibility() {
        switch (infoBlockadeStatus) {
            case "2":
                blockadeView.setVisibility(View.VISIBLE);
                deleteMessageView.setVisibility(View.GONE);
                reportListView.setVisibility(View.GONE);
                deleteDynamicView.setVisibility(View.GONE);
                break;
            case "1":
                blockadeView.setVisibility(View.GONE);
                deleteMessageView.setVisibility(View.VISIBLE);
                reportListView.setVisibility(View.GONE);
                deleteDynamicView.setVisibility(View.GONE);
                break;
            case "3":
                blockadeView.setVisibility(View.GONE);
                deleteMessageView.setVisibility(View.GONE);
                reportListView.setVisibility(View.VISIBLE);
                deleteDynamicView.setVisibility(View.GONE);
                break;
            case "4":
                blockadeView.setVisibility(View.GONE);
                deleteMessageView.setVisibility(View.GONE);
                reportListView.setVisibility(View.GONE);
                deleteDynamicView.setVisibility(View.VISIBLE);
                break;
            default:
                blockadeView.setVisibility(View.GONE);
                deleteMessageView.setVisibility(View.GONE);
                reportListView.setVisibility(View.GONE);
                deleteDynamicView.setVisibility(View.GONE);
        }
    }

    /**
     * Any non-empty value set here lets confirm on the report list go through.
     */
    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public String getReportContent() {
        return reportContent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // activity comes from onAttach, which runs before onCreateDialog.
        dialog = new Dialog(activity, R.style.ControlDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_control_info);

        // readArguments and initViews must both run before updateViewVisibility, which needs the
        // status and the panel fields. initToast must run before a report confirm can reach
        // showToast.
        readArguments();

        initViews();

        updateViewVisibility();

        initToast();

        return dialog;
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

    /**
     * Any exception from super.dismiss() is dropped, so a repeated or late dismissal does not crash.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e){

        }
    }

    /**
     * Set this before the dialog can be tapped; until then confirm and cancel return early and
     * leave it open.
     */
    public void setCallback(TextCallback callback) {
        this.callback = callback;
    }

    /**
     * Any exception from super.show is dropped, so the caller gets no sign that a show failed.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e){

        }
    }
}

/*
 * Shows a non-cancelable dialog inviting the user to share, in either a first-login or an everyday
 * layout, and records in the "SHARE_DIAMOND" SharedPreferences whether to show it again.
 * onCreateDialog builds the dialog and wires its buttons, and onStart then opens the preferences
 * and lets checkShowState pick a layout or dismiss at once. The everyday tick lives only in memory
 * until onDismiss, which writes the day's date and flags that shouldShowToday reads to hide the
 * dialog for the rest of that day. Share buttons call the registered OnShareListener and then
 * clear it.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cysavo.smeeth.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareDiamondDialogFragment extends DialogFragment {

    private ShareDiamondDialogFragment.OnShareListener shareListener;
    private Dialog dialog;
    private Activity activity;
    private Boolean firstTime = true, checked = false, isTodayTime = false; //是否首次登入、是否已勾選、今日第一次登入與否

    private SharedPreferences prefs;
    private ConstraintLayout firstTimeLayout;
    private ImageView closeButton, goToShareButton; //第一次進來用的UI
    private ConstraintLayout everydayLayout;
    private ImageView everydayCloseButton,everydayGoToShareButton,everydayCheckButton; //每天登入用的UI

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        dialog = new Dialog(activity, R.style.SmeethDialogFragment) {
            @Override
            public void onBackPressed() {
                //停用返回鍵
            }
        };
        // Together with the empty onBackPressed, the only ways out are the close and share buttons
        // or an automatic dismiss from checkShowState.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogfragment_share_get_diamond);

        setupViews(dialog);

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        return dialog;
    }

    //關閉對話框後才將修改後的狀態儲存同步至prefs
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal passes through here, including the automatic ones in checkShowState, and
        // commit writes synchronously before the fragment finishes dismissing.
        if (this.checked) {
            //如果今日「不再顯示」勾選, 儲存資料至prefs「僅顯示當日」
            String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            prefs.edit().putString("SHOW_DATE", todayDate).putBoolean("TODAY_SHOW_AGAIN", false).putBoolean("isTodayTime",false).commit();
        } else {
            //不再顯示不勾選, 儲存true到prefs
            prefs.edit().putBoolean("TODAY_SHOW_AGAIN", true).commit();
        }
        super.onDismiss(dialog);
    }

    private boolean shouldShowToday() {
        String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Boolean ans;

        // The default is today's date, so when SHOW_DATE was never written the stored
        // TODAY_SHOW_AGAIN flag decides, defaulting to true.
        if (prefs.getString("SHOW_DATE", todayDate).equals(todayDate)) {
            //如果上次最後登入日期=今天，取出「僅顯示當日」
            ans = prefs.getBoolean("TODAY_SHOW_AGAIN", true);
        } else {
            //上次最後登入日期!=今天，則今天第一次登入無須參考「僅顯示當日」
            //並且將當日顯示變數亦重設為true
            ans = true;
            // On a new day the earlier opt-out is cleared, and isTodayTime is set so
            // checkShowState shows the everyday layout.
            prefs.edit().putBoolean("TODAY_SHOW_AGAIN", true).putBoolean("isTodayTime", true).commit();
        }
        return ans;
    }

    private void checkShowState() {
        //取出是否「首次登入」
        firstTime = prefs.getBoolean("IS_FIRSTTIME",true);
        //一律將「首次登入」更新為false
        prefs.edit().putBoolean("IS_FIRSTTIME", false).commit();

        if (this.firstTime) {
            //首次登入顯示「限首次登入」樣式
            firstTimeLayout.setVisibility(View.VISIBLE);
        } else {
            if (shouldShowToday()) {
                //當日第一次登入顯示「每日登入」樣式
                isTodayTime = prefs.getBoolean("isTodayTime",true);
                // isTodayTime is false after a ticked dismiss, so the dialog closes itself even if
                // the TODAY_SHOW_AGAIN flag reads true.
                if (isTodayTime) {
                    everydayLayout.setVisibility(View.VISIBLE);
                } else {
                    dismiss();
                }
            } else {
                //今日已勾選不再顯示, 自動關閉該對話框
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade2);
        Window window  = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        layoutParams.dimAmount=0.0f;
        window.setAttributes(layoutParams);

        // The null check makes checkShowState run once per fragment instance, even if onStart is
        // called again after the dialog returns to the foreground.
        if (prefs == null) {
            prefs = activity.getSharedPreferences("SHARE_DIAMOND",Context.MODE_PRIVATE);
            checkShowState();
        }

    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Any exception from super.show is swallowed, so a failed show leaves no dialog and
        // reports nothing.
        try {
            super.show(fragmentManager, tag);
        } catch (Exception e) {

        }
    }

    private void setupViews(Dialog dialog) {
        firstTimeLayout = (ConstraintLayout) dialog.findViewById(R.id.cl_first_time);
        closeButton = (ImageView) dialog.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        goToShareButton = (ImageView) dialog.findViewById(R.id.iv_go_to_share);
        goToShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is cleared after one call, so a second tap before dismissal cannot
                // trigger onShare twice.
                if (shareListener != null) {
                    shareListener.onShare();
                    setShareListener(null);
                }
                dismiss();
            }
        });

        everydayLayout = (ConstraintLayout) dialog.findViewById(R.id.cl_everyday);
        everydayCloseButton =(ImageView) dialog.findViewById((R.id.iv_everyday_close));
        everydayCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        everydayGoToShareButton = (ImageView) dialog.findViewById(R.id.iv_everyday_go_to_share);
        everydayGoToShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null) {
                    shareListener.onShare();
                    setShareListener(null);
                }
                dismiss();
            }
        });

        everydayCheckButton = (ImageView) dialog.findViewById(R.id.iv_everyday_check);
        everydayCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the in-memory flag and icon; onDismiss decides what to store from its
                // final value.
                checked = !checked;
                if (checked) {
                    everydayCheckButton.setImageResource(R.drawable.confirm_hollow_radius_white_on);
                } else {
                    everydayCheckButton.setImageResource(R.drawable.confirm_hollow_radius_white_off);
                }
            }
        });
    }

    public void setShareListener(ShareDiamondDialogFragment.OnShareListener listener) {
        shareListener = listener;
    }

    /**
     * Implemented by the caller to react when the user taps either share button.
     */
    public interface OnShareListener {
        void onShare();
    }

}

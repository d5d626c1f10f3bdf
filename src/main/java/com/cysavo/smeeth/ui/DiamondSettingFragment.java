/*
 * Shows a dialog where the user picks a diamond count with a seek bar and submits it to the
 * server. onCreateDialog builds the dialog, seeds the count text and wave view from
 * SessionStore.getAvatarUrl, and sets the seek bar range from the "SG_check" argument. Each seek
 * bar move maps the position to a count in coarsening steps and mirrors it as a wave percentage of
 * 60000. The submit button sends the shown count through ApiClient.updateNickName. On success the
 * count is saved back to SessionStore and the dialog switches to a finished view; on failure an
 * ApiErrorDialogFragment is shown.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLWaveLoadingView;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

public class DiamondSettingFragment extends DialogFragment {

    /**
     * Set by both onAttach overloads; used for Glide, the error dialog's fragment manager and the
     * window flags, so it must be set before onCreateDialog runs.
     */
    private Activity activity;

    private Dialog dialog;
    private ConstraintLayout backgroundLayout;
    private TextView editDiamondButton;
    private ImageView backButton;
    private HLWaveLoadingView waveLoadingView;
    private TextView messageView;

    private SeekBar progressSeekBar;
    private TextView diamondCountView;

    private String sgCheck;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity, and showApiError further needs it
        // to be a FragmentActivity.
        activity = (Activity) context;
    }

    /**
     * One listener serves both buttons by view id; the back button dismisses without submitting,
     * so a count moved on the seek bar is not saved.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if(i == R.id.edit_diamond_btn){
                submitDiamond();
            }else if(i == R.id.iv_setting_back){
                dialog.dismiss();
            }

        }
    };

    /**
     * Returns early with no host or while an ApiErrorDialogFragment is already showing, so
     * repeated failures stack no more than one error dialog.
     */
    private void showApiError(String apiErrorNumber, String apiErrorMsg){
        if(activity==null)return;
        if(ApiErrorDialogFragment.getInstance().isShowing()) return;
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("api_error_number",apiErrorNumber);
        args.putString("api_error_msg",apiErrorMsg);
        ApiErrorDialogFragment.newInstance(args).show(fragmentManager,"hlApiErrorDialogFragment");
    }

    private void submitDiamond(){
        // The request carries the count text exactly as displayed, so what the server receives is
        // whatever the last seek bar move or the initial SessionStore value wrote there.
        ApiClient.getInstance().updateNickName(SessionStore.getMemberId(), "3", "", "",diamondCountView.getText().toString(),null
                ,null, SessionStore.getDecodedPayload(),new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess2(String apiResponse) {
                        // Stores the submitted count through SessionStore.setAvatarUrl, the same
                        // value onCreateDialog reads back as the starting count next time.
                        SessionStore.setAvatarUrl(diamondCountView.getText().toString());
                        // Hiding the seek bar and submit button ends editing in this dialog; only
                        // the back button stays active.
                        progressSeekBar.setVisibility(View.GONE);
                        editDiamondButton.setVisibility(View.GONE);
                        backgroundLayout.setBackgroundResource(R.drawable.background_dark_setting_rhinestone_finish);
                        messageView.setText("設置完成!\n發送訊息給您需花費"+diamondCountView.getText().toString()+"枚水鑽");
                    }

                    @Override
                    public void onError(String apiErrorNumber, String apiErrorMsg) {
                        DiamondSettingFragment.this.showApiError(apiErrorNumber,apiErrorMsg);
                    }
                });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };
        dialog.setContentView(R.layout.setting_msg_diamond);

        backgroundLayout = (ConstraintLayout) dialog.findViewById(R.id.cl_background);
        editDiamondButton = (TextView) dialog.findViewById(R.id.edit_diamond_btn);
        editDiamondButton.bringToFront();
        editDiamondButton.setOnClickListener(clickListener);
        diamondCountView = (TextView) dialog.findViewById(R.id.edit_diamond_count);
        diamondCountView.bringToFront();
        backButton = (ImageView) dialog.findViewById(R.id.iv_setting_back);
        // Glide loads a local drawable resource id here rather than a remote image.
        Glide.with(activity).load(Integer.valueOf(R.drawable.toolbar_back)).into(backButton);
        backButton.setOnClickListener(clickListener);
        waveLoadingView = (HLWaveLoadingView) dialog.findViewById(R.id.edit_diamond_view);
        messageView = (TextView) dialog.findViewById(R.id.edit_diamond_send_ok);
        progressSeekBar = (SeekBar) dialog.findViewById(R.id.mseekbar);

        waveLoadingView.setProgressValue(0);
        progressSeekBar.setPadding(0, 0, 0, 0);
        // The stored value is shown as the starting count, but the seek bar is not moved to match
        // it, so the first drag replaces it with the count for the bar's position.
        diamondCountView.setText(SessionStore.getAvatarUrl()); //初始化為原本設定的水鑽數
        progressSeekBar.setMax(100);
        // The stored value must parse as a number; for example, "9500" gives 9500 / 60000 * 100 =
        // 15.83, truncated to 15.
        waveLoadingView.setProgressValue((int) (Double.parseDouble(SessionStore.getAvatarUrl()) / 60000 * 100));

        // The arguments bundle must carry "SG_check". "0" allows 0 to 60000 over positions 0 to
        // 74, and any other value starts at 100 and uses positions 0 to 73, so both ranges end at
        // 60000.
        sgCheck = getArguments().getString("SG_check");
        if (sgCheck.equals("0")) {
            progressSeekBar.setMax(74);
        } else {
            progressSeekBar.setMax(73);
        }

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

                //increase by range: ~500 +100; 500~10000 +500; 10000~60000 +1000

                if (sgCheck.equals("0")) {
                    //mseekbarr min=0,max=74
                    if (progress <= 5) {
                        int count = progress * 100;
                        diamondCountView.setText(String.valueOf(count));

                        //wave progress
                        int percentage = (int) ((double) count / 60000 * 100);
                        waveLoadingView.setProgressValue(percentage);
                    } else if (progress > 5 && progress < 24) {
                        int count = 500 + (progress - 5) * 500;
                        diamondCountView.setText(String.valueOf(count));

                        //wave progress
                        int percentage = (int) ((double) count / 60000 * 100);
                        waveLoadingView.setProgressValue(percentage);
                    } else {
                        int count = 10000 + (progress - 24) * 1000;
                        diamondCountView.setText(String.valueOf(count));

                        //wave progress
                        int percentage = (int) ((double) count / 60000 * 100);
                        waveLoadingView.setProgressValue(percentage);
                    }
                } else {
                    //mseekbarr min=0,max=73, starting at 100
                    if (progress <= 4) {
                        int count = 100 + progress * 100;
                        diamondCountView.setText(String.valueOf(count));

                        //wave progress
                        int percentage = (int) ((double) count / 60000 * 100);
                        waveLoadingView.setProgressValue(percentage);
                    } else if (progress > 4 && progress < 23) {
                        int count = 500 + (progress - 4) * 500;
                        diamondCountView.setText(String.valueOf(count));

                        //wave progress
                        int percentage = (int) ((double) count / 60000 * 100);
                        waveLoadingView.setProgressValue(percentage);
                    } else {
                        int count = 10000 + (progress - 23) * 1000;
                        diamondCountView.setText(String.valueOf(count));

                        //wave progress
                        int percentage = (int) ((double) count / 60000 * 100);
                        waveLoadingView.setProgressValue(percentage);
                    }
                }
            }
        });

        // Applies FLAG_SECURE to the host activity's window rather than only to the dialog, so it
        // stays set on the activity after the dialog closes.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        return dialog;
    }

    /**
     * Older callback for hosts that deliver an Activity; it keeps the same field filled as the
     * Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}

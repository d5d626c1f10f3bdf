/*
 * Shows a single income amount, taken from the "income" argument, in a dialog whose back icon
 * closes it. onCreateDialog builds the dialog, sets its layout and marks the host window secure,
 * then calls bindViews, which finds views on the dialog and fills them. bindViews therefore
 * depends on the content view being set first.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;

public class IncomeDialogFragment extends DialogFragment {
    private TextView incomeText;
    private ImageView backButton;
    private Activity activity;

    /**
     * Built in onCreateDialog; bindViews and the close listener both act on it.
     */
    private Dialog mDialog;

    private void bindViews() {
        incomeText = mDialog.findViewById(R.id.tv_income_amount);

        backButton = mDialog.findViewById(R.id.iv_setting_back);
        Glide
                .with(activity)
                .load(Integer.valueOf(R.drawable.toolbar_back))
                .into(backButton);
        backButton.setOnClickListener(closeClickListener);
        // Needs arguments holding an "income" string, which is shown as given, without formatting.
        incomeText.setText(getArguments().getString("income"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back-key override only defers to Dialog's default behaviour, which dismisses.
        mDialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };
        mDialog.setContentView(R.layout.aboutme_income);
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        bindViews();
        return mDialog;
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_setting_back) {
                mDialog.dismiss();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}

package com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.LocalStorage;

/**
 * The stored-password gate of the older start screen: the 4-digit password kept under
 * USER_PASSWORD must be typed before the automatic login goes on. The right password closes the
 * gate and reports true; a wrong one shows the error and clears the field. Back does not pass it.
 */
public class CheckAlertDialog extends DialogFragment {

    public interface OnResultListener {
        void onResult(boolean cancel);
    }

    private OnResultListener listener;

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_check_password);
        setCancelable(false);

        final EditText passwordInput = dialog.findViewById(R.id.et_check_password);
        final TextView errorText = dialog.findViewById(R.id.tv_check_password_error);
        dialog.findViewById(R.id.tv_check_password_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stored = LocalStorage.getInstance(requireContext()).getString("USER_PASSWORD");
                if (passwordInput.getText().toString().equals(stored)) {
                    dismiss();
                    if (listener != null) {
                        listener.onResult(true);
                    }
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    passwordInput.setText("");
                }
            }
        });
        return dialog;
    }
}

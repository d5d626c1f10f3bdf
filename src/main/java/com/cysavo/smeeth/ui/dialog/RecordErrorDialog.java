/*
 * Shows a one-button error notice whose confirm first notifies the registered DismissListener and
 * then closes the dialog. The show and dismiss overrides drop any exception, so calls at a bad
 * lifecycle point do nothing.
 */
package com.cysavo.smeeth.ui.dialog;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cysavo.smeeth.R;

public class RecordErrorDialog extends DialogFragment {

	private Dialog dialog;
	private Activity activity;

	private TextView confirmText;

	private DismissListener dismissListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (Activity) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(activity, R.style.SmeethDialogFragment);
		dialog.setContentView(R.layout.dialogfragment_record_error);
		activity.getWindow().setFlags(FLAG_SECURE, FLAG_SECURE);

		bindViews();
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		} catch (Exception e) {
			//do nothing
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			// do nothing
		}
	}

	private void bindViews() {
		confirmText = dialog.findViewById(R.id.tvDre_Confirm);
		// A plain listener with no throttle, so every tap runs the handler.
		confirmText.setOnClickListener(confirmClickListener);
	}

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// There is no null check, so setDismissListener must be called before the user can
			// press confirm. The listener runs before dismiss, while the dialog is still shown.
			dismissListener.onDismiss();
			dismiss();
		}
	};

	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	public interface DismissListener {
		void onDismiss();
	}
}

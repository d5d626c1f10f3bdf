/*
 * Shows a one-button notice dialog whose message depends on the boolean "maintain" argument, and
 * closes it on confirm. onCreateDialog reads the arguments, binds the views and then sets the
 * message, in that order, because showMaintenanceMessage needs both isMaintenance and messageText.
 * The show and dismiss overrides drop any exception, so a call at a bad lifecycle moment does
 * nothing.
 */
package com.cysavo.smeeth.ui.dialog;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cysavo.smeeth.R;
import com.jakewharton.rxbinding3.view.RxView;

import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;
import kotlin.Unit;

public class PaymentMaintenanceDialog extends DialogFragment {

	/**
	 * Set only from the "maintain" argument. It stays null when no arguments bundle was set.
	 */
	private Boolean isMaintenance;

	private Dialog dialog;
	private Activity activity;

	private TextView messageText;
	private TextView confirmText;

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
		dialog.setContentView(R.layout.dialogfragment_payment_maintain);
		// Marks the host activity's window as secure, not this dialog's window, and nothing here
		// clears the flag afterwards.
		activity.getWindow().setFlags(FLAG_SECURE, FLAG_SECURE);

		readArguments();
		bindViews();
		showMaintenanceMessage();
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
			//do nothing
		}
	}

	private void readArguments() {
		Bundle storeInfo = getArguments();
		if (storeInfo == null) { return; }

		isMaintenance = storeInfo.getBoolean("maintain", false);
	}

	private void bindViews() {
		confirmText = dialog.findViewById(R.id.tvDpm_Confirm);
		messageText = dialog.findViewById(R.id.tvDpm_Message);

		// throttleFirst lets the first click through and drops any further clicks for one second,
		// so a double tap dismisses only once.
		RxView.clicks(confirmText)
				.throttleFirst(1000L, TimeUnit.MILLISECONDS)
				.subscribe(new Consumer<Unit>() {
					@Override
					public void accept(Unit unit) {
						dismiss();
					}
				});
	}

	/**
	 * When "maintain" is false, the layout's text is replaced by serverInMaintenanceMessage. When
	 * it is true, the layout's own text stays.
	 */
	private void showMaintenanceMessage() {
		if (!isMaintenance) {
			messageText.setText(getResources().getString(R.string.serverInMaintenanceMessage));
		}
	}
}

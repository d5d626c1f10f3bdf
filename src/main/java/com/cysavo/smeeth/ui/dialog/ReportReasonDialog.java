/*
 * Collects a free-text report reason, shows its length as it is typed, and reports the outcome
 * through a TextCallback. Submit calls onTextPair with "3" and the trimmed text, and cancel calls
 * onText with "". Views and subscriptions are set up in bindViews, and then the toast is built.
 * Submitting with empty input keeps the dialog open, shows the required label and shows a centered
 * toast.
 */
package com.cysavo.smeeth.ui.dialog;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.listener.TextCallback;
import com.cysavo.smeeth.logic.xmltool.HLEditText;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class ReportReasonDialog extends DialogFragment {

	private NoticeToast toast;
	private TextCallback reportListener;

	private Dialog dialog;
	private Activity activity;

	private TextView toastText;
	private TextView cancelText;
	private TextView confirmText;
	private TextView lengthText;
	private TextView requiredText;
	private HLEditText reasonInput;

	/**
	 * Each disposable is stored in its observer's onSubscribe and disposed in its onComplete.
	 */
	private io.reactivex.disposables.Disposable textDisposable;
	private io.reactivex.disposables.Disposable submitDisposable;
	private io.reactivex.disposables.Disposable cancelDisposable;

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
		dialog.setContentView(R.layout.dialogfragment_report_reason);
		activity.getWindow().setFlags(FLAG_SECURE, FLAG_SECURE);

		// bindViews runs before createToast, but showToast is only reached from a click, after
		// both have run.
		bindViews();
		createToast();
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

	private void bindViews() {
		reasonInput = dialog.findViewById(R.id.etDrr_ReportReasonText);
		lengthText = dialog.findViewById(R.id.tvDrr_ReportReasonTextNowLength);
		confirmText = dialog.findViewById(R.id.tvDrr_ReportListConfirm);
		cancelText = dialog.findViewById(R.id.tvDrr_ReportListCancel);
		requiredText = dialog.findViewById(R.id.tvDrr_RequiredText);

		RxView.clicks(confirmText)
				.throttleFirst(1000L, TimeUnit.MILLISECONDS)
				.subscribe(submitObserver);

		RxView.clicks(cancelText)
				.throttleFirst(1000L, TimeUnit.MILLISECONDS)
				.subscribe(cancelObserver);

		// Not throttled, so every edit updates the counter. RxBinding's textChanges also emits the
		// current text on subscribe, so the counter starts at the initial length.
		RxTextView.textChanges(reasonInput)
				.subscribe(textObserver);
	}

	private void createToast() {
		NoticeToast.Builder builder = new NoticeToast.Builder(activity);
		builder.setGravity(Gravity.CENTER, 0, 0);
		builder.setLayout(R.layout.view_toast_notice);
		toast = builder.build();

		// toastText is the message view inside the toast's own layout, and its text is set on
		// every showToast call.
		toastText = (TextView) toast.findView(R.id.tvVtn_NoticeText);
	}

	private void showToast(String noticeText) {
		toastText.setText(noticeText);
		toast.show();
	}

	private io.reactivex.Observer<? super CharSequence> textObserver = new io.reactivex.Observer<CharSequence>() {
		@Override
		public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
			textDisposable = disposable;
		}

		@Override
		public void onNext(CharSequence charSequence) {
			// Counts the chars of the raw text, spaces included. Example: "ab c" shows 4.
			int dataLength = charSequence.length();
			lengthText.setText(String.valueOf(dataLength));
		}

		@Override
		public void onError(Throwable throwable) { }

		@Override
		public void onComplete() {
			textDisposable.dispose();
		}
	};

	private io.reactivex.Observer<? super Unit> submitObserver = new io.reactivex.Observer<Unit>() {
		@Override
		public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
			submitDisposable = disposable;
		}

		@Override
		public void onNext(Unit unit) {
			// Checks the untrimmed length. An empty field stops here, and the dialog stays open.
			if (reasonInput.getText().length() < 1) {
				requiredText.setVisibility(View.VISIBLE);
				showToast(HLApplication.getInstance().getResources().getString(R.string.pleaseWriteReportReason));
				return;
			}

			// Dismisses before calling back, and the callback is skipped when no listener is set.
			dismiss();
			if (reportListener == null) { return; }
			reportListener.onTextPair("3", reasonInput.getText().toString().trim());
		}

		@Override
		public void onError(Throwable throwable) { }

		@Override
		public void onComplete() {
			submitDisposable.dispose();
		}
	};

	private io.reactivex.Observer<? super Unit> cancelObserver = new io.reactivex.Observer<Unit>() {
		@Override
		public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
			cancelDisposable = disposable;
		}

		@Override
		public void onNext(Unit unit) {
			// Cancel also dismisses first and then reports an empty string.
			dismiss();
			if (reportListener == null) { return; }
			reportListener.onText("");
		}

		@Override
		public void onError(Throwable throwable) { }

		@Override
		public void onComplete() {
			cancelDisposable.dispose();
		}
	};

	/**
	 * The listener in place when a button is clicked is the one that gets called, so a later call
	 * replaces it for the next click.
	 */
	public void setReportListener(TextCallback textCallback) {
		this.reportListener = textCallback;
	}
}

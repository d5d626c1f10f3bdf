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

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Collects a free-text report reason. Confirm requires at least one character, and cancel reports
 * an empty string.
 */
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

	private e.a.q.b_2 textDisposable;
	private e.a.q.b_2 submitDisposable;
	private e.a.q.b_2 cancelDisposable;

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

		bindViews();
		// createToast must run before any showToast call, since it is what sets toastText.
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

		c.d.a.c.a_2.a(confirmText)
				.a(1000L, TimeUnit.MILLISECONDS)
				.a(submitObserver);

		c.d.a.c.a_2.a(cancelText)
				.a(1000L, TimeUnit.MILLISECONDS)
				.a(cancelObserver);

		c.d.a.d.a_2.b(reasonInput)
				.a(textObserver);
	}

	private void createToast() {
		NoticeToast.Builder builder = new NoticeToast.Builder(activity);
		builder.setGravity(Gravity.CENTER, 0, 0);
		builder.setLayout(R.layout.view_toast_notice);
		toast = builder.build();

		toastText = (TextView) toast.findView(R.id.tvVtn_NoticeText);
	}

	private void showToast(String noticeText) {
		toastText.setText(noticeText);
		toast.show();
	}

	private e.a.m<? super CharSequence> textObserver = new e.a.m<CharSequence>() {
		@Override
		public void a(e.a.q.b_2 disposable) {
			// The handle is kept so the completion callback below can dispose it.
			textDisposable = disposable;
		}

		@Override
		public void a(CharSequence charSequence) {
			int dataLength = charSequence.length();
			// Shows the raw length with spaces included, so "ab " displays 3.
			lengthText.setText(String.valueOf(dataLength));
		}

		@Override
		public void a(Throwable throwable) { }

		@Override
		public void a() {
			textDisposable.dispose();
		}
	};

	private e.a.m<? super Unit> submitObserver = new e.a.m<Unit>() {
		@Override
		public void a(e.a.q.b_2 disposable) {
			submitDisposable = disposable;
		}

		@Override
		public void a(Unit unit) {
			// The check uses the untrimmed text, so input of only spaces passes and is sent as ""
			// after trim.
			if (reasonInput.getText().length() < 1) {
				requiredText.setVisibility(View.VISIBLE);
				showToast(HLApplication.getInstance().getResources().getString(R.string.pleaseWriteReportReason));
				return;
			}

			// The dialog closes before the listener runs, and it closes even when no listener is
			// set.
			dismiss();
			if (reportListener == null) { return; }
			reportListener.onTextPair("3", reasonInput.getText().toString().trim());
		}

		@Override
		public void a(Throwable throwable) { }

		@Override
		public void a() {
			submitDisposable.dispose();
		}
	};

	private e.a.m<? super Unit> cancelObserver = new e.a.m<Unit>() {
		@Override
		public void a(e.a.q.b_2 disposable) {
			cancelDisposable = disposable;
		}

		@Override
		public void a(Unit unit) {
			dismiss();
			if (reportListener == null) { return; }
			// Cancel reports "" through onText, separate from the onTextPair call used on submit.
			reportListener.onText("");
		}

		@Override
		public void a(Throwable throwable) { }

		@Override
		public void a() {
			cancelDisposable.dispose();
		}
	};

	public void setReportListener(TextCallback textCallback) {
		this.reportListener = textCallback;
	}
}

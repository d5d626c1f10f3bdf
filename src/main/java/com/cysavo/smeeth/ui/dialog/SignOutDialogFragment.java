/*
 * Asks the user to confirm signing out. Confirming wipes the "smeeth" SharedPreferences and
 * LocalStorage, finishes the host activity and opens HLAnyLoginActivity, while cancelling only
 * closes the dialog. onCreateDialog sets the layout and secure flag and then binds both labels as
 * click streams throttled to one click per second.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.ui.activity.HLAnyLoginActivity;

import java.util.concurrent.TimeUnit;

public class SignOutDialogFragment extends DialogFragment {

  private TextView confirmText;
  private TextView cancelText;
  private Activity activity;
  private Dialog dialog;

  private io.reactivex.functions.Consumer<? super kotlin.Unit> cancelClickListener =
      new io.reactivex.functions.Consumer<kotlin.Unit>() {
        @Override public void accept(kotlin.Unit unit) {
          // Calls this class's dismiss(), so a close in a bad fragment state stays silent.
          SignOutDialogFragment.this.dismiss();
        }
      };

  /**
   * The commit is synchronous, so the preferences are already empty before LocalStorage is cleared
   * and the login screen starts.
   */
  private io.reactivex.functions.Consumer<? super kotlin.Unit>
      confirmClickListener = new io.reactivex.functions.Consumer<kotlin.Unit>() {
    @Override public void accept(kotlin.Unit unit) {
      activity
          .getSharedPreferences("smeeth", Context.MODE_PRIVATE).edit().clear()
          .commit();
      LocalStorage.getInstance(HLApplication.getInstance()).clear();
      activity.finish();
      startActivity(new Intent(activity, HLAnyLoginActivity.class));
    }
  };

  /**
   * Both streams drop further clicks for one second after the first, so a double tap cannot run
   * sign-out twice.
   */
  @SuppressLint("CheckResult") private void bindViews() {
    confirmText = dialog.findViewById(R.id.tvDso_SignOutConfirm);
    cancelText = dialog.findViewById(R.id.tvDso_SignOutCancel);
    com.jakewharton.rxbinding3.view.RxView.clicks(cancelText).throttleFirst(1L, TimeUnit.SECONDS)
        .subscribe(cancelClickListener);
    com.jakewharton.rxbinding3.view.RxView.clicks(confirmText).throttleFirst(1L, TimeUnit.SECONDS)
        .subscribe(confirmClickListener);
  }

  // Closes the dialog, ignoring failures from an invalid fragment state
  @Override public void dismiss() {
    try {
      super.dismiss();
    } catch (Exception ignored) {
    }
  }

  /**
   * The host must be an Activity; the cast fails for any other Context.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    activity = (Activity) context;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    dialog = new Dialog(activity, R.style.SmeethDialogFragment);
    dialog.setContentView(R.layout.dialogfragment_sign_out);
    // FLAG_SECURE goes on the dialog window. bindViews needs the content view already set.
    dialog.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    bindViews();
    return dialog;
  }

  /**
   * Older attach path; it keeps activity set where only this overload is called.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  /**
   * Exceptions from showing are swallowed, so a failed show leaves no dialog and raises no error.
   */
  @Override public void show(FragmentManager manager, String tag) {
    try {
      super.show(manager, tag);
    } catch (Exception e) {

    }
  }
}

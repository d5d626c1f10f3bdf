/*
 * Shows a full-screen settings dialog. Each of its rows opens another dialog, an activity or an
 * external app, and a chip toggles message push. onCreateDialog inflates the layout, marks the
 * host window secure and calls initViews. initViews looks up the rows, attaches the shared
 * clickListener to them, sets the chip from the stored preference and hides the VIP-only row for
 * other members. The chip state lives both in msgPushEnabled and in LocalStorage under
 * isOpenFireMessage, and the two are updated together on every chip tap. The host must be an
 * Activity, and the sign-out and password rows also need it to be a FragmentActivity.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.PasswordDialogFragment;
import com.cysavo.smeeth.ui.dialog.SignOutDialogFragment;

public class AboutMeSettingDialogFragment extends DialogFragment {
  private ImageView pushImage,backIcon;
  private RelativeLayout buyLayout,msgPointLayout,recordsLayout,aboutAppLayout,serviceLayout,shareLayout,questionLayout,signOutLayout,passwordLayout,blacklistLayout;
  private Dialog dialog;
  /**
   * Host captured in onAttach(Context) and never reset in this class. It is used for Glide, the
   * package manager and the support fragment manager.
   */
  private Activity activity;
  /**
   * True while the off chip is drawn and false while the on chip is drawn. The chip's click
   * handler reads it to decide which way to flip.
   */
  private boolean msgPushEnabled;
  /**
   * Only forwards to the superclass; the activity field is set in the Context overload instead.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException if the fragment is attached to a context that is not an
    // Activity.
    activity = (Activity) context;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The anonymous subclass only forwards back presses, so Back keeps the default Dialog
    // behaviour.
    dialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
      @Override
      public void onBackPressed() {
        super.onBackPressed();

      }
    };
    dialog.setContentView(R.layout.aboutme_setting);
    // FLAG_SECURE goes on the host activity's window, not the dialog's, so it covers the whole
    // activity. Nothing in this class clears it when the dialog closes.
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    // initViews must run after setContentView, because every lookup goes through
    // dialog.findViewById.
    initViews();
    return dialog;
  }
  private void initViews(){

    backIcon = dialog.findViewById(R.id.iv_setting_back);
    Glide.with(activity).load(R.drawable.toolbar_back).into(backIcon);
    buyLayout = dialog.findViewById(R.id.rl_setting_buy);
    msgPointLayout = dialog.findViewById(R.id.rl_setting_msg_point);
    recordsLayout = dialog.findViewById(R.id.rl_setting_records);
    aboutAppLayout = dialog.findViewById(R.id.rl_setting_about_app);
    serviceLayout = dialog.findViewById(R.id.rl_setting_service);
    shareLayout = dialog.findViewById(R.id.rl_setting_share);
    questionLayout = dialog.findViewById(R.id.rl_setting_question);
    signOutLayout = dialog.findViewById(R.id.rl_setting_signout);
    passwordLayout = dialog.findViewById(R.id.rl_setting_password);
    blacklistLayout = dialog.findViewById(R.id.rl_setting_blacklist);
    pushImage = dialog.findViewById(R.id.iv_pust_btn);

    backIcon.setOnClickListener(clickListener);
    buyLayout.setOnClickListener(clickListener);
    msgPointLayout.setOnClickListener(clickListener);
    recordsLayout.setOnClickListener(clickListener);
    aboutAppLayout.setOnClickListener(clickListener);
    serviceLayout.setOnClickListener(clickListener);
    shareLayout.setOnClickListener(clickListener);
    questionLayout.setOnClickListener(clickListener);
    signOutLayout.setOnClickListener(clickListener);
    passwordLayout.setOnClickListener(clickListener);
    blacklistLayout.setOnClickListener(clickListener);


    // A missing value or "1" shows the on chip. Any other stored value, such as "0", shows the off
    // chip. For example, with nothing stored yet, the chip starts on.
    if(LocalStorage.getInstance(HLApplication.getAppContext()).getString("isOpenFireMessage")!=null && !LocalStorage.getInstance(HLApplication.getAppContext()).getString("isOpenFireMessage").equals("1"))

    {
      pushImage.setBackgroundResource(R.drawable.chip_white_off);
      msgPushEnabled = true;
    } else {
      pushImage.setBackgroundResource(R.drawable.chip_white_on);
      msgPushEnabled = false;
    }
    pushImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Switching push on is only saved when system notifications are allowed; otherwise ask the user to enable them
        String notiSave = "0";
        // msgPushEnabled true means the off chip is showing, so this branch switches the chip to
        // on when system notifications are allowed; otherwise the chip stays off.
        if(msgPushEnabled){
          if(NotificationManagerCompat.from(dialog.getContext()).areNotificationsEnabled()) {
            msgPushEnabled = false;
            pushImage.setBackgroundResource(R.drawable.chip_white_on);
            notiSave = "1";
          } else {
            // When system notifications are blocked, the chip stays off and an alert offers the
            // app's system settings page. After coming back, the user has to tap the chip again
            // for it to switch on.
            AlertDialog.Builder  builder = new AlertDialog.Builder(dialog.getContext(),R.style.MyAlertDialogTheme);
            builder.setMessage("請至設定頁面開啟通知");
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI makes the system settings screen open directly on this app's
                // details page.
                intent.setData(Uri.fromParts("package", dialog.getContext().getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
              }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            builder.show();
          }
        } else {
          msgPushEnabled = true;
          pushImage.setBackgroundResource(R.drawable.chip_white_off);
        }
        // This runs on every tap. It stores "1" only when the chip has just switched on, and "0"
        // both when switching off and when the notification alert was shown instead.
        LocalStorage.getInstance(HLApplication.getAppContext()).putString("isOpenFireMessage",notiSave);
      }
    });

    // Only VIP level "1" sees the row that opens DiamondSettingFragment.
    if(SessionStore.getVipLevel().equals("1")){
      msgPointLayout.setVisibility(View.VISIBLE);
    }else{
      msgPointLayout.setVisibility(View.GONE);
    }
  }
  /**
   * Shared by the back icon and all ten rows; the view id decides the action. The push chip has
   * its own listener and never reaches this switch.
   */
  private View.OnClickListener clickListener =new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.iv_setting_back:
          dialog.dismiss();
          break;
        case R.id.rl_setting_buy:
          startActivity(new Intent(getContext(),HLPayStoreActivity.class));
          break;
        case R.id.rl_setting_msg_point:
          // The VIP level is checked again at click time. If it no longer equals "1", the row is
          // hidden instead of opening.
          if(SessionStore.getVipLevel().equals("1")) {
            Bundle bundle = new Bundle();
            // Passes on the SG_check argument this fragment received, so the caller has to supply
            // arguments; if getArguments() returns null, this line throws.
            bundle.putString("SG_check", getArguments().getString("SG_check"));
            DiamondSettingFragment diamondSettingFragment = new DiamondSettingFragment();
            diamondSettingFragment.setArguments(bundle);
            // The new dialog is shown on top, and this settings dialog stays open underneath it.
            diamondSettingFragment.show(getFragmentManager(), "");
          }else{
            msgPointLayout.setVisibility(View.GONE);
          }
          break;
        case R.id.rl_setting_records:
          BuyRecordDialogFragment  buyRecordDialogFragment = new BuyRecordDialogFragment();
          buyRecordDialogFragment.show(getFragmentManager(), "");
          break;
        case R.id.rl_setting_about_app:
          AboutAppDialogFragment aboutAppDialogFragment = new AboutAppDialogFragment();
          aboutAppDialogFragment.show(getFragmentManager(), "");
          break;
        case R.id.rl_setting_service:
          // Open the official LINE account, or LINE's Play Store page when LINE is not installed
          String urlId = "@exampleid";
          try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // sends control to the store page in the catch block.
            activity.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
            Uri strUri = Uri.parse("line://ti/p/" + urlId);
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(strUri);
            startActivity(intent);
          } catch (PackageManager.NameNotFoundException e) {
            final Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
          }
          break;
        case R.id.rl_setting_share:
          startActivity(new Intent().setClass(activity, HLShareCodeActivity.class));
          break;
        case R.id.rl_setting_question:
          QuestionDialogFragment questionDialogFragment = new QuestionDialogFragment();
          questionDialogFragment.show(getFragmentManager(),"");
          break;
        case R.id.rl_setting_signout:
          if (activity != null) {
            // Uses the host's support fragment manager and a fixed tag, unlike most rows, which
            // use getFragmentManager with an empty tag.
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            SignOutDialogFragment signOutDialogFragment = new SignOutDialogFragment();
            signOutDialogFragment.show(fragmentManager, "hlSignOutDialogFragment");
          }
          break;
        case R.id.rl_setting_password:
          PasswordDialogFragment passwordDialogFragment = new PasswordDialogFragment();
          // Casts the host to FragmentActivity without the null check that the sign-out row has.
          passwordDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),"passwordInputDialogFragment");
          break;
        case R.id.rl_setting_blacklist:
          LockListDialogFragment lockListDialogFragment = new LockListDialogFragment();
          lockListDialogFragment.show(getFragmentManager(),"");
          break;
      }
    }
  };
  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

}

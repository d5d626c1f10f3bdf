/*
 * Shows a share dialog with four targets (copy to clipboard, a Facebook link share, and two apps
 * picked by package name), each sending one message built from the "shareClipboardText" argument.
 * onCreateDialog sets the layout, reads the argument and then wires the views. The icon and the
 * label of each target feed throttled click streams into one shared Observer: its onSubscribe
 * fills in the icon and label, and its onNext performs the share. Facebook share results come back
 * through onActivityResult into the CallbackManager. A failure there, or a share dialog that
 * cannot be shown, raises an ApiErrorDialogFragment.
 */
package com.cysavo.smeeth.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.facebook.FacebookException;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.NoticeToast;

import java.util.concurrent.TimeUnit;

public class ShareDialogFragment extends DialogFragment {

  /**
   * Created in bindViews with the host activity and registered with callbackManager, so its
   * results reach facebookCallback.
   */
  private com.facebook.share.widget.ShareDialog shareDialog;

  /**
   * Receives activity results forwarded from onActivityResult; without that forwarding the share
   * dialog's outcome never reaches facebookCallback.
   */
  private com.facebook.CallbackManager callbackManager;
  private ImageView lineIcon;
  private ImageView copyMessageIcon;
  private ImageView facebookIcon;
  private ImageView messengerIcon;

  private TextView lineText;
  private TextView copyMessageText;
  private TextView facebookText;
  private TextView messengerText;

  private NoticeToast noticeToast;

  /**
   * Subscribed twice in bindViews, once to the icon clicks and once to the label clicks, so
   * onSubscribe runs for both subscriptions.
   */
  private io.reactivex.Observer<? super kotlin.Unit> copyObserver = new io.reactivex.Observer<kotlin.Unit>() {
    @Override public void onComplete() {

    }

    @Override public void onError(Throwable e) {

    }

    // Runs at subscribe time inside bindViews, not on click, so the icon and label are filled in
    // as soon as the dialog is built.
    @Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
      Glide.with(activity).load(R.drawable.share_copy_message).into(copyMessageIcon);
      copyMessageText.setText(getResources().getString(R.string.copyMessage));
    }

    // Copies the full built message, not the bare argument, so the pasted text has the intro line
    // and the app link around it.
    @Override public void onNext(kotlin.Unit o) {
      copyToClipboard(buildShareText(shareText));
    }
  };

  /**
   * Shares a link with the built message as its quote through the Facebook share dialog.
   */
  private io.reactivex.Observer<? super kotlin.Unit> facebookObserver = new io.reactivex.Observer<kotlin.Unit>() {
    @Override public void onComplete() {

    }

    @Override public void onError(Throwable e) {

    }

    @Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
      Glide.with(activity).load(R.drawable.share_facebook).into(facebookIcon);
      facebookText.setText(getResources().getString(R.string.facebook));
    }

    @Override public void onNext(kotlin.Unit o) {
      // If the share dialog cannot show link content, no share is tried and the user sees the API
      // error dialog instead.
      if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
        com.facebook.share.model.ShareContent.Builder<com.facebook.share.model.ShareLinkContent, com.facebook.share.model.ShareLinkContent.Builder> shareContentBuilder =
            new com.facebook.share.model.ShareLinkContent.Builder();
        shareContentBuilder.setContentUrl(Uri.parse("http://share.example/app"));
        ((com.facebook.share.model.ShareLinkContent.Builder) shareContentBuilder).setQuote(buildShareText(shareText));
        com.facebook.share.model.ShareLinkContent linkContent = ((com.facebook.share.model.ShareLinkContent.Builder) shareContentBuilder).build();
        shareDialog.show(linkContent);
      } else {
        showApiError("18", getResources().getString(R.string.facebookLoginFailure_ShowText));
        return;
      }
    }
  };

  /**
   * Opens the app with package "com.facebook.orca" through shareToApp, or its store page when it
   * is not installed.
   */
  private io.reactivex.Observer<? super kotlin.Unit> messengerObserver = new io.reactivex.Observer<kotlin.Unit>() {
    @Override public void onComplete() {

    }

    @Override public void onError(Throwable e) {

    }

    @Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
      Glide.with(activity).load(R.drawable.share_facebook_messenger).into(messengerIcon);
      messengerText.setText(getResources().getString(R.string.facebookMessenger));
    }

    @Override public void onNext(kotlin.Unit o) {
      shareToApp("com.facebook.orca", "http://play.google.com/store/apps/details?id=com.facebook.orca");
    }
  };


  /**
   * Same flow as messengerObserver, but for package "jp.naver.line.android".
   */
  private io.reactivex.Observer<? super kotlin.Unit> lineObserver = new io.reactivex.Observer<kotlin.Unit>() {
    @Override public void onComplete() {

    }

    @Override public void onError(Throwable e) {

    }

    @Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
      Glide.with(activity).load(R.drawable.share_line).into(lineIcon);
      lineText.setText(getResources().getString(R.string.line));
    }

    @Override public void onNext(kotlin.Unit o) {
      shareToApp("jp.naver.line.android", "http://play.google.com/store/apps/details?id=jp.naver.line.android");
    }
  };
  /**
   * Set by both onAttach overloads and used for system services, Glide, the package manager and
   * the error dialog's fragment manager.
   */
  private Activity activity;
  private ClipboardManager clipboardManager;
  private ClipData clipData;
  //傳入要分享的文字
  private String shareText = "";
  private Dialog dialog;

  /**
   * Only errors get a response; success and cancel are ignored.
   */
  private com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> facebookCallback = new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
    @Override public void onSuccess(com.facebook.share.Sharer.Result result) {

    }

    @Override public void onError(FacebookException e) {
      showApiError("18", getResources().getString(R.string.facebookLoginFailure_ShowText));
    }

    @Override public void onCancel() {

    }
  };

  /**
   * Puts the text on the system clipboard under a fixed label, then shows a toast with the
   * confirmation string and the copied text on the next line.
   */
  private void copyToClipboard(String copy) {
    clipData = ClipData.newPlainText("smeethClipboard", copy);
    clipboardManager.setPrimaryClip(clipData);
    noticeToast.show(getResources().getString(R.string.alreadyCopy) +
        "\n" + copy);
  }

  /**
   * The host must be an Activity; any other Context fails this cast.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = (Activity) context;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Needs arguments to be set on the fragment; a missing key falls back to an empty string.
   */
  private void readArguments() {
    shareText = getArguments().getString("shareClipboardText", "");
  }

  /**
   * Must run after setContentView, since every lookup goes through dialog.findViewById.
   */
  private void bindViews() {
    clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    callbackManager = com.facebook.CallbackManager.Factory.create();
    shareDialog = new com.facebook.share.widget.ShareDialog(activity);

    lineIcon = dialog.findViewById(R.id.ivDsc_AppIconLine);
    copyMessageIcon = dialog.findViewById(R.id.ivDsc_AppIconCopyMessage);
    messengerIcon = dialog.findViewById(R.id.ivDsc_AppIconFacebookMessenger);
    facebookIcon = dialog.findViewById(R.id.ivDsc_AppIconFacebook);

    lineText = dialog.findViewById(R.id.tvDsc_LineText);
    copyMessageText = dialog.findViewById(R.id.tvDsc_CopyMessageText);
    facebookText = dialog.findViewById(R.id.tvDsc_FacebookText);
    messengerText = dialog.findViewById(R.id.tvDsc_FacebookMessengerText);

    // Each stream lets the first click through and drops later ones for one second. For example,
    // clicks at 0, 400 and 1200 ms give shares at 0 and 1200 ms. Icon and label are separate
    // streams, so quick taps on both can both pass.
    com.jakewharton.rxbinding3.view.RxView.clicks(lineIcon)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(lineObserver);
    com.jakewharton.rxbinding3.view.RxView.clicks(copyMessageIcon)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(copyObserver);
    com.jakewharton.rxbinding3.view.RxView.clicks(facebookIcon)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(facebookObserver);
    com.jakewharton.rxbinding3.view.RxView.clicks(messengerIcon)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(messengerObserver);

    com.jakewharton.rxbinding3.view.RxView.clicks(lineText)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(lineObserver);
    com.jakewharton.rxbinding3.view.RxView.clicks(copyMessageText)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(copyObserver);
    com.jakewharton.rxbinding3.view.RxView.clicks(facebookText)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(facebookObserver);
    com.jakewharton.rxbinding3.view.RxView.clicks(messengerText)
        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
        .subscribe(messengerObserver);

    NoticeToast.Builder builder = new NoticeToast.Builder(activity);
    builder.setDuration(1);
    noticeToast = builder.build();
    // Registration comes last, after shareDialog and callbackManager are both created above.
    shareDialog.registerCallback(callbackManager, facebookCallback);
  }

  /**
   * Older attach path; it keeps activity set on platforms that call only this overload.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  /**
   * 顯示使用者API錯誤提示
   *
   * @param errorNumber 錯誤代碼
   * @param errorText 文字訊息描述
   */
  private void showApiError(String errorNumber, String errorText) {
    //當該Activity已被銷毀時，則不進行任何操作
    if (activity == null) {
      return;
    }
    //若當前已存在錯誤提示對話框時，則不再顯示
    if (ApiErrorDialogFragment.getInstance().isShowing()) return;
    // The host must be a FragmentActivity for this cast to succeed.
    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
    Bundle bundle = new Bundle();
    bundle.putString("api_error_number", errorNumber);
    bundle.putString("api_error_msg", errorText);
    ApiErrorDialogFragment dialogFragment =
        ApiErrorDialogFragment.newInstance(bundle);
    dialogFragment.show(fragmentManager, "hlApiErrorDialogFragment");
  }

  /**
   * onAttach has already set activity, which the Dialog constructor needs.
   */
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    dialog = new Dialog(activity, R.style.SmeethDialogFragment);
    dialog.setContentView(R.layout.dialogfragment_share_code);

    activity.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    // The argument is read before bindViews, so any click handled afterwards sees the final
    // shareText.
    readArguments();
    bindViews();
    return dialog;
  }

  /**
   * 點選開啟其他APP，會自動將分享文字帶過去
   *
   * @param packageName 應用程式packageName
   * @param failUrl 發生錯誤時的dest_url
   */
  private void shareToApp(String packageName, String failUrl) {
    try {
      // Throws NameNotFoundException when the package is not installed, which sends control to the
      // fallback below before any share intent is built.
      activity.getPackageManager().getPackageInfo(packageName, 0);
      String shareContent = buildShareText(shareText);
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
      shareIntent.setPackage(packageName);
      // The send intent is locked to one package and wrapped in a chooser whose title is the
      // message itself.
      startActivity(Intent.createChooser(shareIntent, shareContent));
    } catch (PackageManager.NameNotFoundException e) {
      // Opens the given store page with a view intent instead of sharing.
      Intent lineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(failUrl));
      startActivity(lineIntent);
    }
  }

  /**
   * Any exception from showing, such as a commit after state save, is swallowed, so the dialog
   * silently does not appear.
   */
  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      super.show(manager, tag);
    } catch (Exception e) {

    }
  }

  /**
   * Joins the localized intro string, the given text and the fixed app link, separated by
   * newlines.
   */
  private String buildShareText(String shareText) {
    return getResources().getString(R.string.sendMyShareMessage) +
        "\n" + shareText + "\n" + "http://share.example/app";
  }
}

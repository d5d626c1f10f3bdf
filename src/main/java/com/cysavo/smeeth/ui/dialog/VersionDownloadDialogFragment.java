/*
 * Shows a forced update dialog that the back key cannot close. Its only action opens a download
 * address from ApiConfig and then kills the app's own process. onCreateDialog sets the layout and
 * secure flag, binds the download label as a one-second throttled click stream, loads the logo and
 * update images with Glide and installs the back key filter.
 */
package com.cysavo.smeeth.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.page.PlainFactory;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class VersionDownloadDialogFragment extends DialogFragment {
    private Dialog dialog;

    private TextView downloadApkText;

    private ImageView logoImage;

    private ImageView uploadPictureView;

    private Activity activity;

    /**
     * Consuming every back key event keeps the dialog open; other keys return false and get
     * default handling.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    /**
     * killProcess runs right after startActivity returns, so the app is gone while the viewer for
     * the address opens.
     */
    private Consumer<? super kotlin.Unit> downloadObserver = new Consumer<kotlin.Unit>() {
        @Override public void accept(kotlin.Unit unit) {
            //跳轉至APK下載網址，並結束應用程式
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(ApiConfig.getInstance().resolveUrl(new PlainFactory(), "")));
            startActivity(intent);
            Process.killProcess(Process.myPid());
        }
    };

    /**
     * Needs the content view already set, since every view comes from dialog.findViewById.
     */
    @SuppressLint("CheckResult") private void bindViews() {
        logoImage = dialog.findViewById(R.id.ivDvd_SmeethLogo);
        uploadPictureView = dialog.findViewById(R.id.ivDvd_UploadPicture);
        downloadApkText = dialog.findViewById(R.id.tvDvd_DownloadApk);

        // Only the first click in each one-second window starts the download, so a double tap
        // cannot fire the intent twice.
        RxView.clicks(downloadApkText)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(downloadObserver);

        Glide.with(activity).load(R.drawable.smeeth_logo_white).into(logoImage);
        Glide.with(activity).load(R.drawable.update_white).into(uploadPictureView);
    }

    private void bindKeyListener() {
        dialog.setOnKeyListener(keyListener);
    }

    /**
     * onAttach has already set activity. The key listener is added after the views are bound, on
     * the same dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(activity, R.style.SmeethDialogFragment);
        dialog.setContentView(R.layout.dialogfragment_version_download);

        activity.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        bindViews();
        bindKeyListener();
        return dialog;
    }

    /**
     * The host must be an Activity; any other Context fails this cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Any exception from showing is swallowed, so a failed show leaves no update dialog and raises
     * no error.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {

        }
    }
}

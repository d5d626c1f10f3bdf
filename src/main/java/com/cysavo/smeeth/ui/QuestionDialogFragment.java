/*
 * Shows a dialog with a back button that dismisses it and a WebView that loads the URL ApiConfig
 * resolves from a new CodeFactory. onAttach must store the host activity before onCreateDialog,
 * which uses it for FLAG_SECURE and for Glide.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.page.CodeFactory;

public class QuestionDialogFragment extends DialogFragment {

    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    private ImageView backButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calls only super, so back dismisses as usual.
        dialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };
        dialog.setContentView(R.layout.setting_question);
        // Sets FLAG_SECURE on the host activity's window; dismissing does not remove it.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        bindViews();

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, or this cast throws.
        this.activity = (Activity) context;
    }

    //-----------------------------------------------------------------------------
    // Private Functions
    //-----------------------------------------------------------------------------
    private void bindViews() {
        webView = dialog.findViewById(R.id.mWebView);
        backButton = dialog.findViewById(R.id.iv_setting_back);
        Glide.with(activity).load(R.drawable.toolbar_back).into(backButton);
        backButton.setOnClickListener(backClickListener);
        // The URL is resolved again each time the dialog is created.
        webView.loadUrl(ApiConfig.getInstance().resolveUrl(new CodeFactory() , ""));
    }

    //-----------------------------------------------------------------------------
    // View Events
    //-----------------------------------------------------------------------------
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the back button's id is handled; no other view is given this listener.
            switch (view.getId()) {
                case R.id.iv_setting_back:
                    dialog.dismiss();
                    break;
            }
        }
    };
}

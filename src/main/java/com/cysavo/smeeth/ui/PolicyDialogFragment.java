/*
 * Shows a web page in a styled dialog. onAttach stores the host activity; onCreateDialog then sets
 * the layout, reads "url" and "title" from the arguments, and binds the back button, the title and
 * the WebView that loads url. Dismissing clears the WebView's cache and history.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.Logger;

public class PolicyDialogFragment extends DialogFragment {

    private Activity activity;
    private Dialog dialog;
    private ImageView backButton;
    private TextView titleView;
    private WebView webView;
    private String url;
    private String title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The override only calls super, so back keeps its default behaviour.
        dialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };
        dialog.setContentView(R.layout.dialogfragment_policy_webview);
        // Needs the activity set in onAttach; the flag goes on the host window and is not cleared
        // when the dialog closes.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // 取得傳入的資料
        Bundle args = getArguments();
        // Arguments must be set before showing, since a null Bundle from getArguments throws here.
        url = args.getString("url");
        title = args.getString("title");

        // Runs after url and title are read, because bindViews shows and loads them.
        bindViews();

        Logger.log("url : " + url);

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
        // Both overloads store the host; this one casts, so the host must be an Activity.
        this.activity = (Activity) context;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // true also deletes the disk cache; webView is assigned only in onCreateDialog, so
        // dismissal relies on that having run.
        webView.clearCache(true);
        webView.clearHistory();
    }

    //-----------------------------------------------------------------------------
    // Private Functions
    //-----------------------------------------------------------------------------
    private void bindViews() {
        backButton = dialog.findViewById(R.id.iv_setting_back);
        Glide.with(activity).load(R.drawable.toolbar_back).into(backButton);
        backButton.setOnClickListener(backClickListener);
        titleView = dialog.findViewById(R.id.tv_policy_title);
        titleView.setText(title);
        webView = dialog.findViewById(R.id.webview_policy);
        webView.loadUrl(url);
    }

    //-----------------------------------------------------------------------------
    // View Events
    //-----------------------------------------------------------------------------
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the back button's id is handled; no other view uses this listener.
            switch (view.getId()) {
                case R.id.iv_setting_back:
                    dialog.dismiss();
                    break;
            }
        }
    };
}

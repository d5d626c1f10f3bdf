/*
 * Shows the member's income details as a web page inside a dialog. onCreateDialog builds the
 * dialog and calls bindViews, which creates a WebView, loads the detail page with the Base64 form
 * of the session member id plus the session token, and adds the WebView to the layout. The page
 * can call back through the object exposed as "wx": About opens a member's profile dialog, Chat
 * hands off to the registered ChatListener, and MyAbout closes this dialog. The details text
 * switches the same WebView to a second page, and the back key walks the WebView's history instead
 * of closing.
 */
package com.cysavo.smeeth.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.Logger;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.page.IndexedAltFactory;
import com.cysavo.smeeth.logic.page.IndexedFactory;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;

import java.io.UnsupportedEncodingException;

public class IncomeFragment extends DialogFragment {
    private TextView detailsText;
    private ImageView backButton;
    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    /**
     * Must be set through setChatListener before the page calls Chat.
     */
    private ChatListener chatListener;

    private View.OnClickListener detailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until loadIncomeDetail has created the WebView.
            if (webView == null) return;
            try {
                // NO_WRAP keeps the Base64 text on one line with no trailing newline, so it can go
                // straight into the query string; for example, the id "42" becomes "NDI=".
                final String memberId = Base64.encodeToString(
                        SessionStore.getMemberId().getBytes(
                                "UTF-8"), Base64.NO_WRAP);
                StringBuilder url = new StringBuilder();
                // Same uid and token query as the detail page, but built on the URL resolved with
                // IndexedFactory instead of IndexedAltFactory.
                url.append(ApiConfig.getInstance().resolveUrl(new IndexedFactory(),
                        "0"));
                url.append("?uid=");
                url.append(memberId);
                // logged before the token is appended
                Logger.log("inCome-URL :" + url.toString());
                url.append("&token=");
                url.append(SessionStore.getDecodedPayload());
                webView.loadUrl(url.toString());
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @SuppressLint("ResourceType")
        @Override
        public void onClick(View v) {
            // Closes the whole dialog, whereas the back key only goes back in the WebView.
            dismiss();
        }
    };

    private void bindViews() {
        detailsText = dialog.findViewById(R.id.tv_details);
        detailsText.setOnClickListener(detailsClickListener);
        backButton = dialog.findViewById(R.id.iv_setting_back);
        Glide
                .with(activity)
                .load(Integer.valueOf(R.drawable.toolbar_back))
                .into(backButton);
        backButton.setOnClickListener(backClickListener);
        // The uid is encoded here, so loadIncomeDetail appends it unchanged.
        try {
            loadIncomeDetail(Base64.encodeToString(
                    SessionStore.getMemberId().getBytes(
                            "UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * WebView calls bridge methods from page script on a background thread, so the work is posted
     * to the UI thread. The method hides this dialog without dismissing it and opens the profile
     * of the given member id.
     */
    @JavascriptInterface
    public void About(final String memberId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.hide();
                Bundle args = new Bundle();

                args.putString("m_s_id",
                        memberId);
                final AboutItDialogFragment instance =
                        new AboutItDialogFragment();
                instance.setArguments(args);

                instance.show(
                        ((FragmentActivity) activity)
                                .getSupportFragmentManager(),
                        "HLAboutItDialogFragmentV2");
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    private void loadIncomeDetail(String s) {
        // The WebView is built in code with the dialog's context and added to the xwalk_view frame
        // after its first load has started.
        webView = new WebView(dialog.getContext());
        // Exposes this fragment's @JavascriptInterface methods About, Chat and MyAbout to page
        // script as the global object wx.
        webView.addJavascriptInterface(this, "wx");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.WHITE);
        FrameLayout mParentLayout = dialog.findViewById(R.id.xwalk_view);
        final ProgressDialog progressDialog = new ProgressDialog(dialog.getContext());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress above 90 counts as done and closes the spinner; onPageFinished and
                // onReceivedError also close it, and onPageStarted shows it again for each new
                // page.
                if (newProgress > 90) {
                    progressDialog.dismiss();
                } else {
                    progressDialog.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this same WebView instead of being handed to another app;
                // returning true tells WebView the load was handled here.
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Clearing with true also empties the disk cache, so the pages are fetched again.
        webView.clearCache(true);

        StringBuilder url = new StringBuilder();
        url.append(ApiConfig.getInstance().resolveUrl(new IndexedAltFactory(), "0"));
        url.append("?uid=");
        url.append(s);
        // logged before the token is appended
        Logger.log("incomeDetailUrl :" + url.toString());
        url.append("&token=");
        url.append(SessionStore.getDecodedPayload());
        webView.loadUrl(url.toString());
        mParentLayout.addView(webView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the host activity as context, so onAttach must have run first.
        dialog = new Dialog(activity, R.style.SmeethDialogFragment) {
            @Override
            public void onBackPressed() {
                // The back key steps back through WebView history and never closes the dialog;
                // closing is left to the back icon and the Chat and MyAbout script calls.
                if (webView != null) {
                    webView.goBack();
                }
            }
        };

        dialog.setContentView(R.layout.aboutme_income_for_sg);
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Runs after setContentView so the dialog's views can be found.
        bindViews();
        return dialog;
    }

    /**
     * Called from page script: hides the dialog, lets the listener start the chat, then dismisses
     * this fragment.
     */
    @JavascriptInterface
    public void Chat() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.hide();
                chatListener.onChatRequested();
                dismiss();
            }
        });
    }

    /**
     * Called from page script to hide and then dismiss this dialog.
     */
    @JavascriptInterface
    public void MyAbout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.hide();
                dismiss();
            }
        });

    }

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public interface ChatListener {
        void onChatRequested();
    }
}

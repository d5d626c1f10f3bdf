/*
 * Shows the web page whose URL comes in the "link" intent extra, in a WebView created in code and
 * added to the xwalk_view frame. A progress dialog opens when a page starts loading and closes
 * when it finishes, when loading fails, or once progress passes 90. Every link loads inside the
 * same WebView, back presses walk its history before closing the activity, and page scripts can
 * call About on the object exposed as "wx" to open an info dialog for an id. The WebView's pause,
 * resume and teardown follow the activity's lifecycle.
 */
package com.cysavo.smeeth.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.Logger;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;

public class HLWebViewDialogActivity extends AppCompatActivity {

    private WebView webView;
    private ImageView backButton;

    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        // create WebView
        webView = new WebView(this);
        // Exposes this activity to page scripts as "wx"; on API 17 and later only methods
        // annotated with @JavascriptInterface, here About, can be called.
        webView.addJavascriptInterface(this,"wx");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0xFFFFFFFF);
        final WebSettings settings = webView.getSettings();
        // Lets page media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        FrameLayout xwalk_view = (FrameLayout) findViewById(R.id.xwalk_view);

        final ProgressDialog progressDialog = new ProgressDialog(HLWebViewDialogActivity.this);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress up to 90 updates the dialog, and anything higher closes it, so a page
                // that stalls late in loading does not leave the dialog open.
                if (newProgress<=90){
                    progressDialog.setProgress(newProgress);
                }
                else {
                    progressDialog.dismiss();
                }
            }
        });
        //html加载完成
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL is loaded back into this WebView and true is returned, so navigation
                // stays in the app instead of opening a browser.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!progressDialog.isShowing()){
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog.isShowing()){
                    Logger.log("onPageFinished 02");
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (progressDialog.isShowing()){
                    Logger.log("onReceivedError 01");
                    progressDialog.dismiss();
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Clears the cache, disk files included, before the first load of each screen.
        webView.clearCache(true);
        webView.loadUrl(getIntent().getStringExtra("link"));
        xwalk_view.addView(webView);
    }

    @JavascriptInterface
    public void About(final String m_s_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    Bundle args = new Bundle();
                    args.putString("m_s_id", m_s_id);
                    AboutItDialogFragment hlAboutItDialog = new AboutItDialogFragment();
                    hlAboutItDialog.setArguments(args);
                    hlAboutItDialog.show(getSupportFragmentManager(), "HLAboutItDialogFragmentV2");
                }
            });
    }

    @Override
    public void onBackPressed() {
        // Handle back press by webview to navigate to previous HTML page
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hlweb_view_dialog);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Toolbar back
        backButton = (ImageView) findViewById(R.id.iv_web_back);
        Glide.with(this).load(R.drawable.toolbar_back).into(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupWebView();
    }

    @Override
    protected void onDestroy() {
        // The WebView is emptied and taken out of its parent before destroy(), which expects a
        // view that is no longer attached.
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.setTag(null);
        webView.clearHistory();
        webView.destroy();
        webView = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume keeps the WebView's own processing in step with the activity
        // while it is hidden.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

}

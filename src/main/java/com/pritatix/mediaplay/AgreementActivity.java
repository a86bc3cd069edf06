/*
 * Shows one web page, given by the launching intent's "loadUrl" and "title" extras, in a WebView
 * with a progress bar. A back button in the bar closes the screen and a refresh button reloads the
 * page. Links stay inside the same WebView, and the hardware back key walks the WebView history
 * before leaving. The WebView is detached and destroyed when the activity ends.
 */
package com.pritatix.mediaplay;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class AgreementActivity extends BasicActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private String titleText, loadUrl;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Mirrors load progress onto the bar, which onPageStarted shows and onPageFinished
            // hides again.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String webTitle) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras stay null; a null title shows as empty text in the bar.
        if (getIntent() != null) {
            titleText = getIntent().getStringExtra("title");
            loadUrl = getIntent().getStringExtra("loadUrl");
        }
        setContentView(R.layout.activity_agreement);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        // This check runs after the layout and tint are set, so finish() returns before webView is
        // assigned, and onDestroy then skips the WebView cleanup because webView is still null.
        if (TextUtils.isEmpty(loadUrl)) {
            finish();
            return;
        }
        // initialize view
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(titleText);
        ImageView feedBackView = (ImageView) findViewById(R.id.feed_back);
        feedBackView.setVisibility(View.VISIBLE);
        feedBackView.setOnClickListener(this);
        TextView reload = (TextView) findViewById(R.id.done);
        reload.setVisibility(View.VISIBLE);
        reload.setText(getResources().getString(R.string.refresh));
        reload.setOnClickListener(this);
        // initialize webview
        progressBar = (ProgressBar) findViewById(R.id.web_view_progressBar);
        webView = (WebView) findViewById(R.id.user_agreement_webview);
        webView.loadUrl(loadUrl);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();
        // Wide viewport plus overview mode fits the page width to the screen; zoom stays available
        // by pinch because the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is taken out of its container before destroy(), so it is not destroyed
            // while still attached to the view tree.
            LinearLayout container = (LinearLayout) findViewById(R.id.web_view_container);
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both ids are the bar buttons wired up in onCreate: feed_back closes the screen and
            // done reloads the current page.
            case R.id.feed_back: {
                finish();
            }
            break;
            case R.id.done: {
                webView.reload();
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through pages visited inside the WebView; only when there is no history
        // does it fall through to BasicActivity, whose handler finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

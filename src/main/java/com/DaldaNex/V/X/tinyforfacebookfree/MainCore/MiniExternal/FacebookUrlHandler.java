package com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers.WebViewCore;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;

import pageloader.PageLoader;

/**
 * Shows a Facebook page that a conversation links to, such as a profile.
 */
public class FacebookUrlHandler extends BaseActivityLanguage {
    public static boolean isOpen;
    public WebViewCore webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(this);
        webView = new WebViewCore(this);
        refreshLayout.addView(webView);
        setContentView(refreshLayout);
        refreshLayout.setOnRefreshListener(webView::reload);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                refreshLayout.setRefreshing(false);
            }
        });
        new PageLoader(this, webView, refreshLayout, true).loadUrl(getIntent().getStringExtra("FacebookUrlHandler_URL"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isOpen = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOpen = false;
    }
}

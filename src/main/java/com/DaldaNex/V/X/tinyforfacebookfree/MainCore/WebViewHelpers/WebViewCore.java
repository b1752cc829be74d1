package com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The app's WebView: reports its scrolling to one callback and switches the pull-to-refresh of
 * the SwipeRefreshLayout that holds it.
 */
public class WebViewCore extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(WebView webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangedCallback onScrollChangedCallback;

    public WebViewCore(Context context) {
        super(context);
    }

    public WebViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        onScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    public void setSwipeRefreshEnableOrDisable(boolean enable) {
        if (getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getParent()).setEnabled(enable);
        }
    }
}

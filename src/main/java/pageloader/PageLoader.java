/*
 * Applies a fixed set of WebSettings to a screen's WebViewCore and starts loading the URL. It then
 * colours the SwipeRefreshLayout spinner from MainActivity's colour strings, chosen by theme
 * index. All settings are applied before loadUrl, so the first request already uses them.
 */
package pageloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers.WebViewCore;

import helpers.AppSettings;

/**
 * Sets up a screen's WebView the way the in-app browser does, colours its refresh spinner by the
 * theme and loads a page.
 */
public class PageLoader {
    private final Activity activity;
    private final WebViewCore webView;
    private final SwipeRefreshLayout refreshLayout;
    private final boolean javaScript;

    public PageLoader(Activity activity, WebViewCore webView, SwipeRefreshLayout refreshLayout, boolean javaScript) {
        this.activity = activity;
        this.webView = webView;
        this.refreshLayout = refreshLayout;
        this.javaScript = javaScript;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(String url) {
        WebSettings settings = webView.getSettings();
        // This is the only setting that comes from the constructor. Every other setting is the
        // same on every screen.
        settings.setJavaScriptEnabled(javaScript);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        // 2 * 1024 * 1024 * 4 = 8,388,608 bytes.
        settings.setAppCacheMaxSize(2 * 1024 * 1024 * 4); // 8MB
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setGeolocationEnabled(true);
        // Software rendering below API 21, hardware rendering from API 21 on.
        webView.setLayerType(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        webView.setHapticFeedbackEnabled(true);
        webView.setLongClickable(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.loadUrl(url);

        int themeType = new AppSettings(activity).getThemeIndex();
        // Themes 1, 2, 5 and 6 use the accent pair. Every other index, including unknown ones,
        // uses the primary pair. Color.parseColor throws IllegalArgumentException on a string it
        // cannot read, so these MainActivity fields must hold valid colour strings such as
        // "#RRGGBB".
        if (themeType == 1 || themeType == 2 || themeType == 5 || themeType == 6) {
            refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(MainActivity.accentColor));
            refreshLayout.setColorSchemeColors(Color.parseColor(MainActivity.accentTextColor));
        } else {
            refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(MainActivity.primaryColor));
            refreshLayout.setColorSchemeColors(Color.parseColor(MainActivity.textColor));
        }
    }
}

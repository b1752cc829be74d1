/*
 * Clears WebView caches on request. The context passed to the constructor is not kept.
 */
package webscripts;

import android.content.Context;
import android.webkit.WebView;

/**
 * Clears the cache of a screen's WebView.
 */
public class WebViewCleaner {

    public WebViewCleaner(Context context) {
    }

    /**
     * Clears the WebView's cache. With includeDiskFiles false only the in-memory cache is
     * cleared. A null view is ignored.
     */
    public void clean(WebView webView, boolean includeDiskFiles) {
        if (webView == null) {
            return;
        }
        // The WebView cache is shared by the whole application, so this clears it for every
        // WebView of the app, not just this one.
        webView.clearCache(includeDiskFiles);
    }
}

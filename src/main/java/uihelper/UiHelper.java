/*
 * Finds the first WebViewCore under the activity's content view with a depth-first search, then
 * sets its visibility and restores its full opacity.
 */
package uihelper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers.WebViewCore;

/**
 * Shows or hides the WebViewCore of a screen, e.g. a page that onReceivedError hid or that the
 * offline fade left transparent.
 */
public class UiHelper {
    private final Activity activity;

    public UiHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when the screen has no WebViewCore. Alpha is reset to 1 whatever visibility is
     * passed, so a faded view becomes opaque again.
     */
    public void updateVisibility(int visibility) {
        WebViewCore webView = findWebView(activity.findViewById(android.R.id.content));
        if (webView != null) {
            webView.setVisibility(visibility);
            webView.setAlpha(1f);
        }
    }

    /**
     * Checks the view itself, then each child in order, descending into a child before trying the
     * next. The first match in layout order wins.
     */
    private static WebViewCore findWebView(View view) {
        if (view instanceof WebViewCore) {
            return (WebViewCore) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebViewCore found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

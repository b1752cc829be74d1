/*
 * Moves a bottom bar and a floating action button together as a WebViewCore scrolls. attach
 * registers onScrollChange, and each vertical change animates both views to new targets. The
 * button's target is always the bar's shift minus the bar's height, so the two stay one bar height
 * apart.
 */
package helpers;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers.WebViewCore;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Slides a screen's bottom bar, when it has one, out of sight while the page scrolls down and
 * back on the way up; the FAB moves with it so the bar never covers it.
 */
public class ScrollFabHelper {
    private final View bottomBar;
    private final FloatingActionButton fab;

    public ScrollFabHelper(Activity activity, WebViewCore webView, View bottomBar, FloatingActionButton fab) {
        this.bottomBar = bottomBar;
        this.fab = fab;
    }

    /**
     * View's scroll listener exists only from API 23, so on older devices nothing is attached and
     * both views stay put.
     */
    public void attach(WebViewCore webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(this::onScrollChange);
        }
    }

    private void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // A null bar turns the helper off. An unchanged scrollY means a purely horizontal scroll,
        // which moves nothing.
        if (bottomBar == null || scrollY == oldScrollY) {
            return;
        }
        // Example with a 56-pixel bar: scrolling down gives 56, so the bar slides below its rest
        // place and the button goes to 0. Scrolling up gives 0 for the bar and -56 for the button,
        // which lifts it above the bar.
        float barShift = scrollY > oldScrollY ? bottomBar.getHeight() : 0;
        bottomBar.animate().translationY(barShift);
        if (fab != null) {
            fab.animate().translationY(barShift - bottomBar.getHeight());
        }
    }
}

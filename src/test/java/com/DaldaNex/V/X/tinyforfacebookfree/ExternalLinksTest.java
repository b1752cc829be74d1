/*
 * Tests the in-app browser screen that opens the link passed in the "ExternalLink" extra: its
 * theming, loading indicators, page title, menu actions, link routing and back handling. open()
 * builds the screen and checks that the toolbar first shows the raw URL. It then stores the web
 * view and its client, and the tests call that client directly to simulate page events. next()
 * pops the most recently started intent, and titled() makes a web view whose title is fixed, which
 * is what onPageFinished reads.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Helper.inAppBrowser.ExternalLinks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import helpers.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {
    private static final String URL = "https://example.com/article";
    private ExternalLinks screen;
    private WebView web;
    private WebViewClient client;

    private Toolbar open() {
        // setup() runs the activity through resume, so the toolbar title and the web view settings
        // are in place before the checks.
        screen = Robolectric.buildActivity(ExternalLinks.class, new Intent().putExtra("ExternalLink", URL)).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(URL, toolbar.getTitle());
        // Lets the posted load run before the web view and its client are read.
        idle(200);
        web = screen.findViewById(R.id.web_view);
        client = shadowOf(web).getWebViewClient();
        return toolbar;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent next() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private WebView titled(String title) {
        // An anonymous subclass whose getTitle returns the given text, so onPageFinished sees a
        // page title without loading anything.
        return new WebView(screen) {
            public String getTitle() { return title; }
        };
    }

    @Test
    public void opensTheLinkThenShowsThePageTitle() {
        Toolbar toolbar = open();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_layout);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        // JavaScript, DOM storage, wide viewport and overview mode are on; zoom is supported, but
        // the built-in zoom controls are off.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getUseWideViewPort()
                && settings.getLoadWithOverviewMode() && settings.supportZoom() && !settings.getBuiltInZoomControls());
        // Status bar, toolbar and background colours all come from MainActivity's static colour
        // strings parsed with Color.parseColor.
        assertEquals(Color.parseColor(MainActivity.statusBarColor), screen.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor(MainActivity.primaryColor), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(Color.parseColor(MainActivity.backgroundColor),
                ((ColorDrawable) screen.findViewById(R.id.coordinatorlayout).getBackground()).getColor());
        assertEquals(R.drawable.close, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        // The tint has no public getter, so it is read through reflection from the drawable's
        // constant state; it must match the text colour.
        ColorStateList tint = ReflectionHelpers.getField(toolbar.getNavigationIcon().getConstantState(), "mTint");
        assertEquals(Color.parseColor(MainActivity.textColor), tint.getDefaultColor());

        // Starting a page shows the refresh spinner.
        client.onPageStarted(web, URL, null);
        assertTrue(refresh.isRefreshing());
        // After four resource loads and a short idle the spinner has stopped; the progress view is
        // gone once its 400 ms fade ends.
        for (int i = 0; i < 4; i++) client.onLoadResource(web, URL + "/r" + i);
        idle(10);
        assertFalse(refresh.isRefreshing());
        idle(400);
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

        client.onPageFinished(titled("Example article"), URL);
        // AppSettings finds the TextView inside the toolbar that displays the title.
        TextView title = new AppSettings(screen).getToolbarTitleView(toolbar);
        assertEquals("Example article", title.getText());
        assertEquals(Color.parseColor(MainActivity.textColor), title.getCurrentTextColor());
        // The new title fades in: its alpha is below 1 right after the change and reaches 1 after
        // 400 ms.
        assertTrue(title.getAlpha() < 1);
        idle(400);
        assertEquals(1f, title.getAlpha(), 0);
        // A second finish with the same title leaves the alpha at 1, so an unchanged title does
        // not fade again.
        client.onPageFinished(titled("Example article"), URL);
        assertEquals(1f, title.getAlpha(), 0);
    }

    @Test
    public void themesOneTwoFiveAndSixColourTheSpinnerWithTheAccent() {
        // The spinner uses the accent colour when theme % 4 is 1 or 2, and the primary colour
        // otherwise; for example 5 % 4 = 1 gives the accent, while 3 % 4 = 3 gives the primary.
        for (int theme : new int[]{0, 1, 2, 3, 5, 6}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putInt("theme_index", theme).commit();
            open();
            // The spinner circle is a private field of SwipeRefreshLayout, read by reflection; its
            // ShapeDrawable paint holds the colour.
            View circle = ReflectionHelpers.getField(screen.findViewById(R.id.refresh_layout), "mCircleView");
            assertEquals(Color.parseColor(theme % 4 == 1 || theme % 4 == 2 ? MainActivity.accentColor
                    : MainActivity.primaryColor), ((ShapeDrawable) circle.getBackground()).getPaint().getColor());
        }
    }

    @Test
    public void menuOpensCopiesAndSharesTheCurrentLink() {
        open();
        String page = "https://example.com/page2";
        // After this history update the current link is page2, and all three menu actions must use
        // it instead of the URL the screen opened with.
        client.doUpdateVisitedHistory(web, page, false);
        shadowOf(screen).clickMenuItem(R.id.action_open_in_browser);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(page), view.getData());
        shadowOf(screen).clickMenuItem(R.id.action_copy_link);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a confirmation toast.
        assertEquals(screen.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksGoToOtherAppsOrLoadHere() {
        open();
        String play = "https://play.google.com/store/apps/details?id=com.example";
        // A store link returns true and leaves the page; an ACTION_VIEW intent with the same URI
        // is started.
        assertTrue(client.shouldOverrideUrlLoading(web, play));
        assertEquals(Uri.parse(play), next().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent app = next();
        assertEquals("com.example.scan", app.getPackage());
        assertEquals(Uri.parse("zxing://scan/"), app.getData());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example"));
        assertEquals(Uri.parse("market://details?id=com.example"), next().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
        // An ordinary https link returns false, so the web view loads it itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/other"));
        assertNull(next());
    }

    @Test
    public void linksNobodyCanOpen() {
        open();
        // An intent: URL that names no package and has nothing to handle it shows the
        // cant_resolve_link toast.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://x#Intent;scheme=x"));
        assertEquals(screen.getString(R.string.cant_resolve_link), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // From here, starting an activity that nothing resolves fails, which exercises the
        // screen's fallbacks.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no app installed for the package, the same toast appears.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertEquals(screen.getString(R.string.cant_resolve_link), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example"));
        // A market link with no store app falls back to loading the store page over http in the
        // web view.
        assertEquals("http://play.google.com/store/apps/details?id=com.example", shadowOf(web).getLastLoadedUrl());
        client.doUpdateVisitedHistory(web, URL, false);
        // Open in browser with no browser available shows a snackbar instead of a toast.
        shadowOf(screen).clickMenuItem(R.id.action_open_in_browser);
        idle(100);
        TextView snackbar = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(screen.getString(R.string.cant_resolve_link), snackbar.getText().toString());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        open();
        shadowOf(web).setCanGoBack(true);
        // With history, back steps back in the page and keeps the screen open.
        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // Without history, back finishes the screen with the left_in2 and right_out transition.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.left_in2, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.right_out, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        shadowOf(screen).resetIsFinishing();
        // The home item finishes straight away without stepping back, so the go-back count stays
        // at 1.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}

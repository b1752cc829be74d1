/*
 * Shows one link, read from the "ExternalLink" intent extra, in a WebView screen with a toolbar,
 * pull-to-refresh and a progress bar. onCreate reads the extra, inflates and themes the views,
 * then after a short delay configures the WebView, loads the URL and installs the chrome and view
 * clients. Those clients share the refresh state. A page start turns the spinner on, and the
 * fourth loaded resource or the page finishing turns it off once, guarded by refreshPending, and
 * reveals the content. Pull-to-refresh checks connectivity first: with a connection it hides the
 * content and reloads, and without one it fades out and opens the no-internet screen. Some link
 * schemes are handed to other apps instead of being loaded.
 */
package com.DaldaNex.V.X.tinyforfacebookfree.Utility.Helper.inAppBrowser;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import filechooser.FileChooserHelper;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.AutoLoginPackage.AutoLogin;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers.WebViewCore;
import com.DaldaNex.V.X.tinyforfacebookfree.R;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.InternetProblem.NoInternetConnectionActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.Permissions.PermissionController;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import db.ResultObserver;

import java.net.URISyntaxException;
import java.util.Objects;

import animation.AnimationHelper;

import helpers.ActivityNavigator;
import helpers.AppLogger;
import helpers.AppSettings;

import uihelper.UiHelper;

/**
 * Toolbar menu actions (open in browser, copy, share) all act on currentUrl, which the WebView
 * client keeps updated.
 */
public class ExternalLinks extends BaseActivityLanguage {


    /*****************************************Variables*****************************************/

    /***Objects***/
    CoordinatorLayout coordinatorLayout;
    /**
     * Assigned in bindViews. Every later setup step and callback assumes it is non-null.
     */
    protected WebViewCore webView;
    SwipeRefreshLayout refreshLayout;
    ContentLoadingProgressBar progressBar;
    Toolbar toolbar;
    AppSettings settingsHelper;
    AnimationHelper animationHelper;
    ActivityNavigator navigator;
    private FileChooserHelper fileChooserHelper;
    /**
     * Built during field initialisation with the no-argument constructor, so it binds to the
     * creating thread's looper, the main thread here. The connectivity results are posted through
     * it so UI work leaves the observer's thread.
     */
    private final Handler handler = new Handler();

    /***Strings***/
    private String
            comingFrom = "",
            comingUrl = "";

    /**
     * pageTitle holds the last title shown, so the fade-in only plays when the title actually
     * changes.
     */
    String
            pageTitle = "",
            currentUrl = "";

    /***Booleans***/
    boolean refreshPending = true;
    /**
     * Static and shared by all instances. It is true only between onStart and onStop.
     */
    public static boolean visible = false;
    /***Ints***/
    private int loadResourceCount = 0;

    /*****************************************Functions*****************************************/

    /***Init Defaults***/

    private void initVariables() {
        settingsHelper = new AppSettings(this);
        navigator = new ActivityNavigator(this);
        animationHelper = new AnimationHelper(this);

        // Only an "ExternalLink" extra sets comingFrom and comingUrl. Without it both stay empty,
        // and an empty URL is what gets loaded.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.hasExtra("ExternalLink")) {
                    comingFrom = "ExternalLink";
                    // If reading the extra throws NullPointerException, the exception is swallowed
                    // and comingUrl keeps its previous value.
                    try {comingUrl = intent.getExtras().getString("ExternalLink");
                    } catch (NullPointerException ignored) {}
                }
            }
        }
        new AppLogger("ExternalLinksLog", "initVariable() - ComingUrl - " + comingUrl);
    }

    /***Local Functions***/

    private void stopRefreshLater() {refreshLayout.post(this::hideRefreshIndicator);
    }

    /**
     * Both branches fade the WebView over 150 ms and open the no-internet screen when the fade
     * ends. The delayed branch also stops the spinner and waits 300 ms before fading.
     */
    void fadeOutWebView(boolean shouldDelay) {
        if (shouldDelay) {
            refreshLayout.setRefreshing(false);
            YoYo.with(Techniques.FadeOut).delay(300).withListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) { openNoInternetScreen(); }
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
            }).duration(150).playOn(webView);
        } else {
            YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) { openNoInternetScreen(); }
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
            }).duration(150).playOn(webView);
        }
    }

    /**
     * Runs once, from loadInitialUrl. Note that it calls loadUrl before the swipe colours are set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url) {
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAppCacheMaxSize(2 * 1024 * 1024 * 4); // 8MB

        webView.getSettings().setSaveFormData(false);

        webView.getSettings().setSavePassword(false);
        webView.getSettings().setGeolocationEnabled(true);

        // Software layering below Lollipop and hardware layering from Lollipop on. The two
        // conditions together cover every SDK level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.setHapticFeedbackEnabled(true);
        webView.setLongClickable(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Loading starts here, but the clients are installed afterwards by setupRefreshAndClients
        // in the same posted task.
        webView.loadUrl(url);

        int themeType = settingsHelper.getThemeIndex();

        // Theme indexes 1, 2, 5 and 6 take the accent colour pair, and all others take
        // primary/text. applyTheme and setupRefreshAndClients repeat the same split.
        if (themeType == 1 || themeType == 2 || themeType == 5 || themeType == 6) {
            refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(
                    MainActivity.accentColor));
            refreshLayout.setColorSchemeColors(Color.parseColor(MainActivity.accentTextColor));
        } else {
            refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(
                    MainActivity.primaryColor));
            refreshLayout.setColorSchemeColors(Color.parseColor(MainActivity.textColor));
        }
        // setupRefreshAndClients runs right after this and replaces the listener with
        // startConnectionCheck, so this plain reload is overwritten.
        refreshLayout.setOnRefreshListener(this::reloadWebView);
    }



    /**
     * Reached only from the end of the fadeOutWebView animation, that is, after a failed
     * connectivity check.
     */
    private void openNoInternetScreen() {
        navigator.openActivity(NoInternetConnectionActivity.class,
                NoInternetConnectionActivity.isOpen, "",
                "", R.anim.close_translate_down_entry, R.anim.close_translate_down_exit);
    }

    /**
     * Steps back through the WebView history first. The screen is left only when there is no page
     * to go back to.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else goBackOrExit();
    }

    /**
     * Also used by the toolbar home button, which skips the WebView history. comingFrom must equal
     * "LoginActivity" exactly to route to AutoLogin, and otherwise the activity finishes with a
     * slide-out.
     */
    private void goBackOrExit() {
        if (comingFrom.equals("LoginActivity")) {
            navigator.openActivity(AutoLogin.class,
                    AutoLogin.isOpen, "",
                    "", R.anim.left_in2, R.anim.right_out);
        } else {
            finish();
            overridePendingTransition(R.anim.left_in2, R.anim.right_out);
        }
    }

    /**
     * Colours come from MainActivity's static strings through Color.parseColor, which throws
     * IllegalArgumentException on a malformed colour, so those fields must be set before this
     * screen opens.
     */
    private void applyTheme() {
        settingsHelper.setSystemBarColors(
                this, 0,
                Color.parseColor(MainActivity.statusBarColor), false,
                0);
        coordinatorLayout.setBackgroundColor(Color.parseColor(
                MainActivity.backgroundColor));
        toolbar.setBackgroundColor(Color.parseColor(MainActivity.primaryColor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(settingsHelper.getTintedDrawable(R.drawable.close, MainActivity.textColor));
            toolbar.setTitleTextColor(Color.parseColor(MainActivity.textColor));
            toolbar.setSubtitleTextColor(Color.parseColor(MainActivity.textColor));
        }

        if (toolbar.getOverflowIcon() != null) {
            // mutate() gives this toolbar its own drawable state, so tinting does not change other
            // users of the shared overflow icon.
            Drawable drawable = toolbar.getOverflowIcon().mutate();
            drawable.setColorFilter(
                    BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(Color.parseColor(
                                    MainActivity.textColor),
                                    BlendModeCompat.SRC_ATOP));
            toolbar.setOverflowIcon(drawable);
        }

        String progressColor;
        int themeType = settingsHelper.getThemeIndex();

        if (themeType == 1 || themeType == 2 || themeType == 5 || themeType == 6) {
            progressColor = MainActivity.accentColor;
        } else progressColor = MainActivity.primaryColor;
        // The progress bar uses the same theme split as the swipe spinner: accent for indexes 1,
        // 2, 5 and 6, primary otherwise.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
        animationHelper.playAnimation(progressBar,
                Techniques.FadeIn, 300);
    }

    /**
     * Must run after initVariables, because the toolbar title uses comingUrl, and before
     * applyTheme, which colours these views.
     */
    private void bindViews() {
        setContentView(R.layout.activity_external_links);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(comingUrl);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        webView = findViewById(R.id.web_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        progressBar = findViewById(R.id.progress);
    }



    /**
     * Pull-to-refresh listener once loading is set up. The check is posted, so it runs after the
     * current refresh callback.
     */
    void startConnectionCheck() {
        handler.post(this::checkConnectionAndReload);
    }

    private void reloadWebView() {
        refreshLayout.setRefreshing(true);
        webView.reload();
    }

    /**
     * Connected path: hide the content over 300 ms, show the spinner and progress bar 150 ms
     * later, then reload after another 150 ms. That is about 300 ms from the result to the reload.
     * Disconnected path: fadeOutWebView(true).
     */
    private void checkConnectionAndReload() {
        settingsHelper.checkConnection().subscribe(new ResultObserver<Boolean>() {
            @Override
            public void onNext(Boolean hasConnection) {
                new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onNext - " + hasConnection);
                // Both outcomes are posted to the main-thread handler because the observer may be
                // called on another thread.
                if (hasConnection) handler.post(this::onConnected);
                else handler.post(this::onDisconnected);
            }

            private void onConnected() {
                new UiHelper(ExternalLinks.this).updateVisibility(View.VISIBLE);
                if (webView != null) {
                    animationHelper.hideView(refreshLayout,
                            refreshLayout, 300,
                            2, 2);
                    progressBar.postDelayed(this::showRefreshAndDelay, 150);
                }
            }

            private void onDisconnected() { fadeOutWebView(true); }

            private void showRefreshAndDelay() {
                refreshLayout.setRefreshing(true);
                progressBar.setVisibility(View.VISIBLE);
                webView.postDelayed(this::reloadAfterDelay, 150);
            }

            private void reloadAfterDelay() {
                if (webView != null) {
                    webView.reload();
                    // Re-arming refreshPending and zeroing the counter lets the reloaded page hide
                    // the spinner and reveal the content again. Without this, hideRefreshIndicator
                    // would stay a no-op after the first page.
                    refreshPending = true;
                    loadResourceCount = 0;
                }
            }

            @Override
            public void onComplete() {
                new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onComplete");
            }

            @Override
            public void onError(Throwable e) {
                new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onError - ", e);
            }
        });
    }

    /**
     * Gives the freshly inflated layout 100 ms, then posts once more, before the WebView is
     * configured and the first URL loads.
     */
    private void scheduleInitialLoad() {
        webView.postDelayed(this::postLoadUrl, 100);
    }

    private void postLoadUrl() {
        webView.post(this::loadInitialUrl);
    }

    private void loadInitialUrl() {
        setupWebView(comingUrl);
        setupRefreshAndClients();
    }

    /**
     * Resources after the third each call this. The flag makes the hide-and-reveal run once per
     * load cycle instead of on every resource.
     */
    private void hideRefreshIndicator() {
        if (refreshPending) {
            refreshPending = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.postDelayed(this::showWebViewAnimated, 300);
        }
    }

    /**
     * Runs 300 ms after the spinner stops. It swaps the progress bar for the revealed content over
     * 400 ms.
     */
    private void showWebViewAnimated() {
        if (webView != null) {
            progressBar.setVisibility(View.GONE);
            animationHelper.revealView(
                    refreshLayout, refreshLayout, 400,
                    2, 2);
        }
    }

    /*****************************************Overrides*****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*Init Views*/
        initVariables();
        // The order matters: initVariables supplies comingUrl to bindViews, bindViews supplies the
        // views applyTheme colours, and only then is loading scheduled.
        bindViews();
        applyTheme();
        scheduleInitialLoad();
    }

    /**
     * Turns the spinner on for the first load and installs the connectivity-checking refresh
     * listener in place of the earlier plain reload.
     */
    private void setupRefreshAndClients() {
        int themeType = settingsHelper.getThemeIndex();
        if (themeType == 1 || themeType == 2 || themeType == 5 || themeType == 6) {
            refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(MainActivity.accentColor));
            refreshLayout.setColorSchemeColors(Color.parseColor(MainActivity.accentTextColor));
        } else {
            refreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(MainActivity.primaryColor));
            refreshLayout.setColorSchemeColors(Color.parseColor(MainActivity.textColor));
        }

        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this::startConnectionCheck);

        // Created here, so onActivityResult ignores results that arrive before this point.
        fileChooserHelper = new FileChooserHelper(this);

        webView.setWebChromeClient(new WebChromeClient() {

            // These openFileChooser overloads have no @Override and all route to the helper with a
            // false flag. The capture argument is ignored.
            public void openChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                fileChooserHelper.openFileChooser(uploadMsg, acceptType, false);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openChooser(uploadMsg, acceptType);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (ContextCompat.checkSelfPermission(ExternalLinks.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    navigator.openActivity(PermissionController.class,
                            PermissionController.isOpen,
                            "ACCESS_FINE_LOCATION", "ACCESS_FINE_LOCATION",
                            R.anim.lefttoright, R.anim.righttoleft);
                } else {
                    settingsHelper.enableLocation();
                }
                new AlertDialog.Builder(ExternalLinks.this)
                        .setTitle(origin)
                        .setMessage("Allow this site to access your location?")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                        .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                        .show();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String acceptType = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (fileChooserParams != null) {
                        if (fileChooserParams.getAcceptTypes() != null) {
                            if (fileChooserParams.getAcceptTypes().length > 0) {
                                if (!TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])) acceptType = fileChooserParams.getAcceptTypes()[0];
                                else acceptType = "*/*";
                            }
                        }
                    }
                }
                // Camera is checked before storage, so with both missing only the camera request
                // opens this time. Returning false tells WebView the callback will not be invoked,
                // so the page can ask again.
                if (ContextCompat.checkSelfPermission(ExternalLinks.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    navigator.openActivity(PermissionController.class,
                            PermissionController.isOpen,
                            "CAMERA", "CAMERA",
                            R.anim.lefttoright, R.anim.righttoleft);
                    return false;
                } else if (ContextCompat.checkSelfPermission(ExternalLinks.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    navigator.openActivity(PermissionController.class,
                            PermissionController.isOpen,
                            "READ_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE",
                            R.anim.lefttoright, R.anim.righttoleft);
                    return false;
                } else {
                    fileChooserHelper.openFileChooser(acceptType, filePathCallback, false);
                    return true;
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    currentUrl = url;
                else {
                    if (webView != null)
                        if (webView.getUrl() != null)
                            currentUrl = webView.getUrl();
                }
                new AppLogger("ExternalLinksLog", "doUpdateVisitedHistory - " + currentUrl);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (loadResourceCount >= 3) {
                    stopRefreshLater();
                } else loadResourceCount++;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) { }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                new AppLogger("ExternalLinksLog", "onPageFinished - " + url);

                // The toolbar shows the URL from bindViews until a page title arrives. The fade
                // only plays when the title differs from the last one.
                if (view.getTitle() != null) {
                    toolbar.setTitle(view.getTitle());
                    if (!pageTitle.equals(view.getTitle()))
                        animationHelper.playAnimation(
                                settingsHelper.getToolbarTitleView(toolbar), Techniques.FadeIn,
                                300);
                    pageTitle = view.getTitle();
                }
                // Covers pages that finish before loading four resources. The direct setRefreshing
                // call stops the spinner even when refreshPending is already false.
                stopRefreshLater();
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                new AppLogger("ExternalLinksLog", "onPageStarted - " + url);
                // Sets currentUrl on page start as well, so menu actions use the new address
                // before history updates.
                currentUrl = url;
                loadResourceCount = 0;
                if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.setVisibility(View.INVISIBLE);
                animationHelper.playAnimation(
                        settingsHelper.getToolbarTitleView(toolbar), Techniques.FadeOut,
                        300);
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                new AppLogger("ExternalLinksLog", "shouldOverrideUrlLoading - " + url);
                if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);
                if (url.startsWith("https://play.google.com")) {
                    Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ExternalLinks.this.startActivity(playIntent);
                    return true;
                } else if (url.startsWith("intent://")) {
                    try {
                        // Adding the browsable category and clearing component and selector makes
                        // the intent resolve only by action, data and categories. Parse or launch
                        // failures show a toast instead.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.getContext().startActivity(intent);
                        }
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        settingsHelper.showToast(getString(R.string.cant_resolve_link));
                        new AppLogger("WebViewStuff", "FromWhere - shouldOverrideUrlLoading() -  - Can't resolve intent://", e);
                    }
                    return true;
                } else {
                    // requireNonNull throws NullPointerException for a URL with no scheme. Schemes
                    // other than market and tel fall through to return false and load in the
                    // WebView.
                    switch (Objects.requireNonNull(Uri.parse(url).getScheme())) {
                        case "market": {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                view.getContext().startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException exception) {
                                Uri uri = Uri.parse(url);
                                view.loadUrl("http://play.google.com/store/apps/" +
                                        uri.getHost() + "?" +
                                        uri.getQuery());
                                return true;
                            }
                        }
                        case "tel": {
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // places no call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(url));
                            ExternalLinks.this.startActivity(callIntent);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // visible mirrors the started state so other code can check whether this screen is on
        // show.
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_external_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each share action reads currentUrl at tap time, so it follows the page the WebView last
        // reported.
        switch (item.getItemId()) {
            case android.R.id.home:
                goBackOrExit();
                return true;
            case R.id.action_open_in_browser:
                settingsHelper.openInBrowser(coordinatorLayout, currentUrl);
                return true;
            case R.id.action_copy_link:
                settingsHelper.copyLink(currentUrl);
                return true;
            case R.id.action_share:
                settingsHelper.shareLink(currentUrl);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // File-chooser results are forwarded so the pending WebView callback gets the picked file.
        // This only happens once setupRefreshAndClients has created the helper.
        if (fileChooserHelper != null) fileChooserHelper.onActivityResult(requestCode, resultCode, intent);
    }

}

/*
 * Shows one messages page from the touch or mobile site in a WebViewCore inside a swipe-to-refresh
 * layout, with a themed toolbar and a floating action button whose job changes with the page.
 * onCreate reads the address from the launching intent, binds and themes the views, then loads the
 * address after two posted hops, and setupWebListeners installs the chrome and view clients that
 * drive everything after that. Injected page scripts report back through JavaScript alerts, and
 * the prefix of each alert picks a branch that stores an address in a field and then switches the
 * button mode or opens a MediaDialog. Links leaving the page open another activity, an external
 * app or the browser, so page changes inside this WebView come from its own loadUrl, reload and
 * goBack calls. Connection checks, a broadcast receiver and onResume reload the page, resetting
 * the resource counter and the one-shot flag that ends the loading animation.
 */
package com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal;

import webscripts.JsScripts;
import webscripts.WebViewCleaner;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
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
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import filechooser.FileChooserHelper;

import com.DaldaNex.V.X.tinyforfacebookfree.R;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.WebViewHelpers.WebViewCore;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Personalization.ImageHelper.MiniPhotoViewer;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.InternetProblem.NoInternetConnectionActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.Permissions.PermissionController;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import db.ResultObserver;

import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pageloader.PageLoader;

import dialogs.MessageDialog;

import media.MediaDialog;

import uihelper.UiHelper;

import animation.AnimationHelper;

import helpers.ActivityNavigator;
import helpers.AppLogger;
import helpers.AppSettings;
import helpers.ScrollFabHelper;

/**
 * Activity whose state is held in public fields shared between the lifecycle callbacks, the two
 * web clients, the scroll callback and the connection observer; all of them run on the main
 * thread, either as callbacks or through the posted runnables below.
 */
public class MessageActivity extends BaseActivityLanguage{
    public AppSettings appSettings;
    public WebViewCore webView;
    public SwipeRefreshLayout refreshLayout;
    public MediaDialog mediaDialog;
    public Toolbar toolbar;
    public ActivityNavigator navigator;
    public CoordinatorLayout rootLayout;
    public FloatingActionButton fab;
    public ContentLoadingProgressBar progressBar;
    public AnimationHelper animationHelper;
    public UiHelper uiHelper;
    public RefreshReceiver refreshReceiver;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; checkConnection relies on this to move observer results back onto the UI thread.
     */
    public final Handler handler = new Handler();
    public String launchSource;
    /**
     * Address last seen by onPageStarted or doUpdateVisitedHistory; handleUrl, onJsAlert,
     * onPageFinished and onBackPressed all compare against it, so it must be non-null, which the
     * constructor guarantees by starting it as an empty string.
     */
    public String currentUrl;
    /**
     * Address handed in by the launching intent and loaded once by loadComingUrl; it stays empty
     * if the intent carries neither expected extra.
     */
    public String comingUrl;
    /**
     * Mode currently shown by the button; switchFabMode compares new requests against it so a
     * repeated request does nothing.
     */
    public String fabAction;
    public String fanPageUrl;
    public String singlePhotoUrl;
    public String albumPhotoUrl;
    public String singleAndAlbumUrl;
    public String miniVideoUrl;
    public String storyUrl;
    public String fanPageDialogUrl;
    public String singlePhotoDialogUrl;
    public String videoDialogUrl;
    public String storyDialogUrl;
    /**
     * Text after the upload prefix of the last upload alert; it is only written and logged here.
     */
    public String kitKatUploadType;
    public String lastTitle;
    /**
     * One-shot guard for finishPageLoad: true at construction and again after reloadAndReset,
     * cleared the first time the loading animation is ended, so later resource loads and page
     * finishes do not replay it.
     */
    public boolean needsPageFinish;
    /**
     * Set when the location permission screen is opened, so onResume reloads the page once the
     * user comes back from it.
     */
    public boolean needsReload;
    /**
     * While true the scroll callback leaves the button alone; switchFabMode sets it for the hide
     * mode and clears it for every visible mode.
     */
    public boolean fabHidden;
    /**
     * True until the first upload alert shows its dialog; onResume resets it on that platform
     * level so the dialog can appear again after the activity returns.
     */
    public boolean firstKitKatUpload;
    /**
     * Guards the home-page exit in handleUrl so it only fires after a page has finished loading or
     * back has been pressed.
     */
    public boolean pageFinished;
    public FileChooserHelper fileChooser;
    public WebViewCleaner webViewCleaner;
    public JsScripts jsScripts;
    public String scrollAction;
    /**
     * Counts resources loaded since the last page start or reload; onLoadResource injects the page
     * scripts only once it has reached three.
     */
    public int loadResourceCount;
    /**
     * Static so they belong to the class rather than to one instance: isActivityStarted follows
     * onStart and onStop, and pendingRefresh asks the next onResume of any instance for a
     * connection check.
     */
    public static boolean isActivityStarted, pendingRefresh;


    /**
     * Sets every string field to an empty string so the equals and contains calls made later never
     * meet null, and arms needsPageFinish so the first page load ends the loading animation.
     */
    public MessageActivity() {
        needsPageFinish = true;
        fanPageUrl = "";
        singlePhotoUrl = "";
        albumPhotoUrl = "";
        singleAndAlbumUrl = "";
        miniVideoUrl = "";
        storyUrl = "";
        fanPageDialogUrl = "";
        singlePhotoDialogUrl = "";
        videoDialogUrl = "";
        storyDialogUrl = "";
        firstKitKatUpload = true;
        lastTitle = "";
        comingUrl = "";
        currentUrl = "";
        kitKatUploadType = "";
        loadResourceCount = 0;
        scrollAction = "";
        needsReload = false;
        fabAction = "";
        fabHidden = false;
        pageFinished = false;
    }

    /**
     * The order of the calls matters: initVariables sets launchSource, which applyToolbarTheme
     * reads, and bindViews must find the views before they are themed or used by the delayed load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initVariables();
        bindViews();
        applyToolbarTheme();
        scheduleComingUrlLoad();
    }

    /**
     * Waits 100 ms and then posts once more, so the first load starts after the layout and theming
     * from onCreate have been handled by the main looper.
     */
    public final void scheduleComingUrlLoad() {
        webView.postDelayed(this::loadComingUrlLater, 100);
    }

    /**
     * Second hop of the delayed load; runs loadComingUrl on the WebView's message queue.
     */
    private void loadComingUrlLater() {
        webView.post(this::loadComingUrl);
    }

    /**
     * Hooks a ScrollFabHelper to the WebView and the button; it is attached 500 ms after theming,
     * once the views are laid out.
     */
    private void setupScrollFab() {
        new ScrollFabHelper(MessageActivity.this, webView, null, fab).attach(webView);
    }

    /**
     * Colors the system bars, toolbar, overflow icon, back arrow, button and progress bar from the
     * static colors held by MainActivity, all of which are parsed with Color.parseColor and so
     * must be valid color strings.
     */
    public final void applyToolbarTheme() {
        appSettings.setSystemBarColors(this, 0, Color.parseColor(MainActivity.statusBarColor), false, 0);

        // Themes 2, 3, 4 and 6 use the white popup menu; theme 5 picks dark or white from how dark
        // the primary color is; every other index, including 0 and 1, falls through to the dark
        // popup.
        switch (appSettings.getThemeIndex()) {
            case 2:
                toolbar.setPopupTheme(R.style.WhiteTheme);
                break;
            case 3:
                toolbar.setPopupTheme(R.style.WhiteTheme);
                break;
            case 4:
                toolbar.setPopupTheme(R.style.WhiteTheme);
                break;
            case 5:
                if (appSettings.isColorDark(Color.parseColor(MainActivity.primaryColor))){
                    toolbar.setPopupTheme(R.style.DarkTheme);
                }
                else {
                    toolbar.setPopupTheme(R.style.WhiteTheme);
                }
                break;
            case 6:
                toolbar.setPopupTheme(R.style.WhiteTheme);
                break;
            default:
                toolbar.setPopupTheme(R.style.DarkTheme);
        }

        toolbar.setBackgroundColor(Color.parseColor(MainActivity.primaryColor));
        rootLayout.setBackgroundColor(Color.parseColor(MainActivity.backgroundColor));
        if (getSupportActionBar() != null) {
            // A launch from the main screen gets the back icon with a marker, any other launch
            // gets the plain one; launchSource is filled only when the intent carried one of the
            // two extras read in initVariables.
            if (launchSource.equals("MessageActivityFromMain")) {
                getSupportActionBar().setHomeAsUpIndicator(appSettings.getTintedDrawable(R.drawable.ic_actionbar_back_with_marker,MainActivity.textColor));
            } else {
                getSupportActionBar().setHomeAsUpIndicator(appSettings.getTintedDrawable(R.drawable.ic_actionbar_back,MainActivity.textColor));
            }
            toolbar.setTitleTextColor(Color.parseColor(MainActivity.textColor));
            toolbar.setSubtitleTextColor(Color.parseColor(MainActivity.textColor));

        }
        // mutate gives the overflow drawable its own state, so the tint applied here stays on this
        // toolbar instead of spreading to other users of the same drawable.
        if (toolbar.getOverflowIcon() != null) {
            Drawable drawable = toolbar.getOverflowIcon().mutate();
            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(MainActivity.textColor), BlendModeCompat.SRC_ATOP));
            toolbar.setOverflowIcon(drawable);
        }
        // The button starts invisible and in the hide mode; since fabAction starts empty, this
        // first switchFabMode call is never skipped as a repeat.
        applyFabTint(fab);
        fab.setVisibility(View.INVISIBLE);
        switchFabMode("HideButton");
        // Attach the scroll-aware FAB once the views have settled
        handler.postDelayed(this::setupScrollFab, 500);
        // Themes 1, 2, 5 and 6 tint the spinner with the accent color, all others with the primary
        // color, matching the split used for the button in applyFabTint.
        switch (appSettings.getThemeIndex()) {
            case 1:
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
                break;
            case 2:
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
                break;
            case 5:
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
                break;
            case 6:
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
                break;
            default:
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.primaryColor), PorterDuff.Mode.SRC_IN);
        }
        animationHelper.playAnimation(progressBar, Techniques.FadeIn, 300);
    }

    /**
     * Gives the button its background tint and ripple color: themes 1, 2, 5 and 6 use the accent
     * pair of colors, every other index uses the primary and text colors.
     */
    @SuppressLint("NewApi")
    public final void applyFabTint(FloatingActionButton targetFab) {
        switch (appSettings.getThemeIndex()) {
            case 1:
                // Both rows of the state list carry the same enabled state, so the first color,
                // the accent color, is the one that matches when the button is enabled.
                targetFab.setSupportBackgroundTintList(
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{
                                        Color.parseColor(MainActivity.accentColor),
                                        Color.parseColor(MainActivity.accentTextColor)
                                }
                        )
                );
                // Builds a translucent ripple by putting the alpha byte 5A in front of the six hex
                // digits: for example "#FFFFFF" becomes "#5AFFFFFF", white at 90 of 255 opacity,
                // about 35 percent. The text color must be in #RRGGBB form for the result to
                // parse.
                targetFab.setRippleColor(Color.parseColor("#5A"+MainActivity.accentTextColor.substring(1)));
                break;
            case 2:
                targetFab.setSupportBackgroundTintList(
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{
                                        Color.parseColor(MainActivity.accentColor),
                                        Color.parseColor(MainActivity.accentTextColor)
                                }
                        )
                );
                targetFab.setRippleColor(Color.parseColor("#5A"+MainActivity.accentTextColor.substring(1)));
                break;
            case 5:
                targetFab.setSupportBackgroundTintList(
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{
                                        Color.parseColor(MainActivity.accentColor),
                                        Color.parseColor(MainActivity.accentTextColor)
                                }
                        )
                );
                targetFab.setRippleColor(Color.parseColor("#5A"+MainActivity.accentTextColor.substring(1)));
                break;
            case 6:
                targetFab.setSupportBackgroundTintList(
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{
                                        Color.parseColor(MainActivity.accentColor),
                                        Color.parseColor(MainActivity.accentTextColor)
                                }
                        )
                );
                targetFab.setRippleColor(Color.parseColor("#5A"+MainActivity.accentTextColor.substring(1)));
                break;
            default:
                // Default themes
                targetFab.setSupportBackgroundTintList(
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{
                                        Color.parseColor(MainActivity.primaryColor),
                                        Color.parseColor(MainActivity.textColor)
                                }
                        )
                );
                targetFab.setRippleColor(Color.parseColor("#5A"+MainActivity.textColor.substring(1)));
        }
    }

    /**
     * Sets the button icon and tints it to contrast with the background picked in applyFabTint,
     * using the accent text color for themes 1, 2, 5 and 6 and the plain text color otherwise.
     */
    @SuppressLint("NewApi")
    public final void setFabIcon(FloatingActionButton targetFab, int iconRes) {
        targetFab.setImageResource(iconRes);
        switch (appSettings.getThemeIndex()) {
            case 1:
                targetFab.setColorFilter(Color.parseColor(MainActivity.accentTextColor));
                break;
            case 2:
                targetFab.setColorFilter(Color.parseColor(MainActivity.accentTextColor));
                break;
            case 5:
                targetFab.setColorFilter(Color.parseColor(MainActivity.accentTextColor));
                break;
            case 6:
                targetFab.setColorFilter(Color.parseColor(MainActivity.accentTextColor));
                break;
            default:
                // Default themes
                targetFab.setColorFilter(Color.parseColor(MainActivity.textColor));
        }
    }

    /**
     * Registers the refresh receiver, creates the helper objects and reads the address and launch
     * source from the intent; the receiver registered here is unregistered in onDestroy.
     */
    public final void initVariables() {
        refreshReceiver = new RefreshReceiver();
        IntentFilter refreshReceiverFilter = new IntentFilter();
        refreshReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        refreshReceiverFilter.addAction("RefreshViewFromOutSide");
        // From here on any broadcast with this action and the default category makes
        // RefreshReceiver reload the WebView.
        registerReceiver(refreshReceiver, refreshReceiverFilter);
        appSettings = new AppSettings(MessageActivity.this);
        animationHelper = new AnimationHelper(MessageActivity.this);
        webViewCleaner = new WebViewCleaner(MessageActivity.this);
        jsScripts = new JsScripts();
        navigator = new ActivityNavigator(MessageActivity.this);
        uiHelper = new UiHelper(MessageActivity.this);
        // Read the url to open from the launching intent
        Intent startIntent = getIntent();
        // The extra named MessageActivity is checked first, so if both extras were present that
        // one wins; with neither, comingUrl stays empty and launchSource stays unset.
        if (startIntent != null) {
            if (startIntent.getExtras() != null) {
                if (startIntent.hasExtra("MessageActivity")) {
                    launchSource = "MessageActivity";
                    try {
                        comingUrl = startIntent.getExtras().getString("MessageActivity");
                    } catch (NullPointerException ignored) {
                    }
                } else if (startIntent.hasExtra("MessageActivityFromMain")) {
                    launchSource = "MessageActivityFromMain";
                    try {
                        comingUrl = startIntent.getExtras().getString("MessageActivityFromMain");
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
        // Logs the address chosen above, including the empty case, before any view exists.
        new AppLogger("MessageActivityLog", "initVariable() - ComingUrl - " + comingUrl);
    }

    /**
     * Finds the views and makes the toolbar the action bar with an up arrow; the title starts
     * empty and is filled by onPageFinished.
     */
    public final void bindViews() {
        toolbar = findViewById(R.id.message_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        rootLayout = findViewById(R.id.message_root_layout);
        webView=findViewById(R.id.minimal_webview);
        refreshLayout = findViewById(R.id.message_swipe_layout);
        progressBar = findViewById(R.id.message_progressbar);
        fab = findViewById(R.id.message_fab_main);
    }

    /**
     * Loads the incoming address through PageLoader and only then installs the listeners, so every
     * callback handled by this class belongs to loads that follow this call.
     */
    private void loadComingUrl() {
        new PageLoader(MessageActivity.this,
                webView,
                refreshLayout,
                true).loadUrl(comingUrl);
        setupWebListeners();
    }

    /**
     * Starts the refresh spinner, wires pull-to-refresh to a connection check, and installs the
     * scroll callback, the file chooser and both web clients.
     */
    public final void setupWebListeners() {
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this::checkConnectionLater);
        // The button hides when the page scrolls down past 200 px and shows again on any upward
        // scroll; for example a move from 150 to 250 hides it, while a move from 100 to 180 does
        // nothing.
        webView.setOnScrollChangedCallback((webView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Requires both a downward move and a position beyond 200, so small scrolls near the
            // top leave the button in place.
            if (scrollY > oldScrollY && scrollY > 200) {
                if (fab != null && !fab.isOrWillBeHidden()) {
                    if (!fabHidden) {
                        fab.hide();
                    }
                }
            } else if (scrollY < oldScrollY) {
                if (fab != null && fab.isOrWillBeHidden()) {
                    if (!fabHidden) {
                        fab.show();
                    }
                }
            }
        });
        // Created before the chrome client so both the legacy openFileChooser paths and
        // onShowFileChooser share one helper, which onActivityResult later feeds with the picked
        // result.
        fileChooser = new FileChooserHelper(MessageActivity.this);
        webView.setWebChromeClient(new WebChromeClient() {  //for alert box and more
            // Injected page scripts report back through alert messages prefixed with their name
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Each alert is checked against the prefixes below in order, the first one
                // contained in the message picks the branch, and the text after that prefix is the
                // payload.
                Pattern pattern;
                Matcher matcher;
                String patternMatcher;
                // Order matters because the first matching prefix wins; a message with none of
                // them leaves the index at 8, no case runs, and the alert is simply confirmed.
                String[] patternScript = {"FacebookSwipeScript:",
                        "FanPageAndProfile:",
                        "FacebookSinglePhoto:",
                        "FacebookAlbumPhoto:",
                        "FacebookSingleAndAlbum:",
                        "MiniVideo:",
                        "FacebookStorySrc:",
                        "KitKatUpload:"};
                int whatIsTheScript;
                // The loop stops on the first match, leaving whatIsTheScript as the index of the
                // matched prefix or equal to the array length if none matched.
                for (whatIsTheScript = 0; whatIsTheScript < patternScript.length; whatIsTheScript++) {
                    if (message.contains(patternScript[whatIsTheScript])) {
                        break;
                    }
                }
                // The branch numbers follow the positions in patternScript, so adding or
                // reordering prefixes needs the cases below kept in step.
                switch (whatIsTheScript) {
                    case 0:
                        patternMatcher = patternScript[0];
                        // The prefixes contain no regex metacharacters, so compiling them simply
                        // finds their first literal occurrence; matcher.end() is the index just
                        // after it.
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            // For example "FacebookSwipeScript: BottomArrived" yields
                            // "BottomArrived", which on a conversation page hides the button.
                            scrollAction = message.substring(matcher.end()).trim();
                        } else {
                            scrollAction = "Empty";
                        }
                        // Scroll reports only change the button on a single conversation page,
                        // recognised by the same two markers that handleUrl uses to inject the
                        // messages script.
                        if (currentUrl.contains("/messages/read/") || currentUrl.contains("click_type=buddylist")) {
                            if (scrollAction.contains("LoadOldMessages")) {
                                switchFabMode("ScrollToBottom");
                            } else if (scrollAction.contains("ScrollingTop")) {
                                switchFabMode("ScrollToBottom");
                            } else if (scrollAction.contains("BottomArrived")) {
                                switchFabMode("HideButton");
                            }
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FacebookSwipeScript - " + scrollAction);
                        break;
                    case 1:
                        patternMatcher = patternScript[1];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            fanPageUrl = message.substring(matcher.end()).trim();
                        } else {
                            fanPageUrl = "";
                        }
                        if (!fanPageUrl.equals("")) {
                            // Only a payload still containing "http" after cleaning is kept for
                            // the dialog, so an empty or non-address value leaves the previous
                            // fanPageDialogUrl and button unchanged.
                            fanPageUrl = fanPageUrl.replaceAll("url", "");
                            fanPageUrl = fanPageUrl.replaceAll("[()\"]", "");
                            fanPageUrl = fanPageUrl.replaceAll("\"", "");
                            if (fanPageUrl.contains("http")) {
                                fanPageDialogUrl = fanPageUrl;
                                switchFabMode("FanPageAndProfile");
                            }
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FanPageAndProfile - " + fanPageUrl);
                        break;
                    case 2:
                        patternMatcher = patternScript[2];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            singlePhotoUrl = message.substring(matcher.end()).trim();
                        } else {
                            singlePhotoUrl = "";
                        }
                        if (!singlePhotoUrl.equals("")) {
                            singlePhotoUrl = singlePhotoUrl.replaceAll("url", "");
                            singlePhotoUrl = singlePhotoUrl.replaceAll("[()\"]", "");
                            singlePhotoUrl = singlePhotoUrl.replaceAll("\"", "");
                            if (singlePhotoUrl.contains("http")) {
                                singlePhotoDialogUrl = singlePhotoUrl;
                                switchFabMode("FacebookSinglePhoto");
                            }
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FacebookSinglePhoto - " + singlePhotoUrl);
                        break;
                    case 3:
                        patternMatcher = patternScript[3];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            albumPhotoUrl = message.substring(matcher.end()).trim();
                        } else {
                            albumPhotoUrl = "";
                        }
                        // An address payload opens the photo dialog at once, while the
                        // isAlbumInfectAllPhotos marker only switches the button so the user can
                        // start the album script later.
                        if (!albumPhotoUrl.equals("")) {
                            if (albumPhotoUrl.contains("http")) {
                                showMediaDialog("PhotoDialog", "null", albumPhotoUrl);
                            } else if (albumPhotoUrl.startsWith("isAlbumInfectAllPhotos")) {
                                switchFabMode("FacebookAlbumPhoto");
                            }
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FacebookAlbumPhoto - " + albumPhotoUrl);
                        break;
                    case 4:
                        patternMatcher = patternScript[4];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            singleAndAlbumUrl = message.substring(matcher.end()).trim();
                        } else {
                            singleAndAlbumUrl = "";
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FacebookSingleAndAlbum - " + singleAndAlbumUrl);
                        break;
                    case 5:
                        patternMatcher = patternScript[5];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            miniVideoUrl = message.substring(matcher.end()).trim();
                        } else {
                            miniVideoUrl = "Empty";
                        }
                        // An address payload opens the video dialog straight away; the payload is
                        // also kept in videoDialogUrl.
                        if (!miniVideoUrl.equals("")) {
                            if (miniVideoUrl.contains("http")) {
                                videoDialogUrl = miniVideoUrl;
                                showMediaDialog("VideoDialog", "null", videoDialogUrl);
                            }
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FacebookMiniVideo - " + miniVideoUrl);
                        break;
                    case 6:
                        patternMatcher = patternScript[6];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            storyUrl = message.substring(matcher.end()).trim();
                        } else {
                            storyUrl = "Empty";
                        }
                        if (!storyUrl.equals("")) {
                            if (storyUrl.contains("http")) {
                                storyDialogUrl = storyUrl;
                                showMediaDialog("PhotoDialog", "null", storyDialogUrl);
                            }
                        }
                        new AppLogger("MessageActivityLog", "onJsAlert() - FacebookStorySrc - " + storyUrl);
                        break;
                    case 7:
                        patternMatcher = patternScript[7];
                        pattern = Pattern.compile(patternMatcher);
                        matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            kitKatUploadType = message.substring(matcher.end()).trim();
                        } else {
                            kitKatUploadType = "Empty";
                        }
                        // The swipe-to-reload hint is shown for the first upload alert only;
                        // onResume re-arms it on that platform level.
                        if (firstKitKatUpload) {
                            firstKitKatUpload = false;
                            new MessageDialog(MessageActivity.this)
                                    .show("KitKatMode", getString(R.string.swipe_reload), true, false);
                        }
                        new AppLogger("KitKatLog", "KitKatUpload - " + kitKatUploadType);
                        break;
                }
                // Confirming the alert and returning true handles it fully here, so the WebView
                // shows no alert box and the page script continues at once.
                result.confirm();
                return true;
            }

            // Sends page console output to the app log and returns true, which tells the WebView
            // the message has been handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                new AppLogger("MessageActivityLog", "- onConsoleMessage -  : Error is: " + consoleMessage.message());
                new AppLogger("MessageActivityLog", "- onConsoleMessage -  at line: " + consoleMessage.lineNumber());
                new AppLogger("MessageActivityLog", "- onConsoleMessage -  with sourceID: " + consoleMessage.sourceId());
                return true;
            }

            // Refuses location to any origin other than https on the touch or m host; for an
            // accepted origin it either opens the permission screen or turns location on, and then
            // grants the origin for this request without remembering it.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (!isFacebookOrigin(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // Ask for the location permission if it isn't granted yet
                if (ContextCompat.checkSelfPermission(MessageActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Marks the page for a reload in onResume, so it can ask for location again
                    // once the user returns from the permission screen.
                    needsReload = true;
                    navigator.openActivity(PermissionController.class,
                            PermissionController.isOpen,
                            "ACCESS_FINE_LOCATION",
                            "ACCESS_FINE_LOCATION",
                            R.anim.slide_in, R.anim.slide_in_one);
                } else {
                    appSettings.enableLocation();
                }
                callback.invoke(origin, true, false);
            }

            // Not an override; these signatures match the hidden chooser hooks that older WebView
            // versions call through reflection, hence the unused warnings.
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openChooser(uploadMsg, "");
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                openChooser(uploadFile, acceptType);
            }

            // Routes both legacy single-file hooks to the helper, with an empty accept type when
            // the page gave none.
            public void openChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                fileChooser.openFileChooser(uploadMsg, acceptType, false);
            }

            // Picks a filter from the first accept type, asks for camera and then storage
            // permission if either is missing, and only with both granted hands the callback to
            // the helper and returns true.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                String filterType = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && fileChooserParams != null
                        && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0) {
                    filterType = !TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0]) ? fileChooserParams.getAcceptTypes()[0] : "*/*";
                }

                // Only one permission is requested per attempt; the user must tap the upload
                // control again after granting camera to be asked for storage.
                if (ContextCompat.checkSelfPermission(MessageActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    navigator.openActivity(PermissionController.class,
                            PermissionController.isOpen,
                            "CAMERA",
                            "CAMERA",
                            R.anim.slide_in, R.anim.slide_in_one);
                } else if (ContextCompat.checkSelfPermission(MessageActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    navigator.openActivity(PermissionController.class,
                            PermissionController.isOpen,
                            "READ_EXTERNAL_STORAGE",
                            "READ_EXTERNAL_STORAGE",
                            R.anim.slide_in, R.anim.slide_in_one);
                } else {
                    fileChooser.openFileChooser(filterType, filePathCallback, false);
                    return true;
                }
                // Returning false tells the WebView this client will not invoke filePathCallback
                // for this request.
                return false;
            }
        });
        // Decides what each link does; page changes inside this WebView happen only through the
        // explicit loadUrl calls below.
        webView.setWebViewClient(new WebViewClient() {
            // Every branch ends by returning true, so the WebView never follows a link on its own.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                new AppLogger("MessageActivityLog", "shouldOverrideUrlLoading - " + url);
                // Links on the touch or m host either close this screen or open in a new activity,
                // depending on the address.
                if (url.startsWith("https://touch.facebook.com/") || url.startsWith("https://m.facebook.com/")) {
                    // Addresses holding cancel_ or a discard flag without save? end this screen;
                    // for example one containing "&discard" closes it unless it also contains
                    // "save?".
                    if (url.contains("cancel_") || (url.contains("&discard") && !url.contains("save?"))) {
                        exitWithTransition();
                    } else {
                        new AppLogger("MessageActivityLog", "Open New Activity - " + url);
                        // Conversation addresses go to MessageOneActivity and any other page on
                        // these hosts to a fresh instance of this class, both carried by the
                        // MessageActivity extra that initVariables reads.
                        if (url.contains("/messages/read/") || url.contains("click_type=buddylist")) {
                            navigator.openActivity(MessageOneActivity.class,
                                    MessageOneActivity.isInForeground,
                                    "MessageActivity",
                                    url, R.anim.slide_in, R.anim.slide_in_one);
                        } else {
                            navigator.openActivity(MessageActivity.class,
                                    MessageOneActivity.isInForeground,
                                    "MessageActivity",
                                    url, R.anim.slide_in, R.anim.slide_in_one);
                        }
                        // After a send-success redirect this page steps back 300 ms later and
                        // reloads 100 ms after that, so the list shown behind the newly opened
                        // activity is current.
                        if (url.contains("send_success&_rdr")) {
                            webView.postDelayed(() -> {
                                webView.goBack();
                                webView.postDelayed(() -> webView.reload(), 100);
                            }, 300);
                        }
                    }
                } else if (url.startsWith("https://www.facebook.com/")) {     // open desktop facebook links in the touch site
                    view.loadUrl(url.replaceAll("https://www.facebook.com/", "https://touch.facebook.com/"));
                } else if (url.contains("fbcdn.net")) {    // facebook CDN images open in the photo dialog
                    // Images from the CDN host open in the photo dialog instead of being loaded as
                    // a page.
                    mediaDialog = new MediaDialog(
                            MessageActivity.this,
                            "PhotoDialog",
                            "null",
                            url);
                    mediaDialog.show(-1);
                } else if (url.contains("https://play.google.com")) {
                    // Store web links are handed to whichever app handles the address.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } else if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding the browsable category and clearing the component and
                            // selector means the target is picked only through browsable intent
                            // filters, never by a class named inside the link.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.getContext().startActivity(intent);
                        }
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        appSettings.showToast(getString(R.string.error_send_intent));
                        new AppLogger("WebViewStuff",
                                "FromWhere - shouldOverrideUrlLoading() -  - Can't resolve intent://", e);
                    }
                } else if (Objects.requireNonNull(Uri.parse(url).getScheme()).equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Uri uri = Uri.parse(url);
                        view.loadUrl("http://play.google.com/store/apps/"
                                + uri.getHost() + "?" + uri.getQuery());
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    // Other addresses ending in .gif go to the in-app photo viewer and everything
                    // else is opened in the browser.
                    if (url.endsWith(".gif")) {
                        navigator.openActivity(MiniPhotoViewer.class, MiniPhotoViewer.isOpen, "GifPhoto", url, 0, 0);
                    } else {
                        appSettings.openInBrowser(rootLayout, url);
                    }
                }
                return true;
            }

            // Keeps currentUrl in step with history changes that onPageStarted does not see, then
            // cleans the page and applies the per-page rules in handleUrl.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // On KITKAT and later the address passed in is used; on older versions it is read
                // back from the view when one is present.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    currentUrl = url;
                } else {
                    if (view != null && view.getUrl() != null) {
                        currentUrl = view.getUrl();
                    }
                }

                new AppLogger("MessageActivityLog", "doUpdateVisitedHistory - " + currentUrl);
                cleanWebView();
                handleUrl(currentUrl);
            }

            // Left empty, so nothing happens when a page first becomes visible.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
            }

            // Counts resources during a page load; the first three only bump the counter, and from
            // the fourth on every resource injects the style and helper scripts again and requests
            // the one-shot page finish.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Inject the page scripts once a few resources have loaded
                if (loadResourceCount >= 3) {
                    webView.loadUrl(jsScripts.getPageStyleScript());
                    webView.loadUrl(jsScripts.getPageHelperScript());
                    // KitKat-only upload script
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        webView.loadUrl(jsScripts.getKitKatScript());
                    }
                    // Lets the loading animation end once scripts are in, even if onPageFinished
                    // has not arrived yet; needsPageFinish keeps it from running twice.
                    schedulePageFinish();
                } else {
                    // For example resources one, two and three raise the counter from 0 to 3 and
                    // inject nothing; resource four is the first to inject.
                    loadResourceCount++;
                }
            }

            // Resets the resource counter so the next page waits again for three resources before
            // scripts are injected.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                new AppLogger("MessageActivityLog", "onPageStarted - " + url);
                currentUrl = url;
                loadResourceCount = 0;
                cleanWebView();
            }

            // Puts the page title on the toolbar, fading it in only when it differs from the last
            // title, then marks the page finished and requests the one-shot end of loading.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                new AppLogger("MessageActivityLog", "onPageFinished - " + url);
                // Titles that begin with https are treated as an address rather than a real title
                // and leave the toolbar as it was.
                if (view.getTitle() != null && !view.getTitle().startsWith("https")) {
                    toolbar.setTitle(view.getTitle());
                    if (!lastTitle.equals(view.getTitle())) {
                        animationHelper.playAnimation(
                                appSettings.getToolbarTitleView(toolbar),
                                Techniques.FadeIn,
                                300);
                    }
                    lastTitle = view.getTitle();
                    // Clearing history after each titled page leaves little for onBackPressed to
                    // go back to, so back usually closes the screen.
                    webView.clearHistory();
                }
                // Landing on the home page from here closes this screen.
                if (currentUrl.equals("https://touch.facebook.com/home.php")) {
                    exitWithTransition();
                }
                // Once set, handleUrl is allowed to close the screen when a later address points
                // at the home page.
                pageFinished = true;
                schedulePageFinish();
            }

            // This legacy error callback hides the WebView, fades the title out and stops the
            // refresh spinner; it does not reload by itself.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.setVisibility(View.INVISIBLE);
                animationHelper.playAnimation(
                        appSettings.getToolbarTitleView(toolbar),
                        Techniques.FadeOut,
                        300);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Returns true only for an https origin whose host is touch.facebook.com or m.facebook.com,
     * ignoring case; null gives false.
     */
    private boolean isFacebookOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && ("touch.facebook.com".equalsIgnoreCase(host) || "m.facebook.com".equalsIgnoreCase(host));
    }

    /**
     * Posts rather than calling directly, so a request made from a WebView callback runs after
     * that callback has returned.
     */
    public final void schedulePageFinish() {
        refreshLayout.post(this::finishPageLoad);
    }

    /**
     * Runs its body once per armed needsPageFinish: the flag is cleared first, so later calls from
     * onLoadResource or onPageFinished do nothing until reloadAndReset arms it again.
     */
    private void finishPageLoad() {
        if (needsPageFinish) {
            needsPageFinish = false;
            refreshLayout.setRefreshing(false);
            // Hides the progress bar and reveals the content 300 ms after the spinner stops.
            refreshLayout.postDelayed(this::finishLoadingAnimation, 300);
        }
    }

    /**
     * Skips the reveal if the WebView is already gone by the time this delayed call runs.
     */
    private void finishLoadingAnimation() {
        if (webView != null) {
            progressBar.setVisibility(View.GONE);
            animationHelper.revealView(refreshLayout, refreshLayout, 400, 2.0, 2.0);
        }
    }

    /**
     * Applies per-address rules: closes on the home page once a page has finished, and on a
     * conversation page injects the messages script and turns pull-to-refresh off; any other page
     * turns it back on and hides the button.
     */
    public final void handleUrl(String currentUrl) {
        if (pageFinished) {
            if (currentUrl.contains("https://touch.facebook.com/home.php")) {
                exitWithTransition();
            }
        }
        // These two markers identify a single conversation page here, in onJsAlert and in
        // shouldOverrideUrlLoading.
        if (currentUrl.contains("/messages/read/") || currentUrl.contains("click_type=buddylist")) {
            webView.loadUrl(jsScripts.getMessagesScript());
            webView.setSwipeRefreshEnableOrDisable(false);
        } else {
            webView.setSwipeRefreshEnableOrDisable(true);
            switchFabMode("HideButton");
        }
    }

    /**
     * Sets the button icon and click action for a mode, then shows the button unless the mode is
     * the hide mode; modes without a case change nothing but fabAction.
     */
    public void switchFabMode(String action) {
        // Uses contains, so a request is skipped when its name is part of the current mode; for
        // example asking for HideButton twice in a row does nothing the second time.
        if (!fabAction.contains(action)) {
            fabAction = action;
            switch (action) {
                case "ScrollToBottom":
                    // This flag is cleared again a few lines below, since ScrollToBottom is not
                    // the hide mode, so only HideButton leaves the scroll callback disabled.
                    fabHidden = true;
                    setFabIcon(fab, R.drawable.ic_scroll_down);
                    fab.setOnClickListener(this::scrollToBottom);
                    break;
                case "FanPageAndProfile":
                    setFabIcon(fab, R.drawable.ic_facebook_fab_page);
                    fab.setOnClickListener(this::openFanPageAndProfile);
                    break;
                case "FacebookAlbumPhoto":
                    setFabIcon(fab, R.drawable.ic_photo_album);
                    fab.setOnClickListener(this::openAlbumPhoto);
                    break;
                case "FacebookSinglePhoto":
                    setFabIcon(fab, R.drawable.ic_photo_frame);
                    fab.setOnClickListener(this::openSinglePhoto);
                    break;
                case "StoryButton":
                    setFabIcon(fab, R.drawable.ic_photo_frame);
                    fab.setOnClickListener(this::openStoryPhoto);
                    break;
                case "HideButton":
                    fabHidden = true;
                    fab.hide();
                    break;
            }

            // Every mode other than hide shows the button and makes it visible, covering both the
            // hidden state set by hide and the INVISIBLE state set during theming.
            if (!fabAction.contains("HideButton")) {
                fabHidden = false;
                if (fab.isOrWillBeHidden()) {
                    fab.show();
                }
                if (fab.getVisibility() == View.INVISIBLE) {
                    fab.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs the single-photo script, then opens the dialog 300 ms later with whatever address
     * singlePhotoDialogUrl holds by then.
     */
    private void openSinglePhoto(View view) {
        webView.loadUrl(jsScripts.getSinglePhotoScript());
        webView.postDelayed(this::showSinglePhotoDialogAction, 300);
    }

    private void showSinglePhotoDialogAction() {
        showMediaDialog("PhotoDialog", "null", singlePhotoDialogUrl);
    }

    /**
     * The scroll itself is done by the injected script, not by scrolling the WebView from Java.
     */
    private void scrollToBottom(View view) {
        webView.loadUrl(jsScripts.getScrollToBottomScript());
    }

    /**
     * Only runs the story script; the story alert it may raise is what opens the dialog.
     */
    private void openStoryPhoto(View view) {
        webView.loadUrl(jsScripts.getStoryScript());
    }

    /**
     * Runs the album script, and 300 ms later shows a snackbar asking the user to tap a photo,
     * which the album alert then opens.
     */
    private void openAlbumPhoto(View view) {
        webView.loadUrl(jsScripts.getAlbumPhotoScript());
        webView.postDelayed(this::showTouchPhotoHintAction, 300);
    }

    private void showTouchPhotoHintAction() {
        appSettings.showSnackbar(rootLayout, "Touch the Photo");
    }

    /**
     * Waits 300 ms and opens the photo dialog with the address stored by the last page-and-profile
     * alert.
     */
    private void openFanPageAndProfile(View view) {
        webView.postDelayed(this::showFanPagePhotoAction, 300);
    }

    private void showFanPagePhotoAction() {
        showMediaDialog("PhotoDialog", "null", fanPageDialogUrl);
    }

    /**
     * Inner, non-static receiver so it can reach the WebView and counter of its activity;
     * registered in initVariables and unregistered in onDestroy.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Below KITKAT the broadcast is ignored and no reload happens.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }
            if ("RefreshViewFromOutSide".equals(action)) {
                if (webView != null) {
                    loadResourceCount = 0;
                    webView.reload();
                }
            }
        }
    }

    /**
     * Inflates the folder menu; returning true makes it show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home closes the screen; each folder item opens that folder in a new instance of this class
     * and returns true, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitWithTransition();
                break;
            case R.id.menu_message_first:
                // These calls pass false as the second argument, where link handling passes a
                // foreground flag.
                navigator.openActivity(MessageActivity.class,
                        false,
                        "MessageActivity",
                        "https://m.facebook.com/messages/?folder=unread",
                        R.anim.slide_in, R.anim.slide_in_one);
                break;
            case R.id.menu_message_second:
                navigator.openActivity(MessageActivity.class,
                        false,
                        "MessageActivity",
                        "https://m.facebook.com/messages/?folder=other",
                        R.anim.slide_in, R.anim.slide_in_one);
                break;
            case R.id.menu_message_third:
                navigator.openActivity(MessageActivity.class,
                        false,
                        "MessageActivity",
                        "https://m.facebook.com/messages/?folder=pending",
                        R.anim.slide_in, R.anim.slide_in_one);
                break;
            case R.id.menu_message_fourth:
                navigator.openActivity(MessageActivity.class,
                        false,
                        "MessageActivity",
                        "https://m.facebook.com/messages/?folder=spam",
                        R.anim.slide_in, R.anim.slide_in_one);
                break;
            case R.id.menu_message_fifth:
                navigator.openActivity(MessageActivity.class,
                        false,
                        "MessageActivity",
                        "https://m.facebook.com/messages/?folder=action%3Aarchived",
                        R.anim.slide_in, R.anim.slide_in_one);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Only an open media dialog needs to redo its layout after a configuration change.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mediaDialog != null) {
            mediaDialog.refreshLayout();
        }
    }


    /**
     * Forwards results to the file chooser helper so the page's file callback receives the picked
     * files; nothing happens if the helper was never created.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fileChooser != null) fileChooser.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Goes back in the WebView when it can, except on the more-messages page and either home page,
     * where it closes the screen.
     */
    @Override
    public void onBackPressed() {
        // Setting this first lets handleUrl close the screen if going back lands on the home page.
        pageFinished = true;
        // currentUrl is compared exactly, so the same page with extra query text still allows
        // going back.
        if (webView.canGoBack() &&
                !currentUrl.equals("https://touch.facebook.com/messages/?more") &&
                !currentUrl.equals("https://touch.facebook.com/home.php") &&
                !currentUrl.equals("https://m.facebook.com/home.php")) {
            webView.goBack();
        } else {
            exitWithTransition();
        }
    }

    /**
     * Creates a new dialog for each call and keeps it in mediaDialog so configuration changes and
     * onDestroy can reach the latest one.
     */
    public void showMediaDialog(String dialogStyle,
                                String fileName,
                                String fileDownloadUrl) {
        mediaDialog = new MediaDialog(
                MessageActivity.this,
                dialogStyle,
                fileName,
                fileDownloadUrl);
        mediaDialog.show(-1);

    }

    /**
     * Fades the WebView out over 150 ms and opens the no-connection screen when the fade ends;
     * with shouldDelay the spinner is stopped first and the fade starts after 300 ms.
     */
    public void fadeOutWebView(boolean shouldDelay) {
        if (shouldDelay) {
            refreshLayout.setRefreshing(false);

            // The screen opens from onAnimationEnd, so it appears only after the fade has fully
            // played.
            YoYo.with(Techniques.FadeOut)
                    .delay(300)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            openNoInternet();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .duration(150)
                    .playOn(webView);
        } else {
            // Same fade without the delay and without touching the spinner.
            YoYo.with(Techniques.FadeOut)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            openNoInternet();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .duration(150)
                    .playOn(webView);
        }


    }

    /**
     * Subscribes to the app's connection check and acts on each result: connected hides the
     * content and reloads in steps, disconnected fades out and shows the no-connection screen;
     * errors are only logged.
     */
    private void checkConnection() {
        appSettings.checkConnection()
                .subscribe(new ResultObserver<Boolean>() {

                    // Hides the content over 300 ms and, 150 ms later, starts the loading state;
                    // the null check skips both if the WebView is gone.
                    private void onConnected() {
                        uiHelper.updateVisibility(View.VISIBLE);
                        if (webView != null) {
                            animationHelper.hideView(
                                    refreshLayout,
                                    refreshLayout,
                                    300, 2, 2);
                            // Example timeline for a connected result: the hide starts at 0 ms,
                            // the spinner and progress bar appear at 150 ms, and the reload runs
                            // at about 300 ms.
                            progressBar.postDelayed(
                                    this::showLoadingThenReload,
                                    150);
                        }
                    }


                    private void onDisconnected() {
                        fadeOutWebView(true);
                    }

                    // Shows the spinner and progress bar before the reload so the reveal in
                    // finishLoadingAnimation has something to replace.
                    private void showLoadingThenReload() {
                        refreshLayout.setRefreshing(true);
                        progressBar.setVisibility(View.VISIBLE);
                        webView.postDelayed(this::reloadAndReset, 150);
                    }

                    // Re-arms the one-shot page finish and resets the resource counter together
                    // with the reload, so the next load can inject scripts and end the animation
                    // again.
                    private void reloadAndReset() {
                        if (webView != null) {
                            webView.reload();
                            needsPageFinish = true;
                            loadResourceCount = 0;
                        }
                    }

                    // Each emitted result is handled separately, so a source that emits more than
                    // once triggers a reload or fade each time.
                    @Override
                    public void onNext(Boolean hasConnection) {
                        new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onNext - " + hasConnection);
                        // Switch to the UI thread before touching the views
                        if (hasConnection) {
                            handler.post(this::onConnected);
                        } else {
                            handler.post(this::onDisconnected);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onError - ", e);
                    }

                    @Override
                    public void onComplete() {
                        new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onComplete");
                    }
                });
    }

    /**
     * Pull-to-refresh and onResume both come through here; posting lets the current callback
     * return before the check starts.
     */
    public void checkConnectionLater() {
        handler.post(this::checkConnection);
    }

    /**
     * Called at each page start and history update; the false argument is passed on unchanged to
     * the cleaner.
     */
    public final void cleanWebView() {
        webViewCleaner.clean(webView, false);
    }

    /**
     * Runs the deferred work in order: a requested connection check, a reload after returning from
     * the location permission screen, and re-arming the upload hint on KITKAT.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before the check, so it is acted on once even if several
        // resumes follow.
        if (pendingRefresh) {
            pendingRefresh = false;
            checkConnectionLater();
        }
        // needsReload is set only by the location prompt, so the page asks for location again
        // after the user returns.
        if (needsReload) {
            needsReload = false;
            webView.reload();
        }
        // Resetting here means the upload hint dialog can show again for the next upload after the
        // activity comes back.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !firstKitKatUpload) {
            firstKitKatUpload = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Records in a static flag that an instance of this class is between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        isActivityStarted = true;
    }

    /**
     * Clears the static flag; with several instances stacked, the one stopping last decides its
     * value.
     */
    @Override
    public void onStop() {
        super.onStop();
        isActivityStarted = false;
    }

    /**
     * Unregisters the receiver registered in initVariables and releases the video player of the
     * last media dialog, if it has one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registration in initVariables; each instance registers and unregisters
        // its own receiver.
        unregisterReceiver(refreshReceiver);
        if (mediaDialog != null && mediaDialog.getVideoPlayer() != null) {
            mediaDialog.getVideoPlayer().release();
        }
    }

    /**
     * Opens the no-connection screen with a slide-up animation, passing empty key and value
     * strings.
     */
    public final void openNoInternet() {
        navigator.openActivity(NoInternetConnectionActivity.class,
                NoInternetConnectionActivity.isOpen, "", "",
                R.anim.slide_up, R.anim.no_animation);
    }

    /**
     * Closes the screen with a slide-down exit; the transition is set after finish so it applies
     * to this closing.
     */
    public final void exitWithTransition() {
        finish();
        // No enter animation is used for the screen underneath, only the slide-out of this one.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

}

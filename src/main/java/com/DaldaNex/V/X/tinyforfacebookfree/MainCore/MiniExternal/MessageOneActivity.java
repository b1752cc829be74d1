/*
 * Shows one message conversation in a WebView, starting from the URL passed under the intent extra
 * "MessageActivity". Scripts injected from JsScripts report back through tagged alert() messages,
 * which set the floating button or open media dialogs. The start sequence is onCreate, then
 * initVariables, bindViews and applyTheme, then a delayed setupWebSession that loads startUrl and
 * installs the WebView clients. Each visited-history update runs handleUrl, which toggles the
 * menu, closes the screen or hands the URL to another activity, and picks the button state.
 * Pull-to-refresh checks the connection, then either reloads or fades out to the no-internet
 * screen. Flags shared across callbacks (needsPageFinish, loadResourceCount, pendingStoryResume,
 * needsWebReload, reloadPending) make each step run once per cycle.
 */
package com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal;

import webscripts.JsScripts;
import webscripts.WebViewCleaner;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import com.DaldaNex.V.X.tinyforfacebookfree.Extras.MiniChatHead.ChatHeadService;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MiniLive.VideoCallActivity;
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

import download.DownloadDialog;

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
 * Implements the dismiss callbacks of MediaDialog and DownloadDialog, which decide whether a
 * paused story page gets its resume script now or on the next onResume.
 */
public class MessageOneActivity extends BaseActivityLanguage implements MediaDialog.Listener, DownloadDialog.Listener {

    /**
     * View references are null until bindViews runs in onCreate. applyTheme and every WebView
     * callback rely on them being set.
     */
    public Toolbar toolbar;
    public CoordinatorLayout coordinatorLayout;
    public WebViewCore webView;
    public SwipeRefreshLayout swipeRefresh;
    public ContentLoadingProgressBar progressBar;
    public FloatingActionButton fab;

    /**
     * Helpers are created in initVariables. That runs before bindViews, and parseUserId already
     * needs settingsHelper.
     */
    public AppSettings settingsHelper;
    public AnimationHelper animationHelper;
    public WebViewCleaner webViewHelper;
    public JsScripts urlProvider;
    public ActivityNavigator navigationHelper;
    public UiHelper uiHelper;
    public MediaDialog mediaDialog;

    /**
     * Created in setupWebViewClients. onActivityResult checks it for null, because a result can
     * arrive before the WebView setup has run.
     */
    public FileChooserHelper resultHandler;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so every runnable posted here runs on the UI thread.
     */
    public final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance of this screen. onResume clears it and starts a
     * connection check and reload when it is true.
     */
    public static boolean reloadPending;
    /**
     * Gates onRefreshRequested. It starts true, is cleared by the first refresh request and is set
     * again only by reloadWebView.
     */
    public boolean needsPageFinish = true;

    /**
     * Assigned in onPrepareOptionsMenu. handleUrl calls setEnabled and setVisible on them, so the
     * menu must be prepared before the first history update arrives.
     */
    public MenuItem chatHeadItem, phoneCallItem, videoCallItem, profileItem;

    /**
     * Filled from the text that follows each tag in onJsAlert messages. An empty string means no
     * value has been reported yet.
     */
    public String profileUrl = "", singlePhotoPageUrl = "",
            albumPhotoUrl = "", singleAndAlbumUrl = "",
            videoPageUrl = "", storyPageUrl = "",
            profilePhotoUrl = "", singlePhotoUrl = "";

    /**
     * The last video and story image URLs that were handed to a media dialog.
     */
    public String videoUrl = "", storyPhotoUrl = "";
    /**
     * Lets the KitKat-mode dialog appear once. onJsAlert clears it on the first KitKatUpload
     * alert, and onResume re-arms it on API 19.
     */
    public boolean showKitKatDialog = true;

    /**
     * Parsed from startUrl by parseUserId. The profile, video call and phone call menu actions
     * build their URLs from it.
     */
    public String userId = "";
    public String startUrl = "";

    /**
     * Static, set in onStart and cleared in onStop. onReloadFinished sends its refresh broadcast
     * only while this is true.
     */
    public static boolean isInForeground;
    /**
     * chatSource is the label sent to the chat head service. currentUrl is updated by
     * onPageStarted and by doUpdateVisitedHistory, and kitKatUrl holds the text of the last
     * KitKatUpload alert.
     */
    public String chatSource = "", currentUrl = "", kitKatUrl = "";
    /**
     * Counts loaded resources per page. It is reset to 0 by onPageStarted and reloadWebView, and
     * scripts are injected only once it reaches 3.
     */
    public int loadResourceCount = 0;
    /**
     * Text of the last FacebookSwipeScript alert, or "Empty".
     */
    public String scrollState = "";
    /**
     * Set when the location permission screen is opened for a geolocation prompt. onResume clears
     * it and reloads the page once.
     */
    public boolean needsWebReload = false;
    /**
     * Name of the last state applied by setButtonState. A repeated request for the same state is
     * skipped.
     */
    public String buttonState = "";
    /**
     * True while the button is deliberately hidden, which stops onWebScrollChanged from showing it
     * again.
     */
    public boolean buttonHidden = false;

    /**
     * Set when a media dialog closes without resuming. onResume then injects the story resume
     * script, and a download dialog dismissal clears it.
     */
    public boolean pendingStoryResume = false;
    /**
     * Set by onBackPressed and by every onPageFinished, so it is true after the first page
     * finishes. From then on, reaching home.php in handleUrl closes the screen.
     */
    public boolean isBackNavigation = false;

    /**
     * Injects the album script, then shows a "Touch the Photo" snackbar 300 ms later.
     */
    private void onAlbumPhotoClick(View view) {
        webView.loadUrl(urlProvider.getAlbumPhotoScript());
        webView.postDelayed(this::showTouchHint, 300L);
    }

    private void onStoryClick(View view) {
        webView.loadUrl(urlProvider.getStoryScript());
    }

    /**
     * Injected as a javascript: URL via loadUrl, like the other script helpers here.
     */
    private void onScrollToBottomClick(View view) {
        webView.loadUrl(urlProvider.getScrollToBottomScript());
    }

    /**
     * Hides the button when the page scrolls down from near the top, and shows it again otherwise,
     * unless buttonHidden holds it down. Example: old 5, new 8 hides it; old 5, new 5 does
     * nothing; old 200, new 220 falls to the else branch and shows a hidden button.
     */
    private void onWebScrollChanged(WebView webViewInstance, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY >= oldScrollY && oldScrollY <= 10) {
            if (scrollY > oldScrollY && fab != null && !fab.isOrWillBeHidden() && !buttonHidden) {
                fab.hide();
            }
        } else if (fab != null && fab.isOrWillBeHidden() && !buttonHidden) {
            fab.show();
        }
    }

    /**
     * Final step of a reload. It hides the progress bar, reveals swipeRefresh again and injects
     * the reload script. On conversation URLs it also sends the "RefreshViewFromOutSide" broadcast
     * while this screen is in the foreground.
     */
    private void onReloadFinished() {
        if (webView != null) {
            progressBar.setVisibility(View.GONE);
            animationHelper.revealView(swipeRefresh, swipeRefresh, 400, 2.0, 2.0);
            webView.loadUrl(urlProvider.getReloadScript());
            if (startUrl.contains("/messages/read/") && isInForeground) {
                sendBroadcast(new Intent("RefreshViewFromOutSide"));
            }
        }
    }

    private void onRefreshRequested() {
        // Runs once per reload cycle. needsPageFinish starts true so the first finished page
        // injects the reload script. After that only reloadWebView sets it back, so repeated
        // requestRefresh calls from onLoadResource and onPageFinished do nothing in between.
        if (needsPageFinish) {
            needsPageFinish = false;
            // Stops the spinner at once. The reveal and script injection follow 300 ms later.
            swipeRefresh.setRefreshing(false);
            swipeRefresh.postDelayed(this::onReloadFinished, 300L);
        }
    }

    /**
     * Runs 500 ms after applyTheme, once the WebView and the button are laid out.
     */
    private void setupScrollFab() {
        new ScrollFabHelper(this, webView, null, fab).attach(webView);
    }

    /**
     * Subscribes to AppSettings.checkConnection. Each onNext value is posted through the activity
     * handler, so the view work runs on the UI thread. A true value hides swipeRefresh, shows the
     * spinner 150 ms later and reloads 150 ms after that. A false value fades the WebView out and
     * opens the no-internet screen.
     */
    private void setupReloadCheck() {
        settingsHelper.checkConnection().subscribe(new ResultObserver<Boolean>() {

            @Override
            public void onComplete() {
                new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onComplete");
            }

            @Override
            public void onError(Throwable e) {
                new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onError - ", e);
            }

            @Override
            public void onNext(Boolean value) {
                new AppLogger("ReloadFuncWebVIewLog", "CheckConnection() : onNext - " + value);
                if (value) {
                    handler.post(this::onConnected);
                } else {
                    handler.post(this::onDisconnected);
                }
            }

            // Resets the per-load gates after calling reload. needsPageFinish lets the next
            // refresh request run again, and loadResourceCount restarts the three-resource wait
            // before scripts are injected.
            private void reloadWebView() {
                if (webView != null) {
                    webView.reload();
                    needsPageFinish = true;
                    loadResourceCount = 0;
                }
            }

            // Both the spinner and the progress bar stay visible until onRefreshRequested and
            // onReloadFinished take them down.
            private void showLoading() {
                swipeRefresh.setRefreshing(true);
                progressBar.setVisibility(View.VISIBLE);
                webView.postDelayed(this::reloadWebView, 150L);
            }

            // Shows the UI again through uiHelper before reloading, in case a disconnected state
            // hid it.
            private void onConnected() {
                uiHelper.updateVisibility(View.VISIBLE);
                if (webView != null) {
                    animationHelper.hideView(swipeRefresh, swipeRefresh, 300, 2.0, 2.0);
                    progressBar.postDelayed(this::showLoading, 150L);
                }
            }

            // Passes true, so the spinner stops and the fade waits 300 ms before the no-internet
            // screen opens.
            private void onDisconnected() {
                fadeOutWebView(true);
            }
        });
    }

    /**
     * PageLoader starts loading startUrl with swipeRefresh attached. setupWebViewClients then
     * installs the chrome client, the view client and the refresh and scroll listeners.
     */
    private void setupWebSession() {
        new PageLoader(this, webView, swipeRefresh, true).loadUrl(startUrl);
        setupWebViewClients();
    }

    /**
     * Posts to the WebView queue. Together with the 100 ms delay in initWebViewDelayed, the setup
     * runs only after onCreate has returned.
     */
    private void postWebSetup() {
        webView.post(this::setupWebSession);
    }

    private void sendBubbleBroadcastDelayed() {
        sendBubbleBroadcast(chatSource, currentUrl);
    }

    /**
     * If the chat head service is not running, it is started and the broadcast is sent 500 ms
     * later. If it is already running, the broadcast goes out at once with the current chatSource
     * and currentUrl.
     */
    private void startChatHeadsIfNeeded() {
        if (!settingsHelper.isServiceRunning(ChatHeadService.class)) {
            startService(new Intent(this, ChatHeadService.class));
            handler.postDelayed(this::sendBubbleBroadcastDelayed, 500L);
        } else {
            sendBubbleBroadcast(chatSource, currentUrl);
        }
    }

    /**
     * Posted 200 ms after handleUrl sees a photo URL. The script's FacebookSinglePhoto alert can
     * later switch the button to the photo state.
     */
    private void loadPhotoPage() {
        webView.loadUrl(urlProvider.getSinglePhotoScript());
    }

    /**
     * The string "null" is passed literally as the extra argument.
     */
    private void showSinglePhotoDialog() {
        showMediaDialog("PhotoDialog", "null", singlePhotoUrl);
    }

    /**
     * Injects the single-photo script, then opens the dialog 300 ms later with whatever
     * singlePhotoUrl the last FacebookSinglePhoto alert stored.
     */
    private void onSinglePhotoClick(View view) {
        webView.loadUrl(urlProvider.getSinglePhotoScript());
        webView.postDelayed(this::showSinglePhotoDialog, 300L);
    }

    private void showProfilePhotoDialog() {
        showMediaDialog("PhotoDialog", "null", profilePhotoUrl);
    }

    /**
     * No script is injected. It shows profilePhotoUrl as the last FanPageAndProfile alert left it.
     */
    private void onFanPageClick(View view) {
        webView.postDelayed(this::showProfilePhotoDialog, 300L);
    }

    private void showTouchHint() {
        settingsHelper.showSnackbar(coordinatorLayout, "Touch the Photo");
    }

    /**
     * Runs at every page start and every history update, with false as the second argument.
     */
    public final void cleanWebView() {
        webViewHelper.clean(webView, false);
    }

    /**
     * Sets an empty title and turns on the up arrow. This must run before applyTheme, which styles
     * toolbar, fab and progressBar.
     */
    public final void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        coordinatorLayout = findViewById(R.id.coordinate_layout);
        webView = findViewById(R.id.web_view);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.loading_bar);
        fab = findViewById(R.id.fab);
    }

    /**
     * Uses the buddy-list parser when startUrl contains "click_type=buddylist" and the message
     * parser otherwise. Both the input and the result are logged.
     */
    public final void parseUserId() {
        new AppLogger("MessageOneActivityLog", "ParseUserIDMessages - " + startUrl);
        if (startUrl.contains("click_type=buddylist")) {
            userId = settingsHelper.parseBuddyListUserId(startUrl);
        } else {
            userId = settingsHelper.parseMessageUserId(startUrl);
        }
        new AppLogger("MessageOneActivityLog", "ParseUserIDMessages - " + userId);
    }

    /**
     * Used by the pull-to-refresh listener and by onResume when reloadPending is set.
     */
    public void checkConnectionAndReload() {
        handler.post(this::setupReloadCheck);
    }

    /**
     * Replaces the mediaDialog field every time, so onDestroy and onConfigurationChanged reach
     * only the most recent dialog.
     */
    public void showMediaDialog(String source, String extra, String url) {
        mediaDialog = new MediaDialog(this, source, extra, url);
        mediaDialog.show(-1);
    }

    public final void initWebViewDelayed() {
        webView.postDelayed(this::postWebSetup, 100L);
    }

    /**
     * Finishes this screen first. The service start is still posted to the main thread queue and
     * runs 500 ms later.
     */
    public final void showChatHeads() {
        closeActivity();
        handler.postDelayed(this::startChatHeadsIfNeeded, 500L);
    }

    /**
     * Works in two phases for each URL. The first phase handles conversation URLs by injecting the
     * messages script, turning off swipe refresh and showing the menu items, with the call items
     * only on API 24 and up. Any other URL hides the menu and the button, then closes the screen,
     * stays, or hands the URL to FacebookUrlHandler. The second phase sets the button from the
     * page content. Example: a "/messages/read/" URL sets chatSource to "MessageChatList", and the
     * second phase ends in HideButton without the profile script, because the URL contains
     * "/messages/".
     */
    public final void handleUrl(String url) {
        // Back navigation that reaches the home page closes the screen, and nothing else runs for
        // that URL.
        if (isBackNavigation && url.contains("https://touch.facebook.com/home.php")) {
            closeActivity();
            return;
        }
        if (url.contains("/messages/read/") || url.contains("click_type=buddylist")) {
            if (url.contains("/messages/read/")) {
                chatSource = "MessageChatList";
            } else if (url.contains("click_type=buddylist")) {
                chatSource = "ChatBuddyList";
            }
            webView.loadUrl(urlProvider.getMessagesScript());
            webView.setSwipeRefreshEnableOrDisable(false);
            chatHeadItem.setEnabled(true).setVisible(true);
            profileItem.setEnabled(true).setVisible(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                phoneCallItem.setEnabled(true).setVisible(true);
                videoCallItem.setEnabled(true).setVisible(true);
            }
        } else {
            chatHeadItem.setEnabled(false).setVisible(false);
            profileItem.setEnabled(false).setVisible(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                phoneCallItem.setEnabled(false).setVisible(false);
                videoCallItem.setEnabled(false).setVisible(false);
            }
            setButtonState("HideButton");
            if (url.contains("action=unread")
                    || url.contains("action=archive")
                    || url.startsWith("https://touch.facebook.com/messages/?_rdr")) {
                // Sets the static MessageActivity.pendingRefresh after finishing.
                closeActivity();
                MessageActivity.pendingRefresh = true;
            } else if (url.contains("/messages/action_redirect")
                    || url.equals("https://touch.facebook.com/messages/")
                    || url.contains("action=ignore_messages")
                    || url.contains("ignore_messages")
                    || url.contains("action=block_messages")
                    || url.contains("block_messages")) {
                // These message actions stay in this screen.
            } else {
                // Opens the URL in FacebookUrlHandler, then goes back so this WebView returns to
                // the previous page.
                navigationHelper.openActivity(FacebookUrlHandler.class, FacebookUrlHandler.isOpen,
                        "FacebookUrlHandler_URL", url, R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                webView.goBack();
            }
        }
        // Composer pages skip the button logic entirely.
        if (!url.startsWith("https://touch.facebook.com/composer/mbasic")) {
            // Story pages, except the settings and preview paths, get the story button. The same
            // test is repeated in both dialog dismiss callbacks.
            if ((url.contains("https://touch.facebook.com/stories/")
                    || url.contains("https://touch.facebook.com/story/view/"))
                    && !url.contains("https://touch.facebook.com/stories/settings/")
                    && !url.contains("https://touch.facebook.com/stories/preview/")) {
                setButtonState("StoryButton");
            } else if (url.contains("photo") && !url.contains("posts")) {
                setButtonState("HideButton");
                webView.postDelayed(this::loadPhotoPage, 200L);
            } else if (url.contains("photo_id") && url.contains("posts")) {
                webView.loadUrl(urlProvider.getAlbumPhotoScript());
            } else {
                setButtonState("HideButton");
                // The profile script runs on every page except the listed top-level pages and
                // messages pages. Its FanPageAndProfile alert may then switch the button on.
                if (!url.equals("https://touch.facebook.com/")
                        && !url.equals("https://touch.facebook.com/home.php")
                        && !url.equals("https://touch.facebook.com/friends/center/friends/")
                        && !url.equals("https://touch.facebook.com/watch/")
                        && !url.equals("https://touch.facebook.com/notifications.php")
                        && !url.equals("https://touch.facebook.com/home.php?soft=bookmarks")
                        && !url.contains("https://touch.facebook.com/messages/")) {
                    webView.loadUrl(urlProvider.getProfileScript());
                }
            }
        }
    }

    /**
     * A request is ignored when the current buttonState already contains the new name. None of the
     * six state names contains another, and the initial "" contains none of them, so in practice
     * only a repeat of the same state is skipped. Every state except HideButton then clears
     * buttonHidden and makes the button visible. This includes ScrollToBottom, whose true value is
     * overwritten by that block, and any unknown name, which only gets recorded.
     */
    public void setButtonState(String state) {
        if (!buttonState.contains(state)) {
            buttonState = state;
            switch (state) {
                case "FacebookSinglePhoto":
                    setButtonIcon(fab, R.drawable.ic_fab_to_send_photo_white_24dp);
                    fab.setOnClickListener(this::onSinglePhotoClick);
                    break;
                case "FacebookAlbumPhoto":
                    setButtonIcon(fab, R.drawable.ic_photo_album_white_24dp);
                    fab.setOnClickListener(this::onAlbumPhotoClick);
                    break;
                case "FanPageAndProfile":
                    setButtonIcon(fab, R.drawable.ic_account_box_white_24dp);
                    fab.setOnClickListener(this::onFanPageClick);
                    break;
                case "HideButton":
                    buttonHidden = true;
                    fab.hide();
                    break;
                case "StoryButton":
                    setButtonIcon(fab, R.drawable.ic_fab_to_send_photo_white_24dp);
                    fab.setOnClickListener(this::onStoryClick);
                    break;
                case "ScrollToBottom":
                    buttonHidden = true;
                    setButtonIcon(fab, R.drawable.ic_keyboard_arrow_down_white_24dp);
                    fab.setOnClickListener(this::onScrollToBottomClick);
                    break;
            }
            // applyTheme leaves the button INVISIBLE, so the visibility is restored here besides
            // calling show.
            if (!buttonState.contains("HideButton")) {
                buttonHidden = false;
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
     * Both branches fade the WebView out over 150 ms and open the no-internet screen when the fade
     * ends. With shouldDelay, the spinner is stopped first and the fade starts after 300 ms.
     */
    public void fadeOutWebView(boolean shouldDelay) {
        if (shouldDelay) {
            swipeRefresh.setRefreshing(false);
            YoYo.with(Techniques.FadeOut).delay(300L).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showNoInternetActivity();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            }).duration(150L).playOn(webView);
        } else {
            YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showNoInternetActivity();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            }).duration(150L).playOn(webView);
        }
    }

    /**
     * Turns the spinner on, and onRefreshRequested turns it off later. A pull gesture starts a
     * connection check instead of a plain reload.
     */
    public final void setupWebViewClients() {
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(this::checkConnectionAndReload);
        webView.setOnScrollChangedCallback(this::onWebScrollChanged);

        resultHandler = new FileChooserHelper(this);

        webView.setWebChromeClient(new WebChromeClient() {
            // Together with the two openFileChooser overloads below, this matches the callback
            // names that WebView used before onShowFileChooser was added in API 21. These methods
            // carry no @Override because they are not part of the public class.
            public void openLegacyFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                resultHandler.openFileChooser(uploadMsg, acceptType, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String mimeType = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                            && fileChooserParams.getAcceptTypes().length > 0) {
                        if (!TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])) {
                            mimeType = fileChooserParams.getAcceptTypes()[0];
                        } else {
                            mimeType = "*/*";
                        }
                    }
                }
                // Camera is checked before storage, so the user may be sent to the permission
                // screen twice. Returning false reports that no chooser was opened, and
                // filePathCallback is not called.
                if (ContextCompat.checkSelfPermission(MessageOneActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    navigationHelper.openActivity(PermissionController.class, PermissionController.isOpen, "CAMERA", "CAMERA", R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                    return false;
                } else if (ContextCompat.checkSelfPermission(MessageOneActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    navigationHelper.openActivity(PermissionController.class, PermissionController.isOpen, "READ_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE", R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                    return false;
                } else {
                    resultHandler.openFileChooser(mimeType, filePathCallback, false);
                    return true;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (!isFacebookOrigin(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                if (ContextCompat.checkSelfPermission(MessageOneActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    needsWebReload = true;
                    navigationHelper.openActivity(PermissionController.class, PermissionController.isOpen, "ACCESS_FINE_LOCATION", "ACCESS_FINE_LOCATION", R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                } else {
                    settingsHelper.enableLocation();
                }
                callback.invoke(origin, true, false);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openLegacyFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openLegacyFileChooser(uploadMsg, acceptType);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                new AppLogger("MessageOneActivityLog",
                        "- onConsoleMessage -  : Error is: " + consoleMessage.message());
                new AppLogger("MessageOneActivityLog",
                        "- onConsoleMessage -  at line: " + consoleMessage.lineNumber());
                new AppLogger("MessageOneActivityLog",
                        "- onConsoleMessage -  with sourceID: " + consoleMessage.sourceId());
                return true;
            }

            // Injected page scripts report back through alert() messages with a tag prefix.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The first tag found in the message, in this order, picks the case. If no tag
                // matches, i ends at 8, no case runs, and the alert is still confirmed. Example:
                // "FanPageAndProfile: url(...)" gives i = 1.
                String[] interfaces = {"FacebookSwipeScript:", "FanPageAndProfile:", "FacebookSinglePhoto:", "FacebookAlbumPhoto:", "FacebookSingleAndAlbum:", "MiniVideo:", "FacebookStorySrc:", "KitKatUpload:"};
                int i = 0;
                while (i < interfaces.length && !message.contains(interfaces[i])) {
                    i++;
                }
                switch (i) {
                    case 0:
                        // Each tag is compiled as a regex, and tags contain only letters and a
                        // colon, so they match literally. The value is the trimmed text after the
                        // first match.
                        Matcher m0 = Pattern.compile(interfaces[0]).matcher(message);
                        if (m0.find()) {
                            scrollState = message.substring(m0.end()).trim();
                        } else {
                            scrollState = "Empty";
                        }
                        // Scroll reports act only on conversation URLs. LoadOldMessages and
                        // ScrollingTop show the scroll-to-bottom button, BottomArrived hides it,
                        // and any other text is only logged.
                        if (currentUrl.contains("/messages/read/") || currentUrl.contains("click_type=buddylist")) {
                            if (scrollState.contains("LoadOldMessages")) {
                                setButtonState("ScrollToBottom");
                            } else if (scrollState.contains("ScrollingTop")) {
                                setButtonState("ScrollToBottom");
                            } else if (scrollState.contains("BottomArrived")) {
                                setButtonState("HideButton");
                            }
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FacebookSwipeScript - " + scrollState);
                        break;
                    case 1:
                        Matcher m1 = Pattern.compile(interfaces[1]).matcher(message);
                        if (m1.find()) {
                            profileUrl = message.substring(m1.end()).trim();
                        } else {
                            profileUrl = "";
                        }
                        if (!profileUrl.equals("")) {
                            profileUrl = profileUrl.replaceAll("url", "");
                            profileUrl = profileUrl.replaceAll("[()\"]", "");
                            profileUrl = profileUrl.replaceAll("\"", "");
                            if (profileUrl.contains("http")) {
                                profilePhotoUrl = profileUrl;
                                setButtonState("FanPageAndProfile");
                            }
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FanPageAndProfile - " + profileUrl);
                        break;
                    case 2:
                        Matcher m2 = Pattern.compile(interfaces[2]).matcher(message);
                        if (m2.find()) {
                            singlePhotoPageUrl = message.substring(m2.end()).trim();
                        } else {
                            singlePhotoPageUrl = "";
                        }
                        if (!singlePhotoPageUrl.equals("")) {
                            singlePhotoPageUrl = singlePhotoPageUrl.replaceAll("url", "");
                            singlePhotoPageUrl = singlePhotoPageUrl.replaceAll("[()\"]", "");
                            singlePhotoPageUrl = singlePhotoPageUrl.replaceAll("\"", "");
                            if (singlePhotoPageUrl.contains("http")) {
                                singlePhotoUrl = singlePhotoPageUrl;
                                setButtonState("FacebookSinglePhoto");
                            }
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FacebookSinglePhoto - " + singlePhotoPageUrl);
                        break;
                    case 3:
                        Matcher m3 = Pattern.compile(interfaces[3]).matcher(message);
                        if (m3.find()) {
                            albumPhotoUrl = message.substring(m3.end()).trim();
                        } else {
                            albumPhotoUrl = "";
                        }
                        if (!albumPhotoUrl.equals("")) {
                            // A direct image URL opens the photo dialog at once. A value starting
                            // with "isAlbumInfectAllPhotos" shows the album button instead.
                            if (albumPhotoUrl.contains("http")) {
                                showMediaDialog("PhotoDialog", "null", albumPhotoUrl);
                            } else if (albumPhotoUrl.startsWith("isAlbumInfectAllPhotos")) {
                                setButtonState("FacebookAlbumPhoto");
                            }
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FacebookAlbumPhoto - " + albumPhotoUrl);
                        break;
                    case 4:
                        Matcher m4 = Pattern.compile(interfaces[4]).matcher(message);
                        if (m4.find()) {
                            // This value is only stored and logged, and nothing else reads it
                            // here.
                            singleAndAlbumUrl = message.substring(m4.end()).trim();
                        } else {
                            singleAndAlbumUrl = "";
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FacebookSingleAndAlbum - " + singleAndAlbumUrl);
                        break;
                    case 5:
                        // When the tag is missing, the value is "Empty", which fails the "http"
                        // test, so no dialog opens.
                        Matcher m5 = Pattern.compile(interfaces[5]).matcher(message);
                        if (m5.find()) {
                            videoPageUrl = message.substring(m5.end()).trim();
                        } else {
                            videoPageUrl = "Empty";
                        }
                        if (!videoPageUrl.equals("") && videoPageUrl.contains("http")) {
                            videoUrl = videoPageUrl;
                            showMediaDialog("VideoDialog", "null", videoUrl);
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FacebookMiniVideo - " + videoPageUrl);
                        break;
                    case 6:
                        // Same flow as the video case, but the URL opens in a photo dialog.
                        Matcher m6 = Pattern.compile(interfaces[6]).matcher(message);
                        if (m6.find()) {
                            storyPageUrl = message.substring(m6.end()).trim();
                        } else {
                            storyPageUrl = "Empty";
                        }
                        if (!storyPageUrl.equals("") && storyPageUrl.contains("http")) {
                            storyPhotoUrl = storyPageUrl;
                            showMediaDialog("PhotoDialog", "null", storyPhotoUrl);
                        }
                        new AppLogger("MessageOneActivityLog", "onJsAlert() - FacebookStorySrc - " + storyPageUrl);
                        break;
                    case 7:
                        // Shows the KitKat-mode dialog only on the first KitKatUpload alert after
                        // each re-arm in onResume.
                        Matcher m7 = Pattern.compile(interfaces[7]).matcher(message);
                        if (m7.find()) {
                            kitKatUrl = message.substring(m7.end()).trim();
                        } else {
                            kitKatUrl = "Empty";
                        }
                        if (showKitKatDialog) {
                            showKitKatDialog = false;
                            new MessageDialog(MessageOneActivity.this).show("KitKatMode",
                                    getString(R.string.kitkat_mode_messages), true, false);
                        }
                        new AppLogger("KitKatLog", "KitKatUpload - " + kitKatUrl);
                        break;
                }
                // Confirming lets the page's alert() call return. Returning true means WebView
                // shows no dialog of its own.
                result.confirm();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    currentUrl = url;
                } else if (view != null && view.getUrl() != null) {
                    currentUrl = view.getUrl();
                }
                new AppLogger("MessageOneActivityLog", "doUpdateVisitedHistory - " + currentUrl);
                // The WebView is cleaned before handleUrl injects any script for the new URL.
                cleanWebView();
                handleUrl(currentUrl);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
            }

            // Once a few resources have loaded, the page scripts are injected.
            @Override
            public void onLoadResource(WebView view, String resourceUrl) {
                super.onLoadResource(view, resourceUrl);
                if (loadResourceCount >= 3) {
                    webView.loadUrl(urlProvider.getPageStyleScript());
                    webView.loadUrl(urlProvider.getPageHelperScript());
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        webView.loadUrl(urlProvider.getKitKatScript());
                    }
                    requestRefresh();
                } else {
                    loadResourceCount++;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                new AppLogger("MessageOneActivityLog", "onPageFinished - " + url);
                if (currentUrl.equals("https://touch.facebook.com/home.php")) {
                    closeActivity();
                }
                isBackNavigation = true;
                requestRefresh();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                new AppLogger("MessageOneActivityLog", "onPageStarted - " + url);
                currentUrl = url;
                loadResourceCount = 0;
                cleanWebView();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.setVisibility(View.INVISIBLE);
                animationHelper.playAnimation(settingsHelper.getToolbarTitleView(toolbar), Techniques.FadeOut, 300);
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                new AppLogger("MessageOneActivityLog", "shouldOverrideUrlLoading - " + url);
                if (url.startsWith("https://touch.facebook.com/")
                        || url.startsWith("https://m.facebook.com/")) {
                    if (url.startsWith("https://touch.facebook.com/messages/?_rdr")) {
                        MessageActivity.pendingRefresh = true;
                        closeActivity();
                    } else if (url.contains("/messages/read/")
                            || url.contains("click_type=buddylist")
                            || url.contains("messages/action/")) {
                        return false;
                    } else {
                        navigationHelper.openActivity(FacebookUrlHandler.class,
                                FacebookUrlHandler.isOpen, "FacebookUrlHandler_URL", url,
                                R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                    }
                } else if (url.startsWith("https://www.facebook.com/")) {
                    view.loadUrl(url.replaceAll("https://www.facebook.com/", "https://touch.facebook.com/"));
                } else if (url.contains("fbcdn.net")) {
                    mediaDialog = new MediaDialog(MessageOneActivity.this, "PhotoDialog", "null", url);
                    mediaDialog.show(-1);
                } else if (url.contains("https://play.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // With the category added and the component and selector cleared, the
                            // intent resolves only through matching intent filters, not through a
                            // named activity. A parse error or a missing handler shows a toast and
                            // is logged.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.getContext().startActivity(intent);
                        }
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        settingsHelper.showToast(getString(R.string.tinydark_no_apps_found));
                        new AppLogger("WebViewStuff", "FromWhere - shouldOverrideUrlLoading() -  - Can't resolve intent://", e);
                    }
                } else {
                    String scheme = Uri.parse(url).getScheme();
                    // A URL with no scheme makes requireNonNull throw a NullPointerException here.
                    Objects.requireNonNull(scheme);
                    if (scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        }
                    } else if (url.startsWith("tel:")) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                        dialIntent.setData(Uri.parse(url));
                        startActivity(dialIntent);
                    } else if (url.endsWith(".gif")) {
                        navigationHelper.openActivity(MiniPhotoViewer.class,
                                MiniPhotoViewer.isOpen, "GifPhoto", url, 0, 0);
                    } else {
                        settingsHelper.openInBrowser(coordinatorLayout, url);
                    }
                }
                return true;
            }
        });
    }

    private static boolean isFacebookOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null
                && (host.equals("facebook.com") || host.endsWith(".facebook.com"));
    }

    /**
     * An implicit broadcast with action "TalkToBubbleHeads", carrying the label and the URL as
     * extras.
     */
    public final void sendBubbleBroadcast(String labelToSend, String urlToSend) {
        Intent intent = new Intent("TalkToBubbleHeads");
        intent.putExtra("IDWrapper", labelToSend);
        intent.putExtra("MiniServiceUrl", urlToSend);
        sendBroadcast(intent);
    }

    @Override
    public void onMediaDialogDismissed(String style, String url, boolean resume) {
        new AppLogger("MessageOneActivityLog",
                "DisMisListener - income_String - " + style + "secondary_string - "
                        + url + "ReturnUpdatedUrl() - " + currentUrl
                        + " - ResumeContent - " + resume);
        if (resume) {
            if ((currentUrl.contains("https://touch.facebook.com/stories/")
                    || currentUrl.contains("https://touch.facebook.com/story/view/"))
                    && !currentUrl.contains("https://touch.facebook.com/stories/settings/")
                    && !currentUrl.contains("https://touch.facebook.com/stories/preview/")) {
                webView.loadUrl(urlProvider.getStoryResumeScript());
            }
        } else {
            pendingStoryResume = true;
        }
    }

    @Override
    public void onDownloadDialogDismissed(boolean checkKitKat) {
        new AppLogger("MessageOneActivityLog", "MiniDownloadClassDisMisListener - " + checkKitKat);
        pendingStoryResume = false;
        if (checkKitKat
                && (currentUrl.contains("https://touch.facebook.com/stories/")
                || currentUrl.contains("https://touch.facebook.com/story/view/"))
                && !currentUrl.contains("https://touch.facebook.com/stories/settings/")
                && !currentUrl.contains("https://touch.facebook.com/stories/preview/")) {
            webView.loadUrl(urlProvider.getStoryResumeScript());
        }
    }

    /**
     * If the intent has no "MessageActivity" extra, startUrl stays "" and parseUserId runs on that
     * empty string.
     */
    public final void initVariables() {
        settingsHelper = new AppSettings(this);
        animationHelper = new AnimationHelper(this);
        webViewHelper = new WebViewCleaner(this);
        urlProvider = new JsScripts();
        navigationHelper = new ActivityNavigator(this);
        uiHelper = new UiHelper(this);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("MessageActivity")) {
                try {
                    startUrl = intent.getExtras().getString("MessageActivity");
                } catch (NullPointerException ignored) {
                }
            }
        }
        parseUserId();
        new AppLogger("MessageOneActivityLog", "initVariable() - ComingUrl - " + startUrl);
    }

    /**
     * Posting defers the check to the next turn of the UI queue, after the current WebView
     * callback returns.
     */
    public final void requestRefresh() {
        swipeRefresh.post(this::onRefreshRequested);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandler != null) resultHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        isBackNavigation = true;
        if (webView.canGoBack()) {
            if (currentUrl.equals("https://touch.facebook.com/messages/?more")
                    || currentUrl.equals("https://touch.facebook.com/home.php")
                    || currentUrl.equals("https://m.facebook.com/home.php")) {
                closeActivity();
            } else {
                webView.goBack();
            }
        } else {
            closeActivity();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mediaDialog != null) {
            mediaDialog.refreshLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mini_chat_activity_messages);
        initVariables();
        bindViews();
        applyTheme();
        initWebViewDelayed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are looked up later in onPrepareOptionsMenu, not here.
        getMenuInflater().inflate(R.menu.mini_option_menu_webview, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaDialog != null) {
            if (mediaDialog.getVideoPlayer() != null) {
                mediaDialog.getVideoPlayer().release();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.web_view_menu_profile: {
                navigationHelper.openActivity(FacebookUrlHandler.class, FacebookUrlHandler.isOpen,
                        "FacebookUrlHandler_URL", "https://touch.facebook.com/" + userId,
                        R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                return true;
            }
            case R.id.web_view_menu_video_call: {
                navigationHelper.openActivity(VideoCallActivity.class, VideoCallActivity.isOpen, "VideoCall",
                        "https://www.facebook.com/videocall/incall/?peer_id=" + userId,
                        R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                return true;
            }
            case R.id.web_view_menu_phone_call: {
                navigationHelper.openActivity(VideoCallActivity.class, VideoCallActivity.isOpen, "PhoneCall",
                        "https://www.facebook.com/videocall/incall/?peer_id=" + userId
                                + "&is_caller=true&audio_only=true&nonce=ccaeenzzeyug&initialize_video=false",
                        R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                return true;
            }
            case R.id.web_view_menu_chat_head: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!settingsHelper.hasOverlayPermission()) {
                        navigationHelper.openActivity(PermissionController.class, PermissionController.isOpen,
                                "DIALOG_OVERLAY_PERMISSION", "ChatHeadBubble",
                                R.anim.mini_zoom_out, R.anim.mini_zoom_in);
                    } else {
                        showChatHeads();
                    }
                } else {
                    showChatHeads();
                }
                return true;
            }
            case android.R.id.home: {
                closeActivity();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        chatHeadItem = menu.findItem(R.id.web_view_menu_chat_head);
        phoneCallItem = menu.findItem(R.id.web_view_menu_phone_call);
        videoCallItem = menu.findItem(R.id.web_view_menu_video_call);
        profileItem = menu.findItem(R.id.web_view_menu_profile);

        chatHeadItem.setIcon(settingsHelper.getTintedDrawable(R.drawable.ic_topic_white_24dp, MainActivity.textColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            phoneCallItem.setIcon(settingsHelper.getTintedDrawable(R.drawable.ic_phone_white_24dp, MainActivity.textColor));
            videoCallItem.setIcon(settingsHelper.getTintedDrawable(R.drawable.ic_videocam_24dp, MainActivity.textColor));
        }

        chatHeadItem.setEnabled(true).setVisible(true);
        profileItem.setEnabled(true).setVisible(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            phoneCallItem.setEnabled(true).setVisible(true);
            videoCallItem.setEnabled(true).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        new AppLogger("MessageOneActivityLog", "ResumeContentStory - " + pendingStoryResume);
        if (reloadPending) {
            reloadPending = false;
            checkConnectionAndReload();
        }
        if (webView != null) {
            if (pendingStoryResume) {
                pendingStoryResume = false;
                webView.loadUrl(urlProvider.getStoryResumeScript());
            }
            if (needsWebReload) {
                needsWebReload = false;
                webView.reload();
            }
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (!showKitKatDialog) {
                showKitKatDialog = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read by onReloadFinished to decide whether to broadcast a refresh.
        isInForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isInForeground = false;
    }

    /**
     * Opened when the connection check fails or a fade-out ends. Empty extras are passed.
     */
    public final void showNoInternetActivity() {
        navigationHelper.openActivity(NoInternetConnectionActivity.class, NoInternetConnectionActivity.isOpen,
                "", "", R.anim.mini_appear_from_center, R.anim.mini_disappear_from_center);
    }

    /**
     * overridePendingTransition follows finish so the slide animation applies to this exit.
     */
    public final void closeActivity() {
        finish();
        overridePendingTransition(R.anim.mini_appear_from_left_to_right,
                R.anim.mini_appear_from_right_to_left);
    }

    @SuppressLint("NewApi")
    public final void tintButton(FloatingActionButton fab) {
        int themeMode = settingsHelper.getThemeIndex();
        if (themeMode == 1
                || themeMode == 2
                || themeMode == 5
                || themeMode == 6) {
            fab.setSupportBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}},
                    new int[]{Color.parseColor(MainActivity.accentColor), Color.parseColor(MainActivity.accentTextColor)}));
            fab.setRippleColor(Color.parseColor("#5A" + MainActivity.accentTextColor.substring(1)));
        } else {
            fab.setSupportBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}},
                    new int[]{Color.parseColor(MainActivity.primaryColor), Color.parseColor(MainActivity.textColor)}));
            fab.setRippleColor(Color.parseColor("#5A" + MainActivity.textColor.substring(1)));
        }
    }

    /**
     * Indexes 2, 3, 4 and 6 use the light popup, 5 picks light or dark by how dark the primary
     * colour is, and any other index uses dark. The button then starts INVISIBLE in the HideButton
     * state until a page script reports content. The progress bar takes the accent colour for
     * indexes 1, 2, 5 and 6 and the primary colour otherwise.
     */
    public final void applyTheme() {
        settingsHelper.setSystemBarColors(this, 0, Color.parseColor(MainActivity.statusBarColor), false, 0);
        int themeMode = settingsHelper.getThemeIndex();
        if (themeMode == 2
                || themeMode == 3
                || themeMode == 4) {
            toolbar.setPopupTheme(R.style.MiniTogglePopupLight);
        } else if (themeMode == 5) {
            if (settingsHelper.isColorDark(Color.parseColor(MainActivity.primaryColor))) {
                toolbar.setPopupTheme(R.style.MiniTogglePopupDark);
            } else {
                toolbar.setPopupTheme(R.style.MiniTogglePopupLight);
            }
        } else if (themeMode == 6) {
            toolbar.setPopupTheme(R.style.MiniTogglePopupLight);
        } else {
            toolbar.setPopupTheme(R.style.MiniTogglePopupDark);
        }
        toolbar.setBackgroundColor(Color.parseColor(MainActivity.primaryColor));
        coordinatorLayout.setBackgroundColor(Color.parseColor(MainActivity.backgroundColor));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(
                    settingsHelper.getTintedDrawable(R.drawable.ic_arrow_back_white_24dp, MainActivity.textColor));
            toolbar.setTitleTextColor(Color.parseColor(MainActivity.textColor));
            toolbar.setSubtitleTextColor(Color.parseColor(MainActivity.textColor));
        }
        if (toolbar.getOverflowIcon() != null) {
            // mutate keeps the tint from changing the shared overflow drawable used elsewhere.
            Drawable drawable = toolbar.getOverflowIcon().mutate();
            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(MainActivity.textColor), BlendModeCompat.SRC_ATOP));
            toolbar.setOverflowIcon(drawable);
        }
        tintButton(fab);
        fab.setVisibility(View.INVISIBLE);
        setButtonState("HideButton");
        handler.postDelayed(this::setupScrollFab, 500L);
        int color = (themeMode == 1
                || themeMode == 2
                || themeMode == 5
                || themeMode == 6) ? Color.parseColor(MainActivity.accentColor) : Color.parseColor(MainActivity.primaryColor);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        animationHelper.playAnimation(progressBar, Techniques.FadeIn, 300);
    }

    @SuppressLint("NewApi")
    public final void setButtonIcon(FloatingActionButton button, int iconRes) {
        button.setImageResource(iconRes);
        int themeMode = settingsHelper.getThemeIndex();
        if (themeMode == 1
                || themeMode == 2
                || themeMode == 5
                || themeMode == 6) {
            button.setColorFilter(Color.parseColor(MainActivity.accentTextColor));
        } else {
            button.setColorFilter(Color.parseColor(MainActivity.textColor));
        }
    }
}

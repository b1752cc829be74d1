/*
 * Covers MessageActivity: theming and first load, link routing, the JavaScript alert reports that
 * drive the floating button and media dialogs, script injection on the fourth resource, the folder
 * menu, back handling and the refresh broadcast. A local HTTP server shared by the whole class
 * answers every request with 404 but records its path in fetched, so photoFetched can prove that a
 * photo was requested without serving one. launch builds the screen and stores its controller and
 * activity in fields, and link, alert, tap and loaded all act on that screen's web view.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Personalization.ImageHelper.MiniPhotoViewer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * T is the site root, INBOX the message list, and CHAT one conversation identified by its tid
     * parameter.
     */
    static final String T = "https://touch.facebook.com/", INBOX = T + "messages/";
    static final String CHAT = INBOX + "read/?tid=cid.c.1%3A2";
    /**
     * Static and shared across tests, so tests clear it before waiting for a particular path.
     */
    static final LinkedBlockingQueue<String> fetched = new LinkedBlockingQueue<>();
    static String base;
    ActivityController<MessageActivity> ctl;
    MessageActivity a;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            fetched.add(ex.getRequestURI().getPath());
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void leave() {
        // The started flag is static and would otherwise leak into the next launch.
        MessageActivity.isActivityStarted = false;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    MessageActivity launch() {
        ctl = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("MessageActivity", INBOX)).setup();
        a = ctl.get();
        idle(300);
        return a;
    }

    WebViewClient client() {
        return shadowOf(a.webView).getWebViewClient();
    }

    boolean link(String url) {
        return client().shouldOverrideUrlLoading(a.webView, url);
    }

    boolean alert(String message) {
        boolean[] confirmed = {false};
        // Calls the chrome client's alert handler with a JsResult whose listener records the
        // outcome; the method returns true only if the handler confirmed.
        shadowOf(a.webView).getWebChromeClient().onJsAlert(a.webView, CHAT, message,
                new JsResult(r -> confirmed[0] = r.getResult()));
        // Gives the dialogs and fab animations the alert triggers time to run.
        idle(500);
        return confirmed[0];
    }

    String loaded() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    void scroll(int y) {
        a.webView.scrollTo(0, y);
        idle(500);
    }

    void opened(Class<?> screen, String key, String value) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Joining class name and extra lets one assertion check both.
        assertEquals(screen.getName() + value, i.getComponent().getClassName() + i.getStringExtra(key));
    }

    static void photoFetched(String path) throws InterruptedException {
        // Each poll waits up to 5 seconds; unrelated paths are skipped, and the test fails with
        // the missing path once the queue stays empty that long.
        for (String p; (p = fetched.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (p.equals(path)) return;
        }
        fail(path);
    }

    String tap() {
        a.fab.performClick();
        // The click loads its script through loadUrl, so the last loaded URL is read before
        // idling.
        String script = loaded();
        idle(400);
        return script;
    }

    @Test
    public void opensThemedAndLoadsTheUrl() {
        a = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("MessageActivityFromMain", INBOX)).setup().get();
        assertEquals(Color.parseColor(MainActivity.primaryColor), ((ColorDrawable) a.toolbar.getBackground()).getColor());
        assertEquals(R.drawable.ic_actionbar_back_with_marker, shadowOf(a.toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        idle(300);
        assertEquals(INBOX, loaded());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        // The screen keeps refreshing, with the progress bar shown, until the page finishes and
        // 1000 ms pass.
        assertTrue(a.refreshLayout.isRefreshing());
        client().onPageFinished(a.webView, INBOX);
        idle(1000);
        assertFalse(a.refreshLayout.isRefreshing());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(R.drawable.ic_actionbar_back, shadowOf(launch().toolbar.getNavigationIcon()).getCreatedFromResId());
    }

    @Test
    public void linksRouteEveryBranch() throws Exception {
        launch();
        // A conversation link and a buddylist click both open MessageOneActivity with the URL in
        // the "MessageActivity" extra.
        for (String url : new String[]{CHAT, T + "?fbid=5&click_type=buddylist"}) {
            assertTrue(link(url));
            opened(MessageOneActivity.class, "MessageActivity", url);
        }
        link("https://www.facebook.com/groups/1");
        // A www link is loaded here with its host rewritten to the touch host.
        assertEquals(T + "groups/1", loaded());
        fetched.clear();
        // A URL containing fbcdn.net is fetched as a photo from the local server.
        assertTrue(link(base + "/fbcdn.net/p.jpg"));
        photoFetched("/fbcdn.net/p.jpg");
        // Each of these leaves the app: the tel link starts ACTION_DIAL, and the store, intent,
        // market and outside-site links start ACTION_VIEW.
        String[] out = {"https://play.google.com/store/apps/details?id=a", "intent://scan/#Intent;scheme=z;end",
                "market://details?id=a", "tel:123", "https://example.org/page"};
        for (String url : out) {
            assertTrue(link(url));
            assertEquals(url.startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                    shadowOf(a).getNextStartedActivity().getAction());
        }
        link("https://example.org/a.gif");
        opened(MiniPhotoViewer.class, "GifPhoto", "https://example.org/a.gif");
        // An intent URL that cannot be sent shows the error_send_intent toast.
        link("intent://x#Intent;S.k;end");
        assertEquals(a.getString(R.string.error_send_intent), ShadowToast.getTextOfLatestToast());
        // An inbox URL with discard, or an m. host URL with cancel_, finishes the screen; a fresh
        // launch is needed between the two checks.
        link(INBOX + "?a&discard");
        assertTrue(a.isFinishing());
        launch();
        link("https://m.facebook.com/x/cancel_y");
        assertTrue(a.isFinishing());
    }

    @Test
    public void swipeReportsSwitchTheFabOnAConversation() {
        launch();
        client().doUpdateVisitedHistory(a.webView, CHAT, false);
        // On a conversation the messages script is injected and swipe refresh is turned off.
        assertEquals(a.jsScripts.getMessagesScript(), loaded());
        assertFalse(a.refreshLayout.isEnabled());
        // LoadOldMessages shows the fab; tapping it loads the scroll-to-bottom script, and
        // BottomArrived hides the fab again.
        assertTrue(alert("FacebookSwipeScript: LoadOldMessages"));
        assertEquals(View.VISIBLE, a.fab.getVisibility());
        assertEquals(a.jsScripts.getScrollToBottomScript(), tap());
        assertTrue(alert("FacebookSwipeScript: BottomArrived"));
        assertTrue(a.fab.isOrWillBeHidden());
    }

    @Test
    public void reportPrefixesAndTheirUrlStripping() throws Exception {
        launch();
        fetched.clear();
        alert("FacebookSwipeScript: LoadOldMessages");
        // Away from a conversation, LoadOldMessages leaves the fab hidden.
        assertTrue(a.fab.isOrWillBeHidden());
        // The url("...") wrapper and the surrounding spaces are stripped, the fab is shown, and
        // the fan-page photo is fetched from the bare URL.
        alert("FanPageAndProfile:  url(\"" + base + "/fan.jpg\") ");
        assertFalse(a.fab.isOrWillBeHidden());
        tap();
        photoFetched("/fan.jpg");
        alert("FacebookSinglePhoto: url(\"" + base + "/single.jpg\")");
        // After a single-photo report, a tap loads the single-photo script.
        assertEquals(a.jsScripts.getSinglePhotoScript(), tap());
        photoFetched("/single.jpg");
        alert("FacebookAlbumPhoto: " + base + "/album.jpg");
        photoFetched("/album.jpg");
        // The isAlbumInfectAllPhotos marker makes the next tap load the album script instead of a
        // photo.
        alert("FacebookAlbumPhoto: isAlbumInfectAllPhotos");
        assertEquals(a.jsScripts.getAlbumPhotoScript(), tap());
        alert("FacebookStorySrc: " + base + "/story.jpg");
        photoFetched("/story.jpg");
        DataSource video = DataSource.toDataSource(base + "/v.mp4");
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo());
        alert("MiniVideo: " + base + "/v.mp4");
        // A MiniVideo report opens a player on the reported URL.
        assertEquals(video, shadowOf(a.mediaDialog.getVideoPlayer()).getDataSource());
        Dialog last = ShadowDialog.getLatestDialog();
        // An unknown prefix is still confirmed but opens no dialog.
        assertTrue(alert("Unknown: " + base + "/x.jpg"));
        assertSame(last, ShadowDialog.getLatestDialog());
        alert("KitKatUpload: image/*");
        Dialog kitKat = ShadowDialog.getLatestDialog();
        assertNotSame(last, kitKat);
        // A repeated KitKatUpload report does not open a second dialog.
        alert("KitKatUpload: image/*");
        assertSame(kitKat, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fabModeRepeatGuardAndScrollRule() {
        launch();
        client().doUpdateVisitedHistory(a.webView, CHAT, false);
        // In ScrollingTop mode, scrolled down to 300, the fab stays hidden even after
        // LoadOldMessages; scrolling up to 100 shows it, and after BottomArrived, reaching the top
        // hides it.
        alert("FacebookSwipeScript: ScrollingTop");
        scroll(300);
        assertTrue(a.fab.isOrWillBeHidden());
        alert("FacebookSwipeScript: LoadOldMessages");
        assertTrue(a.fab.isOrWillBeHidden());
        scroll(100);
        assertFalse(a.fab.isOrWillBeHidden());
        alert("FacebookSwipeScript: BottomArrived");
        scroll(0);
        assertTrue(a.fab.isOrWillBeHidden());
    }

    @Test
    public void pageScriptsInjectFromTheFourthResource() {
        launch();
        client().onPageStarted(a.webView, INBOX, null);
        // The first three resources load nothing; the fourth injects the page helper script.
        for (int n = 0; n < 3; n++) client().onLoadResource(a.webView, T);
        assertEquals(INBOX, loaded());
        client().onLoadResource(a.webView, T);
        assertEquals(a.jsScripts.getPageHelperScript(), loaded());
    }

    @Test
    public void folderMenuOpensEachFolder() {
        launch();
        int[] ids = {R.id.menu_message_first, R.id.menu_message_second, R.id.menu_message_third,
                R.id.menu_message_fourth, R.id.menu_message_fifth};
        // The fifth folder is percent-encoded, with %3A standing for a colon.
        String[] folders = {"unread", "other", "pending", "spam", "action%3Aarchived"};
        for (int n = 0; n < 5; n++) {
            assertTrue(shadowOf(a).clickMenuItem(ids[n]));
            opened(MessageActivity.class, "MessageActivity", "https://m.facebook.com/messages/?folder=" + folders[n]);
        }
    }

    @Test
    public void backGoesBackOrClosesWithTheExitAnimations() {
        launch();
        shadowOf(a.webView).setCanGoBack(true);
        // On a conversation with history, back steps back in the page and keeps the screen open.
        client().doUpdateVisitedHistory(a.webView, CHAT, false);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // On an inbox URL, back finishes even though history remains, with the no_animation and
        // slide_out_down transition.
        client().doUpdateVisitedHistory(a.webView, INBOX + "?more", false);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertTrue(a.isFinishing());
        assertEquals(R.anim.no_animation, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_down, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        String home = T + "home.php";
        launch();
        // Visiting home.php closes the screen only once that page finishes loading.
        client().doUpdateVisitedHistory(a.webView, home, false);
        assertFalse(a.isFinishing());
        client().onPageFinished(a.webView, home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshBroadcastReloadsUntilDestroyed() {
        launch();
        // The broadcast reloads the page and resets the resource counter to 0; after the screen is
        // destroyed a second broadcast no longer reloads, so the count stays at 1.
        a.loadResourceCount = 3;
        a.sendBroadcast(new Intent("RefreshViewFromOutSide"));
        idle(10);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        assertEquals(0, a.loadResourceCount);
        ctl.pause().stop().destroy();
        a.sendBroadcast(new Intent("RefreshViewFromOutSide"));
        idle(10);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }
}

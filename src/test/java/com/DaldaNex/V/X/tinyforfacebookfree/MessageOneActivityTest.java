/*
 * Drives the single-conversation message screen under Robolectric. Each test launches it with a
 * conversation URL in the intent and then plays the web view's clients by hand: visited-history
 * updates, page start and finish, JS alerts and link overrides. It then checks what the screen
 * loads, starts or finishes. The small helpers wrap the shadow APIs so tests read as open, visit,
 * alert, opened and loaded. Static flags on MessageActivity and MessageOneActivity outlive a test
 * in the same process, so they are cleared after each one.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.*;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MiniLive.VideoCallActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.Permissions.PermissionController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
@RunWith(RobolectricTestRunner.class)
public class MessageOneActivityTest {
    /**
     * ME is the logged-in user placed in the c_user cookie and OTHER is the partner, so the id
     * parser has to pick whichever id of the pair is not ME.
     */
    static final String ME = "100001111111111", OTHER = "100002222222222";
    static final String T = "https://touch.facebook.com/";
    static final String CALL = "https://www.facebook.com/videocall/incall/?peer_id=" + OTHER;
    /**
     * The two ids are joined by an encoded colon (%3A); userIdRules also feeds the raw colon form,
     * so both spellings are covered.
     */
    static final String CHAT = T + "messages/read/?tid=cid.c." + ME + "%3A" + OTHER;

    @After
    public void resetFlags() {
        // The chained assignment clears all three flags; without it a screen that finished in one
        // test would leave pendingRefresh true for the next.
        MessageActivity.pendingRefresh = MessageActivity.isActivityStarted = MessageOneActivity.isInForeground = false;
    }

    static ActivityController<MessageOneActivity> launch(String url) {
        // The cookie is set before the build so that the id parsing during set-up already sees ME
        // as the current user.
        CookieManager.getInstance().setCookie(T, "c_user=" + ME);
        ActivityController<MessageOneActivity> c = Robolectric.buildActivity(MessageOneActivity.class,
                new Intent().putExtra("MessageActivity", url)).setup();
        // 600 ms of looper time lets the screen's delayed set-up run before any test inspects it.
        idle(600);
        return c;
    }

    static MessageOneActivity open(String url) {
        return launch(url).get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static WebViewClient client(MessageOneActivity a) {
        // The client comes from the shadow, so tests call the very instance the activity
        // installed, with no network involved.
        return shadowOf(a.webView).getWebViewClient();
    }

    static void visit(MessageOneActivity a, String url) {
        // The screen reacts to navigation in doUpdateVisitedHistory, so calling it directly
        // simulates arriving at url without loading anything.
        client(a).doUpdateVisitedHistory(a.webView, url, false);
    }

    static void alert(MessageOneActivity a, String message) {
        // Alert text is the channel the injected scripts use to report state; the JsResult
        // callback does nothing because the result is never confirmed.
        shadowOf(a.webView).getWebChromeClient().onJsAlert(a.webView, a.currentUrl, message, new JsResult(r -> { }));
    }

    static String opened(MessageOneActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // screen.
        return shadowOf(a).getNextStartedActivity().getStringExtra("FacebookUrlHandler_URL");
    }

    static String loaded(MessageOneActivity a) {
        // The last loadUrl argument includes script strings, which is how tests tell which script
        // was injected.
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test
    public void opensTheConversationWithTheOtherPersonsId() {
        MessageOneActivity a = open(CHAT);
        assertEquals(OTHER, a.userId);
        assertEquals(CHAT, loaded(a));
        // A chrome client and JavaScript are both needed for the alert channel above to work.
        assertTrue(shadowOf(a.webView).getWebChromeClient() != null && a.webView.getSettings().getJavaScriptEnabled());
        int primary = Color.parseColor(MainActivity.primaryColor);
        assertEquals(primary, ((ColorDrawable) a.toolbar.getBackground()).getColor());
        assertEquals(primary, a.fab.getSupportBackgroundTintList().getDefaultColor());
    }

    @Test
    public void userIdRules() {
        MessageOneActivity a = open(CHAT);
        // Each row is URL, cookie user, expected id: the colon form with ME logged in gives OTHER,
        // an fbid query with ME logged in gives that fbid, and the bare inbox gives an empty id.
        String[][] cases = {{CHAT.replace("%3A", ":"), OTHER, ME},
                {T + "messages/read/?fbid=100003333333333&click_type=buddylist", ME, "100003333333333"},
                {T + "messages/", ME, ""}};
        for (String[] c : cases) {
            // The cookie changes per row because parseUserId reads the current user on every call.
            CookieManager.getInstance().setCookie(T, "c_user=" + c[1]);
            a.startUrl = c[0];
            a.parseUserId();
            assertEquals(c[0], c[2], a.userId);
        }
    }

    @Test
    public void menuOpensProfileCallsAndAsksForOverlayPermission() {
        MessageOneActivity a = open(CHAT);
        // The conversation is visited first because the menu items stay hidden until a
        // conversation URL is seen.
        visit(a, CHAT);
        ShadowActivity s = shadowOf(a);
        s.clickMenuItem(R.id.web_view_menu_profile);
        // The profile item opens the base URL plus the partner's id in the URL handler screen.
        assertEquals(T + OTHER, opened(a));
        s.clickMenuItem(R.id.web_view_menu_video_call);
        assertEquals(CALL, s.getNextStartedActivity().getStringExtra("VideoCall"));
        s.clickMenuItem(R.id.web_view_menu_phone_call);
        // Only the prefix is checked, so any parameters appended after audio_only are allowed.
        assertTrue(s.getNextStartedActivity().getStringExtra("PhoneCall").startsWith(CALL + "&is_caller=true&audio_only=true"));
        s.clickMenuItem(R.id.web_view_menu_chat_head);
        Intent ask = s.getNextStartedActivity();
        assertEquals(PermissionController.class.getName(), ask.getComponent().getClassName());
        // Without overlay permission the chat-head item routes to PermissionController, and the
        // conversation stays open.
        assertTrue(ask.hasExtra("DIALOG_OVERLAY_PERMISSION") && !a.isFinishing());

    }

    @Test
    public void urlHandlerAndCallScreensShowTheirPage() {
        ActivityController<FacebookUrlHandler> h = Robolectric.buildActivity(FacebookUrlHandler.class,
                new Intent().putExtra("FacebookUrlHandler_URL", T + OTHER)).setup();
        assertEquals(T + OTHER, shadowOf(h.get().webView).getLastLoadedUrl());
        // Each controller is torn down before the next screen is built.
        h.pause().stop().destroy();
        ActivityController<VideoCallActivity> v = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent().putExtra("VideoCall", CALL)).setup();
        // The call's web view is taken as the first child of the content frame.
        WebView call = (WebView) ((ViewGroup) v.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(CALL, shadowOf(call).getLastLoadedUrl());
        assertArrayEquals(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
                shadowOf(v.get()).getLastRequestedPermission().requestedPermissions);
        String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // A one-element array lets the anonymous request record what was granted.
        String[][] granted = new String[1][];
        shadowOf(call).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(CALL); }
            public String[] getResources() { return wanted; }
            public void grant(String[] r) { granted[0] = r; }
            public void deny() { }
        });
        // The call screen grants exactly the resources the page asked for.
        assertArrayEquals(wanted, granted[0]);
        v.pause().stop().destroy();
    }

    @Test
    public void conversationUrlInjectsMessagesScriptAndShowsMenu() {
        MessageOneActivity a = open(CHAT);
        // On the inbox the profile item is hidden; it appears only once a conversation is visited.
        visit(a, T + "messages/");
        assertFalse(a.profileItem.isVisible());
        visit(a, CHAT);
        assertEquals(a.urlProvider.getMessagesScript(), loaded(a));
        // Pull-to-refresh is off in a conversation, so scrolling up through older messages does
        // not reload the page.
        assertFalse(a.swipeRefresh.isEnabled());
        assertTrue(a.profileItem.isVisible() && a.chatHeadItem.isVisible() && a.videoCallItem.isVisible() && a.phoneCallItem.isVisible());
    }

    @Test
    public void handleUrlBranches() {
        MessageOneActivity a = open(CHAT);
        // With back history available, leaving for an outside page takes the goBack path.
        shadowOf(a.webView).setCanGoBack(true);
        visit(a, T + "groups/1");
        assertEquals(T + "groups/1", opened(a));
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        // After stepping back, the profile script is reloaded into the conversation.
        assertEquals(a.urlProvider.getProfileScript(), loaded(a));
        // about:blank acts as a marker: if it is still the last load after the watch visit, that
        // visit loaded nothing.
        a.webView.loadUrl("about:blank");
        visit(a, T + "watch/");
        assertEquals("about:blank", loaded(a));
        visit(a, T + "stories/1/");
        assertEquals("StoryButton", a.buttonState);
        visit(a, T + "photo.php?fbid=2");
        assertEquals("HideButton", a.buttonState);
        // The button state changes at once, but the single-photo script arrives only after a
        // delay, hence the extra 300 ms.
        idle(300);
        assertEquals(a.urlProvider.getSinglePhotoScript(), loaded(a));
        visit(a, T + "1/posts/3?photo_id=4");
        assertEquals(a.urlProvider.getAlbumPhotoScript(), loaded(a));
        assertFalse(a.isFinishing());
        visit(a, T + "messages/action/?action=unread");
        // The unread action closes the screen and flags the inbox to refresh when it returns.
        assertTrue(a.isFinishing() && MessageActivity.pendingRefresh);
    }

    @Test
    public void linksStayInConversationOrOpenElsewhere() {
        MessageOneActivity a = open(CHAT);
        WebViewClient c = client(a);
        // False means the web view loads the URL itself, so send actions and the conversation stay
        // in place and nothing is started.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, T + "messages/action/?mm_action=send"));
        assertFalse(c.shouldOverrideUrlLoading(a.webView, CHAT));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(a.webView, T + "groups/1"));
        assertEquals(T + "groups/1", opened(a));
        // A www link is rewritten to the touch host and loaded in place instead of being handed to
        // another screen.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, "https://www.facebook.com/groups/2"));
        assertEquals(T + "groups/2", loaded(a));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, T + "messages/?_rdr"));
        assertTrue(a.isFinishing() && MessageActivity.pendingRefresh);
    }

    @Test
    public void alertsSwitchTheButton() {
        MessageOneActivity a = open(CHAT);
        visit(a, CHAT);
        // Each step is alert text and the button state it should produce; the photo alerts carry a
        // url("...") whose address is stored, and loopback addresses mean nothing is fetched.
        String[][] steps = {{"FacebookSwipeScript: ScrollingTop", "ScrollToBottom"},
                {"FacebookSwipeScript: BottomArrived", "HideButton"},
                {"FacebookSwipeScript: LoadOldMessages", "ScrollToBottom"},
                {"FanPageAndProfile: url(\"http://127.0.0.1/p.jpg\")", "FanPageAndProfile"},
                {"FacebookSinglePhoto: url(\"http://127.0.0.1/s.jpg\")", "FacebookSinglePhoto"},
                {"FacebookAlbumPhoto: isAlbumInfectAllPhotos", "FacebookAlbumPhoto"}};
        for (String[] step : steps) {
            alert(a, step[0]);
            assertEquals(step[0], step[1], a.buttonState);
        }
        assertEquals("http://127.0.0.1/p.jpg", a.profilePhotoUrl);
        assertEquals("http://127.0.0.1/s.jpg", a.singlePhotoUrl);
        // The last step left the state at FacebookAlbumPhoto, so the button click loads the album
        // script.
        a.fab.performClick();
        assertEquals(a.urlProvider.getAlbumPhotoScript(), loaded(a));
        visit(a, T + "messages/");
        // On the inbox the same ScrollingTop alert gives HideButton, so the button rules depend on
        // the current page.
        alert(a, "FacebookSwipeScript: ScrollingTop");
        assertEquals("HideButton", a.buttonState);
    }

    @Test
    public void finishedReloadRefreshesARunningMessagesScreen() {
        // The inbox screen is started first so it is the running screen that a finished
        // conversation load must refresh.
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("MessageActivityFromMain", T + "messages/")).setup().get();
        idle(600);
        // The reload count is taken as a baseline, since the inbox may already have reloaded
        // during its own set-up.
        int reloads = shadowOf(m.webView).getReloadInvocations();
        MessageOneActivity a = open(CHAT);
        // A finished conversation load injects the reload script and, after the delay, reloads the
        // inbox exactly once.
        client(a).onPageFinished(a.webView, CHAT);
        idle(400);
        assertEquals(a.urlProvider.getReloadScript(), loaded(a));
        assertEquals(reloads + 1, shadowOf(m.webView).getReloadInvocations());
    }

    @Test
    public void backStepsInThePageOrClosesOnTheInbox() {
        MessageOneActivity a = open(CHAT);
        shadowOf(a.webView).setCanGoBack(true);
        visit(a, CHAT);
        a.onBackPressed();
        // Back with page history steps back once instead of closing the screen.
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // Starting a load of an inbox URL makes the inbox the current page, so the next back
        // closes the screen.
        client(a).onPageStarted(a.webView, T + "messages/?more", null);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = open(CHAT);
        client(a).onPageFinished(a.webView, CHAT);
        // Reaching the home page after a finished load closes the screen without opening anything
        // or stepping back.
        visit(a, T + "home.php");
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
    }
}

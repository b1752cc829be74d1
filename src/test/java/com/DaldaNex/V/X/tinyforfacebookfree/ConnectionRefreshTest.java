/*
 * Runs the same pull-to-refresh scenarios on three web screens and checks two outcomes: an online
 * pull reloads and reveals the page, and an offline pull fades it and opens the offline screen.
 * Each screen is one row of SCREENS. open(n) builds that row's activity and stores its web view,
 * swipe layout and progress view in shared fields that the helpers and assertions read. online()
 * sets the connectivity state the screens query, and pull() plays a drag gesture and completes the
 * spinner animation so the refresh listener runs. The screens keep static flags between tests, so
 * reset() clears them after every test and again before each one.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Helper.inAppBrowser.ExternalLinks;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.InternetProblem.NoInternetConnectionActivity;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRefreshTest {
    static final String URL = "https://touch.facebook.com/messages/";
    /**
     * Each row holds the activity class, the intent extra key that carries the URL, the ids of the
     * web view, swipe layout and progress view, and then the enter and exit animation ids expected
     * when the offline screen opens; rows 0 and 1 share the key "MessageActivity".
     */
    static final Object[][] SCREENS = {
            {MessageActivity.class, "MessageActivity", R.id.minimal_webview, R.id.message_swipe_layout,
                    R.id.message_progressbar, R.anim.slide_up, R.anim.no_animation},
            {MessageOneActivity.class, "MessageActivity", R.id.web_view, R.id.swipe_refresh,
                    R.id.loading_bar, R.anim.mini_appear_from_center, R.anim.mini_disappear_from_center},
            {ExternalLinks.class, "ExternalLink", R.id.web_view, R.id.refresh_layout,
                    R.id.progress, R.anim.close_translate_down_entry, R.anim.close_translate_down_exit}};
    /**
     * Every call to open overwrites these fields, so a test that still needs an earlier screen
     * must keep its own reference.
     */
    ActivityController<? extends Activity> ctl;
    Activity a;
    WebView web;
    SwipeRefreshLayout swipe;
    View progress;

    @Before
    public void sync() {
        // Clears leftover state first, then routes the IO scheduler onto the calling thread so the
        // screens' background work finishes synchronously; connectionRulesAndThreads undoes this
        // to test the real thread.
        reset();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
        // These static flags outlive an activity and would otherwise carry pending reloads into
        // the next test.
        MessageActivity.pendingRefresh = MessageActivity.isActivityStarted = false;
        MessageOneActivity.reloadPending = MessageOneActivity.isInForeground = false;
        NoInternetConnectionActivity.isOpen = false;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every posted or delayed task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    void open(int n) {
        Object[] s = SCREENS[n];
        // setup() drives the activity through create, start and resume; the cast is unchecked
        // because the row stores the class as an Object.
        ctl = Robolectric.buildActivity((Class<? extends Activity>) s[0], new Intent().putExtra((String) s[1], URL)).setup();
        a = ctl.get();
        web = a.findViewById((int) s[2]);
        swipe = a.findViewById((int) s[3]);
        progress = a.findViewById((int) s[4]);
        // Lets the initial load run, then reports the page as finished and waits for the delayed
        // hide animations, so every test starts on a loaded page with no reloads counted.
        idle(300);
        client().onPageFinished(web, URL);
        idle(1000);
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    void online(boolean on) {
        // Installs an active Wi-Fi network whose detailed and simple states both follow on; the
        // offline test passes null for row 2 instead, to cover the case of no active network at
        // all.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    void pull() throws Exception {
        // All events share one down time so the layout treats them as a single gesture.
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 600; y += 50) {
            // Thirteen events: a down at y=0, moves at 50 through 550, and an up at 600, which is
            // the drag these tests rely on to start a refresh.
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y < 600 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
        }
        // Robolectric draws nothing, so the spinner's move-in animation never reports its end, which
        // is when the layout calls its refresh listener: end it as a drawn frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Picks whichever child is not the web view, which is the spinner, so the choice holds
        // whatever order the two children were added in.
        end.invoke(swipe.getChildAt(swipe.getChildAt(0) == web ? 1 : 0));
        // Lets the work posted by the refresh listener run.
        idle(400);
    }

    @Test
    public void onlinePullHidesReloadsAndRevealsThePage() throws Exception {
        for (int n = 0; n < 3; n++) {
            open(n);
            // A load error hides the page; the pull must bring it back.
            client().onReceivedError(web, -2, "offline", URL);
            assertEquals(INVISIBLE, web.getVisibility());
            online(true);
            pull();
            // While the reload runs, the swipe container is hidden and the progress view shown,
            // yet the web view is visible again and has been reloaded exactly once.
            assertEquals(INVISIBLE, swipe.getVisibility());
            assertEquals(VISIBLE, progress.getVisibility());
            assertTrue(swipe.isRefreshing());
            assertEquals(1, shadowOf(web).getReloadInvocations());
            assertEquals(VISIBLE, web.getVisibility());
            // Finishing the page restores the container, hides the progress view and stops the
            // spinner.
            client().onPageFinished(web, URL);
            idle(1000);
            assertEquals(VISIBLE, swipe.getVisibility());
            assertEquals(GONE, progress.getVisibility());
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void offlinePullFadesThePageAndOpensTheOfflineScreen() throws Exception {
        for (int n = 0; n < 3; n++) {
            open(n);
            // Rows 0 and 1 simulate a disconnected network and row 2 has no network, so both
            // offline branches are exercised.
            if (n < 2) online(false);
            else shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            pull();
            // The extra wait lets the fade to alpha 0 complete.
            idle(600);
            assertEquals(0f, web.getAlpha(), 0f);
            assertFalse(swipe.isRefreshing());
            assertEquals(0, shadowOf(web).getReloadInvocations());
            // Instead of reloading, the screen starts the offline activity with its own per-row
            // transition.
            assertEquals(NoInternetConnectionActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(SCREENS[n][5], shadowOf(a).getPendingTransitionEnterAnimationResourceId());
            assertEquals(SCREENS[n][6], shadowOf(a).getPendingTransitionExitAnimationResourceId());
        }
        Activity off = Robolectric.buildActivity(NoInternetConnectionActivity.class).setup().get();
        // Reads the first child of the content frame, which must show the no_connection text.
        TextView text = (TextView) ((android.view.ViewGroup) off.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(off.getString(R.string.no_connection), text.getText().toString());
    }

    @Test
    public void leavingTheOfflineScreenMakesTheScreensBeneathReload() throws Exception {
        open(0);
        // Keeps the inbox screen's controller and web view, because open(1) replaces the shared
        // fields.
        ActivityController<? extends Activity> messages = ctl;
        WebView inbox = web;
        online(false);
        pull();
        open(1);
        pull();
        idle(600);
        // The network comes back before the user leaves the offline screen; backing out and
        // destroying it is what raises both screens' static reload flags.
        online(true);
        ActivityController<NoInternetConnectionActivity> off = Robolectric.buildActivity(NoInternetConnectionActivity.class).setup();
        off.get().onBackPressed();
        off.pause().stop().destroy();
        assertTrue(MessageActivity.pendingRefresh && MessageOneActivity.reloadPending);
        // Resuming each screen consumes its flag, reloads once and clears the flag.
        ctl.pause().resume();
        messages.pause().resume();
        idle(500);
        assertFalse(MessageActivity.pendingRefresh || MessageOneActivity.reloadPending);
        for (WebView page : new WebView[]{web, inbox}) {
            assertEquals(1, shadowOf(page).getReloadInvocations());
            shadowOf(page).getWebViewClient().onPageFinished(page, URL);
            idle(1000);
            // After the page finishes, the faded page returns to full opacity and its swipe
            // container is visible again.
            assertEquals(1f, page.getAlpha(), 0f);
            assertEquals(VISIBLE, ((View) page.getParent()).getVisibility());
        }
        open(1);
        // A history update to the conversation URL with action=archive closes the conversation
        // screen, and resuming the inbox then reloads it a second time.
        client().doUpdateVisitedHistory(web, URL + "?action=archive&tid=1", false);
        assertTrue(a.isFinishing());
        messages.pause().resume();
        idle(500);
        assertEquals(2, shadowOf(inbox).getReloadInvocations());
    }

    @Test
    public void connectionRulesAndThreads() throws Exception {
        open(0);
        // Starting and pausing the offline screen without backing out of it raises no flag, so a
        // plain pause and resume does not reload.
        Robolectric.buildActivity(NoInternetConnectionActivity.class).setup().pause();
        assertFalse(MessageActivity.pendingRefresh || MessageOneActivity.reloadPending);
        ctl.pause().resume();
        idle(500);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        // Removes the trampoline so IO work runs on a real background thread; the reload arrives
        // asynchronously, so the loop sleeps and drains the looper up to 50 times until it
        // appears.
        RxJavaPlugins.reset();
        online(true);
        open(0);
        pull();
        for (int i = 0; i < 50 && shadowOf(web).getReloadInvocations() == 0; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }
}

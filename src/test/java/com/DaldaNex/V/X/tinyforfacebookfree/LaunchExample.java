/*
 * Prints what a launch produces instead of asserting it. MainActivity is built with the launcher
 * intent, the intent it starts is captured and then used to build MessageActivity, so the Messages
 * screen receives exactly the extras the launcher set. The output reports the started class and
 * extras, the URL the web view loaded and the toolbar's state.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command: Android (here Robolectric) launches the app as the launcher does and the
 * Messages screen it opens is shown. Run with: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void start() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher started: " + next.getComponent().getClassName() + " " + next.getExtras());
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        // idleFor runs tasks delayed up to one second, and idle then runs anything still due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Messages screen loaded: " + shadowOf(messages.webView).getLastLoadedUrl());
        // Masking with 0xFFFFFF drops the alpha byte, leaving six hex digits of RGB.
        System.out.println("Toolbar: colour " + String.format("#%06X",
                ((android.graphics.drawable.ColorDrawable) messages.toolbar.getBackground()).getColor() & 0xFFFFFF)
                + ", up button " + messages.getSupportActionBar().isShowing()
                + ", page refreshing " + messages.refreshLayout.isRefreshing());
    }
}

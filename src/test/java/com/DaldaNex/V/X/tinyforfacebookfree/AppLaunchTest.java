/*
 * Checks with Robolectric that launching MainActivity, which setup takes through create, start and
 * resume, immediately starts MessageActivity with the inbox URL in the MessageActivityFromMain
 * extra and finishes itself.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.MainActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherOpensMessagesOnTheInbox() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns the intent recorded by startActivity. If MainActivity started nothing it is
        // null, and the next line fails with a NullPointerException.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://touch.facebook.com/messages/", next.getStringExtra("MessageActivityFromMain"));
        assertTrue(launcher.isFinishing());
    }
}

/*
 * Runs the chat-head flow end to end in Robolectric. Setup opens a conversation in
 * MessageOneActivity, taps its Chat head menu item, starts ChatHeadService from the intent the
 * activity started, and takes the newest overlay view as the bubble. The tests then drive the
 * running service through TalkToBubbleHeads broadcasts, taps on the bubble and destroy. They check
 * the window manager's overlay list and the intents the service starts. Helpers and constants come
 * from MessageOneActivityTest.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.DaldaNex.V.X.tinyforfacebookfree.Extras.MiniChatHead.ChatHeadService;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    ServiceController<ChatHeadService> service;
    View bubble;

    /** The Chat head menu item of a conversation, with the overlay permission granted, as a user taps it. */
    @Before
    public void chatHeadFromTheMenu() {
        // Granted before the flow starts, so the menu item's path sees the overlay permission as
        // already given.
        ShadowSettings.setCanDrawOverlays(true);
        MessageOneActivity a = open(CHAT);
        visit(a, CHAT);
        shadowOf(a).clickMenuItem(R.id.web_view_menu_chat_head);
        assertTrue(a.isFinishing());
        idle(600);
        // The service is built from the exact intent the activity started, so it gets the same
        // extras. startCommand(0, 1) delivers that intent with no flags and start id 1.
        service = Robolectric.buildService(ChatHeadService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        idle(600);
        List<View> views = overlays();
        // Takes the last view added to the window manager as the bubble.
        bubble = views.get(views.size() - 1);
    }

    @After
    public void resetFlags() {
        // Reuses MessageOneActivityTest's own cleanup after each test.
        new MessageOneActivityTest().resetFlags();
    }

    List<View> overlays() {
        // Reads, through the Robolectric shadow, the views added to the service's WindowManager,
        // so tests can count the overlays.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    void broadcast(String label, String url) {
        // IDWrapper carries the bubble's label, which is read back as its content description.
        // MiniServiceUrl carries the URL that a tap opens.
        service.get().sendBroadcast(new Intent("TalkToBubbleHeads").putExtra("IDWrapper", label).putExtra("MiniServiceUrl", url));
        idle(10);
    }

    @Test
    public void secondBroadcastUpdatesTheOneBubble() {
        assertEquals("MessageChatList", bubble.getContentDescription());
        // A second broadcast must relabel and repoint the existing bubble rather than add a new
        // one, so the overlay count must not change.
        int shown = overlays().size();
        broadcast("Second", T + "messages/read/?fbid=3");
        assertEquals(shown, overlays().size());
        assertEquals("Second", bubble.getContentDescription());
        bubble.performClick();
        assertEquals(T + "messages/read/?fbid=3", shadowOf(service.get()).getNextStartedActivity().getStringExtra("MessageActivity"));
    }

    @Test
    public void tapOpensTheConversationAndRemovesTheBubble() {
        bubble.performClick();
        Intent open = shadowOf(service.get()).getNextStartedActivity();
        assertEquals(MessageOneActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CHAT, open.getStringExtra("MessageActivity"));
        // Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK, because there is no
        // calling activity's task to join.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(overlays().contains(bubble));
    }

    @Test
    public void destroyRemovesTheBubbleAndStopsListening() throws Exception {
        // Counts every overlay except the bubble, so after destroy exactly one view, the bubble,
        // must be gone.
        int others = overlays().size() - 1;
        service.destroy();
        assertEquals(others, overlays().size());
        // A broadcast after destroy must add no view, which shows the service stopped listening.
        broadcast("After", CHAT);
        assertEquals(others, overlays().size());
        PackageManager pm = service.get().getPackageManager();
        // Also checks that the manifest declares the service and requests SYSTEM_ALERT_WINDOW,
        // which the app needs to draw over other apps.
        assertNotNull(pm.resolveService(new Intent(service.get(), ChatHeadService.class), 0));
        assertTrue(Arrays.asList(pm.getPackageInfo(service.get().getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.SYSTEM_ALERT_WINDOW));
    }
}

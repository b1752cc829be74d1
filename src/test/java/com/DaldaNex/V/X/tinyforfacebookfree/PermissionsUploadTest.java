/*
 * Exercises the location, permission and file-upload paths of three web screens (inbox,
 * conversation and in-app browser) and the PermissionController screen that asks for runtime
 * permissions. open starts a screen with the intent extra its class reads, waits out delayed
 * set-up and returns the chrome client, so tests call its callbacks directly. Location answers are
 * logged as origin plus a mark ("+" allow, "-" deny, "!" retain), while started intents and
 * results come from the activity shadow. Static open flags are reset both before and after each
 * test.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Helper.inAppBrowser.ExternalLinks;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.Permissions.PermissionController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUploadTest {
    private static final String CAMERA = Manifest.permission.CAMERA, STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The shadow of this application is where tests grant or deny runtime permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers pile up across prompts within a test and are cleared by hand only before the browser
     * part.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * These fields always point at the screen most recently opened; each open replaces them.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private WebView web;

    @Before
    @After
    public void noScreenOpen() {
        PermissionController.isOpen = MessageActivity.isActivityStarted = MessageOneActivity.isInForeground = false;
    }

    private WebChromeClient open(Class<? extends Activity> type) {
        // Each class reads its URL from a different extra: ExternalLinks uses "ExternalLink",
        // MessageActivity "MessageActivityFromMain", the conversation "MessageActivity".
        String key = type == ExternalLinks.class ? "ExternalLink" : type == MessageActivity.class
                ? "MessageActivityFromMain" : "MessageActivity";
        String url = type == ExternalLinks.class ? "https://example.com/"
                : "https://touch.facebook.com/messages/read/?tid=cid.c.1%3A2";
        controller = Robolectric.buildActivity(type, new Intent().putExtra(key, url)).setup();
        screen = controller.get();
        // 500 ms of looper time lets delayed set-up, including client installation, run before the
        // client is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The inbox screen's web view has a different id from the other two screens.
        web = screen.findViewById(type == MessageActivity.class ? R.id.minimal_webview : R.id.web_view);
        return shadowOf(web).getWebChromeClient();
    }

    private void prompt(WebChromeClient chrome, String origin) {
        // Retain is tested first, so a retained answer is logged as "!" whatever allow is.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + (retain ? "!" : allow ? "+" : "-")));
    }

    private Intent next() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return new String[]{type}; }
            // Only the accept type varies; the mode is always a single-file open.
            public int getMode() { return MODE_OPEN; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private <T> List<T> upload(WebChromeClient chrome, String type, boolean expectPicker) {
        List<T> got = new ArrayList<>();
        // The return value shows the path taken: true when a picker was started, false when a
        // permission was asked for instead.
        assertEquals(expectPicker, chrome.onShowFileChooser(web, v -> got.add((T) v), accept(type)));
        return got;
    }

    @Test
    public void locationPromptGrantsThePageAndAsksForThePermission() {
        WebChromeClient chrome = open(MessageActivity.class);
        prompt(chrome, "https://touch.facebook.com");
        assertEquals("[https://touch.facebook.com+]", answers.toString());
        // Location is not yet granted, so the touch origin is allowed without retention and
        // PermissionController is asked for ACCESS_FINE_LOCATION.
        assertEquals("ACCESS_FINE_LOCATION", next().getStringExtra("ACCESS_FINE_LOCATION"));
        controller.pause().resume();
        // Coming back from the permission screen reloads the page once so it can ask for location
        // again.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prompt(chrome, "https://m.facebook.com");
        // With the permission granted but both providers off, the location settings screen opens
        // instead.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
        controller.pause().resume();
        // The count stays at 1, so returning from settings does not reload.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void locationOriginRulesAndTheBrowserDialog() {
        WebChromeClient messages = open(MessageActivity.class);
        for (String origin : new String[]{"https://m.facebook.com", "https://www.facebook.com", "http://touch.facebook.com",
                "https://touch.facebook.com.example.com", "https://example.com", null})
            prompt(messages, origin);
        // Of these origins only m is allowed on the inbox, so a single permission request is
        // started.
        assertEquals("ACCESS_FINE_LOCATION", next().getStringExtra("ACCESS_FINE_LOCATION"));
        assertNull(next());
        // The conversation screen allows the www and bare domains that the inbox denies.
        WebChromeClient conversation = open(MessageOneActivity.class);
        for (String origin : new String[]{"https://www.facebook.com", "https://facebook.com",
                "https://notfacebook.com", "http://m.facebook.com"})
            prompt(conversation, origin);
        assertEquals("[https://m.facebook.com+, https://www.facebook.com-, http://touch.facebook.com-, "
                + "https://touch.facebook.com.example.com-, https://example.com-, null-, https://www.facebook.com+, "
                + "https://facebook.com+, https://notfacebook.com-, http://m.facebook.com-]", answers.toString());
        assertEquals("ACCESS_FINE_LOCATION", next().getStringExtra("ACCESS_FINE_LOCATION"));
        controller.pause().resume();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        answers.clear();
        WebChromeClient browser = open(ExternalLinks.class);
        // The browser asks through a dialog: positive allows and negative denies, and idle runs
        // the button's callback.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            prompt(browser, "https://maps.example.com");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[https://maps.example.com+, https://maps.example.com-]", answers.toString());
    }

    @Test
    public void permissionControllerAsksThenCloses() {
        // Each key maps to "android.permission." plus the key; request code 1002 with result 0,
        // the granted value, finishes the screen.
        for (String key : new String[]{"CAMERA", "READ_EXTERNAL_STORAGE", "ACCESS_FINE_LOCATION"}) {
            PermissionController asker = Robolectric.buildActivity(PermissionController.class,
                    new Intent().putExtra(key, key)).setup().get();
            assertArrayEquals(new String[]{"android.permission." + key},
                    shadowOf(asker).getLastRequestedPermission().requestedPermissions);
            assertFalse(asker.isFinishing());
            asker.onRequestPermissionsResult(1002, new String[]{"android.permission." + key}, new int[]{0});
            assertTrue(asker.isFinishing());
        }
        PermissionController overlay = Robolectric.buildActivity(PermissionController.class,
                new Intent().putExtra("DIALOG_OVERLAY_PERMISSION", "DIALOG_OVERLAY_PERMISSION")).setup().get();
        Intent settings = shadowOf(overlay).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The overlay case opens the overlay settings for this package and finishes at once
        // without a result.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void fileUploadHandsThePickedFileToThePage() throws Exception {
        // Both permissions are granted, so the picker starts straight away.
        shadowOf(app).grantPermissions(CAMERA, STORAGE);
        WebChromeClient chrome = open(MessageActivity.class);
        List<Uri[]> got = upload(chrome, "", true);
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The picked Uri reaches the page wrapped in a one-element array.
        assertArrayEquals(new Uri[]{file}, got.get(0));

        List<Uri> single = new ArrayList<>();
        // openFileChooser is not declared by WebChromeClient, so it is found by reflection; it
        // hands back a single Uri.
        Method legacy = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        legacy.setAccessible(true);
        legacy.invoke(chrome, (ValueCallback<Uri>) single::add, "image/*", "");
        picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(List.of(file), single);
    }

    @Test
    public void uploadAsksCameraBeforeStorageAndCancelGivesNull() {
        for (Class<? extends Activity> type : List.of(MessageActivity.class, MessageOneActivity.class, ExternalLinks.class)) {
            // Both permissions are denied again because the previous loop pass granted them.
            shadowOf(app).denyPermissions(CAMERA, STORAGE);
            WebChromeClient chrome = open(type);
            List<Uri[]> got = upload(chrome, "image/*", false);
            // Camera is asked for first; storage is asked only after camera is granted.
            assertEquals("CAMERA", next().getStringExtra("CAMERA"));
            shadowOf(app).grantPermissions(CAMERA);
            upload(chrome, "image/*", false);
            assertEquals("READ_EXTERNAL_STORAGE", next().getStringExtra("READ_EXTERNAL_STORAGE"));
            shadowOf(app).grantPermissions(STORAGE);
            List<Uri[]> cancelled = upload(chrome, "image/*", true);
            IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals("image/*", picker.intent.getType());
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            // While permissions were being asked, the callback from those calls was never invoked.
            assertTrue(got.isEmpty());
            // A cancelled pick still answers the page, with null.
            assertEquals(Collections.singletonList(null), cancelled);
            upload(chrome, "image/*", true);
            picker = shadowOf(screen).getNextStartedActivityForResult();
            // The screen comes back with the picker's result before its delayed set-up has run.
            Activity again = Robolectric.buildActivity(type, screen.getIntent()).create(new Bundle()).start().get();
            // The re-created screen takes the result; the loop passes as long as this does not
            // throw.
            shadowOf(again).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        }
    }
}

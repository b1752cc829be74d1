/*
 * Tests the photo, video and download dialogs that the message screens open from links and
 * JavaScript alerts, reusing MessageOneActivityTest's helpers for launching screens, sending
 * alerts and reading loads. Each test starts a local HTTP server that answers any path with a 3 by
 * 2 RGB image, encoded in the format named by the path's last three characters, so image fetches
 * really complete. find walks the view tree, and awaitImage polls a dialog's ImageView while
 * draining the main looper, because the fetch finishes on another thread. stop shuts the server
 * and clears the screens' static flags.
 */
package com.DaldaNex.V.X.tinyforfacebookfree;

import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.CHAT;
import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.alert;
import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.client;
import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.idle;
import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.launch;
import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.loaded;
import static com.DaldaNex.V.X.tinyforfacebookfree.MessageOneActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Personalization.ImageHelper.MiniPhotoViewer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaDialogTest {
    static final String STORY = "https://touch.facebook.com/stories/1/";
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which base then records; a backlog of 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For "/pics/p.png" the format is "png"; when ImageIO has no writer for the suffix,
            // such as "mp4", it writes nothing and the body is empty.
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), path.substring(path.length() - 3), out);
            // The content length is the exact number of encoded bytes.
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        // resetFlags is an instance method, so a throwaway instance is created to call it.
        new MessageOneActivityTest().resetFlags();
    }

    /**
     * Depth-first search that returns the root itself when it matches, otherwise the first match
     * in child order, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static Drawable awaitImage(View root) throws InterruptedException {
        ImageView image = find(root, ImageView.class);
        // Polls up to 100 times at 50 ms, about 5 seconds, and returns null if no drawable
        // arrived.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image.getDrawable();
    }

    @Test
    public void photoDialogShowsTheFetchedImage() throws Exception {
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("MessageActivityFromMain", "https://touch.facebook.com/messages/")).setup().get();
        idle(600);
        // A URL containing fbcdn.net is intercepted and shown in a photo dialog; the 3 by 2 bitmap
        // proves the local image was fetched and decoded.
        assertTrue(shadowOf(m.webView).getWebViewClient().shouldOverrideUrlLoading(m.webView, base + "/fbcdn.net/p.png"));
        BitmapDrawable photo = (BitmapDrawable) awaitImage(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(3, photo.getBitmap().getWidth());
        assertEquals(2, photo.getBitmap().getHeight());
    }

    @Test
    public void videoDialogPlaysRefitsOnRotationAndIsReleased() {
        String video = base + "/v.mp4";
        // Registers a 1000 ms clip with no preparation delay for this URL, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MessageOneActivity> c = launch(CHAT);
        alert(c.get(), "MiniVideo: " + video);
        MediaPlayer player = c.get().mediaDialog.getVideoPlayer();
        idle(100);
        assertTrue(player.isPlaying());
        Dialog d = ShadowDialog.getLatestDialog();
        // Shrinks the dialog window and then rotates to landscape; the configuration change must
        // refit the width to MATCH_PARENT.
        d.getWindow().setLayout(10, 10);
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().width);
        // Backing out of the dialog releases its player, which leaves it in the END state.
        d.onBackPressed();
        idle(10);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        alert(c.get(), "MiniVideo: " + video);
        player = c.get().mediaDialog.getVideoPlayer();
        // Destroying the activity also releases the player of a dialog that is still open.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void downloadButtonQueuesTheFileAndResumesTheStory() {
        MessageOneActivity a = open(CHAT);
        // Starting a story URL makes the page count as a story, so dismissing a dialog later
        // resumes it.
        client(a).onPageStarted(a.webView, STORY, null);
        alert(a, "FacebookStorySrc: " + base + "/pics/p.png");
        Dialog media = ShadowDialog.getLatestDialog();
        // The first button in the dialog is the download button: clicking it closes the media
        // dialog, marks the story for resuming and asks for confirmation.
        find(media.getWindow().getDecorView(), Button.class).performClick();
        idle(10);
        assertFalse(media.isShowing());
        assertTrue(a.pendingStoryResume);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming queues exactly one download for the image URL, named by its last path
        // segment, clears the pending flag and loads the story resume script.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        DownloadManager dm = (DownloadManager) a.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals(base + "/pics/p.png", shadowOf(r).getUri().toString());
        assertEquals("p.png", shadowOf(r).getDestination().getLastPathSegment());
        assertFalse(a.pendingStoryResume);
        assertEquals(a.urlProvider.getStoryResumeScript(), loaded(a));
    }

    @Test
    public void closingTheDialogOnAStoryResumesIt() {
        MessageOneActivity a = open(CHAT);
        client(a).onPageStarted(a.webView, STORY, null);
        alert(a, "FacebookStorySrc: " + base + "/s.png");
        // A plain dismissal on a story also loads the resume script.
        ShadowDialog.getLatestDialog().dismiss();
        idle(10);
        assertEquals(a.urlProvider.getStoryResumeScript(), loaded(a));
    }

    @Test
    public void dismissalRules() {
        ActivityController<MessageOneActivity> c = launch(CHAT);
        MessageOneActivity a = c.get();
        String resume = a.urlProvider.getStoryResumeScript();
        // Each row pairs the page started with the expected last load after a photo dismissal: the
        // chat and the story settings page keep about:blank, while the story view page gets the
        // resume script.
        String[][] pages = {{CHAT, "about:blank"}, {"https://touch.facebook.com/stories/settings/", "about:blank"},
                {"https://touch.facebook.com/story/view/?id=1", resume}};
        for (String[] p : pages) {
            client(a).onPageStarted(a.webView, p[0], null);
            // Loading about:blank first makes loaded() show whether the dismissal loaded anything
            // itself.
            a.webView.loadUrl("about:blank");
            a.onMediaDialogDismissed("PhotoDialog", "u", true);
            assertEquals(p[0], p[1], loaded(a));
        }
        client(a).onPageStarted(a.webView, CHAT, null);
        a.webView.loadUrl("about:blank");
        // A video dismissal passing false loads nothing at once; the next resume loads the resume
        // script, and a second resume loads nothing again.
        a.onMediaDialogDismissed("VideoDialog", "u", false);
        assertEquals("about:blank", loaded(a));
        c.pause().resume();
        assertEquals(resume, loaded(a));
        a.webView.loadUrl("about:blank");
        c.pause().resume();
        assertEquals("about:blank", loaded(a));
        a.onMediaDialogDismissed("VideoDialog", "u", false);
        // When a download-dialog dismissal passing true follows the video dismissal, the next
        // resume loads nothing.
        a.onDownloadDialogDismissed(true);
        c.pause().resume();
        assertEquals("about:blank", loaded(a));
    }

    @Test
    public void gifLinkOpensTheViewer() throws Exception {
        MessageOneActivity a = open(CHAT);
        // A .gif link opens MiniPhotoViewer rather than a dialog; the viewer is built from the
        // captured intent and must decode the 3-pixel-wide image.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, base + "/a.gif"));
        Intent next = shadowOf(a).getNextStartedActivity();
        ActivityController<MiniPhotoViewer> v = Robolectric.buildActivity(MiniPhotoViewer.class, next).setup();
        Drawable gif = awaitImage(v.get().findViewById(android.R.id.content));
        assertNotNull(gif);
        assertEquals(3, gif.getIntrinsicWidth());
        v.pause().stop().destroy();
    }
}

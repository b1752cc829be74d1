/*
 * Shows the photo or video at a URL in a black full-screen dialog. show builds the layout, picking
 * createVideoView or createPhotoView by style, and installs a dismiss listener. That listener
 * releases the player and reports the style, URL and resume flag. The photo is fetched by
 * fetchBitmap on a background thread and posted back to the main thread, while the video streams
 * through a MediaPlayer drawn on a SurfaceView. openDownloadDialog clears resume before
 * dismissing, so the listener can tell a download from a plain close.
 */
package media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.DaldaNex.V.X.tinyforfacebookfree.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import download.DownloadDialog;
import helpers.AppLogger;

/**
 * A full-screen dialog that shows the photo ("PhotoDialog") or plays the video ("VideoDialog")
 * at a URL, with a button that closes it and opens DownloadDialog for the same URL. On dismissal
 * it stops the video and tells an activity that implements {@link Listener}.
 */
public class MediaDialog {

    /**
     * Told when the dialog closes; resume is false when it closed to open DownloadDialog.
     */
    public interface Listener {
        void onMediaDialogDismissed(String style, String url, boolean resume);
    }

    private final Activity activity;
    private final String style;
    private final String fileName;
    private final String url;
    private final AppCompatDialog dialog;
    /**
     * Set only by createVideoView, so it stays null in a photo dialog.
     */
    private MediaPlayer videoPlayer;
    /**
     * Stays true unless the download button closed the dialog. The dismiss listener reads it.
     */
    private boolean resume = true;

    public MediaDialog(Activity activity, String style, String fileName, String url) {
        this.activity = activity;
        this.style = style;
        this.fileName = fileName;
        this.url = url;
        this.dialog = new AppCompatDialog(activity);
    }

    /**
     * Builds the dialog for its style and shows it. The argument is not used.
     */
    public void show(int unused) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        // Height 0 with weight 1 gives the media view all the height left after the button takes
        // its wrap-content height.
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        if ("VideoDialog".equals(style)) {
            root.addView(createVideoView(), mediaParams);
        } else {
            root.addView(createPhotoView(), mediaParams);
        }

        Button downloadButton = new Button(activity);
        downloadButton.setText(R.string.download);
        downloadButton.setOnClickListener(this::openDownloadDialog);
        root.addView(downloadButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Runs on every way of closing, including the download button. The activity is told last,
        // so by then the player has already been released.
        dialog.setOnDismissListener(d -> {
            if (videoPlayer != null) {
                videoPlayer.release();
            }
            if (activity instanceof Listener) {
                ((Listener) activity).onMediaDialogDismissed(style, url, resume);
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // Makes the window fill the screen. Without it the dialog keeps its default window size.
        refreshLayout();
    }

    /**
     * Sets the dialog's window to fill the screen again, e.g. after a rotation.
     */
    public void refreshLayout() {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The video's player, released when the dialog closes and by the activity; null for a photo.
     */
    public MediaPlayer getVideoPlayer() {
        return videoPlayer;
    }

    private View createPhotoView() {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Network access may not run on the main thread, so the fetch gets its own thread. Only
        // the result is handed to the main looper, the one thread allowed to touch views.
        new Thread(() -> {
            Bitmap bitmap = fetchBitmap(url);
            // If the fetch failed, bitmap is null and the image view stays empty.
            mainHandler.post(() -> imageView.setImageBitmap(bitmap));
        }).start();
        return imageView;
    }

    private View createVideoView() {
        SurfaceView surfaceView = new SurfaceView(activity);
        videoPlayer = new MediaPlayer();
        final MediaPlayer player = videoPlayer;
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player can draw only once the surface exists, so the display is attached
                // here rather than right after the player is created.
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // prepareAsync returns at once. Playback starts from this listener when the player is
        // ready, so the main thread never blocks.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            new AppLogger("MediaDialogLog", "createVideoView() - " + url, e);
        }
        return surfaceView;
    }

    private void openDownloadDialog(View view) {
        // Cleared before dismiss, because dismiss runs the listener and the listener must already
        // see false.
        resume = false;
        dialog.dismiss();
        new DownloadDialog(activity, fileName, url).show();
    }

    /**
     * Returns the decoded image, or null when the connection fails or the stream cannot be
     * decoded.
     */
    private static Bitmap fetchBitmap(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            InputStream input = connection.getInputStream();
            // The inner finally closes the stream even if decoding throws. The outer finally
            // disconnects whether or not an IOException was caught.
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            new AppLogger("MediaDialogLog", "fetchBitmap() - " + address, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

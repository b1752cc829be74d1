package download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.appcompat.app.AlertDialog;

import com.DaldaNex.V.X.tinyforfacebookfree.R;

import helpers.AppLogger;

/**
 * Asks whether to download the file at a URL and, on confirmation, queues it with the system's
 * DownloadManager into the public Downloads directory. On dismissal it tells an activity that
 * implements {@link Listener}.
 */
public class DownloadDialog {

    /**
     * Told when the dialog closes, always with true.
     */
    public interface Listener {
        void onDownloadDialogDismissed(boolean checkKitKat);
    }

    private final Activity activity;
    private final String fileName;
    private final String url;

    /**
     * @param fileName the name to save under; "null" or empty takes it from the URL.
     */
    public DownloadDialog(Activity activity, String fileName, String url) {
        this.activity = activity;
        this.url = url;
        if (TextUtils.isEmpty(fileName) || "null".equals(fileName)) {
            String lastSegment = Uri.parse(url).getLastPathSegment();
            this.fileName = TextUtils.isEmpty(lastSegment)
                    ? URLUtil.guessFileName(url, null, null)
                    : lastSegment;
        } else {
            this.fileName = fileName;
        }
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.download)
                .setMessage(activity.getString(R.string.download_question, fileName))
                .setPositiveButton(R.string.download, (dialog, which) -> enqueue())
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    if (activity instanceof Listener) {
                        ((Listener) activity).onDownloadDialogDismissed(true);
                    }
                })
                .show();
    }

    private void enqueue() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager =
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        new AppLogger("DownloadDialogLog", "enqueue() - " + id + " - " + fileName);
    }
}

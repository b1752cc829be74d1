package filechooser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

/**
 * Opens the system file picker for a page's upload and hands the chosen Uri(s), or null on
 * cancel, to the pending callback once the activity forwards the result.
 */
public class FileChooserHelper {

    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;

    private final Activity activity;
    private ValueCallback<Uri> singleCallback;
    private ValueCallback<Uri[]> multipleCallback;

    public FileChooserHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The pre-Lollipop single-file form: one Uri, or null, reaches the callback.
     */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, boolean multiple) {
        singleCallback = callback;
        startPicker(acceptType, multiple);
    }

    public void openFileChooser(String acceptType, ValueCallback<Uri[]> callback, boolean multiple) {
        multipleCallback = callback;
        startPicker(acceptType, multiple);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }
        Uri[] results = getResults(resultCode, data);
        if (singleCallback != null) {
            singleCallback.onReceiveValue(results != null ? results[0] : null);
            singleCallback = null;
        }
        if (multipleCallback != null) {
            multipleCallback.onReceiveValue(results);
            multipleCallback = null;
        }
    }

    private void startPicker(String acceptType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        if (multiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
    }

    // The picked files, or null when the user cancelled or nothing came back. Several files
    // arrive as ClipData items, one file as the intent's data.
    private Uri[] getResults(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        if (data.getData() != null) {
            return new Uri[]{data.getData()};
        }
        return null;
    }
}

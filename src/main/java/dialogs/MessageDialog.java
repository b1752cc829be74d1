package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A plain message with an OK button; it can close its screen when it closes.
 */
public class MessageDialog {
    private final Activity activity;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, String message, boolean cancelable, boolean finishOnClose) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (finishOnClose) {
                        activity.finish();
                    }
                })
                .show();
    }
}

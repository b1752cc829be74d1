package helpers;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens with one string extra and a pair of transition animations.
 */
public class ActivityNavigator {
    private final Activity activity;

    public ActivityNavigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when the screen is already open, so a double tap opens it once.
     */
    public void openActivity(Class<?> screen, boolean isOpen, String key, String value, int enterAnim, int exitAnim) {
        if (isOpen) {
            return;
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra(key, value);
        activity.startActivity(intent);
        activity.overridePendingTransition(enterAnim, exitAnim);
    }
}

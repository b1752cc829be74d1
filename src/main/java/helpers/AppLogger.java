package helpers;

import android.util.Log;

/**
 * Writes one debug line to the log under the given tag.
 */
public class AppLogger {

    public AppLogger(String tag, String message) {
        Log.d(tag, message);
    }

    public AppLogger(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }
}

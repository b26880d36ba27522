/*
 * Sends each error to the Android log at error level, as "action: message" under the caller's tag.
 */
package app.scripture.db;

import android.content.Context;
import android.util.Log;

public enum ErrorLogger {
    INSTANCE;

    public void log(Context context, String tag, String action, String message) {
        Log.e(tag, action + ": " + message);
    }
}

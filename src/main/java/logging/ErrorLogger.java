/*
 * Writes the exception with its stack trace at error level under the given tag, with the uid
 * included in the message text.
 */
package logging;

import android.util.Log;

/**
 * Logs a non-fatal error together with the signed-in user's id.
 */
public class ErrorLogger {

    public static void log(String tag, Exception e, String uid) {
        Log.e(tag, "error for uid " + uid, e);
    }
}

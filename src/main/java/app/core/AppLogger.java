/*
 * Writes one fixed debug line under the AppLogger tag each time check() is called.
 */
package app.core;

import android.util.Log;

/**
 * Notes in the log that the app's state was checked.
 */
public class AppLogger {

    public static void check() {
        Log.d("AppLogger", "check");
    }
}

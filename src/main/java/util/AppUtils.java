/*
 * Static helpers: getters that read the private "login" preferences on every call, a connectivity
 * check and keyboard hiding. A missing key returns an empty string, except in getAccessToken,
 * which returns null.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Reads the session that LoginActivity and HomeActivity store in the "login" preferences.
 */
public class AppUtils {

    /**
     * Looked up on every call, so no Context is held between calls and a value another screen has
     * just written is seen.
     */
    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    public static String getUid(Context context) {
        return session(context).getString("uid", "");
    }

    public static String getCustomToken(Context context) {
        return session(context).getString("custom_token", "");
    }

    /**
     * The push token stored at login.
     */
    public static String getToken(Context context) {
        return session(context).getString("token", "");
    }

    /**
     * The same push token, under the second key LoginActivity writes; null before the first login.
     */
    public static String getAccessToken(Context context) {
        return session(context).getString("user_token", null);
    }

    public static String getCurrentCarId(Context context) {
        return session(context).getString("carId", "");
    }

    /**
     * Returns the stored carId unchanged, or an empty string when none is stored.
     */
    public static String getCarHeadText(Context context) {
        return getCurrentCarId(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or a network that is not yet connected all count as
        // offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the window's decor view supplies the token, so the call still
        // reaches this window's keyboard.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Ends the input session of a dialog that is closing: the keyboard it opened goes away. The
     * stored login session stays, since the callers read it right after.
     */
    public static void clearSession(Activity activity) {
        hideKeyboard(activity);
    }
}

/*
 * Offers two ways to get the FCM registration token. Companion.fetchToken hands each result to a
 * callback on completion, passing null when the task failed. The shared instance instead keeps the
 * latest successful token in a field. initialize and prepare fetch only while nothing is held, and
 * refresh always asks again.
 */
package common;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Gets the push token from Firebase Cloud Messaging.
 */
public class TokenManager {

    public static final Companion Companion = new Companion();
    private static final TokenManager instance = new TokenManager();

    /**
     * Written only from the success listener, so a failed fetch leaves it unchanged. It stays null
     * until the first fetch succeeds, so every initialize call before then starts another fetch.
     */
    private String token;

    public interface TokenCallback {
        void onToken(String token);
    }

    public static class Companion {

        /**
         * Calls back on the main thread with the token, or with null when none could be had.
         */
        public void fetchToken(Context context, TokenCallback callback) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                    callback.onToken(task.isSuccessful() ? task.getResult() : null));
        }
    }

    public static TokenManager getInstance() {
        return instance;
    }

    /**
     * Fetches the token once, if none is held yet.
     */
    public void initialize() {
        if (token == null) {
            refresh();
        }
    }

    public void prepare() {
        initialize();
    }

    /**
     * Fetches the token again.
     */
    public void refresh() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(result -> token = result);
    }
}

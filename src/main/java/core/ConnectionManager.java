/*
 * Shared singleton that keeps a connected flag, turned on by start and off by stop. reset turns it
 * off and then launches LoginActivity. tokenSource exposes TokenManager's companion so token
 * fetches can also be reached from here.
 */
package core;

import android.content.Context;
import android.content.Intent;

import com.telrario.gltrc_role.LoginActivity;

import common.TokenManager;

/**
 * Tracks whether the signed-in session is connected, and ends it on logout.
 */
public class ConnectionManager {

    public static final TokenManager.Companion tokenSource = TokenManager.Companion;
    private static final ConnectionManager instance = new ConnectionManager();

    private boolean connected;
    private long lastRefresh;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void start() {
        connected = true;
    }

    public void stop() {
        connected = false;
    }

    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }

    /**
     * Ends the session and opens the sign-in screen on a fresh task.
     */
    public void reset(Context context) {
        stop();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops every screen
        // of the old task, so back cannot return to the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}

/*
 * Holds one eagerly built shared instance; each refresh() overwrites the held time with the
 * current wall-clock milliseconds.
 */
package app.core;

/**
 * Keeps the time the app was last brought to the front.
 */
public class AppTracker {

    private static final AppTracker instance = new AppTracker();
    private long lastRefresh;

    public static AppTracker getInstance() {
        return instance;
    }

    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }
}

/*
 * Holds one eagerly built shared instance; each refresh() overwrites the held time with the
 * current wall-clock milliseconds.
 */
package logging;

/**
 * Keeps the time the session was last seen in use.
 */
public class SessionTracker {

    private static final SessionTracker instance = new SessionTracker();
    private long lastRefresh;

    public static SessionTracker getInstance() {
        return instance;
    }

    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }
}

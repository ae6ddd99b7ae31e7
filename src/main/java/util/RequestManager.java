/*
 * Creates one RequestQueue on first use and shares it. Its HurlStack passes each URL through
 * rewriteUrl just before connecting, so a request keeps the URL it was built with while the
 * connection may go to the configured base.
 */
package util;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley queue. When the "backend_url" setting is set, every request on it goes to
 * that base URL instead of the scheme and host it names, so the app can run against a local
 * backend.
 */
public class RequestManager {

    public static final String BACKEND_URL_KEY = "backend_url";

    private static RequestManager instance;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        // The application context is kept so that the singleton never holds an activity alive.
        Context appContext = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(appContext, new HurlStack(url -> rewriteUrl(appContext, url)));
    }

    /**
     * synchronized so that two first calls on different threads cannot build two queues; the
     * context of the first call is the one used.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Volley delivers nothing for a cancelled request.
     */
    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Replaces the scheme and host of url with the "backend_url" setting, keeping the path and
     * query. Unset, the url is returned as written.
     */
    public static String rewriteUrl(Context context, String url) {
        // The setting is read on every request, so a change applies from the next request without
        // rebuilding the queue.
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(BACKEND_URL_KEY, "");
        int hostStart = url.indexOf("://");
        // A url without a scheme separator, such as a relative one, is also returned unchanged.
        if (base.isEmpty() || hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        return base + (pathStart < 0 ? "/" : url.substring(pathStart));
    }
}

/*
 * One Gson instance is shared by every presenter. Results are always posted to the main looper,
 * never delivered inline. The view is checked again inside each posted task, so a detach between
 * parsing and delivery drops the result.
 */
package utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

/**
 * Parses a JSON reply with Gson into the given model and hands it to its DataView on the main
 * thread. After detach() nothing more is delivered.
 */
public class DataPresenter<T> {

    private static final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DataView<T> view;

    public DataPresenter(DataView<T> view) {
        this.view = view;
    }

    public void parse(String json, Class<T> type) {
        T data;
        try {
            data = gson.fromJson(json, type);
            if (data == null) {
                // Gson returns null for empty input, so an empty reply is turned into an error
                // just like malformed JSON.
                throw new IllegalArgumentException("empty reply");
            }
        } catch (RuntimeException e) {
            // JsonSyntaxException is a RuntimeException, so malformed JSON also ends up here and
            // reaches onError.
            mainHandler.post(() -> {
                if (view != null) view.onError(e);
            });
            return;
        }
        mainHandler.post(() -> {
            if (view != null) view.onDataLoaded(data);
        });
    }

    public void detach() {
        view = null;
    }
}

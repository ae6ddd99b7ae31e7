package com.telrario.gltrc_role;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import util.RequestManager;

/**
 * Runs the app under Robolectric as its host would: the launcher activity from the manifest, the
 * main looper, and every activity the app starts, built as it is started.
 */
public final class Host {

    public static final List<Activity> started = new ArrayList<>();
    public static Backend backend;

    private Host() {
    }

    /**
     * Points the app at a backend, with a fresh request queue for this run.
     */
    public static void pointAt(String baseUrl) throws Exception {
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        RequestManager old = (RequestManager) instance.get(null);
        if (old != null) old.getRequestQueue().stop();
        instance.set(null, null);
        started.clear();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(RequestManager.BACKEND_URL_KEY, baseUrl).commit();
    }

    /**
     * A fresh backend stand-in from its data file, and the app pointed at it.
     */
    public static Backend begin() throws Exception {
        if (backend != null) backend.stop();
        backend = Backend.start("stubs/backend/data.json");
        pointAt(backend.baseUrl());
        return backend;
    }

    /**
     * Signs in from the launcher as a user does, and returns the home screen.
     */
    public static HomeActivity signIn(String nationalId, String carNumber) throws Exception {
        launch();
        LoginActivity login = until(LoginActivity.class);
        login.nationId.setText(nationalId);
        login.carId.setText(carNumber);
        until(() -> login.token != null);
        login.signIn.performClick();
        return until(HomeActivity.class);
    }

    /**
     * The fragment the home screen's navigation shows.
     */
    public static Fragment shown(FragmentActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity that the manifest names as the launcher.
     */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app(), found.get(0).activityInfo.name);
        return start(main);
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        started.add(activity);
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, building every activity the app starts.
     */
    public static void until(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs until an activity of the given type has been started, and returns it.
     */
    public static <T extends Activity> T until(Class<T> type) throws Exception {
        until(() -> last(type) != null);
        return last(type);
    }

    public static <T extends Activity> T last(Class<T> type) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.isInstance(started.get(i))) return type.cast(started.get(i));
        }
        return null;
    }

    /**
     * The activity and the texts that show on it.
     */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) out.append(" [").append(activity.getTitle()).append(']');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("\n  ").append(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}

/*
 * Runs the app under Robolectric for tests. begin() restarts the backend from its data file,
 * resets the RequestManager singleton with a fresh queue, and writes the backend address into the
 * app's default preferences. launch() and start() build activities, and until() is the loop every
 * wait goes through: it idles the main looper in 100 ms steps and builds each activity the app
 * asks to start. started records every built activity in order and last() reads the newest of a
 * type, so callers find new screens by comparing against the instance they held before. offline(),
 * emptyReplies() and online() redirect requests by rewriting that same preference, and the
 * navigation helpers all go through the NavHostFragment with id fragment.
 */
package com.telrario.gltrc_role;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.telrario.gltrc_role.fragment.HomeFragment;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Backend;
import util.RequestManager;

/**
 * Runs the app under Robolectric as its host would: the launcher activity from the manifest, the
 * main looper, and every activity the app starts, built as it is started.
 */
public final class Host {

    /**
     * Every activity start() has built, in build order. pointAt clears it, so last() never returns
     * an activity from an earlier test.
     */
    public static final List<Activity> started = new ArrayList<>();
    /** The tags of the requests the app's queue has finished, delivered or cancelled. */
    public static final List<Object> finished = new CopyOnWriteArrayList<>();
    /**
     * Replaced on each begin(); online() and post() need it set.
     */
    public static Backend backend;
    /** The requests the emptyReplies server has had. */
    public static final AtomicInteger asked = new AtomicInteger();

    private Host() {
    }

    /**
     * Points the app at a backend, with a fresh request queue for this run.
     */
    public static void pointAt(String baseUrl) throws Exception {
        // The singleton's instance field is read reflectively. The old queue is stopped and the
        // field set to null so that the next getInstance builds a new queue, and requests left
        // from a previous test cannot finish into this one.
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        RequestManager old = (RequestManager) instance.get(null);
        if (old != null) old.getRequestQueue().stop();
        instance.set(null, null);
        started.clear();
        backendUrl(baseUrl);
        // Cleared before the listener is added to the new queue, so finished holds only this run's
        // tags.
        finished.clear();
        RequestManager.getInstance(app()).getRequestQueue().addRequestEventListener((request, event) -> {
            // Only REQUEST_FINISHED events are kept. The list is copy-on-write because events can
            // arrive from threads other than the test's.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request.getTag());
        });
    }

    /**
     * Sends the app's next requests to a closed loopback port, so that they fail as with no
     * network; online() undoes it.
     */
    public static void offline() throws IOException {
        // Port 0 takes a free loopback port. The socket closes when the try block ends, leaving a
        // port with no listener, so the app's connections are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            backendPort(closed.getLocalPort());
        }
    }

    /**
     * Sends the app's next requests to a server that answers each with an empty 200; online()
     * undoes it.
     */
    public static void emptyReplies() throws IOException {
        emptyReplies(0);
    }

    /**
     * As emptyReplies(), each answer given this long after its request comes; asked counts the
     * requests.
     */
    public static void emptyReplies(long afterMillis) throws IOException {
        asked.set(0);
        // Port 0 again picks a free port. The cached pool lets a delayed reply run alongside
        // others instead of queueing them.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            try {
                // The sleep happens before the reply. An interrupt cuts it short and sets the
                // interrupt flag again.
                Thread.sleep(afterMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends headers with no body, so every answer is an empty 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        backendPort(server.getAddress().getPort());
    }

    public static void online() {
        // Needs begin() to have run first, since backend is read here.
        backendUrl(backend.baseUrl());
    }

    private static void backendPort(int port) {
        backendUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }

    private static void backendUrl(String url) {
        // commit() writes synchronously, so a request made right after this already reads the new
        // address.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(RequestManager.BACKEND_URL_KEY, url).commit();
    }

    /**
     * Taps the dialog's positive button and runs the main looper's tasks one at a time until the
     * button has acted and the dialog has closed, then leaves before any later task runs.
     */
    public static void confirmAndLeave(HomeActivity home, AlertDialog ask) {
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (ask.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
        leave(home);
    }

    /**
     * Goes back from the screen home shows as the back key does, and lets it close before the
     * looper delivers anything to it.
     */
    public static void leave(HomeActivity home) {
        home.onBackPressed();
        // Applies the back navigation at once, before the looper can deliver anything to the
        // screen being left.
        settle(home);
    }

    /**
     * Runs the navigation's pending fragment changes now, not on the looper.
     */
    public static void settle(FragmentActivity activity) {
        // executePendingTransactions applies queued fragment changes right away, on the calling
        // thread.
        navHost(activity).getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Runs the main looper for this long.
     */
    public static void idle(long millis) throws Exception {
        // The end is wall-clock time, while until() moves the looper 100 ms per round and sleeps
        // only 10 ms, so the looper usually moves further than millis.
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    /**
     * A fresh backend stand-in from its data file, and the app pointed at it, starting on the
     * main menu as a new process does.
     */
    public static Backend begin() throws Exception {
        // currentMenu is static and outlives activities within the run, so each test resets it to
        // the main menu.
        HomeFragment.currentMenu = "home";
        // The previous test's backend is stopped before a new one starts from the same data file.
        if (backend != null) backend.stop();
        backend = Backend.start("stubs/backend/data.json");
        pointAt(backend.baseUrl());
        // A fixed ANDROID_ID makes the device id the app reads the same in every run.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return backend;
    }

    /**
     * Signs in from the launcher as a user does, and returns the home screen.
     */
    public static HomeActivity signIn(String nationalId, String carNumber) throws Exception {
        launch();
        // The launcher activity leads to LoginActivity, which until() builds once it is started.
        LoginActivity login = until(LoginActivity.class);
        login.nationId.setText(nationalId);
        login.carId.setText(carNumber);
        // Waits for the token the login screen fetches, so signing in has it to send.
        until(() -> login.token != null);
        login.signIn.performClick();
        return until(HomeActivity.class);
    }

    /**
     * The fragment the home screen's navigation shows.
     */
    public static Fragment shown(FragmentActivity activity) {
        // The primary navigation fragment is the current destination of the home graph.
        return navHost(activity).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static NavHostFragment navHost(FragmentActivity activity) {
        // Expects a NavHostFragment in the container with id fragment; anything else throws
        // ClassCastException.
        return (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Taps the home menu item with this title.
     */
    public static void menu(HomeActivity home, String title) throws Exception {
        until(() -> shown(home) instanceof HomeFragment);
        HomeFragment menu = (HomeFragment) shown(home);
        // Counts up to the matching title; a title not in the menu ends in
        // IndexOutOfBoundsException.
        int at = 0;
        while (!menu.menuItems.get(at).getTitle().equals(title)) at++;
        // row() scrolls to the item first, so rows off screen can be tapped too.
        row(menu.menuRecycler, at).findViewById(R.id.menuIcon).performClick();
    }

    /**
     * Taps the home menu item with this title and waits for the screen it opens.
     */
    public static <T extends Fragment> T open(HomeActivity home, String title, Class<T> type) throws Exception {
        menu(home, title);
        return screen(home, type);
    }

    public static <T extends Fragment> T screen(HomeActivity home, Class<T> type) throws Exception {
        until(() -> type.isInstance(shown(home)));
        return type.cast(shown(home));
    }

    public static View row(RecyclerView list, int position) throws Exception {
        // Scrolling only schedules layout; the wait below runs the looper until the holder exists.
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Taps the picker and answers it as the picking app would: a content Uri of a PNG.
     */
    public static void pickImage(Activity activity, View picker) throws Exception {
        // The picker's tap records an activity started for result, which is answered below.
        picker.performClick();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes an 8 by 8 image as PNG bytes in memory.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri image = Uri.parse("content://com.example.gallery/image.png");
        // The registered stream is what the app reads when it opens the content Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the recorded pick with RESULT_OK and the Uri as data, as the picking app would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    /**
     * Opens home as a tapped push with this action does, and returns the screen of this type it
     * leads to.
     */
    public static <T extends Activity> T push(String action, Class<T> type) throws Exception {
        T before = last(type);
        // Starts HomeActivity directly with the action extra, without a notification, and waits
        // for a newer screen of the given type.
        start(new Intent(app(), HomeActivity.class).putExtra("action", action));
        until(() -> last(type) != before);
        return last(type);
    }

    /**
     * The session the app keeps in its "login" preferences.
     */
    public static SharedPreferences session() {
        // Mode 0 is MODE_PRIVATE, the same file the app reads as its "login" preferences.
        return app().getSharedPreferences("login", 0);
    }

    /**
     * Asks the backend stand-in straight, as another party or to read what the app left there.
     */
    public static String post(String path, String form) {
        try {
            // Goes to the backend's own address and not through the app's address preference, so
            // it still works while offline() or emptyReplies() is in effect.
            HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    public static String toast() {
        // The text of the newest toast, or null if none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity that the manifest names as the launcher.
     */
    public static Activity launch() throws Exception {
        // setPackage limits the query to this app's activities, and the first match is taken as
        // the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app(), found.get(0).activityInfo.name);
        return start(main);
    }

    public static Activity start(Intent intent) throws Exception {
        // The class named in the intent must be an Activity; asSubclass throws otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so views can be measured and laid out.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        started.add(activity);
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, building every activity the app starts.
     */
    public static void until(BooleanSupplier condition) throws Exception {
        // A twenty second wall-clock limit turns a condition that never holds into a test failure.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each round advances the looper by 100 ms, then builds at most one started intent.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(app()).getNextStartedActivity();
            // Only this app's own activities are built; other intents, such as an image picker or
            // a null component, are taken off the queue and ignored.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            }
            // The short sleep gives real threads such as the request queue and the backend time to
            // answer between rounds.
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
        // Walks backwards so that the most recently built instance of the type is returned.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.isInstance(started.get(i))) return type.cast(started.get(i));
        }
        return null;
    }

    /**
     * The activity and the texts that show on it.
     */
    public static String describe(Activity activity) {
        // The class name, then the title if any, then each visible text on its own line.
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) out.append(" [").append(activity.getTitle()).append(']');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Uses the hint when the text is empty, so empty fields still show what they are for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("\n  ").append(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}

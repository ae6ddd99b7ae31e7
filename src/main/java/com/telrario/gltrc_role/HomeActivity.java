/*
 * Home screen that hosts drawer navigation and, when it is created, sends a splash request and a
 * token-override request, then either handles a launch action passed in the intent extras or asks
 * the server for queue configuration. The queue response goes through a DataPresenter back into
 * onDataLoaded. That method may open a role dialog, or it requests poll status, which can open a
 * poll dialog whose answer is posted back. A car-switch flow, started from extras, confirms with
 * the user, posts the switch, saves the returned login data in the "login" preferences and opens
 * UserOrderActivity. After a location permission is granted, a main-thread handler re-registers
 * for a single GPS fix every minute until onDestroy.
 */
package com.telrario.gltrc_role;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.model.RoleItemModel;
import com.telrario.gltrc_role.model.RoleModel;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import common.BaseActivity;
import core.ConnectionManager;
import logging.ErrorLogger;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;

/**
 * Implements DataView so the DataPresenter built in onCreate can call onDataLoaded and onError
 * here, and LocationListener so the activity itself can be passed to requestLocationUpdates and
 * removeUpdates.
 */
public class HomeActivity extends BaseActivity implements DataView<RoleModel>, LocationListener {
    /**
     * The fine and coarse location permission names, the same pair that startLocationUpdates
     * checks before it asks for GPS updates.
     */
    public static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Created only in onCreate, when the intent's switch_state extra contains "true". switchCar
     * shows it and the switch response and error handlers dismiss it, so that flow needs this
     * creation to have happened first.
     */
    public AlertDialog loadingDialog;
    /**
     * The action view of the car_head_bar menu item, set in onCreateOptionsMenu. updateCarHeadText
     * dereferences it, so it must be set before any call that refreshes the header text.
     */
    public TextView carHeadView;
    /**
     * Built in onCreate with this activity as its view; handleQueueConfig feeds server text into
     * it.
     */
    public DataPresenter<RoleModel> jsonParser;
    public String appState;
    /**
     * Loaded from the "carId" preference, default "0", in onCreate, and read when the splash
     * request builds its parameters.
     */
    public String carId = "";
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavController navController;
    /**
     * Obtained lazily in startLocationUpdates and null until the first location refresh runs,
     * which is why onDestroy checks it before removeUpdates.
     */
    public LocationManager locationManager;
    /**
     * Runs the location refresh that a location grant starts; onDestroy empties it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tag on the queue-config request so that onDestroy can cancel it.
     */
    public final String requestTag = "Check_Request";
    /**
     * Tag shared by the poll-status and poll-confirm requests; onDestroy cancels both through it.
     */
    public final String questionTag = "Question";
    /**
     * Empty until a poll radio button is clicked, then "2" for yes or "1" for no. It is not reset
     * when a new poll dialog opens.
     */
    public String pollAnswer = "";
    /**
     * Filled by saveToken in the token fetch callback and read by the token-override request when
     * it builds its parameters.
     */
    public String authToken = "";


    /**
     * A null token leaves the previous value in place. The request is queued right after this
     * call, so its parameters see the new value.
     */
    private void saveToken(String token) {
        if (token != null) {
            authToken = token;
            Log.d("TOOOOKENNN", "token received");
        }
    }

    /**
     * Response listener for the token-override request. It reads "status" and "msg" and logs the
     * object. A missing key or text that is not JSON raises a JSONException, which is printed, and
     * null or empty text is ignored.
     */
    public static void parseStatusResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status");
                String msg = obj.getString("msg");
                Log.d("TSASTTTT", obj.toString());
                if (status.equals("200")) {
                } else if (status.equals("401")) {
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void onTokenOverrideError(VolleyError error) {
        error.printStackTrace();
    }

    /**
     * Response listener for the splash request. It requires "status", "msg" and "logout" keys, and
     * if any one is absent the JSONException is only printed.
     */
    public static void handleSplashResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status");
                String msg = obj.getString("msg");
                String logout = obj.getString("logout");
                if (status.equals("200")) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void onSplashError(VolleyError error) {
        error.printStackTrace();
    }

    /**
     * A null or empty body is dropped here, so in that case neither onDataLoaded nor the poll
     * request that may follow it runs.
     */
    private void handleQueueConfig(String response) {
        if (response != null && !response.isEmpty()) {
            // The parsed result is delivered to onDataLoaded, or to onError on failure.
            jsonParser.parse(response, RoleModel.class);
        }
    }

    /**
     * Shows the server's "msg" as a long toast using the application context. If parsing fails, an
     * empty-text toast is shown instead.
     */
    private void showLogoutMessage(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                String msg = obj.getString("msg");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Network failure on logout: the error is printed and a fixed toast is shown.
     */
    private void onLogoutError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(getApplicationContext(), "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }

    /**
     * Toasts the server's "msg" after a poll answer is sent. Parse failures are only printed.
     */
    private void showPollConfirmMessage(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                String msg = obj.getString("msg");
                Toast.makeText(HomeActivity.this, msg, Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void onPollConfirmError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(HomeActivity.this, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }

    /**
     * An empty answer keeps the dialog open and shows a prompt toast. Because the dialog is not
     * cancelable, the user has to pick an option to leave it. A chosen answer is sent before the
     * dialog is dismissed.
     */
    private void onSavePollClicked(Dialog pollDialog, View view) {
        if (!pollAnswer.isEmpty()) {
            submitPollConfirm(pollAnswer);
            if (pollDialog.isShowing()) {
                pollDialog.dismiss();
            }
        } else {
            Toast.makeText(HomeActivity.this, "الرجاء إختيار أجابة", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the poll dialog only when "status" is "200" and "poll_status" is "1", using "poll_txt"
     * as its body. If status is "200" and poll_status is missing, getString throws and nothing is
     * shown. A null or empty body gives a fixed toast.
     */
    private void handlePollResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status");
                if (status.equals("200") && obj.getString("poll_status").equals("1")) {
                    showPollDialog(obj.getString("poll_txt"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(HomeActivity.this, "حدث خطأ", Toast.LENGTH_LONG).show();
        }
    }

    private void onPollError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(HomeActivity.this, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }

    /**
     * Yes button of the role dialog. After dismissing, it opens UserOrderActivity with keyRole
     * "role" only when the current destination is homeFragment. requireNonNull throws if the
     * controller has no current destination.
     */
    private void onSaveRoleClicked(Dialog roleDialog, View view) {
        if (roleDialog.isShowing()) {
            roleDialog.dismiss();
            if (Objects.requireNonNull(navController.getCurrentDestination()).getId() == R.id.homeFragment) {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("keyRole", "role");
                Intent intent = new Intent(HomeActivity.this, UserOrderActivity.class);
                intent.putExtras(dataBundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing. Its shape matches a click listener, so the role
     * dialog's no button can pass its view through.
     */
    public static void dismissDialog(Dialog roleDialog, View view) {
        if (roleDialog.isShowing()) {
            roleDialog.dismiss();
        }
    }

    /**
     * Positive button of the switch confirmation. The switch request is queued first and the
     * confirmation is then closed.
     */
    private void onSwitchConfirmed(String headId, DialogInterface dialogInterface, int which) {
        switchCar(headId);
        dialogInterface.dismiss();
    }

    /**
     * An empty response only closes the loading dialog. Otherwise the server "msg" is toasted for
     * any status, and on 200 the six "data" fields are saved with head as the car number before
     * orders open. For example, if status is 200 but "custom_token" is missing, the msg toast has
     * already shown, then the catch closes the loader and adds the error toast, and nothing is
     * saved.
     */
    private void handleSwitchCarResponse(String head, String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                int statusCode = obj.getInt("status");
                String message = obj.getString("msg");
                Toast.makeText(HomeActivity.this, message, Toast.LENGTH_LONG).show();
                if (statusCode == 200) {
                    JSONObject objData = obj.getJSONObject("data");
                    String uid = objData.getString("uid");
                    String userName = objData.getString("name");
                    String sessionId = objData.getString("sessid");
                    String sessionName = objData.getString("session_name");
                    String headActivity = objData.getString("car_head_activity");
                    String custom_token = objData.getString("custom_token");
                    saveLoginData(userName, head, uid, sessionId, sessionName, headActivity, custom_token);
                    openUserOrders();
                }
                loadingDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(HomeActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Network failure on switch: closes the loader so the screen is usable again, then shows the
     * error string.
     */
    private void onSwitchCarError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        Toast.makeText(HomeActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash and token-override requests are queued before the navigation is wired. Their
        // callbacks only log or print, so they do not depend on the UI below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        jsonParser = new DataPresenter<>(this);
        drawerLayout = findViewById(R.id.drawer);

        navigationView = findViewById(R.id.nav_menu);
        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        // Read before requestSplashScreen so that its parameters, built when the request is sent,
        // carry the stored car number.
        carId = sharedPreferences.getString("carId", "0");
        requestSplashScreen();
        appState = "1";
        Log.d("TOKKENENN", "token loaded");
        ConnectionManager.getInstance().refresh();
        requestTokenOverride();
        // Returning false from onLogoutClicked does not consume the click, so the item's normal
        // selection handling still runs after logout starts.
        navigationView.getMenu().findItem(R.id.logout).setOnMenuItemClickListener(this::onLogoutClicked);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Forces right-to-left layout for the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        NavHostFragment navHostFragment = (NavHostFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The layout's R.id.fragment must be a NavHostFragment. A missing or different fragment
        // fails the cast or the call.
        navController = navHostFragment.getNavController();
        // Builder(graph) makes the graph's start destination the only top-level one. With the
        // drawer as the openable layout, the up button shows the drawer toggle there and a back
        // arrow elsewhere.
        AppBarConfiguration appBarConfiguration =
                new AppBarConfiguration.Builder(navController.getGraph()).setOpenableLayout(drawerLayout).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Only informs the user. The requests queued above are not held back when the network is
        // unavailable.
        if (!AppUtils.isNetworkAvailable(this))
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle("الإتصال")
                    .setMessage("لا يوجد إتصال بالإنترنت. \n" + "الرجاء تفعيل بيانات الهاتف او الاتصال بشبكة الواي فاي.")
                    .setPositiveButton("موافق", null)
                    .setIcon(R.drawable.alert)
                    .create().show();

        String head = sharedPreferences.getString("headActivity", "empty");
        // The talemat_frag drawer item is visible only when the stored headActivity equals "5".
        // Any other value, the "empty" default for a missing key, or null hides it.
        if (head != null && head.equals("5")) {
            navigationView.getMenu().findItem(R.id.talemat_frag).setVisible(true);
        } else if (head == null) {
            navigationView.getMenu().findItem(R.id.talemat_frag).setVisible(false);
        } else
            navigationView.getMenu().findItem(R.id.talemat_frag).setVisible(false);

        ConnectionManager.getInstance().refresh();

        // Only intents carrying an "action" key take this branch. Within it, a switch_state
        // containing "true" wins over the action, and the loading dialog is built before the
        // confirmation so switchCar can show it. Without an "action" key, the queue-config request
        // runs instead, so the role and poll flow is skipped for action launches.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("action")) {
            String action = getIntent().getExtras().getString("action");
            String switch_state = getIntent().getExtras().getString("switch_state");
            String message = getIntent().getExtras().getString("mubard");
            ConnectionManager.getInstance().refresh();
            if ((switch_state != null && switch_state.contains("true"))) {
                loadingDialog = new ProgressDialog(HomeActivity.this);
                loadingDialog.setMessage("تحميل");
                showSwitchCarDialog(getIntent().getExtras().getString("switch_to_car"));
            } else if (action != null) {
                handleAction(action);
            }

        } else
            requestQueueConfig();


    }

    // Opens the screen that belongs to a notification action
    public final void handleAction(String action) {
        Log.d("dasds1234", action);
        // Each action maps to one destination. "doc" navigates only from homeFragment, while
        // "container" and "mubard" navigate from wherever the controller is. "archive" opens
        // orders with keyRole "archive", "alert" opens notifications with type "alert", and
        // "notify" opens them with no extras. Any other value does nothing.
        if (action.equals("initial_confirm")) {
            openUserOrders();
        } else if (action.equals("doc")) {
            if (Objects.requireNonNull(navController.getCurrentDestination()).getId() == R.id.homeFragment) {
                navController.navigate(R.id.action_homeFragment_to_documentsQueryFragment);
            }
        } else if (action.equals("container")) {
            navController.navigate(R.id.container_id);
        } else if (action.equals("mubard")) {
            navController.navigate(R.id.loadFrozenFragment);
        } else if (action.equals("archive")) {
            Bundle dataBundle = new Bundle();
            dataBundle.putString("keyRole", "archive");
            Intent intent = new Intent(HomeActivity.this, UserOrderActivity.class);
            intent.putExtras(dataBundle);
            startActivity(intent);
        } else if (action.equals("alert")) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "alert");
            Intent intent = new Intent(HomeActivity.this, NotificationHostActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (action.equals("notify")) {
            startActivity(new Intent(HomeActivity.this, NotificationHostActivity.class));
        }
    }


    /**
     * headActivity is read once here and captured, while uid and custom token are read again from
     * AppUtils when the request builds its parameters.
     */
    public final void requestTokenOverride() {
        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        String headActivity = sharedPreferences.getString("headActivity", "empty");
        ConnectionManager.getInstance().start();
        ConnectionManager.getInstance().stop();
        ConnectionManager.getInstance().start();
        ConnectionManager.getInstance().stop();
        // Posts uid, custom token, the fetched push token in authToken, the captured headActivity
        // and an empty mobile_type.
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/api/v1/token/override",
                HomeActivity::parseStatusResponse,
                HomeActivity::onTokenOverrideError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(HomeActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(HomeActivity.this));
                params.put("token", authToken);
                params.put("car_head_activity", headActivity);
                params.put("mobile_type", "");
                return params;
            }
        };
        // Shares the "app_version" tag with the splash request. onDestroy does not cancel requests
        // with this tag.
        request.setTag("app_version");
        // Timeout of 6000 ms with Volley's default of one retry and multiplier 1, so a timed-out
        // first attempt is retried once with a 12000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Sent once the token has come, so that getParams has it to send.
        ConnectionManager.tokenSource.fetchToken(HomeActivity.this, token -> {
            saveToken(token);
            RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);
        });

    }

    /**
     * Posts uid, version_code "-1", mobile_type "3", the stored token and the custom token. Its
     * error listener only prints, so a network failure here does not fall through to the poll
     * request.
     */
    public final void requestQueueConfig() {
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/portal/app/queue-config/notify",
                this::handleQueueConfig,
                Throwable::printStackTrace) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(HomeActivity.this));
                params.put("version_code", String.valueOf(-1));
                params.put("mobile_type", "3");
                params.put("token", AppUtils.getToken(HomeActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(HomeActivity.this));
                return params;
            }
        };
        request.setTag(requestTag);
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the home button is pressed with the drawer open, the close is posted to run on a
        // later main-loop pass. The item is then still offered to NavigationUI and, failing that,
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                new Handler(Looper.getMainLooper()).post(this::closeDrawer);
            }
        }
        return NavigationUI.onNavDestinationSelected(item, navController)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Drawer logout item: starts logout and returns false so the click is not consumed.
     */
    private boolean onLogoutClicked(MenuItem menuItem) {
        logout();
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // At the top-level destination this opens the drawer; elsewhere it pops the back stack,
        // and the superclass handles the rest.
        return NavigationUI.navigateUp(navController, drawerLayout)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only a second back reaches normal back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The uid and tokens are read and passed into requestLogout before the preferences are
     * cleared, so the request still carries them after the local login data is wiped. clear then
     * removes every key in the "login" file.
     */
    public final void logout() {
        requestLogout(AppUtils.getUid(HomeActivity.this), AppUtils.getToken(HomeActivity.this), AppUtils.getCustomToken(HomeActivity.this));
        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        ConnectionManager.getInstance().reset(this);
    }

    /**
     * Parameters come from the arguments captured at call time, not from AppUtils when the request
     * is sent. The timeout is 2500 ms, and the "logout_api" tag is not cancelled in onDestroy.
     */
    public final void requestLogout(String uid, String token, String customToken) {
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/portal/loadpermissiongoods/app-logout",
                this::showLogoutMessage,
                this::onLogoutError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("token", token);
                params.put("custom_token", customToken);
                return params;
            }
        };
        request.setTag("logout_api");
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);

    }

    @Override
    public void onDataLoaded(RoleModel jsonResponse) {
        // On status 200 the list is scanned for the first item with pidStatus 1, and at most one
        // role dialog opens. For example, pid statuses [0, 1, 1] give one dialog. If status is 200
        // and no item matches, nothing happens and the poll is not requested. Any other status
        // goes straight to the poll.
        if (jsonResponse.getStatus() == 200) {
            List<RoleItemModel> dataList = jsonResponse.getData();
            for (RoleItemModel item : dataList) {
                if (item.getPidStatus() == 1) {
                    showRoleDialog();
                    break;
                }
            }
        } else {
            requestPollStatus();
        }
    }

    /**
     * Click handler for both poll radio buttons. A checked yes stores "2" and a checked no stores
     * "1". Clicks that leave the button unchecked keep the earlier answer.
     */
    public final void onPollRadioChanged(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int id = view.getId();
        if (id == R.id.yesRadio) {
            if (checked)
                pollAnswer = "2";
        } else if (id == R.id.noRadio) {
            if (checked)
                pollAnswer = "1";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionManager.getInstance().refresh();
    }

    /**
     * Failure callback from the DataPresenter. The exception is logged with the current uid, then
     * printed.
     */
    @Override
    public void onError(Exception e) {
        ErrorLogger.log("HomeActivity", e, AppUtils.getUid(this));
        e.printStackTrace();
    }

    /**
     * Opens UserOrderActivity with keyRole "role" from any destination, unlike the role dialog's
     * guarded path.
     */
    public final void openUserOrders() {

        Bundle dataBundle = new Bundle();
        dataBundle.putString("keyRole", "role");
        Intent intent = new Intent(HomeActivity.this, UserOrderActivity.class);
        intent.putExtras(dataBundle);
        startActivity(intent);
    }

    /**
     * The user name is stored under "userId" and the head number under "carId". apply writes
     * asynchronously, and the header text is then refreshed from AppUtils. Only the preferences
     * and the header change here; the carId field keeps its earlier value.
     */
    public final void saveLoginData(String userName, String headNumber, String uid, String sessId, String sessName, String headActivity, String customToken) {
        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userId", userName);
        editor.putString("carId", headNumber);
        editor.putString("uid", uid);
        editor.putString("sessionId", sessId);
        editor.putString("sessionName", sessName);
        editor.putString("headActivity", headActivity);
        editor.putString("custom_token", customToken);
        editor.apply();
        updateCarHeadText();
    }

    /**
     * headActivity is captured at call time. The car number comes from the carId field when
     * parameters are built, and version_code is the fixed "29".
     */
    public final void requestSplashScreen() {
        final SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        final String headActivity = sharedPreferences.getString("headActivity", "empty");
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/portal/app/splash-screen",
                HomeActivity::handleSplashResponse,
                HomeActivity::onSplashError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(HomeActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(HomeActivity.this));
                params.put("version_code", "29");
                params.put("car_head_activity", headActivity);
                params.put("car_head_number", carId);
                PackageInfo pInfo = null;
                try {
                    // If the package lookup fails, it is rethrown unchecked from inside getParams
                    // while the request is being built.
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException(e);
                }
                params.put("mobile_type", "");
                return params;
            }
        };
        request.setTag("app_version");
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The car_head_bar item's action view must be a TextView for the cast to succeed. It is
        // styled and filled here, so carHeadView is ready for later saveLoginData calls.
        getMenuInflater().inflate(R.menu.tab_menu, menu);

        MenuItem carHead = menu.findItem(R.id.car_head_bar);
        carHeadView = (TextView) carHead.getActionView();
        carHeadView.setTextColor(ContextCompat.getColor(this, R.color.white));
        carHeadView.setTextSize(18);
        carHeadView.setPaddingRelative(20, 0, 35, 0);
        updateCarHeadText();


        return true;
    }

    /**
     * Replaces the toolbar text with whatever AppUtils builds for this context.
     */
    public void updateCarHeadText() {
        carHeadView.setText(AppUtils.getCarHeadText(this));
    }


    /**
     * Only requests tagged requestTag or questionTag are cancelled. Splash, token-override, logout
     * and switch requests can still deliver their callbacks after this.
     */
    @Override
    public void onDestroy() {
        ConnectionManager.getInstance().refresh();
        RequestManager.getInstance(HomeActivity.this).cancelAll(requestTag);
        RequestManager.getInstance(HomeActivity.this).cancelAll(questionTag);
        // Stops the location refresh and a registration still waiting for its fix.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Builds a new, non-cancelable dialog on each call, so only its two buttons close it. It is
     * not shown while the activity is finishing.
     */
    public final void showRoleDialog() {
        final Dialog roleDialog = new Dialog(HomeActivity.this);
        roleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        roleDialog.setCancelable(false);
        roleDialog.setContentView(R.layout.role_dialog);
        final Button noBtn = roleDialog.findViewById(R.id.cancel_role_btn_dialog);
        final Button yesBtn = roleDialog.findViewById(R.id.save_role_btn_dialog);
        yesBtn.setOnClickListener(view -> onSaveRoleClicked(roleDialog, view));
        noBtn.setOnClickListener(view -> dismissDialog(roleDialog, view));
        if (!roleDialog.isShowing() && !isFinishing())
            roleDialog.show();
    }

    /**
     * Posts uid and custom token. The response may open the poll dialog through
     * handlePollResponse.
     */
    public final void requestPollStatus() {
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/portal/app/queue-config/notify/poll",
                this::handlePollResponse,
                this::onPollError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(HomeActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(HomeActivity.this));
                return params;
            }
        };
        request.setTag(questionTag);
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);
    }

    /**
     * Both radio buttons route to onPollRadioChanged, and save goes through onSavePollClicked. The
     * dialog is non-cancelable and is skipped while the activity is finishing.
     */
    public final void showPollDialog(String pollBody) {
        final Dialog pollDialog = new Dialog(HomeActivity.this);
        pollDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pollDialog.setCancelable(false);
        pollDialog.setContentView(R.layout.poll_dialog);
        final Button saveButton = pollDialog.findViewById(R.id.save_poll_btn);
        saveButton.setOnClickListener(view -> onSavePollClicked(pollDialog, view));
        TextView pollTxt = pollDialog.findViewById(R.id.poll_body);
        pollTxt.setText(pollBody);
        RadioButton yesRadio = pollDialog.findViewById(R.id.yesRadio), noRadio = pollDialog.findViewById(R.id.noRadio);
        yesRadio.setOnClickListener(this::onPollRadioChanged);
        noRadio.setOnClickListener(this::onPollRadioChanged);
        if (!isFinishing()) {
            pollDialog.show();
        }
    }

    /**
     * pollConf is "1" or "2" from onPollRadioChanged and is sent as poll_confirm under the
     * questionTag tag.
     */
    public final void submitPollConfirm(String pollConf) {
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/portal/app/queue-config/notify/poll/confirm",
                this::showPollConfirmMessage,
                this::onPollConfirmError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(HomeActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(HomeActivity.this));
                params.put("poll_confirm", pollConf);
                return params;
            }
        };
        request.setTag(questionTag);
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);
    }

    /**
     * Nothing is registered when GPS is off or either permission is missing. The handler loop
     * calls this again a minute later, so the attempt repeats.
     */
    public final void startLocationUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Minimum interval 60000 ms and minimum distance 1000 m. onLocationChanged
                // unregisters after the first fix, so each call yields at most one update.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, this);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not inspected, so the result of any permission request made by this
        // activity takes the path below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. An empty result, which happens when the
        // permission request is cancelled, or a denial finishes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The first run is immediate (delay 0). After that the runnable re-posts itself every
            // 60000 ms until onDestroy removes it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLocation(HomeActivity.this);
                    handler.postDelayed(this, 60000);
                }
            }, 0);
        } else finish();
    }

    /**
     * Static entry for the handler's runnable, which holds only the activity reference it was
     * given.
     */
    public static void refreshLocation(HomeActivity homeActivity) {
        homeActivity.startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        String latitude = location.getLatitude() + "";
        String longitude = location.getLongitude() + "";
        Log.d("mylog", "Got Location: " + latitude + ", " + longitude);
        locationManager.removeUpdates(this);
    }

    /**
     * car_number comes from the "switch_to_car" extra and is concatenated into the message. The
     * negative button has no listener and only closes the dialog.
     */
    public final void showSwitchCarDialog(String car_number) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle("تسجيل الدخول");
        alertDialogBuilder.setMessage("هل أنت متأكد من رغبتك بتسجيل الدخول في " + car_number);
        alertDialogBuilder.setPositiveButton("نعم", (dialogInterface, i) -> {
            onSwitchConfirmed(car_number, dialogInterface, i);
        });
        alertDialogBuilder.setNegativeButton("لا", null);
        alertDialogBuilder.create().show();
    }

    public final void switchCar(String headNumber) {
        // Shows the ProgressDialog built in onCreate. Every response and error path in the
        // handlers dismisses it.
        loadingDialog.show();

        // headNumber is sent as car_head_number and also passed to the response handler, where it
        // is saved as "carId" on success. The timeout is 2500 ms, and the "switch_car" tag is not
        // cancelled in onDestroy.
        Request<String> request = new StringRequest(Request.Method.POST
                , "https://backend.example/legacy/app/fleet/switch",
                response -> handleSwitchCarResponse(headNumber, response),
                this::onSwitchCarError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(HomeActivity.this));
                params.put("car_head_number", headNumber);
                params.put("mobile_type", "3");
                params.put("token", AppUtils.getToken(HomeActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(HomeActivity.this));
                return params;
            }
        };
        request.setTag("switch_car");
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(HomeActivity.this).getRequestQueue().add(request);

    }
}

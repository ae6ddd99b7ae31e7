/*
 * Shows a splash screen, waits two seconds, then asks the backend whether the stored session is
 * still valid. It routes to login, to an update screen showing the server's message, or onward. An
 * empty reply, an unparseable reply or a network error falls through to navigateNext. That method
 * opens home when a uid is stored and login otherwise, and retries every five seconds while
 * offline. One main-thread handler runs the delay and the retries; onDestroy clears it and cancels
 * the "splash" request so nothing navigates after the screen is gone.
 */
package com.telrario.gltrc_role;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import util.AppUtils;
import util.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import common.TokenManager;
import androidx.appcompat.app.AppCompatActivity;

public class MainSplashActivity extends AppCompatActivity {

    /**
     * Filled in onCreate from preferences and sent as car_head_number.
     */
    public String carId = "";

    /** Runs the start delay and the offline retries; onDestroy drops what is still waiting. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void handleSplashResponse(String response) {
        if (response == null || response.isEmpty()) {
            navigateNext();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            // logout is required along with status and msg. If any is missing, the catch sends the
            // user on as if the check had passed.
            String logout = jsonObject.getString("logout");

            // Routing: status 200 with logout "1" goes to login, and 200 with any other logout
            // goes to navigateNext. Status 401 goes to login. Any other status opens the update
            // screen with msg.
            if (status.equals("200")) {
                if (logout.equals("1")) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                } else {
                    navigateNext();
                }
            } else if (status.equals("401")) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                Intent intent = new Intent(this, AppUpdateActivity.class);
                intent.putExtra("message", message);
                startActivity(intent);
                finish();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            navigateNext();
        }
    }

    private void handleSplashError(VolleyError error) {
        error.printStackTrace();
        navigateNext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_splash);
        carId = getSharedPreferences("login", MODE_PRIVATE).getString("carId", "0");

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("تطبيق السائق");

        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Log.d("ATOKKKENBS", String.valueOf(AppUtils.getAccessToken(this) != null));
        TokenManager.getInstance().initialize();
        // Posted on the shared handler after 2000 ms, so onDestroy can remove it if the screen
        // closes first.
        handler.postDelayed(this::requestSplashScreen, 2000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        RequestManager.getInstance(this).cancelAll("splash");
        super.onDestroy();
    }

    public final void requestSplashScreen() {
        SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
        String head_activity = preferences.getString("headActivity", "empty");

        Request<String> request = new StringRequest(
                Request.Method.POST,
                "https://backend.example/portal/app/splash-screen",
                this::handleSplashResponse,
                this::handleSplashError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(MainSplashActivity.this));
                params.put("custom_token", AppUtils.getCustomToken(MainSplashActivity.this));
                params.put("version_code", "29");
                params.put("car_head_activity", head_activity);
                // Read through the static accessor when the body is built, so it is the carId
                // loaded in onCreate.
                params.put("car_head_number", getCarHeadNumber(MainSplashActivity.this));
                try {
                    MainSplashActivity.this.getPackageManager()
                            .getPackageInfo(MainSplashActivity.this.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException(e);
                }
                params.put("mobile_type", "");
                return params;
            }
        };

        // Its own tag: home and the push service tag theirs "app_version", and go on after this
        // screen closes.
        request.setTag("splash");
        // Waits 6000 ms, with one retry and multiplier 1.0. The retry waits 12000 ms before
        // handleSplashError runs.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0F));
        RequestManager.getInstance(this).getRequestQueue().add(request);

    }

    public final void navigateNext() {
        if (AppUtils.isNetworkAvailable(this)) {
            SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
            // A stored uid counts as signed in. LoginActivity's saveSession writes it.
            if (preferences.contains("uid")) {
                startActivity(new Intent(this, HomeActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        } else {
            Toast.makeText(this, "لا يوجد انترنت", Toast.LENGTH_SHORT).show();
            // Each offline check posts the next one 5000 ms later, so the checks repeat until a
            // network appears or onDestroy clears the handler.
            handler.postDelayed(this::retryNavigation, 5000);
        }
    }

    public static String getCarHeadNumber(MainSplashActivity activity) {
        return activity.carId;
    }


    private void retryNavigation() {
        navigateNext();
    }
}

/*
 * Signs a driver in with a national id and a car id, stores the returned session in the "login"
 * preferences and opens HomeActivity. The push token is fetched asynchronously in onCreate. If the
 * user taps sign in before it arrives, validateInputs sets stateToken to 1 and the login waits for
 * the token callback; onPause drops that pending login. requestLogin reads the token through
 * getToken when the request body is built. Every failure path brings the sign-in button back and
 * hides the loading view.
 */
package com.telrario.gltrc_role;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import util.AppUtils;
import util.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import common.BaseActivity;
import common.TokenManager;

public class LoginActivity extends BaseActivity {

    public EditText nationId, carId;
    public Button goToRegisterButton, signIn, calls;
    public LinearLayout callUs;

    /**
     * Trimmed copies of the two fields taken at click time. The token callback reuses them for a
     * deferred login.
     */
    public String national_id, car_id;
    /**
     * Null until TokenManager delivers one. It is sent with the login and saved in the session.
     */
    public String token;

    public final String prefsName = "login";


    public SharedPreferences preferences;

    // becomes 1 when sign-in has to wait for the push token
    public int stateToken = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // The callback may arrive after the user has already tapped sign in. stateToken 1 marks
        // that case, and the deferred login is sent from here with the saved inputs.
        TokenManager.Companion.fetchToken(this, token -> {
            if (token != null) {
                Log.e("****token", "token received");
                LoginActivity.this.token = token;
                if (stateToken == 1)
                    requestLogin(car_id, national_id);
            }
        });
        TokenManager.getInstance().prepare();
        TokenManager.getInstance().refresh();

        nationId = findViewById(R.id.nationalID);
        carId = findViewById(R.id.carID);
        signIn = findViewById(R.id.signInBtn);
        goToRegisterButton = findViewById(R.id.createAccountlogin);
        callUs = findViewById(R.id.callUs);
        calls = findViewById(R.id.calls);
        preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        setClickListeners();
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any login request still in flight under the "login" tag when the screen is
        // destroyed.
        RequestManager.getInstance(this).cancelAll("login");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels a deferred login, so a token that arrives later does not sign
        // in from the background. The form comes back, for the user to sign in again on return.
        if (stateToken == 1) {
            signIn.setVisibility(View.VISIBLE);
            hideLoading();
        }
        stateToken = 0;
    }


    public void setClickListeners() {

        // Each listener forwards to a private handler. Both calls and callUs open CustomerSupport.
        signIn.setOnClickListener(v -> onSignInClick(v));

        goToRegisterButton.setOnClickListener(v -> onCreateAccountClick(v));

        callUs.setOnClickListener(v -> onCallUsClick(v));

        calls.setOnClickListener(view -> onCallsClick(view));

    }

    private void onSignInClick(View view) {
        AppUtils.hideKeyboard(this);
        // validateInputs also sets stateToken, so it must run before the check below.
        if (validateInputs()) {
            // The button stays hidden until a reply or a failure, so a second tap can't send
            // another login meanwhile.
            signIn.setVisibility(View.GONE);
            showLoading();
            national_id = nationId.getText().toString().trim();
            car_id = carId.getText().toString().trim();
            // When stateToken is 1 nothing is sent here. For example, tapping before the token
            // arrives hides the button and shows the spinner; when the token lands, the callback
            // in onCreate calls requestLogin.
            if (stateToken == 0) {
                requestLogin(car_id, national_id);
            }
        }
    }

    private void onCreateAccountClick(View view) {
        startActivity(new Intent(this, CreateAccount.class));
    }

    private void onCallUsClick(View view) {
        startActivity(new Intent(this, CustomerSupport.class));
    }


    private void onCallsClick(View view) {
        startActivity(new Intent(this, CustomerSupport.class));
    }

    // Method to create the notification channel for Android O and above
    public final void createNotificationChannel() {
        // Sound URI from the sound resource id (not used by the channel)
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131820545");

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Channels exist only from API 26 (O), so older devices skip this block. Creating a
        // channel whose id already exists updates only its name and description and adds no second
        // channel, so running this on every onCreate is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("GLTRC_ID", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Resets stateToken and sets it to 1 when the inputs are valid and no token is held yet. Both
     * fields are checked so both errors show at once.
     */
    public final boolean validateInputs() {
        stateToken = 0;
        boolean valid = true;
        if (nationId.getText().toString().trim().isEmpty()) {
            nationId.setError("حقل مطلوب");
            valid = false;
        }
        if (carId.getText().toString().trim().isEmpty()) {
            carId.setError("حقل مطلوب");
            valid = false;
        }
        if (token == null && valid) stateToken++;
        return valid;
    }


    /**
     * Posts the credentials. On status 200 it reads the session data, saves it and opens
     * HomeActivity. On any other status it shows the server's msg and restores the form.
     */
    public final void requestLogin(String car_id, String national_id) {
        Request<String> request = new StringRequest(Request.Method.POST, "https://backend.example/portal/loadpermissiongoods/login",
                response -> {

                    try {
                        JSONObject object = new JSONObject(response);
                        Log.d("params", object.optString("status"));

                        // getString coerces a numeric status, so both 200 and "200" match.
                        if (!object.getString("status").equals("200")) {

                            String msg = object.getString("msg");
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            signIn.setVisibility(View.VISIBLE);
                            hideLoading();
                            return;
                        }
                        // Every key read with get* is required. A missing one throws into the
                        // catch before saveSession runs, so nothing is stored. Only have_activaty
                        // is optional and defaults to false.
                        JSONObject data = object.getJSONObject("data");
                        String uid = data.getString("uid");
                        String sessid = data.getString("sessid");
                        String sessionName = data.getString("session_name");
                        String headActivity = data.getString("car_head_activity");
                        String customToken = data.getString("custom_token");
                        String username = data.getString("username");
                        Boolean allowMobarrad = data.getBoolean("allow_mobarrad");
                        Boolean haveActivity = false;
                        if (data.has("have_activaty")) {
                            haveActivity = data.getBoolean("have_activaty");
                        }
                        Boolean upload_visa = data.getBoolean("upload_visa");
                        // username is passed as userID, carID and username alike.
                        saveSession(username, username, uid, sessid, sessionName, headActivity, customToken,
                                allowMobarrad, upload_visa, username, haveActivity);

                        String msg = object.getString("msg");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                        // finish takes the login screen off the back stack, so Back from home does
                        // not return here.
                        startActivity(new Intent(this, HomeActivity.class));
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable or incomplete JSON restores the form like a server error
                        // does, but shows no message.
                        signIn.setVisibility(View.VISIBLE);
                        hideLoading();
                    }

                }, error -> {
            // Network errors and timeouts land here once the retry policy runs out.
            Toast.makeText(getApplicationContext(), "خطأ في الشبكة", Toast.LENGTH_LONG).show();
            error.printStackTrace();
            signIn.setVisibility(View.VISIBLE);
            hideLoading();
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The car id is sent as the password and the national id as the username.
                params.put("password", car_id);
                params.put("username", national_id);
                params.put("mobile_type", "");
                // Read when Volley builds the body, so it is the token held at send time. On the
                // deferred path, that is the one just delivered.
                params.put("token", LoginActivity.getToken(LoginActivity.this));
                params.put("device_name", Build.MODEL);
                Log.d("params", params.keySet().toString());

                return params;
            }
        };

        request.setTag("login");
        // Waits 60000 ms, with one retry and multiplier 1.0. The retry's timeout is 60000 + 60000
        // = 120000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        RequestManager.getInstance(this).getRequestQueue().add(request);

    }

    /**
     * Writes every value in one editor and applies it asynchronously. The token is stored under
     * both "token" and "user_token". Other screens read "uid", "carId", "headActivity" and
     * "custom_token" from this same "login" file.
     */
    public final void saveSession(String userID, String carID, String uid, String sessionID, String sessionName, String headActivity, String customToken,
                             Boolean allowMobarrad, Boolean upload_visa, String username, Boolean have_activaty) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("userId", userID);
        editor.putString("carId", carID);
        editor.putString("uid", uid);
        editor.putString("token", token);
        editor.putString("sessionId", sessionID);
        editor.putString("sessionName", sessionName);
        editor.putString("headActivity", headActivity);
        editor.putBoolean("allow_mobarrad", allowMobarrad);
        editor.putBoolean("upload_visa", upload_visa);
        editor.putString("username", username);
        editor.putBoolean("have_activaty", have_activaty);
        editor.putString("user_token", token);
        editor.putString("custom_token", customToken);
        editor.apply();
    }

    /**
     * Static accessor that the request's getParams uses to read the current token.
     */
    public static String getToken(LoginActivity activity) {
        return activity.token;
    }
}

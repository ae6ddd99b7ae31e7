/*
 * Shows a password-change form that checks two entries and posts the new password. The server
 * token is read from the "login" preferences once the view exists and is captured by the button's
 * listener. A valid submit hides the button and shows the progress bar. The response handler and
 * the error handler both restore them, so every outcome re-enables the form. A successful reply
 * clears both fields.
 */
package com.telrario.gltrc_role.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class PasswordFragment extends Fragment {
    /**
     * Set in onAttach. Preferences, toasts, the keyboard call and the request queue all depend on
     * it.
     */
    public Context context;
    public EditText newPasswordField, confirmPasswordField;
    public Button changeButton;
    public ProgressBar progressBar;
    public SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Widgets are looked up later, in onViewCreated, not here.
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        newPasswordField = view.findViewById(R.id.new_password);
        confirmPasswordField = view.findViewById(R.id.re_password);
        progressBar = view.findViewById(R.id.progressBarPass);
        changeButton = view.findViewById(R.id.change_password);

        preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // A missing key gives the literal "empty". Because the value is captured in the listener,
        // a token stored later is seen only after the view is recreated.
        String token = preferences.getString("token", "empty");

        changeButton.setOnClickListener(v -> onChangeClicked(token, v));
    }

    private void onChangeClicked(String token, View v) {
        // Both entries are trimmed before the checks, so "abc " and "abc" count as matching.
        String newPass = newPasswordField.getText().toString().trim();
        String confirmPass = confirmPasswordField.getText().toString().trim();

        if (validatePasswords(newPass, confirmPass)) {
            // The cast requires the host to be an Activity, or a ClassCastException is thrown.
            AppUtils.hideKeyboard((Activity) context);
            progressBar.setVisibility(View.VISIBLE);
            changeButton.setVisibility(View.GONE);
            sendChangeRequest(newPass, token);
        }
    }

    /**
     * Both checks always run. ("", "") sets field errors but no toast, since the empty strings are
     * equal. ("a", "") sets the errors and also shows the mismatch toast. The result is true only
     * when both entries are non-empty and equal.
     */
    public final boolean validatePasswords(String newPass, String confirmPass) {
        boolean valid = true;
        if (newPass.isEmpty() || confirmPass.isEmpty()) {
            newPasswordField.setError("حقل مطلوب");
            confirmPasswordField.setError("حقل مطلوب");
            valid = false;
        }
        if (!newPass.equals(confirmPass)) {
            Toast.makeText(context, "كلمة السر غير متطابقة", Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    /**
     * Sends the new password with the uid, the captured token and the custom token.
     */
    public final void sendChangeRequest(String passwordValue, String token) {
        Request<String> req = new StringRequest(Request.Method.POST,
                "https://portal.example/portal/user/password/change",
                response -> handleChangeResponse(passwordValue, response),
                this::handleChangeError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("new_pass", passwordValue);
                params.put("uid", AppUtils.getUid(context));
                params.put("token", token);
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };
        req.setTag("password");
        // 6000 ms initial timeout, one retry, multiplier 1. The retry therefore allows 12000 ms
        // before handleChangeError runs.
        req.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1));
        RequestManager.getInstance(context).getRequestQueue().add(req);
    }

    /**
     * The UI is restored before parsing, so malformed or empty replies still bring the button
     * back.
     */
    private void handleChangeResponse(String passwordValue, String response) {
        changeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getString converts a numeric status to text, so both 200 and "200" match the
                // check below.
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("msg");

                if (status.equals("200")) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                    // The fields are cleared only on success. On failure the typed values stay so
                    // the user can retry.
                    confirmPasswordField.setText("");
                    newPasswordField.setText("");
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "حدث خطأ", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "حدث خطأ", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Volley calls this on a timeout after the retry or on a non-2xx reply. It restores the same
     * controls as the success path.
     */
    private void handleChangeError(VolleyError error) {
        error.printStackTrace();
        changeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }

}

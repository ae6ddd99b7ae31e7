/*
 * Registers an account from a national id, a car id and a registration number, and opens the login
 * screen on success. onCreateClick checks that all three fields are non-blank, then posts them,
 * hides the create button and shows loading. Every reply or error path other than success shows
 * the button again and hides loading. The request carries a tag so onDestroy can cancel it. Both
 * support entries open CustomerSupport.
 */
package com.telrario.gltrc_role;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import common.BaseActivity;

public class CreateAccount extends BaseActivity {
    /**
     * Shared by the registration request and the cancelAll call in onDestroy.
     */
    public final String tag = "createAccount";
  public EditText natIdInput,carIdInput,carNumberInput;
  public LinearLayout callUsLayout;
  public Button createButton, callButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        natIdInput = findViewById(R.id.natId);
        carIdInput = findViewById(R.id.carId);
        carNumberInput = findViewById(R.id.carRegestNumber);
        createButton = findViewById(R.id.createAccounts);
        callButton = findViewById(R.id.calls);
        callUsLayout = findViewById(R.id.callUs);

        if (getSupportActionBar() != null) {
          getSupportActionBar().hide();
        }
        // Forces right-to-left layout whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        createButton.setOnClickListener(this::onCreateClick);
        callUsLayout.setOnClickListener(this::onSupportClick);
        callButton.setOnClickListener(this::onCallClick);
    }

    private void onCreateClick(View view) {
        // The fields are trimmed only for this check; the untrimmed text is what gets sent.
        if (natIdInput.getText().toString().trim().isEmpty() || carIdInput.getText().toString().trim().isEmpty() || carNumberInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(CreateAccount.this, "جميع الحقول مطلوبة", Toast.LENGTH_LONG).show();
        } else {
            registerAccount(natIdInput.getText().toString(),carIdInput.getText().toString(),carNumberInput.getText().toString());
            // Hiding the button blocks a second submission while the request is pending.
            createButton.setVisibility(View.INVISIBLE);
            showLoading();
        }
    }
    private void onSupportClick(View v) {
        Intent i = new Intent(this, CustomerSupport.class);
        startActivity(i);
    }

    private void onCallClick(View v) {
        Intent i = new Intent(this, CustomerSupport.class);
        startActivity(i);

    }

    public final void registerAccount(String natId,String carId,String carNumber) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://portal.example/app/api/v1/registration", this::handleRegisterResponse, this::onRegisterError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The mapping crosses names: carIdInput goes to car_number, natIdInput to
                // owner_nn, and carNumberInput to car_regst_num.
                params.put("car_number", carId);
                params.put("owner_nn", natId);
                params.put("car_regst_num", carNumber);
                Log.d("pdasdas",carId +"**"+ natId);
                Log.d("params!!!!",params.toString());
                return params;
            }
        };
        stringRequest.setTag(tag);
        // 60 s timeout with one retry, so a dead network can keep loading on screen for about two
        // minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        RequestManager.getInstance(this).getRequestQueue().add(stringRequest);

    }

    private void handleRegisterResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("params",jsonObject.toString());
            String status = jsonObject.getString("status");
            // The toast uses the application context because this activity finishes right after
            // starting the login screen.
            if (status.equals("200")) {
                String message = jsonObject.getString("msg");
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(CreateAccount.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                String message = jsonObject.getString("msg");
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                createButton.setVisibility(View.VISIBLE);
               hideLoading();
            }
        } catch (JSONException e) {
            // A JSON parse failure restores the button without any toast.
            e.printStackTrace();
            createButton.setVisibility(View.VISIBLE);
            hideLoading();
        }
    }

    @Override
    public void onDestroy() {
        // No reply reaches the screen once it is closed.
        RequestManager.getInstance(this).cancelAll(tag);
        super.onDestroy();
    }

    private void onRegisterError(VolleyError volleyError) {
        Toast.makeText(getApplicationContext(),"خطأ في الشبكة", Toast.LENGTH_LONG).show();
        volleyError.printStackTrace();
        createButton.setVisibility(View.VISIBLE);
        hideLoading();

    }
}

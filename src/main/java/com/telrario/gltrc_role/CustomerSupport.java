/*
 * Lists support phone numbers and an email address. It dials a tapped number, asking for
 * CALL_PHONE first when needed, and opens a mail app for the email. onCreate wires the five views
 * to one onClick and fetches the two mobile numbers, filling them in when status is "200". onClick
 * stores the chosen number in selectedNumber before dialing, because a missing permission means
 * the call must be retried from onRequestPermissionsResult using that field. The fetch carries
 * requestTag so onDestroy can cancel it.
 */
package com.telrario.gltrc_role;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSupport extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the last tapped number across the permission prompt; it is set only for the four phone
     * views.
     */
    public String selectedNumber;
    public TextView phoneOne, phoneTwo, mobileOne, mobileTwo;
    /**
     * onRequestPermissionsResult acts only on this code.
     */
    public final int permissionRequestCode = 101;
    public final String requestTag = "Phone";
    public TextView emailView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_support);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle("خدمة العملاء");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        phoneOne = findViewById(R.id.phoneCall1Activity);
        phoneTwo = findViewById(R.id.phoneCall2Activity);
        mobileOne = findViewById(R.id.mobileCall1Activity);
        mobileTwo = findViewById(R.id.mobileCall2Activity);
        emailView = findViewById(R.id.emailInfoActivity);

        phoneOne.setOnClickListener(this);
        phoneTwo.setOnClickListener(this);
        mobileOne.setOnClickListener(this);
        mobileTwo.setOnClickListener(this);
        emailView.setOnClickListener(this);

        fetchNumbers();

    }
    public final void  fetchNumbers(){
        // Errors are only printed; the number views keep whatever text the layout gives them.
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://portal.example/portal/app/office/mobile-number", this::handleNumbersResponse, Throwable::printStackTrace);
        stringRequest.setTag(requestTag);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        RequestManager.getInstance(CustomerSupport.this).getRequestQueue().add(stringRequest);
    }

    private void handleNumbersResponse(String s) {
        if (!s.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                String status = jsonObject.getString("status");
                if (status.equals("200")) {
                    // "data" is an object whose keys are the strings "0" and "1", not an array; a
                    // missing key throws and neither view is updated.
                    JSONObject data = jsonObject.getJSONObject("data");
                    String mobile_1 = data.getString("0");
                    String mobile_2 = data.getString("1");
                    mobileOne.setText(mobile_1);
                    mobileTwo.setText(mobile_2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.phoneCall1Activity) {
            selectedNumber = phoneOne.getText().toString().trim();
            dialNumber(selectedNumber);
        } else if (id == R.id.phoneCall2Activity) {
            selectedNumber = phoneTwo.getText().toString().trim();
            dialNumber(selectedNumber);
        } else if (id == R.id.mobileCall1Activity) {
            selectedNumber = mobileOne.getText().toString().trim();
            dialNumber(selectedNumber);
        } else if (id == R.id.mobileCall2Activity) {
            selectedNumber = mobileTwo.getText().toString().trim();
            dialNumber(selectedNumber);
        } else if (id == R.id.emailInfoActivity) {
            sendEmail(emailView.getText().toString().trim());
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // The result arrays are empty when the permission request is interrupted, so that case
            // gets the same denial toast.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission  was granted.
                    dialNumber(selectedNumber);
                } else {
                    Toast.makeText(getApplicationContext(), "لم يتم منح اذن الاتصال", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "لم يتم منح اذن الاتصال", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow acts like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.getInstance(CustomerSupport.this).cancelAll(requestTag);

    }

    /**
     * Fire a call intent with the provided <code>phoneNumber</code>
     *
     * @param phoneNumber the phone number to call
     */
    public final void dialNumber(String phoneNumber) {
        // Null, empty and "----" are all rejected with a toast, and no intent is fired.
        if (phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.equals("----")){
            Toast.makeText(CustomerSupport.this, "الرقم غير صحيح", Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // Without the permission, the intent built above is dropped; the call is made again from
        // onRequestPermissionsResult with selectedNumber.
        if (ContextCompat.checkSelfPermission(CustomerSupport.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {  //permission not granted
            ActivityCompat.requestPermissions(CustomerSupport.this, new String[]
                    {Manifest.permission.CALL_PHONE}, permissionRequestCode);
        } else {
            startActivity(intent);
        }
    }
    public final void sendEmail(String emailAddress) {
        // A mailto: URI with ACTION_VIEW; when no app handles it, the catch shows a toast instead
        // of crashing.
        final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + emailAddress));
        try {
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "لا يوجد تطبيق لإرسال بريد إللكتروني", Toast.LENGTH_SHORT).show();
        }
    }}

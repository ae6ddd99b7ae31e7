/*
 * Adds the vehicle to a queue through a confirmed form. Two spinners set zoneChoice and
 * loadChoice, the user types a phone number, LocationHelper keeps the latest coordinates in
 * locationText, and carId comes from the "login" preferences. The add button checks that a phone
 * number was entered and opens a confirm dialog. On confirm, submitQueue posts the form while a
 * non-cancelable progress dialog blocks the screen. That step needs a location fix, and without
 * one it asks for location again. The response shows the server's msg. A JSON or network failure
 * shows an error and makes the add button visible again. Location permission goes through an
 * activity-result launcher, and its result is passed to LocationHelper.
 */
package com.telrario.gltrc_role.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import location.LocationHelper;

public class ExtraLoad extends Fragment {

    public Context context;
    /**
     * The shared queue from RequestManager, fetched in onCreateView and used by submitQueue.
     */
    public RequestQueue requestQueue;
    public LocationHelper locationHelper;
    /**
     * Shown by submitQueue and dismissed by both request outcomes and by the location error and
     * location-disabled callbacks. It cannot be cancelled by the user, so one of those paths has
     * to close it.
     */
    public AlertDialog progressDialog;

    public Spinner zoneSpinner;
    /**
     * The spinner position plus one, as text: the second entry gives "2". It stays null until the
     * spinner reports a selection, which Android also does for the initially selected item.
     */
    public String zoneChoice;
    public Spinner loadSpinner;
    public String loadChoice;
    public String locationText;
    /**
     * Read from the "login" preferences under "carId", falling back to "empty". It is sent as
     * car_head_number.
     */
    public String carId;
    public Button addButton;

    public EditText phoneInput;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.extra_load, container, false);
        Log.d("CFGHJK", getAndroidId());

        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        locationHelper = new LocationHelper(context);

        // ProgressDialog is a subclass of AlertDialog, so it fits the field's type.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("جاري التحميل");
        progressDialog.setCancelable(false);

        zoneSpinner = view.findViewById(R.id.spinner1);
        loadSpinner = view.findViewById(R.id.spinner2);
        addButton = view.findViewById(R.id.addNew);
        phoneInput = view.findViewById(R.id.ph);

        ArrayAdapter<String> zoneAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item,
                new String[]{"الراشدية", "الجنوبية"}
        );
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(zoneAdapter);

        ArrayAdapter<String> loadAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item,
                new String[]{"محمل", "فارغ"}
        );
        loadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadSpinner.setAdapter(loadAdapter);


        carId = context.getSharedPreferences("login", Context.MODE_PRIVATE)
                .getString("carId", "empty");

        Log.d("carHeadActivvaty!!!", carId);

        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are zero-based, so position 0 is sent as "1" and position 1 as "2".
                zoneChoice = String.valueOf(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same mapping as the zone spinner: first entry "1", second "2".
                loadChoice = String.valueOf(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The location error and location-disabled callbacks both dismiss the progress dialog and
        // show a toast. A fix only updates locationText.
        locationHelper.setCallback(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationReceived(String coordinates) {
                // Only the latest fix is kept. Until the first one arrives, locationText is null
                // and a confirm asks for a fix instead of submitting.
                locationText = coordinates;

                Log.d("GHJKL:", coordinates);
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                showToast("حدث خطأ في الحصول على الموقع يرجى المحاولة لاحقا");
                e.printStackTrace();
            }

            @Override
            public void onLocationDisabled() {
                showToast("الرجاء تفعيل الموقع و اذونات الموقع");

                progressDialog.dismiss();

            }
        });

        // After starting the helper, requestLocationPermission either asks for permission or
        // fetches a location directly.
        locationHelper.start();
        requestLocationPermission();

        addButton.setOnClickListener((View v) -> {
            // Only an empty field is rejected. Any non-empty text, even spaces, reaches the
            // confirm dialog.
            if (phoneInput.getText().length() != 0) {
                showConfirmDialog();
            } else {
                showToast("يرجى ادخال رقم الهاتف");
            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public final void requestLocationPermission() {
        // The prompt appears only when neither fine nor coarse permission is granted. Having
        // either one goes straight to fetchLocation. The launcher asks for fine location only.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            locationHelper.fetchLocation();
        }
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * constructed. The Activity Result API requires this to happen before the fragment is created.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::handlePermissionResult
            );

    private void handlePermissionResult(Map<String, Boolean> result) {
        // The granted or denied map is passed through unchanged, and LocationHelper decides what
        // to do with it.
        locationHelper.handlePermissions(result);
    }


    /**
     * coordinates, zone and type are captured when the request is built, but the phone number is
     * read from the field when Volley calls getParams. The request is tagged "Location", and
     * success and failure go to handleQueueResponse and handleQueueError.
     */
    public final void submitQueue(String coordinates, String zone, String type) {
        progressDialog.show();
        String url = "https://api.example/app/api/v1/queue-sub";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleQueueResponse,
                this::handleQueueError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("car_head_number", carId);
                params.put("ph", phoneInput.getText().toString());
                // The "mac" parameter carries the ANDROID_ID from getAndroidId.
                params.put("mac", getAndroidId());
                params.put("coordinates", coordinates);
                params.put("location", zone);
                params.put("type", type);
                Log.d("DFGHJKL", params.toString());
                return params;
            }
        };

        request.setTag("Location");
        // A 6000 ms first timeout. Volley's default single retry with multiplier 1 waits 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        requestQueue.add(request);
    }

    private void handleQueueResponse(String response) {
        // Dismissed before parsing, so the dialog closes whatever the body holds.
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws if status or msg is missing, so a body without them ends in the
            // catch with the error text.
            String status = jsonObject.getString("status");
            String msg = jsonObject.getString("msg");
            Log.d("DFG234HJK",jsonObject.toString());
            progressDialog.dismiss();
            // A status of "200" and any other status both show the server's msg as a toast.
            if (status.equals("200")) {
                showToast(msg);
            } else {
                showToast(msg);
            }

        } catch (JSONException e) {
            // Only the failure paths here make the add button visible again.
            addButton.setVisibility(View.VISIBLE);
            showToast(getString(R.string.error));
            Log.d("DFG234HJK",e.toString());
            Log.d("DFG234HJ12K",e.toString());
            e.printStackTrace();
        }
    }

    private void handleQueueError(VolleyError error) {
        progressDialog.dismiss();
        error.printStackTrace();
        addButton.setVisibility(View.VISIBLE);
        // Log.d rejects a null message, which errors such as timeouts carry
        Log.d("DFG234HJ12K", String.valueOf(error.getLocalizedMessage()));
        showToast("خطأ في الشبكة");

    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The device's Settings.Secure ANDROID_ID. It is logged and sent as the mac parameter.
     */
    public final String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public final void showConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        dialog.setTitle("حمولة الاحتياط");
        dialog.setMessage("هل أنت متأكد من رغبتك من اضافة المركبة الى الحمل الاحتياط ؟");
        // The positive button goes to onConfirmSubmit. The null listener on the negative button
        // means it only closes the dialog.
        dialog.setPositiveButton("موافق", (DialogInterface d, int w) -> onConfirmSubmit(d, w));
        dialog.setNegativeButton("إلغاء", null);
        dialog.create().show();
    }

    private void onConfirmSubmit(DialogInterface dialog, int which) {
        // No fix yet: say so and ask for one again, since the request needs its coordinates.
        if (locationText == null) {
            showToast("حدث خطأ في الحصول على الموقع يرجى المحاولة لاحقا");
            requestLocationPermission();
            return;
        }
        // Uses the latest fix and the current spinner choices.
        submitQueue(locationText, zoneChoice, loadChoice);
    }
}

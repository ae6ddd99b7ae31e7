/*
 * Sends a change request for a half-trailer number typed by the user. A tap on send shows the
 * progress bar, hides the button and checks the trimmed input. A valid number is then posted with
 * type "2", the uid and the custom token. Every outcome (a reply, an empty body, malformed JSON or
 * a network error) hides the progress bar and brings the button back. A status of "1" also
 * navigates up through the NavController found from the view. Tapping the surrounding layout hides
 * the keyboard.
 */
package com.telrario.gltrc_role.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HalfTrailerChange extends Fragment {

    public Context context;
    public EditText halfNumberInput;
    public Button sendButton;
    public ProgressBar progressBar;
    /**
     * Looked up in onViewCreated and used only after a successful reply.
     */
    public NavController navController;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_half_trailer_change, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        halfNumberInput = view.findViewById(R.id.carHalfChange);
        sendButton = view.findViewById(R.id.sendBtnTrailer);
        progressBar = view.findViewById(R.id.progressBarHalf);

        // Finds the controller of the NavHost that contains this view. Navigation throws if there
        // is none.
        navController = Navigation.findNavController(view);

        // Each tap goes to onSendClicked, and the button stays hidden until a reply or error
        // arrives, so one tap sends one request.
        sendButton.setOnClickListener(this::onSendClicked);

        LinearLayout layout = view.findViewById(R.id.linearLayoutHalf);
        layout.setOnClickListener(this::onLayoutClicked);
    }

    private void onSendClicked(View v) {
        // Progress is shown before validation, so the empty-input branch must undo both visibility
        // changes. For example, "   " trims to "" and gets a field error with the button restored.
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);

        if (!halfNumberInput.getText().toString().trim().isEmpty()) {
            requestHalfChange(halfNumberInput.getText().toString().trim());
            // The cast requires the host context to be an Activity. It fails otherwise.
            AppUtils.hideKeyboard((Activity) context);
        } else {
            halfNumberInput.setError("الرجاء ادخال الرقم");
            progressBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    private void onLayoutClicked(View v) {
        // The same Activity cast as the send path. A tap outside the field closes the keyboard.
        AppUtils.hideKeyboard((Activity) context);
    }

    /**
     * The caller has already trimmed halfNumber. The request is tagged "Change", and its outcome
     * goes to handleChangeResponse or handleChangeError.
     */
    public final void requestHalfChange(String halfNumber) {
        String url = "https://api.example/service/loadpermissiongoods/app/request-change";
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                this::handleChangeResponse,
                this::handleChangeError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The type is fixed at "2" for this request.
                params.put("type", "2");
                params.put("car_half_number", halfNumber);
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };

        request.setTag("Change");
        // A 6000 ms first timeout. Volley's default single retry with multiplier 1 waits 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    private void handleChangeResponse(String response) {
        // An empty or null body shows nothing and falls through to restoring the button.
        if (response == null || response.isEmpty()) {
            // لا يوجد رد
        } else {
            try {
                JSONObject json = new JSONObject(response);
                String status = json.getString("status");
                String msg = json.getString("msg");

                // Only status "1" counts as success and triggers navController.navigateUp(). The msg is
                // shown either way.
                if (status.equals("1")) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    navController.navigateUp();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A malformed body shows the error text.
                e.printStackTrace();
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            }
        }

        // Reached on every path of this handler, so the button always comes back after a reply.
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    private void handleChangeError(VolleyError error) {
        // A network failure shows its message and restores the button, leaving the input intact so
        // the user can send again.
        error.printStackTrace();
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }
}

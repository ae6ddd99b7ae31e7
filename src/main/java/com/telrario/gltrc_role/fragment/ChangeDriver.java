/*
 * A form that submits a driver national ID as a change request and returns to the previous screen
 * when the server accepts it. onSendClick checks the trimmed input, swaps the send button for a
 * progress bar and calls postChangeRequest. The response and error handlers swap them back.
 * Scrolling or tapping outside the field hides the soft keyboard.
 */
package com.telrario.gltrc_role.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import util.AppUtils;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDriver extends Fragment {
    public EditText nationalIdInput;
    /**
     * Holds the last trimmed input from onSendClick; the request itself uses the value passed to
     * postChangeRequest.
     */
    public String nationalId;
    public Button sendButton;
    public Context context;
    public ProgressBar progressBar;
    /**
     * Fetched once in onViewCreated from the RequestManager singleton.
     */
    public RequestQueue requestQueue;
    public NavController navController;

    private void onSendClick(View v) {
        nationalId = nationalIdInput.getText().toString().trim();
        // An empty or whitespace-only entry sets an inline error on the field and sends nothing.
        if (!nationalId.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            postChangeRequest(nationalId);
        } else {
            nationalIdInput.setError(getString(R.string.required));
        }
    }

    private boolean onScrollTouch(View v, MotionEvent event) {
        if (event != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The cast requires the attached Context to be an Activity.
                AppUtils.hideKeyboard((Activity) context);
            }
        }
        // Returning false leaves the event unconsumed, so the ScrollView still scrolls.
        return false;
    }

    private void handleChangeResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                String msg = jsonObject.getString("msg");
                // Status is read as a string, and org.json turns a numeric 1 into "1", so
                // {"status":1,"msg":"..."} counts as success; any other status only shows msg.
                if (status.equals("1")) {
                    showToast(msg);
                    navController.navigateUp();
                } else {
                    showToast(msg);
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or that lacks status or msg, shows no toast, but
                // the lines below still restore the button.
                e.printStackTrace();
            }
        }
        // Runs for every reply, including after navigateUp, so the button is usable again while
        // the screen remains.
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    private void handleChangeError(VolleyError error) {
        showToast("خطأ في الشبكة");
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        nationalIdInput = view.findViewById(R.id.nationalIdChange);
        sendButton = view.findViewById(R.id.sendBtnDriver);
        progressBar = view.findViewById(R.id.sendProgress);
        // Resolved from the view, so this fragment must be hosted in a navigation graph for
        // navigateUp to work.
        navController = Navigation.findNavController(view);
        sendButton.setOnClickListener(this::onSendClick);
        LinearLayout layout = view.findViewById(R.id.linearLayoutDriver);
        layout.setOnClickListener(this::onLayoutClick);
        ScrollView scrollView = view.findViewById(R.id.scrollViewDriver);
        scrollView.setOnTouchListener(this::onScrollTouch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_driver, container, false);
    }

    public final void postChangeRequest(String nationalId) {
        StringRequest changeRequest = new StringRequest(Request.Method.POST,
                "https://portal.example/portal/loadpermissiongoods/app/request-change",
                this::handleChangeResponse, this::handleChangeError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The anonymous class captures the nationalId parameter rather than the field;
                // type is always sent as "1".
                params.put("type", "1");
                params.put("driver_nationality_number", nationalId);
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };

        changeRequest.setTag("driverChange");
        // The timeout is 6000 ms with one retry, and a backoff multiplier of 1 raises the retry's
        // timeout to 12000 ms.
        changeRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        requestQueue.add(changeRequest);
    }

    private void onLayoutClick(View v) {
        AppUtils.hideKeyboard((Activity) context);
    }

    public final void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}

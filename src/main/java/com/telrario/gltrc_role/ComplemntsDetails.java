/*
 * Shows the comments on one complaint and lets the user add a note, both through form-encoded POST
 * requests on the shared Volley queue. onCreate reads the car id from the "login" preferences and
 * the complaint id from the intent, then loads the comments. Submitting runs from the button to
 * showNoteDialog, submitNote and addComment. A status-200 reply to the add request calls
 * loadComments again, so the list includes the new note. The comments reply is a JSON array of
 * groups, each an array of label/value objects, turned into nested lists for
 * PermissionGroupAdapter.
 */
package com.telrario.gltrc_role;

import adapter.PermissionGroupAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.RequestManager;
import util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.telrario.gltrc_role.model.InnerListPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplemntsDetails extends AppCompatActivity {
    public RequestQueue requestQueue;
    public String carId;
    public RecyclerView commentsList;
    public Button submitButton;
    public ProgressBar progressBar;
    /**
     * Stays null when the intent has no "id" extra; it is sent as-is in both requests.
     */
    public String complaintId;
    public TextView messageView;
    public Dialog noteDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complemnts_details);
        commentsList = findViewById(R.id.rec);
        progressBar = findViewById(R.id.progressBarOrders);
        submitButton = findViewById(R.id.submint);
        messageView = findViewById(R.id.txt);
        SharedPreferences sharedPref = getSharedPreferences("login", Context.MODE_PRIVATE);
         // Falls back to "0" when no car id was stored.
         carId = sharedPref.getString("carId", "0");
        requestQueue = RequestManager.getInstance(this).getRequestQueue();
        Intent i = getIntent();
        if (i != null) {
            complaintId = i.getStringExtra("id");
        }
        loadComments();
        submitButton.setOnClickListener(this::onSubmitClick);
    }
    private void onSubmitClick(View v) {
        showNoteDialog();
    }
    public final void showNoteDialog() {
        // Each tap builds a new dialog; the field keeps only the latest one, and that is the one
        // dismissNoteDialog closes.
        noteDialog = new Dialog(this);
        noteDialog.setContentView(R.layout.custom_dialog_layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current window attributes so that only the width changes; MATCH_PARENT
        // stretches the dialog to the screen width.
        lp.copyFrom(noteDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        noteDialog.getWindow().setAttributes(lp);
        EditText noteEditText = noteDialog.findViewById(R.id.dialog_note);
        Button sendNoteBtn = noteDialog.findViewById(R.id.dialog_button);
        sendNoteBtn.setOnClickListener(v -> submitNote(noteEditText, v));
        noteDialog.show();
    }
    private void submitNote(EditText noteEditText, View v) {
        String note = noteEditText.getText().toString().trim();
        // A note that is empty or only whitespace is rejected before any request is made, and the
        // dialog stays open for typing.
        if (note.isEmpty()) {
            Toast.makeText(this, "يرجى ادخال الملاحظة", Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner stays visible until handleAddCommentResponse or showNetworkError hides it.
        progressBar.setVisibility(View.VISIBLE);
        addComment(note);
        // The dialog closes as soon as the request is queued, before any reply, so on failure the
        // typed text is gone and only a toast remains.
        dismissNoteDialog();
    }
    public final void dismissNoteDialog() {
        if (noteDialog != null && noteDialog.isShowing()) {
            noteDialog.dismiss();
        }
    }
    public final void addComment(String note) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://portal.example/app/api/v1/complaints/comment/add", this::handleAddCommentResponse, this::showNetworkError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(ComplemntsDetails.this));
                params.put("car_head_number", carId);
                params.put("notes", note);
                params.put("id", complaintId);
                return params;
            }
        };
        stringRequest.setTag("Confirm_Role");
        // 6000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 6000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }
    private void handleAddCommentResponse(String response) {
        if (response == null || response.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            // Status is compared as the string "200"; org.json getString also turns a numeric 200
            // into "200".
            if (status.equals("200")) {
                // Reloading on success refreshes the list; the server's msg is shown as a toast in
                // both branches.
                loadComments();
                 Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        }
    }
    private void showNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        Toast.makeText(this,"خطأ في الشبكة", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    public final void loadComments() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://portal.example/app/api/v1/complaints/comments", this::handleCommentsResponse, this::onLoadError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(ComplemntsDetails.this));
                params.put("car_head_number", carId);
                params.put("id", complaintId);
                return params;
            }
        };
        stringRequest.setTag("TAG");
        // 2500 ms timeout with one retry, shorter than the add request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    private void handleCommentsResponse(String response) {
        if (response.isEmpty()){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt accepts either a number or a numeric string for status.
            int status = jsonObject.getInt("status");
            String message = jsonObject.getString("msg");
            if (status == 200) {
                JSONArray dataArray = jsonObject.getJSONArray("data");
                List<List<InnerListPermission>> list = new ArrayList<>();
                Log.d("dataArraysadsas",dataArray.toString());
                // An empty data array still reaches the adapter as an empty list, which clears any
                // rows shown before.
                if (dataArray.length() != 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Each group must itself be an array; an object here throws JSONException
                        // and goes to the catch.
                        JSONArray singleData = dataArray.getJSONArray(i);
                        List<InnerListPermission> innerList = new ArrayList<>();
                        for (int j = 0; j < singleData.length(); j++) {
                            JSONObject obj = singleData.getJSONObject(j);
                            InnerListPermission innerListPermission = new InnerListPermission();
                            // "label" is required; a missing key aborts the whole parse.
                            innerListPermission.setLabel(obj.getString("label"));
                            if (obj.getString("value") != null){
                                if (obj.getString("value") != "null"){
                                    innerListPermission.setValue(obj.getString("value"));

                                }else {
                                    innerListPermission.setValue("-");
                                }
                            }else {
                                innerListPermission.setValue("-");
                            }
                            innerList.add(innerListPermission);
                        }
                        list.add(innerList);
                        Log.d("dasdasdasdas",String.valueOf(list.size()));
                        Log.d("dasdasdasdas312",String.valueOf(innerList.size()));
                    }


                }
                // Each successful load installs a new layout manager and adapter, replacing the
                // previous list instead of updating it.
                commentsList.setLayoutManager(new LinearLayoutManager(this));
                PermissionGroupAdapter adapter = new PermissionGroupAdapter(list, this);
                commentsList.setAdapter(adapter);
            } else {
                // A non-200 status shows the server's msg in the text view and leaves the current
                // list unchanged.
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            }
            progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(getString(R.string.error));
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Load failures show the generic error string, while add failures show a network-specific
     * message.
     */
    private void onLoadError(VolleyError volleyError) {
        volleyError.printStackTrace();
        showToast(getString(R.string.error));
        progressBar.setVisibility(View.GONE);

    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}

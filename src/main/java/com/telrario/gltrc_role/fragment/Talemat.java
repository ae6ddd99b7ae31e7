/*
 * Fetches a list of instructions from the server and shows it in a single text view. onAttach
 * keeps the context, and onCreateView binds the text view and takes the shared request queue, so
 * both exist before onViewCreated shows a blocking progress dialog and calls loadInstructions.
 * Volley hands the reply to onInstructionsResponse or onInstructionsError, and each of them
 * dismisses the dialog and reports through a toast. On success the data array is appended to the
 * text, and onDestroy cancels the tagged request.
 */
package com.telrario.gltrc_role.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import util.RequestManager;

import com.telrario.gltrc_role.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class Talemat extends Fragment {
    public Context context;
    public RequestQueue requestQueue;
    public TextView resultText;
    public AlertDialog loadingDialog;
    public final ArrayList<String> instructions = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_talemat, container, false);
        resultText = rootView.findViewById(R.id.texv);
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        return rootView;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Not cancelable, so the user cannot close it; it stays up until one of the two callbacks
        // dismisses it.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("جاري التحميل");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        loadInstructions();

    }
    public final void loadInstructions() {
        // A POST with no body parameters; Volley delivers the reply to the matching callback on
        // the main thread.
        final Request<String> getInstructionsRequest = new StringRequest(Request.Method.POST, "https://service.example/portal/app/instructions", this::onInstructionsResponse, this::onInstructionsError) {
        };
        getInstructionsRequest.setTag("Instrction");
        // The timeout is 6000 ms with one retry; with a multiplier of 1.0 the retry's timeout
        // grows by 6000 ms to 12000 ms.
        getInstructionsRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(getInstructionsRequest);
    }
    private void onInstructionsResponse(String response) {
        // Dismissed before parsing so the dialog also closes when the JSON is malformed and the
        // catch runs.
        loadingDialog.dismiss();
        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String msg = object.getString("msg");
            // Status is compared as the string "200". Any other value shows only msg. A missing
            // key jumps to the catch, which shows the error text.
            if (status.equals("200")) {
                JSONArray data = object.getJSONArray("data");
                showToast(msg);

                Log.d("listofinstructions",data.toString());
                Log.d("listofinstructions",status);
                // join writes each element in its JSON form, so strings come out quoted, and
                // replace strips every double quote; the array ["a","b"] becomes a and b on two
                // lines. The text is appended, so a second load adds to what is already shown.
                resultText.append(data.join("\n").replace("\"", ""));
                loadingDialog.dismiss();

            } else {
                showToast(msg);
                loadingDialog.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(getString(R.string.error));
        }
    }

    private void onInstructionsError(VolleyError error) {
        loadingDialog.dismiss();
        error.printStackTrace();
        showToast("خطأ في الشبكة");
    }
    public final void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        // No reply reaches the fragment once it is gone.
        RequestManager.getInstance(context).cancelAll("Instrction");
        super.onDestroy();
    }
}
